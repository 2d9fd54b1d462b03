package com.seltatro.utils.logger;

/**
 * A destination for Logger output, registered with Logger.register; every level does nothing
 * until a subclass overrides it.
 */
public abstract class LogWorker {

    /**
     * Logger.register keeps one worker per name, so two instances of one subclass count as one
     * unless a subclass overrides this.
     */
    public String name() {
        return getClass().getName();
    }

    public void d(String category, String message) {
    }

    public void v(String category, String message) {
    }

    public void e(String category, Throwable t) {
    }

    public void crash(Throwable t) {
    }

    public void crash(String message) {
    }

    public void flush() {
    }
}

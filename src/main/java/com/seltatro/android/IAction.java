package com.seltatro.android;

/**
 * A component that names itself for its log lines.
 */
public interface IAction {
    /**
     * The returned value labels every log line the component writes.
     */
    String tag();
}

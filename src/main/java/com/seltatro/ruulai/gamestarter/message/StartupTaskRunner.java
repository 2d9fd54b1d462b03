package com.seltatro.ruulai.gamestarter.message;

import android.app.Activity;
import android.widget.TextView;

/**
 * Writes the status lines of a starter screen into its TextView, one line after another, on the
 * screen's UI thread.
 */
public class StartupTaskRunner {
    private final Activity activity;
    private TextView textView;

    public StartupTaskRunner(Activity activity) {
        this.activity = activity;
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    void showLine(final String line) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Lines shown before setTextView are dropped.
                if (textView != null) {
                    // A newline only between lines, so the text does not begin with an empty one.
                    textView.append(textView.length() == 0 ? line : "\n" + line);
                }
            }
        });
    }
}

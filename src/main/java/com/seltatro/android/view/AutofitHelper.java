/*
 * Fits one line of a TextView's text to its width. Listeners on text and layout changes call
 * refit, and so does each setter. Refit starts at the maximum size and steps down one pixel at a
 * time until the measured text fits or the minimum is reached.
 */
package com.seltatro.android.view;

import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * Shrinks a TextView's text, between a minimum and a maximum size, until one line of it fits the
 * view's width; it refits whenever the text or the width changes.
 */
public class AutofitHelper {
    private final TextView textView;
    /**
     * A separate paint, so trial sizes are measured without touching the view's own paint.
     */
    private final TextPaint paint = new TextPaint();
    private float minTextSize;
    private float maxTextSize;

    private AutofitHelper(TextView view) {
        textView = view;
        // The view's starting size, in pixels, is the ceiling until setMaxTextSize changes it.
        maxTextSize = view.getTextSize();
        // The floor is one pixel until setMinTextSize is called.
        minTextSize = 1;
    }

    public static AutofitHelper create(TextView view) {
        final AutofitHelper helper = new AutofitHelper(view);
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                helper.refit();
            }
        });
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only a width change refits; a change in height alone does not.
                if (right - left != oldRight - oldLeft) {
                    helper.refit();
                }
            }
        });
        return helper;
    }

    /** The largest size, in the given unit. */
    public AutofitHelper setMaxTextSize(int unit, float size) {
        maxTextSize = TypedValue.applyDimension(unit, size,
                textView.getResources().getDisplayMetrics());
        refit();
        return this;
    }

    /** The smallest size, in scaled pixels. */
    public AutofitHelper setMinTextSize(float size) {
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
                textView.getResources().getDisplayMetrics());
        refit();
        return this;
    }

    private void refit() {
        // Before layout the width is zero or less, so the loop is skipped and the size is set back
        // to the maximum.
        float width = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
        CharSequence text = textView.getText();
        float size = maxTextSize;
        if (width > 0 && text != null) {
            paint.set(textView.getPaint());
            paint.setTextSize(size);
            // For example, with a max of 40 and a min of 12, text that measures 300 at size 40 in
            // a width of 250 is tried at 39, 38 and so on until it fits.
            while (size > minTextSize && paint.measureText(text, 0, text.length()) > width) {
                // Math.max stops on a fractional minimum: with a minimum of 12.5, the step from 13
                // lands on 12.5 rather than 12.
                size = Math.max(minTextSize, size - 1);
                paint.setTextSize(size);
            }
        }
        if (size != textView.getTextSize()) {
            // Both sizes are in pixels, so the unit must be PX; the one-argument setTextSize would
            // read the value as scaled pixels.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}

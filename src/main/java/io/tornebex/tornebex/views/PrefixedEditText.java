package io.tornebex.tornebex.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText that draws a fixed label (setPrefix) before its text, e.g. "Start 2015-01-01". The
 * prefix is only drawn: getText() holds the entered text alone.
 */
public class PrefixedEditText extends EditText {

    private String mPrefix = "";
    private int mTextPaddingLeft;

    public PrefixedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextPaddingLeft = getPaddingLeft();
    }

    public void setPrefix(String prefix) {
        mPrefix = prefix == null ? "" : prefix + " ";
        // The text starts after the prefix and its space.
        setPadding(mTextPaddingLeft + (int) getPaint().measureText(mPrefix), getPaddingTop(),
                getPaddingRight(), getPaddingBottom());
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawText(mPrefix, mTextPaddingLeft + getScrollX(), getLineBounds(0, null), getPaint());
    }
}

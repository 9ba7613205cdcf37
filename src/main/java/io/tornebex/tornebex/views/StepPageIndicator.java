package io.tornebex.tornebex.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import io.tornebex.tornebex.R;

/**
 * A row of step segments under a ViewPager: one segment a step (setItemCount), the steps up to
 * the current page drawn in the primary colour, the rest in grey. Page changes are passed on to
 * the listener given through setOnPageChangeListener.
 */
public class StepPageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint paintDone = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintTodo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mItemCount = 1;
    private int mLineWidth;
    private int mCurrentPage;

    public StepPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paintDone.setColor(ContextCompat.getColor(context, R.color.primary));
        paintTodo.setColor(ContextCompat.getColor(context, R.color.platinum));
    }

    public void setViewPager(ViewPager viewPager) {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(this);
        mCurrentPage = viewPager.getCurrentItem();
        invalidate();
    }

    public void setItemCount(int itemCount) {
        mItemCount = Math.max(1, itemCount);
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    /** The width of one step segment, in pixels. */
    public void setLineWidth(int lineWidth) {
        mLineWidth = lineWidth;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (4 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = mLineWidth > 0 ? mLineWidth : getWidth() / mItemCount;
        float gap = getResources().getDisplayMetrics().density;
        for (int i = 0; i < mItemCount; i++) {
            canvas.drawRect(i * width, getPaddingTop(), (i + 1) * width - gap,
                    getHeight() - getPaddingBottom(), i <= mCurrentPage ? paintDone : paintTodo);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}

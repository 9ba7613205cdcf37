package io.tornebex.tornebex.modules.collapsible.models;

/**
 * Follows the calendar's collapse and expand: onAnimate gets the progress from 0 to 1, onFinish
 * the state reached.
 */
public abstract class AbstractViewHolder {

    protected abstract void onAnimate(float ratio);

    public abstract void onFinish(boolean isExpanded);
}

/*
 * A view holder that does nothing when it is animated or when expanding or collapsing finishes.
 */
package io.tornebex.tornebex.modules.collapsible.models;

public class StubViewHolder extends AbstractViewHolder {

    @Override
    protected void onAnimate(float ratio) {
        // NO OP
    }

    @Override
    public void onFinish(boolean isExpanded) {

    }
}

package com.sothree.slidinguppanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the sliding-up panel library (its published AAR needs the old support libraries,
 * which are not served). The first child is the main content, the second the panel: EXPANDED
 * shows the panel over the content, COLLAPSED hides it. No drag animation.
 */
public class SlidingUpPanelLayout extends FrameLayout {

    public enum PanelState {
        EXPANDED, COLLAPSED, ANCHORED, HIDDEN, DRAGGING
    }

    private PanelState state = PanelState.COLLAPSED;

    public SlidingUpPanelLayout(Context context) {
        super(context);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setPanelState(state);
    }

    public PanelState getPanelState() {
        return state;
    }

    public void setPanelState(PanelState state) {
        this.state = state;
        if (getChildCount() > 1) {
            getChildAt(1).setVisibility(state == PanelState.EXPANDED ? View.VISIBLE : View.GONE);
        }
    }

    /** The content view that scrolls inside the panel; nothing to track without dragging. */
    public void setScrollableView(View scrollableView) {
    }
}

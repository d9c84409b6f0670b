package com.valnofen.kt03.view;

import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Side menu container: the first child is the menu, the second the content, which slides aside to
 * show the menu under it. For the content to slide, the two children must be wider together than
 * this layout (for example menu 240dp, content match_parent).
 * Dragging the menu open works only while {@link #isScroll} is true; once open, the menu can always
 * be dragged or tapped closed.
 */
public class ResideLayout extends SlidingPaneLayout {

    /**
     * Whether the menu may be dragged open. MainActivity sets it true on the indoor tab, the first
     * one shown, and false on the appliance tab.
     */
    public static boolean isScroll = true;

    public ResideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResideLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * SlidingPaneLayout calls a pane that cannot slide (no layout yet, or both children fit)
     * "open"; here only a menu that is really shown is.
     */
    @Override
    public boolean isOpen() {
        return isSlideable() && super.isOpen();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isScroll && !isOpen()) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isScroll && !isOpen()) {
            return false;
        }
        return super.onTouchEvent(ev);
    }
}

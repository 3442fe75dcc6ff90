// STAND-IN for com.daimajia.swipe.SwipeLayout (the swipe library is not served here): a FrameLayout
// whose surface view (the last child) slides left by a horizontal drag to uncover the bottom view
// added with addDrag(DragEdge.Right, view), which lies fixed under it at the right edge (LayDown).
// Only the members the app uses. Touches that are not a swipe are left to the row's own listeners.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {

    public enum ShowMode { LayDown, PullOut }

    public enum DragEdge { Left, Top, Right, Bottom }

    private ShowMode showMode = ShowMode.PullOut;
    private View rightView;
    private boolean rightSwipeEnabled = true;
    private final int touchSlop;
    private float downX, downY;
    private float startOffset;
    private boolean dragging;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
        requestLayout();
    }

    /**
     * Edges other than Right are ignored here, while the library accepts a bottom view on any of
     * the four edges.
     */
    public void addDrag(DragEdge dragEdge, View child) {
        if (dragEdge == DragEdge.Right) {
            rightView = child;
            View surface = getSurfaceView();
            slideTo(surface == null ? 0 : surface.getTranslationX());
            requestLayout();
        }
    }

    public void setRightSwipeEnabled(boolean enabled) {
        rightSwipeEnabled = enabled;
        if (!enabled) {
            slideTo(0);
        }
    }

    private View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private int getDragDistance() {
        return rightView == null ? 0 : rightView.getMeasuredWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (rightView != null && rightView != getSurfaceView()) {
            int w = rightView.getMeasuredWidth();
            int width = right - left;
            int offset = showMode == ShowMode.PullOut ? w : 0;
            rightView.layout(width - w + offset, rightView.getTop(), width + offset, rightView.getBottom());
        }
    }

    /**
     * Moves the surface to offset (0 closed, -drag distance open); in PullOut the bottom view follows.
     * A closed row hides its bottom view, so that taps on the row never reach it.
     */
    private void slideTo(float offset) {
        View surface = getSurfaceView();
        if (surface == null || rightView == null || surface == rightView) {
            return;
        }
        offset = Math.max(-getDragDistance(), Math.min(0, offset));
        surface.setTranslationX(offset);
        rightView.setVisibility(offset < 0 ? VISIBLE : INVISIBLE);
        if (showMode == ShowMode.PullOut) {
            rightView.setTranslationX(offset);
        }
    }

    private boolean canSwipe() {
        return rightSwipeEnabled && rightView != null && getSurfaceView() != rightView;
    }

    private boolean startsDrag(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        return Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy);
    }

    private void beginDrag(MotionEvent ev) {
        dragging = true;
        downX = ev.getX();
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canSwipe()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                startOffset = getSurfaceView().getTranslationX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && startsDrag(ev)) {
                    beginDrag(ev);
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!canSwipe()) {
            // Keep the gesture, so that its up or cancel reaches the row's touch listener.
            return ev.getActionMasked() == MotionEvent.ACTION_DOWN || super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                startOffset = getSurfaceView().getTranslationX();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && startsDrag(ev)) {
                    beginDrag(ev);
                }
                if (dragging) {
                    slideTo(startOffset + ev.getX() - downX);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // Settle open or closed, whichever is nearer.
                    float offset = getSurfaceView().getTranslationX();
                    // This jumps by position alone, while the library also weighs fling speed and
                    // animates the slide.
                    slideTo(offset < -getDragDistance() / 2f ? -getDragDistance() : 0);
                }
                dragging = false;
                return true;
            default:
                return true;
        }
    }
}

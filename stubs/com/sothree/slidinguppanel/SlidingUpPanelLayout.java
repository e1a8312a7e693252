// Stand-in for com.sothree.slidinguppanel.SlidingUpPanelLayout (AndroidSlidingUpPanel): main content over a bottom panel that shows its top or all of it.
package com.sothree.slidinguppanel;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SlidingUpPanelLayout extends ViewGroup {

    public enum PanelState {
        EXPANDED, COLLAPSED, ANCHORED
    }

    private final int touchSlop;
    private PanelState state = PanelState.COLLAPSED;
    private int panelHeight;
    private int coveredFadeColor = 0x99000000;
    private float downY = -1;

    // Child 0 is the main content, child 1 the panel
    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        panelHeight = (int) (68 * getResources().getDisplayMetrics().density);
    }

    // Height of the panel's top, shown while collapsed
    public void setPanelHeight(int height) {
        panelHeight = height;
        requestLayout();
    }

    public PanelState getPanelState() {
        return state;
    }

    public void setPanelState(PanelState state) {
        // Jumps straight to the new state; the library slides the panel there with an animation.
        this.state = state;
        requestLayout();
        invalidate();
    }

    // Color over the main content while the panel is open
    public void setCoveredFadeColor(int color) {
        coveredFadeColor = color;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        getChildAt(0).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(height - panelHeight, 0), MeasureSpec.EXACTLY));
        measureChild(getChildAt(1), widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View main = getChildAt(0);
        View panel = getChildAt(1);
        main.layout(0, 0, main.getMeasuredWidth(), main.getMeasuredHeight());
        int top = b - t - (state == PanelState.COLLAPSED ? panelHeight : panel.getMeasuredHeight());
        panel.layout(0, top, panel.getMeasuredWidth(), top + panel.getMeasuredHeight());
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean more = super.drawChild(canvas, child, drawingTime);
        if (child == getChildAt(0) && state != PanelState.COLLAPSED) {
            // Full colour whenever the panel is not collapsed; the library fades the colour in as
            // the panel slides.
            canvas.drawColor(coveredFadeColor);
        }
        return more;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return drag(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        drag(event);
        return downY >= 0;
    }

    // A drag up on the collapsed panel expands it; a drag down, once its content is at its top, collapses it
    private boolean drag(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY() >= getChildAt(1).getTop() ? event.getY() : -1;
        }
        float dy = event.getY() - downY;
        if (downY < 0 || event.getActionMasked() != MotionEvent.ACTION_MOVE || Math.abs(dy) < touchSlop) {
            return false;
        }
        downY = -1;
        // The panel never follows the finger: once a drag passes the touch slop it snaps fully
        // open or shut, where the library tracks the drag and settles by position and speed.
        if (dy < 0 && state == PanelState.COLLAPSED) {
            setPanelState(PanelState.EXPANDED);
        } else if (dy > 0 && state != PanelState.COLLAPSED && !canScrollUp(getChildAt(1))) {
            setPanelState(PanelState.COLLAPSED);
        } else {
            return false;
        }
        return true;
    }

    private static boolean canScrollUp(View view) {
        if (view.canScrollVertically(-1)) {
            return true;
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                if (canScrollUp(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}

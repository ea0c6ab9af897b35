/*
 * Lets the user drag a floating panel with one finger and then docks it to a screen side, while a
 * touch that never moves is passed on as a click. The gesture state lives in the fields between
 * calls: ACTION_DOWN records the raw screen point and the panel's position, ACTION_MOVE offsets
 * the panel from those, and ACTION_UP either docks or clicks. The panel's dragging flag stays true
 * from down until up or cancel.
 */
package app.core;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public final class DragTouchListener implements View.OnTouchListener {
    public final FloatingControls panel;
    public float downX;
    public float downY;
    public int startLeft;
    public int startTop;
    public boolean moved;

    public DragTouchListener(FloatingControls panel) {
        this.panel = panel;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                startLeft = panel.posX;
                startTop = panel.posY;
                moved = false;
                panel.dragging = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // moved latches: once the finger leaves the touch-slop circle it stays true for
                // the rest of the gesture, even if the finger returns near the start.
                if (Math.hypot(dx, dy) > ViewConfiguration.get(panel.service).getScaledTouchSlop()) {
                    moved = true;
                }
                if (moved) {
                    panel.posX = startLeft + Math.round(dx);
                    panel.posY = startTop + Math.round(dy);
                    panel.updateLayout();
                }
                return true;
            case MotionEvent.ACTION_UP:
                panel.dragging = false;
                if (moved) {
                    // 停靠：依据浮窗左边位置在屏幕左右哪一半，吸附到对应的屏幕边缘
                    panel.posX = panel.posX < panel.screenBounds.centerX()
                            ? panel.screenBounds.left
                            : panel.screenBounds.right - panel.dp(48);
                    panel.updateLayout();
                } else {
                    // A touch that never passed the slop is reported as a click on the view, so
                    // tap handlers still fire.
                    v.performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // Cancel only clears dragging, so an interrupted drag leaves the panel where it
                // was last moved, without docking.
                panel.dragging = false;
                return true;
        }
        // Other actions, such as extra pointers, are not consumed.
        return false;
    }
}

/*
 * Deferred UI step chosen by kind: 0 scrolls a MainScreen's scroll view to vertical offset
 * position; any other kind sets a SeasonTaskPanel's stage to position, clears its group and
 * re-renders.
 */
package app.core;

public final class ScrollOrResetTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int position;

    public ScrollOrResetTask(Object target, int position, int kind) {
        this.kind = kind;
        this.target = target;
        this.position = position;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0:
            ((MainScreen) target).scrollView.scrollTo(0, position);
            return;
        default:
            SeasonTaskPanel panel = (SeasonTaskPanel) target;
            panel.stage = position;
            panel.selectedGroupId = "";
            panel.render();
            return;
        }
    }
}

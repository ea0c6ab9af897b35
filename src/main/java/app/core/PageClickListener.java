/*
 * Moves a shared page counter one step back or forward, then runs the PageUpdater to refresh the
 * pager and controls.
 */
package app.core;

import android.view.View;

public final class PageClickListener implements View.OnClickListener {
    public final int action;
    public final int[] page;
    public final PageUpdater updater;

    public PageClickListener(int[] page, PageUpdater updater, int action) {
        this.action = action;
        this.page = page;
        this.updater = updater;
    }

    @Override
    public final void onClick(View view) {
        // Action 0 steps back and any other value steps forward; the array is changed in place so
        // the PageUpdater holding the same array sees the new page.
        switch (this.action) {
            case 0:
                this.page[0] = this.page[0] - 1;
                this.updater.run();
                return;
            default:
                this.page[0] = this.page[0] + 1;
                this.updater.run();
                return;
        }
    }
}

/*
 * Refreshes a paged search view: it runs the pager, counts matching listings for the current
 * query, and sets button states and a page label from the shared one-element page array.
 */
package app.core;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public final class PageUpdater implements Runnable {
    public final ViewTask pager;
    public final RuleCatalog index;
    public final String key;
    public final EditText queryInput;
    public final Button previousButton;
    public final int[] page;
    public final Button nextButton;
    public final TextView pageLabel;

    public PageUpdater(ViewTask pager, RuleCatalog index, String key, EditText queryInput, Button previousButton, int[] page, Button nextButton, TextView pageLabel) {
        this.pager = pager;
        this.index = index;
        this.key = key;
        this.queryInput = queryInput;
        this.previousButton = previousButton;
        this.page = page;
        this.nextButton = nextButton;
        this.pageLabel = pageLabel;
    }

    @Override
    public final void run() {
        // The pager runs before the count, so the buttons and label are updated after it.
        this.pager.run();
        // Six results per page, at least one page.
        int pageCount = Math.max(1, (JsonFields.searchListings(this.index, this.key, this.queryInput.getText().toString()).size() + 5) / 6);
        // Previous is enabled only past the first page, and next only when another page follows;
        // on page index 2 of 3, next is disabled.
        this.previousButton.setEnabled(this.page[0] > 0);
        this.nextButton.setEnabled(this.page[0] + 1 < pageCount);
        // The label is one-based, so page index 2 of 3 shows "3 / 3".
        this.pageLabel.setText((this.page[0] + 1) + " / " + pageCount);
    }
}

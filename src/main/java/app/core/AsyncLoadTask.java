/*
 * Downloads the whole price history for one item and sale by following page cursors, then passes
 * the merged list to the UI thread as a PriceChartRenderer, or any exception as an ErrorRetryTask.
 * Another thread can use the shared token to stop the paging between requests. The finally block
 * removes that token from the host's active task set on success, failure and cancellation alike.
 */
package app.core;

import android.app.Activity;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class AsyncLoadTask implements Runnable {
    public final RecipeState host; public final String user; public final CacheEntry2 entry;
    public final String sale; public final RequestCanceller token;
    public final long scanBoundary; public final LinearLayout panel;

    public AsyncLoadTask(RecipeState host, String user, CacheEntry2 entry, String sale,
                         RequestCanceller token, long scanBoundary, LinearLayout panel) {
        this.host = host; this.user = user; this.entry = entry; this.sale = sale;
        this.token = token; this.scanBoundary = scanBoundary; this.panel = panel;
    }

    @Override
    public void run() {
        final Activity activity = host.activity;
        final Set<RequestCanceller> active = host.activeTasks;
        try {
            ApiClient client = new ApiClient(host.session, user, 5);
            // The first request has no bound and no cursor. Every later page passes the first
            // response's requestedTo, so each request carries the same end point.
            SeasonHistory first = client.fetchPriceHistory(entry.key, sale, null, null, token);
            List<QuoteSnapshot> all = new ArrayList<QuoteSnapshot>(first.points);
            SeasonHistory cursor = first; HashSet<String> cursors = new HashSet<String>();
            int pages = 1;
            // Follow the page cursors, at most 40 pages in total.
            while (cursor.hasMore && pages < 40) {
                token.throwIfCancelled();
                // A cursor seen before makes add return false, and that false is handed to
                // require.
                JsonFields.require(cursors.add(cursor.nextCursor));
                cursor = client.fetchPriceHistory(entry.key, sale, first.requestedTo, cursor.nextCursor, token);
                all = JsonFields.mergeHistory(first, all, cursor);
                pages++;
            }
            // The merged list is copied and wrapped read-only before it leaves this thread.
            List<QuoteSnapshot> result = Collections.unmodifiableList(new ArrayList<QuoteSnapshot>(all));
            // If the 40-page cap ended the loop, cursor.hasMore is still true, so the renderer is
            // told that more history remained.
            PriceChartRenderer update = new PriceChartRenderer(host, user, token,
                    scanBoundary, panel, first, result, cursor.hasMore);
            activity.runOnUiThread(update);
        } catch (Exception ex) {
            ErrorRetryTask update = new ErrorRetryTask(host, user, token,
                    scanBoundary, panel, ex, entry, sale);
            activity.runOnUiThread(update);
        } finally { active.remove(token); }
    }
}

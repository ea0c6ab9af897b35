/*
 * Runnable that shows a failed load's error, with a retry button, inside a container, but only
 * while that failure still matches what the panel is showing.
 */
package app.core;

import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * The guard drops stale results: the item must still be the current user, the token must not be
 * cancelled, the captured sequence number must equal panel.requestSeq, and the dialog must still
 * exist. Passing it clears the container, then adds a hint from RecipeState.errorMessage and a
 * retry button whose ProfileTask reruns retryAction with retryKey into the same container.
 */
public final class ErrorRetryTask implements Runnable { public final RecipeState owner; public final String symbol; public final RequestCanceller request; public final long sessionId; public final LinearLayout container; public final Exception error; public final CacheEntry2 retryAction; public final String retryKey; public ErrorRetryTask(RecipeState owner, String symbol, RequestCanceller request, long sessionId, LinearLayout container, Exception error, CacheEntry2 retryAction, String retryKey) { this.owner = owner; this.symbol = symbol; this.request = request; this.sessionId = sessionId; this.container = container; this.error = error; this.retryAction = retryAction; this.retryKey = retryKey; } public void run() { RecipeState panel = this.owner; String itemId = this.symbol; RequestCanceller token = this.request; long seq = this.sessionId; ViewGroup root = this.container; Exception exception = this.error; CacheEntry2 refresh = this.retryAction; String failure = this.retryKey; if (panel.isCurrentUser(itemId) && !token.cancelled && seq == panel.requestSeq && panel.dialog != null) { root.removeAllViews(); root.addView(panel.createHint(RecipeState.errorMessage(exception))); root.addView(panel.createButton("\u91cd\u8bd5", false, new ProfileTask(panel, refresh, failure, root, 0))); } } }

package app.core;

import java.io.IOException;

/**
 * Called by ApiUtil.downloadVerified between chunks of a model download. The download stops when
 * it was cancelled or the signed-in account is no longer the one it started for.
 */
public final class DownloadGuard {
    public final RequestCanceller canceller;
    public final String accountId;
    public final AuthManager auth;

    public DownloadGuard(RequestCanceller canceller, String accountId, AuthManager auth) {
        this.canceller = canceller;
        this.accountId = accountId;
        this.auth = auth;
    }

    public final void check() throws IOException {
        if (!accountId.equals(auth.state.accountId)) canceller.cancel();
        canceller.throwIfCancelled();
    }
}

/*
 * Background job that fetches the latest release manifest. When reload is set and the fetch
 * succeeded, it also checks the release state and loads the APK matching the manifest's SHA-256.
 * It then hands the fetch outcome, the manifest and the verification result to UpdateCheckTask on
 * the UI thread.
 */
package app.core;

import android.app.Activity;

public final class LoadTask implements Runnable {
    public final MainScreen owner;
    public final boolean reload;

    public LoadTask(MainScreen owner, boolean includeCatalog) {
        this.owner = owner;
        this.reload = includeCatalog;
    }

    @Override
    public final void run() {
        Activity activity = owner.activity;
        boolean failed = false;
        UpdateManifest2 manifest = null;
        boolean verified = false;
        ApiClient client = null;
        try {
            client = new ApiClient(activity);
            manifest = client.fetchLatestRelease();
        } catch (Exception ignored) {
            failed = true;
        }
        // Verification runs only after a successful fetch. If it throws, verified stays false but
        // failed is not set, so the UI still receives the manifest.
        if (!failed && reload && manifest != null) {
            try {
                client.checkReleaseState(manifest, true);
                client.loadVerifiedApk(manifest.sha256);
                verified = true;
            } catch (Exception ignored) {
            }
        }
        // All three results go to the UI thread in one task, whatever path ran above.
        activity.runOnUiThread(new UpdateCheckTask(owner, failed, manifest, reload, verified));
    }
}

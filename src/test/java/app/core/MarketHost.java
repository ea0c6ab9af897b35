package app.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cymetia.recognition.prototype.MainActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;

import support.Host;

/** What the market tests share: a fresh app logged in against the replacement server, on tab 行情. */
final class MarketHost {
    private MarketHost() {
    }

    /** Runs network work off the main thread, as the app's own calls require, pumping the main looper. */
    static <T> T background(Callable<T> work) throws Exception {
        Future<T> result = Executors.newSingleThreadExecutor().submit(work);
        Host.waitUntil(result::isDone, 20_000);
        return result.get();
    }

    /** Starts the backend, forgets the singletons of an earlier test's application and logs a new user in. */
    static void login() throws Exception {
        Host.backend();
        AuthManager.instance = null;
        PriceSyncManager.instance = null;
        DeviceKeyManager.instance = null;
        ManufactureCatalog.instance = null;
        signIn();
    }

    /** Registers a new user and logs in through AuthManager, as the account page does. */
    static void signIn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String phone = "137" + String.format("%08d", new Random().nextInt(100_000_000));
        background(() -> {
            AuthManager.getInstance(app).registerAndLogin(phone, "secret123");
            return null;
        });
    }

    /** Starts the app and taps the bottom tab 行情; waits until the economy catalogue is read. */
    static RecipeState openMarket() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        find(activity.getWindow().getDecorView(), "行情").performClick();
        RecipeState panel = activity.view.overlayController;
        Host.waitUntil(() -> !panel.refreshing, 15_000);
        return panel;
    }

    /**
     * The server's current price package, read as the app reads it but past the feed signature
     * (the server signs with its own key, which the app rightly rejects), put in the store the way
     * a passed sync leaves it.
     */
    static void installPrices(RecipeState panel) throws Exception {
        PriceSyncManager store = panel.priceStore;
        Host.waitUntil(() -> store.active && !store.syncing, 15_000);
        PriceCatalog catalog = background(() -> {
            JSONObject sync = new JSONObject(new String((byte[]) ApiClient2.fetchBytes(
                    "/api/v1/channels/internal/prices/sync-v3", 1 << 20, null).request, StandardCharsets.UTF_8));
            String url = sync.getJSONObject("manifest").getJSONObject("full").getString("download_url");
            byte[] gzip = (byte[]) ApiClient2.fetchBytes(url, 8 << 20, null).request;
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gzip))) {
                return PriceCatalog.parse(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            }
        });
        store.snapshot = catalog;
        // As a passed sync ends: the store tells its listeners, and the shown page follows.
        store.notifyListeners();
        Host.waitUntil(() -> panel.priceSnapshot == catalog || !panel.visible, 20_000);
    }

    static View find(View root, String description) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View view : found) if (description.contentEquals(view.getContentDescription())) return view;
        return null;
    }

    /** The shown TextViews whose text contains text. */
    static List<TextView> texts(View root, String text) {
        List<TextView> out = new ArrayList<>();
        collect(root, text, out);
        return out;
    }

    private static void collect(View view, String text, List<TextView> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) out.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text, out);
    }

    static boolean shows(View root, String text) {
        return !texts(root, text).isEmpty();
    }

    /** Clicks the row or card that holds the shown text. */
    static void clickRow(View root, String text) {
        View view = texts(root, text).get(0);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    /** Clicks the shown TextView (a Button) whose text is exactly text. */
    static void click(View root, String text) {
        for (TextView view : texts(root, text))
            if (view.getText().toString().equals(text)) {
                view.performClick();
                return;
            }
        throw new AssertionError("no button " + text);
    }
}

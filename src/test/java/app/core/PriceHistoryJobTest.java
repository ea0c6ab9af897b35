package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import com.cymetia.recognition.prototype.MainActivity;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import price.feed.PriceFeedVerifier;
import support.Host;
import support.PriceFeeds;
import support.Screen;

/** Price history: a 行情 row, its dialog, the server's samples and the chart. */
@RunWith(RobolectricTestRunner.class)
public class PriceHistoryJobTest {
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        PriceSyncManager.instance = null;
        AuthManager.instance = null;
    }

    @Test
    public void aRowOpensItsHistoryFromTheServer() throws Exception {
        Host.backend();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        PriceSyncManager sync = PriceSyncManager.getInstance(activity);
        Host.waitUntil(() -> sync.active && !sync.syncing, 20_000);
        // Behind the signature check: a catalogue of the server's items, as a verified package gives it.
        PriceFeeds feed = new PriceFeeds(Instant.now().truncatedTo(ChronoUnit.SECONDS).minusSeconds(600))
                .item("df-tid-9142", "战地医疗箱", 16000).item("df-tid-77777", "无历史物资", 100);
        byte[] gzip = feed.packageBytes();
        sync.snapshot = (PriceCatalog) PriceFeedVerifier.validatePackage(feed.verifiedManifest(gzip), gzip, null, Instant.now()).third;
        // Signed in (the account's own job): register and log in with the app's AuthManager.
        AuthManager auth = AuthManager.getInstance(activity);
        Thread login = new Thread(() -> {
            try {
                auth.registerAndLogin("139" + (10_000_000 + new java.util.Random().nextInt(90_000_000)), "secret-123");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        login.start();
        login.join(20_000);
        Host.waitUntil(() -> auth.state.loggedIn, 20_000);
        View root = activity.getWindow().getDecorView();
        Screen.click(root, "行情");
        Host.waitUntil(() -> Screen.findText(root, "战地医疗箱") != null, 20_000);
        // 刷新 syncs again: refused, the catalogue kept, and the page says so.
        Screen.click(root, "刷新");
        Host.waitUntil(() -> !sync.syncing, 20_000);
        Host.waitUntil(() -> Screen.findText(root, "同步暂未完成 · 已保留缓存 · 可用 2/2") != null, 20_000);
        Screen.click(root, "战地医疗箱");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        View content = dialog.getWindow().getDecorView();
        Host.waitUntil(() -> Screen.find(content, PriceChartView.class) != null || Screen.texts(content).contains("重试"), 20_000);
        PriceChartView chart = Screen.find(content, PriceChartView.class);
        assertNotNull(Screen.texts(content), chart);
        // 24 小时: the server's hourly samples, the newest one selected and described.
        assertEquals(24, chart.points.size());
        assertTrue(Screen.texts(content).contains("实际采样 24 个"));
        assertEquals(23, chart.selectedIndex);
        assertTrue(Screen.texts(content).contains("历史售价 " + chart.points.get(23).price.toPlainString() + " 币"));
        // 30 天: more than one page (500 a page), joined in order under the first page's window.
        Screen.find(content, android.widget.Spinner.class).setSelection(3);
        Host.waitUntil(() -> Screen.find(content, PriceChartView.class) != null && Screen.find(content, PriceChartView.class) != chart, 20_000);
        PriceChartView month = Screen.find(content, PriceChartView.class);
        assertTrue(month.points.size() > 500);
        for (int i = 1; i < month.points.size(); i++)
            assertTrue(month.points.get(i).observedAt.isAfter(month.points.get(i - 1).observedAt));

        // An item the server has no history for: its 404 message and a retry button.
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitUntil(() -> !dialog.isShowing(), 20_000);
        Screen.click(root, "无历史物资");
        View other = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Host.waitUntil(() -> Screen.findText(other, "重试") != null, 20_000);
        assertTrue(Screen.texts(other).contains("该项数据暂未提供。"));
    }
}


package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.Host;

/** The crafting reference fetch and the name helpers. */
@RunWith(RobolectricTestRunner.class)
public class CaptureStateNamesTest {
    static final String SITE = "https://www.yunmaku.com/crafting?q=";

    /** Fetches off the main thread, as CraftingLookupTask does; returns the page or the error message. */
    static String fetch(String address, RequestCanceller canceller) throws Exception {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return new String(CaptureStateNames.fetchReference(address, canceller), StandardCharsets.UTF_8);
            } catch (Exception e) {
                return "error " + e.getMessage();
            }
        }).get(20, TimeUnit.SECONDS);
    }

    @Test
    public void fetchesCraftingReference() throws Exception {
        Host.backend();
        String html = fetch(SITE + URLEncoder.encode("CAT止血带", "UTF-8"), new RequestCanceller());
        assertTrue(html, html.contains("data-name=\"CAT止血带\""));
        assertTrue(html, html.contains("参考价"));
    }

    @Test
    public void fetchRefusals() throws Exception {
        Host.backend();
        // Only the crafting site over HTTPS, only off the main thread, only a found page, never once cancelled.
        assertEquals("error manufacture_reference_origin", fetch("http://www.yunmaku.com/crafting?q=x", new RequestCanceller()));
        assertEquals("error manufacture_reference_origin", fetch("https://api.pricefeed.example/crafting?q=x", new RequestCanceller()));
        assertEquals("error manufacture_reference_unavailable", fetch(SITE + "nothing", new RequestCanceller()));
        RequestCanceller cancelled = new RequestCanceller();
        cancelled.cancel();
        assertEquals("error request_cancelled", fetch(SITE + "x", cancelled));
        java.io.IOException onMain = assertThrows(java.io.IOException.class,
                () -> CaptureStateNames.fetchReference(SITE + "x", new RequestCanceller()));
        assertEquals("network_on_main_thread", onMain.getMessage());
    }

    @Test
    public void nameHelpers() {
        assertEquals("WAIT", CaptureStateNames.phaseName(1));
        assertEquals("RUN", CaptureStateNames.phaseName(2));
        assertEquals("HOLD", CaptureStateNames.phaseName(3));
        assertThrows(NullPointerException.class, () -> CaptureStateNames.phaseName(0));
        assertEquals(1, CaptureStateNames.parseKind("Item"));
        assertEquals(2, CaptureStateNames.parseKind("Weapon"));
        assertEquals(3, CaptureStateNames.parseKind("Attachment"));
        assertEquals(4, CaptureStateNames.parseKind("Ammunition"));
        assertThrows(IllegalArgumentException.class, () -> CaptureStateNames.parseKind("item"));
        assertThrows(NullPointerException.class, () -> CaptureStateNames.parseKind(null));
        assertEquals(14, CaptureStateNames.parsePhase("STARTING"));
        assertEquals("secure-ns.bin", CaptureStateNames.concatStrings("secure-", "ns", ".bin"));
    }
}

package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.InputStream;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import price.feed.PriceFeedVerifier;
import support.PriceFeeds;

/** Behind the signature check: a catalogue from a test-made package, and the quotes it gives. */
@RunWith(RobolectricTestRunner.class)
public class PriceQuoteTest {
    private static final Instant OBSERVED = Instant.now().truncatedTo(ChronoUnit.SECONDS).minusSeconds(600);

    @After
    public void tearDown() {
        PriceSyncManager.instance = null;
    }

    private static PriceCatalog catalog() throws Exception {
        PriceFeeds feed = new PriceFeeds(OBSERVED)
                .item("df-tid-9142", "战地医疗箱", 16000)
                .item("df-tid-9101", "AK-12突击步枪", 68000)
                .item("df-tid-9131", "7.62x39mm PS", 420)
                .item("df-tid-864", "伸缩托（按编号）", 5000);
        byte[] gzip = feed.packageBytes();
        MentionMessage entry = PriceFeedVerifier.validatePackage(feed.verifiedManifest(gzip), gzip, null, Instant.now());
        return (PriceCatalog) entry.third;
    }

    @Test
    public void aVerifiedPackageGivesTheOverlayItsQuotes() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WindowsItemCatalog sizes;
        try (InputStream in = app.getAssets().open("windows-policy/items-v130.json")) {
            sizes = WindowsItemCatalog.read(in);
        }
        PriceSyncManager sync = PriceSyncManager.getInstance(app);
        sync.snapshot = catalog();
        assertEquals("价格已更新 · 可用 4/4", sync.getStatusText());

        long now = System.currentTimeMillis();
        // The overlay's call: ammo flag from the round items, cells from the item's size.
        String medkit = "战地医疗箱", rifle = "AK-12突击步枪", ammo = "7.62x39mm PS";
        assertEquals(4, sizes.getArea(medkit));
        assertEquals(8, sizes.getArea(rifle));
        assertTrue(sizes.roundItemNames.contains(ammo) && !sizes.roundItemNames.contains(rifle));
        // Per item: sale price × 0.87 in 万.
        assertEquals("1.39w", sync.snapshot.quote(medkit, false, now, false, 4, true, 1).text);
        // Per cell: 13920.0 ÷ 4 cells = 3480 ("显示单格价格: 整件到手价 ÷ 实际占格数").
        AmountResult cell = sync.snapshot.quote(medkit, sizes.roundItemNames.contains(medkit), now, true,
                sizes.getArea(medkit), true, 1);
        assertEquals(0, new BigDecimal("3480").compareTo(cell.value));
        assertEquals("0.35w", cell.text);
        assertEquals("0.74w", sync.snapshot.quote(rifle, false, now, true, sizes.getArea(rifle), true, 1).text);
        // Ammo group: base 420 × 30 rounds × 0.87, discounted once = 10962.0.
        AmountResult rounds = sync.snapshot.quote(ammo, true, now, true, 1, true, 30);
        assertEquals(new BigDecimal("10962.0"), rounds.value);
        assertEquals("1.10w", rounds.text);
    }

    @Test
    public void quoteRulesAndTheirEdges() throws Exception {
        PriceCatalog catalog = catalog();
        long now = System.currentTimeMillis();
        // Per cell divides with 12 decimals; counts outside 1..1000 fall back to the item price.
        assertEquals(new BigDecimal("4640.000000000000"), catalog.quote("战地医疗箱", false, now, true, 3, false, 0).value);
        assertEquals("1.39w", catalog.quote("战地医疗箱", false, now, true, 0, false, 0).text);
        assertEquals("1.39w", catalog.quote("战地医疗箱", false, now, true, 1001, false, 0).text);
        // Ammo: 1..60 rounds grouped only with the setting on; otherwise one round, 365.4.
        assertEquals(new BigDecimal("21924.0"), catalog.quote("7.62x39mm PS", true, now, false, 1, true, 60).value);
        assertEquals(new BigDecimal("365.4"), catalog.quote("7.62x39mm PS", true, now, false, 1, true, 61).value);
        assertEquals(new BigDecimal("365.4"), catalog.quote("7.62x39mm PS", true, now, false, 1, false, 30).value);
        assertEquals("0.04w", catalog.quote("7.62x39mm PS", true, now, false, 1, false, 30).text);
        // Names TidCatalog knows are looked up by id only.
        assertEquals("0.44w", catalog.quote("1014伸缩托（展开）", false, now, false, 1, false, 0).text);
        // Unknown, unconfirmed and stale names.
        assertEquals("暂无价格", catalog.quote("不存在的物资", false, now, false, 1, false, 0).text);
        assertSame(AmountResult.EMPTY, catalog.quote("物品待核对", false, now, false, 1, false, 0));
        long expiry = OBSERVED.plusSeconds(86_400).toEpochMilli();
        AmountResult stale = catalog.quote("战地医疗箱", false, expiry, false, 1, false, 0);
        assertEquals("价格已过期", stale.text);
        assertNull(stale.value);
        assertEquals("价格已过期", catalog.quote("战地医疗箱", false, OBSERVED.toEpochMilli() - 300_001, false, 1, false, 0).text);
        assertEquals(0, catalog.countActive(expiry));
        assertEquals(4, catalog.countActive(OBSERVED.toEpochMilli() - 300_000));
    }
}

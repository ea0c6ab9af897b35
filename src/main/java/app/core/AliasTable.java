/*
 * Builds, once at class initialization, a read-only lookup from 11-digit numeric code strings to
 * identifiers of the form df-tid-N, exposed through the single static field tidByCode. The static
 * block fills a HashMap one entry at a time and then wraps it with Collections.unmodifiableMap, so
 * callers can read entries but cannot add, remove or replace them. The class has no instance
 * members and no lookup method. Callers read the field directly and get null for any code that is
 * absent.
 */
package app.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Declared abstract and holding only static members, so it is not instantiated directly. The JVM
 * runs the static block the first time the class is initialized, for example on the first read of
 * tidByCode. Class initialization guarantees that every thread then sees the fully built map
 * without extra locking.
 */
public abstract class AliasTable {
    /**
     * Raw Map type: the keys and values are Strings, but callers must cast the result of get. A
     * lookup with a non-String key such as the Long 11070004001L finds nothing, because a String
     * key only equals another String. Matching is exact string equality, so a padded, trimmed or
     * otherwise reformatted code returns null.
     */
    public static final Map tidByCode;

    static {
        // This is a plain HashMap despite the variable name, so iterating tidByCode does not
        // follow the order of the put calls below.
        HashMap linkedHashMap = new HashMap();
        // Each put adds one code-to-identifier pair, and the calls are written in ascending key
        // order only for readability. If the same key were put twice, the HashMap would keep only
        // the later value. Check a new code against the existing keys before adding it.
        linkedHashMap.put("11070004001", "df-tid-562");
        linkedHashMap.put("11070004002", "df-tid-563");
        linkedHashMap.put("11070004003", "df-tid-564");
        linkedHashMap.put("11070004004", "df-tid-565");
        linkedHashMap.put("11080004001", "df-tid-566");
        linkedHashMap.put("11080004002", "df-tid-567");
        linkedHashMap.put("11080004003", "df-tid-568");
        linkedHashMap.put("11080004004", "df-tid-569");
        linkedHashMap.put("11080004005", "df-tid-570");
        // Identifier numbers are not a function of the code. 11080004005 maps to df-tid-570, while
        // the very next code, 11080005001, maps to df-tid-549. Neither value can be derived from
        // its neighbour, so every pair must be listed explicitly.
        linkedHashMap.put("11080005001", "df-tid-549");
        linkedHashMap.put("11080005002", "df-tid-550");
        linkedHashMap.put("11080005003", "df-tid-551");
        linkedHashMap.put("11080005004", "df-tid-552");
        linkedHashMap.put("13030000112", "df-tid-663");
        linkedHashMap.put("13030000169", "df-tid-672");
        // Adjacent codes can map to far-apart identifiers: here 13040000006 gives df-tid-857 and
        // 13040000007 gives df-tid-678. Interpolating between rows would give wrong results.
        linkedHashMap.put("13040000006", "df-tid-857");
        linkedHashMap.put("13040000007", "df-tid-678");
        linkedHashMap.put("13040000107", "df-tid-859");
        linkedHashMap.put("13040000108", "df-tid-860");
        linkedHashMap.put("13040000110", "df-tid-679");
        linkedHashMap.put("13040000112", "df-tid-862");
        linkedHashMap.put("13040000113", "df-tid-863");
        linkedHashMap.put("13040000183", "df-tid-687");
        linkedHashMap.put("13040000184", "df-tid-688");
        linkedHashMap.put("13040000185", "df-tid-873");
        linkedHashMap.put("13110000042", "df-tid-1019");
        linkedHashMap.put("13110000043", "df-tid-891");
        linkedHashMap.put("13110000044", "df-tid-892");
        linkedHashMap.put("13110000051", "df-tid-693");
        linkedHashMap.put("13110000052", "df-tid-694");
        linkedHashMap.put("13110000053", "df-tid-894");
        linkedHashMap.put("13110000056", "df-tid-695");
        linkedHashMap.put("13110000057", "df-tid-696");
        linkedHashMap.put("13110000061", "df-tid-895");
        linkedHashMap.put("13110000062", "df-tid-896");
        linkedHashMap.put("13110000063", "df-tid-897");
        linkedHashMap.put("13110000064", "df-tid-898");
        linkedHashMap.put("13110000066", "df-tid-621");
        linkedHashMap.put("13110000067", "df-tid-622");
        linkedHashMap.put("13110000069", "df-tid-697");
        linkedHashMap.put("13110000070", "df-tid-698");
        linkedHashMap.put("13110000072", "df-tid-699");
        linkedHashMap.put("13110000073", "df-tid-700");
        linkedHashMap.put("13110000076", "df-tid-701");
        linkedHashMap.put("13110000077", "df-tid-702");
        linkedHashMap.put("13110000078", "df-tid-703");
        linkedHashMap.put("13110000079", "df-tid-704");
        linkedHashMap.put("13110000082", "df-tid-705");
        linkedHashMap.put("13110000087", "df-tid-899");
        linkedHashMap.put("13110000088", "df-tid-706");
        linkedHashMap.put("13110000089", "df-tid-900");
        linkedHashMap.put("13110000091", "df-tid-707");
        linkedHashMap.put("13110000093", "df-tid-1132");
        linkedHashMap.put("13130000159", "df-tid-726");
        linkedHashMap.put("13130000160", "df-tid-727");
        linkedHashMap.put("13130000164", "df-tid-728");
        linkedHashMap.put("13130000165", "df-tid-729");
        linkedHashMap.put("13130000167", "df-tid-731");
        linkedHashMap.put("13130000168", "df-tid-732");
        linkedHashMap.put("13130000169", "df-tid-733");
        linkedHashMap.put("13130000196", "df-tid-747");
        linkedHashMap.put("13130000208", "df-tid-749");
        linkedHashMap.put("13130000209", "df-tid-750");
        linkedHashMap.put("13140000022", "df-tid-753");
        linkedHashMap.put("13140000024", "df-tid-754");
        linkedHashMap.put("13140000026", "df-tid-755");
        linkedHashMap.put("13140000027", "df-tid-756");
        linkedHashMap.put("13140000029", "df-tid-757");
        linkedHashMap.put("13140000030", "df-tid-758");
        linkedHashMap.put("13140000032", "df-tid-759");
        linkedHashMap.put("13140000033", "df-tid-760");
        linkedHashMap.put("13140000034", "df-tid-761");
        linkedHashMap.put("13140000035", "df-tid-762");
        linkedHashMap.put("13140000036", "df-tid-763");
        linkedHashMap.put("13140000038", "df-tid-764");
        linkedHashMap.put("13140000039", "df-tid-765");
        linkedHashMap.put("13140000040", "df-tid-766");
        linkedHashMap.put("13140000041", "df-tid-767");
        linkedHashMap.put("13140000042", "df-tid-768");
        linkedHashMap.put("13160000005", "df-tid-769");
        linkedHashMap.put("13160000006", "df-tid-770");
        linkedHashMap.put("13160000007", "df-tid-771");
        linkedHashMap.put("13160000009", "df-tid-772");
        linkedHashMap.put("13160000010", "df-tid-773");
        linkedHashMap.put("13160000014", "df-tid-774");
        linkedHashMap.put("13160000016", "df-tid-775");
        linkedHashMap.put("13160000018", "df-tid-776");
        linkedHashMap.put("13210000012", "df-tid-940");
        linkedHashMap.put("13210000013", "df-tid-941");
        linkedHashMap.put("13330000001", "df-tid-783");
        linkedHashMap.put("13330000002", "df-tid-784");
        linkedHashMap.put("13370000001", "df-tid-785");
        // The trailing digits of the codes have gaps. For example, there is no entry for
        // 14070000002 between 14070000001 and 14070000003. A lookup for a skipped code returns
        // null rather than a nearby identifier.
        linkedHashMap.put("14020000006", "df-tid-442");
        linkedHashMap.put("14060000001", "df-tid-443");
        linkedHashMap.put("14060000002", "df-tid-444");
        linkedHashMap.put("14060000003", "df-tid-440");
        linkedHashMap.put("14060000004", "df-tid-441");
        linkedHashMap.put("14070000001", "df-tid-456");
        linkedHashMap.put("14070000003", "df-tid-450");
        linkedHashMap.put("14070000004", "df-tid-457");
        linkedHashMap.put("14070000005", "df-tid-451");
        linkedHashMap.put("14070000006", "df-tid-458");
        linkedHashMap.put("14070000007", "df-tid-452");
        linkedHashMap.put("14070000008", "df-tid-459");
        linkedHashMap.put("14070000009", "df-tid-460");
        linkedHashMap.put("15010010004", "df-tid-399");
        linkedHashMap.put("15020010003", "df-tid-403");
        linkedHashMap.put("15020010005", "df-tid-340");
        linkedHashMap.put("15020010006", "df-tid-405");
        linkedHashMap.put("15020010007", "df-tid-341");
        linkedHashMap.put("15020010008", "df-tid-342");
        linkedHashMap.put("15020010012", "df-tid-343");
        linkedHashMap.put("15020010019", "df-tid-345");
        linkedHashMap.put("15020010021", "df-tid-347");
        // Within one prefix run the identifiers jump in both directions: 15020010021 gives
        // df-tid-347, 15020010023 gives df-tid-290 and 15020010024 gives df-tid-236.
        linkedHashMap.put("15020010023", "df-tid-290");
        linkedHashMap.put("15020010024", "df-tid-236");
        linkedHashMap.put("15020010026", "df-tid-348");
        linkedHashMap.put("15020010030", "df-tid-350");
        linkedHashMap.put("15020010032", "df-tid-351");
        linkedHashMap.put("15020010034", "df-tid-293");
        linkedHashMap.put("15020040002", "df-tid-296");
        linkedHashMap.put("15020040003", "df-tid-352");
        linkedHashMap.put("15020040004", "df-tid-353");
        linkedHashMap.put("15020050001", "df-tid-238");
        linkedHashMap.put("15020050002", "df-tid-297");
        linkedHashMap.put("15020050003", "df-tid-239");
        linkedHashMap.put("15020050005", "df-tid-241");
        linkedHashMap.put("15030010008", "df-tid-300");
        linkedHashMap.put("15030010011", "df-tid-357");
        linkedHashMap.put("15030040001", "df-tid-191");
        linkedHashMap.put("15040010017", "df-tid-304");
        linkedHashMap.put("15040010021", "df-tid-305");
        linkedHashMap.put("15040010023", "df-tid-198");
        linkedHashMap.put("15040050003", "df-tid-253");
        linkedHashMap.put("15060010002", "df-tid-366");
        linkedHashMap.put("15060010003", "df-tid-367");
        linkedHashMap.put("15060010006", "df-tid-308");
        linkedHashMap.put("15060080002", "df-tid-415");
        linkedHashMap.put("15060080006", "df-tid-372");
        linkedHashMap.put("15070010002", "df-tid-315");
        linkedHashMap.put("15070040001", "df-tid-202");
        linkedHashMap.put("15070050003", "df-tid-317");
        linkedHashMap.put("15080050023", "df-tid-322");
        linkedHashMap.put("15080050056", "df-tid-428");
        linkedHashMap.put("15080050057", "df-tid-269");
        linkedHashMap.put("15080050074", "df-tid-329");
        linkedHashMap.put("15080050077", "df-tid-388");
        linkedHashMap.put("15080050080", "df-tid-391");
        linkedHashMap.put("15080050084", "df-tid-392");
        linkedHashMap.put("15080050085", "df-tid-432");
        linkedHashMap.put("15080050086", "df-tid-433");
        linkedHashMap.put("15080050087", "df-tid-393");
        linkedHashMap.put("15080050210", "df-tid-1458");
        linkedHashMap.put("15200000044", "df-tid-286");
        linkedHashMap.put("18010000001", "df-tid-473");
        linkedHashMap.put("18010000006", "df-tid-474");
        linkedHashMap.put("18010000015", "df-tid-480");
        linkedHashMap.put("18010000018", "df-tid-483");
        linkedHashMap.put("18010000021", "df-tid-484");
        linkedHashMap.put("18010000038", "df-tid-489");
        linkedHashMap.put("18010000044", "df-tid-1372");
        linkedHashMap.put("18010000049", "df-tid-1580");
        linkedHashMap.put("18020000002", "df-tid-492");
        linkedHashMap.put("18020000008", "df-tid-497");
        linkedHashMap.put("18020000011", "df-tid-470");
        linkedHashMap.put("18020000012", "df-tid-1303");
        linkedHashMap.put("18030000006", "df-tid-1373");
        linkedHashMap.put("18040000001", "df-tid-504");
        linkedHashMap.put("18040000002", "df-tid-505");
        linkedHashMap.put("18040000004", "df-tid-471");
        linkedHashMap.put("18050000004", "df-tid-509");
        linkedHashMap.put("18050000005", "df-tid-510");
        linkedHashMap.put("18050000006", "df-tid-511");
        linkedHashMap.put("18050000031", "df-tid-513");
        linkedHashMap.put("18060000009", "df-tid-516");
        linkedHashMap.put("18150000001", "df-tid-1126");
        // In the block of codes beginning with 37, the identifiers first fall as the fifth and
        // sixth digits of the code rise. For example, 37100200001 maps to df-tid-58, 37100300001
        // to df-tid-36, 37100400001 to df-tid-17 and 37100500001 to df-tid-5. Later entries break
        // that pattern, such as 37190500001 mapping to df-tid-1318, so the pattern cannot be used
        // to compute missing entries.
        linkedHashMap.put("37100200001", "df-tid-58");
        linkedHashMap.put("37100300001", "df-tid-36");
        linkedHashMap.put("37100400001", "df-tid-17");
        linkedHashMap.put("37100500001", "df-tid-5");
        linkedHashMap.put("37110200001", "df-tid-59");
        linkedHashMap.put("37110300001", "df-tid-37");
        linkedHashMap.put("37110400001", "df-tid-18");
        linkedHashMap.put("37110500001", "df-tid-6");
        linkedHashMap.put("37120200001", "df-tid-60");
        linkedHashMap.put("37120300001", "df-tid-38");
        linkedHashMap.put("37120400001", "df-tid-19");
        linkedHashMap.put("37120500001", "df-tid-7");
        linkedHashMap.put("37130200001", "df-tid-61");
        linkedHashMap.put("37130300001", "df-tid-39");
        linkedHashMap.put("37130400001", "df-tid-20");
        linkedHashMap.put("37130500001", "df-tid-8");
        linkedHashMap.put("37140300001", "df-tid-40");
        linkedHashMap.put("37140400001", "df-tid-21");
        linkedHashMap.put("37140500001", "df-tid-9");
        linkedHashMap.put("37150400001", "df-tid-22");
        linkedHashMap.put("37150500001", "df-tid-10");
        linkedHashMap.put("37160300001", "df-tid-41");
        linkedHashMap.put("37160400001", "df-tid-23");
        linkedHashMap.put("37160400002", "df-tid-24");
        linkedHashMap.put("37160500001", "df-tid-11");
        linkedHashMap.put("37170300001", "df-tid-42");
        linkedHashMap.put("37170400001", "df-tid-25");
        linkedHashMap.put("37170500001", "df-tid-12");
        linkedHashMap.put("37180300001", "df-tid-43");
        linkedHashMap.put("37180400001", "df-tid-26");
        linkedHashMap.put("37180500001", "df-tid-13");
        linkedHashMap.put("37190000001", "df-tid-44");
        linkedHashMap.put("37190200001", "df-tid-63");
        linkedHashMap.put("37190300001", "df-tid-45");
        linkedHashMap.put("37190400001", "df-tid-27");
        linkedHashMap.put("37190500001", "df-tid-1318");
        linkedHashMap.put("37200000001", "df-tid-46");
        linkedHashMap.put("37200200001", "df-tid-64");
        linkedHashMap.put("37200300001", "df-tid-47");
        linkedHashMap.put("37200400001", "df-tid-28");
        linkedHashMap.put("37210000001", "df-tid-48");
        linkedHashMap.put("37210200001", "df-tid-65");
        linkedHashMap.put("37210300001", "df-tid-49");
        linkedHashMap.put("37210400001", "df-tid-29");
        linkedHashMap.put("37210500001", "df-tid-14");
        linkedHashMap.put("37220000001", "df-tid-50");
        linkedHashMap.put("37220200001", "df-tid-66");
        linkedHashMap.put("37220300001", "df-tid-51");
        linkedHashMap.put("37220400001", "df-tid-30");
        linkedHashMap.put("37230200001", "df-tid-67");
        linkedHashMap.put("37230300001", "df-tid-52");
        linkedHashMap.put("37230400001", "df-tid-31");
        linkedHashMap.put("37250200002", "df-tid-69");
        linkedHashMap.put("37250300001", "df-tid-54");
        linkedHashMap.put("37250300002", "df-tid-55");
        linkedHashMap.put("37250400002", "df-tid-32");
        linkedHashMap.put("37250400003", "df-tid-33");
        // Codes and identifiers are not ordered together here either. 37250400005, 37260000002 and
        // 37260400002 map to df-tid-1702, 1703 and 1704, while 37260500002 maps to df-tid-1700.
        linkedHashMap.put("37250400005", "df-tid-1702");
        linkedHashMap.put("37260000002", "df-tid-1703");
        linkedHashMap.put("37260300001", "df-tid-56");
        linkedHashMap.put("37260400001", "df-tid-34");
        linkedHashMap.put("37260400002", "df-tid-1704");
        linkedHashMap.put("37260500001", "df-tid-15");
        linkedHashMap.put("37260500002", "df-tid-1700");
        // Some runs count downward: 37270300001, 37270400001 and 37270500001 map to df-tid-1118,
        // 1117 and 1116. The 3729 codes below repeat that shape with 1284, 1283 and 1282.
        linkedHashMap.put("37270300001", "df-tid-1118");
        linkedHashMap.put("37270400001", "df-tid-1117");
        linkedHashMap.put("37270500001", "df-tid-1116");
        linkedHashMap.put("37280300001", "df-tid-57");
        linkedHashMap.put("37280400001", "df-tid-35");
        linkedHashMap.put("37280500001", "df-tid-16");
        linkedHashMap.put("37290300001", "df-tid-1284");
        linkedHashMap.put("37290400001", "df-tid-1283");
        linkedHashMap.put("37290500001", "df-tid-1282");
        // The wrap happens only after every put, and only the read-only view is published. The
        // underlying HashMap has no other reference once the block ends, so the contents stay
        // fixed. Any put, remove or clear through tidByCode throws UnsupportedOperationException.
        tidByCode = Collections.unmodifiableMap(linkedHashMap);
    }
}

/*
 * Holds fixed integer-to-integer code tables and answers single-code lookups against them, either
 * forward or through a reverse copy built once when the class loads. Most tables map a small run
 * of numbers to themselves, while mainTable, extendedTable and smallTable reorder codes. Static
 * fields are initialized in the order written, so each table exists before invertTable builds its
 * reverse. Every public method does one map read and returns a plain int, and after class load
 * nothing in this class writes to any map, so the methods can be called in any order.
 */
package app.codes;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;

/**
 * Has only static members and is abstract, so callers use it through the class name rather than by
 * creating an instance.
 */
public abstract class CodeTables {

    // Builds the reverse lookup of a table: every value becomes a key mapping back to its original key.
    private static final Map<Integer, Integer> invertTable(Map<Integer, Integer> table) {
        // Entries come out in the source map's iteration order; for tables built with mapOf that
        // is the order the pairs are written, and the LinkedHashMap below keeps that order.
        Iterable<Map.Entry<Integer, Integer>> entries = table.entrySet();
        // The entry set is a Collection, so its real size is used and the default of 10 never
        // applies; that size is turned into a capacity large enough to avoid rehashing while
        // filling, then raised to at least 16, so a two-entry table such as identityPair still
        // gets 16.
        int capacity = RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(entries,
                10)), 16);
        Map<Integer, Integer> inverted = new LinkedHashMap<>(capacity);
        for (Map.Entry<Integer, Integer> entry : entries) {
            // Unboxing through Number would throw on a null key or value; every table here is
            // filled with Integer.valueOf, so none holds null.
            int key = ((Number) entry.getKey()).intValue();
            Pair<Integer, Integer> pair = TuplesKt.to(((Number) entry.getValue()).intValue(), key);
            // The pair's first element is the old value and its second the old key, so they swap
            // roles; if two entries shared a value, put would overwrite and the later key would
            // win, e.g. {1→7, 2→7} would invert to {7→2}.
            inverted.put(pair.getFirst(), pair.getSecond());
        }
        // The result is a mutable LinkedHashMap, but it is only stored in a static final field and
        // read through get afterwards.
        return inverted;
    }

    /**
     * Maps each of 1 through 6 to itself; 5 being listed first changes only iteration order, not
     * any lookup.
     */
    private static final Map<Integer, Integer> identityLow = MapsKt.mapOf(
        TuplesKt.to(Integer.valueOf(5), Integer.valueOf(5)),
        TuplesKt.to(Integer.valueOf(1), Integer.valueOf(1)),
        TuplesKt.to(Integer.valueOf(2), Integer.valueOf(2)),
        TuplesKt.to(Integer.valueOf(3), Integer.valueOf(3)),
        TuplesKt.to(Integer.valueOf(4), Integer.valueOf(4)),
        TuplesKt.to(Integer.valueOf(6), Integer.valueOf(6))
    );
    /**
     * Must stay below identityLow: static initializers run top to bottom, so moving this line
     * above its source would pass null to invertTable and fail at table.entrySet() during class
     * load.
     */
    private static final Map<Integer, Integer> inverseIdentityLow = invertTable(identityLow);

    private static final Map<Integer, Integer> identityQuad = MapsKt.mapOf(
        TuplesKt.to(Integer.valueOf(1), Integer.valueOf(1)),
        TuplesKt.to(Integer.valueOf(2), Integer.valueOf(2)),
        TuplesKt.to(Integer.valueOf(3), Integer.valueOf(3)),
        TuplesKt.to(Integer.valueOf(4), Integer.valueOf(4))
    );
    private static final Map<Integer, Integer> inverseIdentityQuad = invertTable(identityQuad);

    /**
     * Reorders codes: 61 keys from 0 to 83, with gaps such as 1, 3, 6 and 7, map to the distinct
     * values 1 through 61, e.g. 2→1, 16→10, 0→58 and 54→61.
     */
    private static final Map<Integer, Integer> mainTable = MapsKt.mapOf(
        TuplesKt.to(Integer.valueOf(0), Integer.valueOf(58)),
        TuplesKt.to(Integer.valueOf(2), Integer.valueOf(1)),
        TuplesKt.to(Integer.valueOf(4), Integer.valueOf(2)),
        TuplesKt.to(Integer.valueOf(5), Integer.valueOf(3)),
        TuplesKt.to(Integer.valueOf(8), Integer.valueOf(4)),
        TuplesKt.to(Integer.valueOf(9), Integer.valueOf(5)),
        TuplesKt.to(Integer.valueOf(10), Integer.valueOf(6)),
        TuplesKt.to(Integer.valueOf(11), Integer.valueOf(7)),
        TuplesKt.to(Integer.valueOf(13), Integer.valueOf(8)),
        TuplesKt.to(Integer.valueOf(14), Integer.valueOf(9)),
        TuplesKt.to(Integer.valueOf(16), Integer.valueOf(10)),
        TuplesKt.to(Integer.valueOf(25), Integer.valueOf(60)),
        TuplesKt.to(Integer.valueOf(26), Integer.valueOf(11)),
        TuplesKt.to(Integer.valueOf(27), Integer.valueOf(12)),
        TuplesKt.to(Integer.valueOf(28), Integer.valueOf(13)),
        TuplesKt.to(Integer.valueOf(29), Integer.valueOf(14)),
        TuplesKt.to(Integer.valueOf(31), Integer.valueOf(15)),
        TuplesKt.to(Integer.valueOf(32), Integer.valueOf(16)),
        TuplesKt.to(Integer.valueOf(33), Integer.valueOf(17)),
        TuplesKt.to(Integer.valueOf(34), Integer.valueOf(18)),
        TuplesKt.to(Integer.valueOf(35), Integer.valueOf(19)),
        TuplesKt.to(Integer.valueOf(36), Integer.valueOf(20)),
        TuplesKt.to(Integer.valueOf(37), Integer.valueOf(21)),
        TuplesKt.to(Integer.valueOf(38), Integer.valueOf(22)),
        TuplesKt.to(Integer.valueOf(39), Integer.valueOf(23)),
        TuplesKt.to(Integer.valueOf(44), Integer.valueOf(24)),
        TuplesKt.to(Integer.valueOf(46), Integer.valueOf(25)),
        TuplesKt.to(Integer.valueOf(47), Integer.valueOf(26)),
        TuplesKt.to(Integer.valueOf(48), Integer.valueOf(27)),
        TuplesKt.to(Integer.valueOf(50), Integer.valueOf(28)),
        TuplesKt.to(Integer.valueOf(51), Integer.valueOf(29)),
        TuplesKt.to(Integer.valueOf(52), Integer.valueOf(30)),
        TuplesKt.to(Integer.valueOf(53), Integer.valueOf(31)),
        TuplesKt.to(Integer.valueOf(54), Integer.valueOf(61)),
        TuplesKt.to(Integer.valueOf(55), Integer.valueOf(32)),
        TuplesKt.to(Integer.valueOf(56), Integer.valueOf(33)),
        TuplesKt.to(Integer.valueOf(57), Integer.valueOf(34)),
        TuplesKt.to(Integer.valueOf(58), Integer.valueOf(35)),
        TuplesKt.to(Integer.valueOf(59), Integer.valueOf(36)),
        TuplesKt.to(Integer.valueOf(60), Integer.valueOf(37)),
        TuplesKt.to(Integer.valueOf(61), Integer.valueOf(38)),
        TuplesKt.to(Integer.valueOf(62), Integer.valueOf(39)),
        TuplesKt.to(Integer.valueOf(63), Integer.valueOf(40)),
        TuplesKt.to(Integer.valueOf(64), Integer.valueOf(41)),
        TuplesKt.to(Integer.valueOf(65), Integer.valueOf(42)),
        TuplesKt.to(Integer.valueOf(66), Integer.valueOf(43)),
        TuplesKt.to(Integer.valueOf(68), Integer.valueOf(44)),
        TuplesKt.to(Integer.valueOf(69), Integer.valueOf(59)),
        TuplesKt.to(Integer.valueOf(70), Integer.valueOf(45)),
        TuplesKt.to(Integer.valueOf(71), Integer.valueOf(46)),
        TuplesKt.to(Integer.valueOf(72), Integer.valueOf(47)),
        TuplesKt.to(Integer.valueOf(73), Integer.valueOf(48)),
        TuplesKt.to(Integer.valueOf(74), Integer.valueOf(49)),
        TuplesKt.to(Integer.valueOf(75), Integer.valueOf(50)),
        TuplesKt.to(Integer.valueOf(76), Integer.valueOf(51)),
        TuplesKt.to(Integer.valueOf(78), Integer.valueOf(52)),
        TuplesKt.to(Integer.valueOf(79), Integer.valueOf(53)),
        TuplesKt.to(Integer.valueOf(80), Integer.valueOf(54)),
        TuplesKt.to(Integer.valueOf(81), Integer.valueOf(55)),
        TuplesKt.to(Integer.valueOf(82), Integer.valueOf(56)),
        TuplesKt.to(Integer.valueOf(83), Integer.valueOf(57))
    );
    /**
     * Because mainTable's values are distinct, this reverse keeps all 61 entries; it holds 58→0,
     * so a successful reverse lookup of 58 yields 0.
     */
    private static final Map<Integer, Integer> inverseMainTable = invertTable(mainTable);

    /**
     * Same four self-mapped keys, 1 through 4, as identityQuad and identityFour.
     */
    private static final Map<Integer, Integer> identitySmall = MapsKt.mapOf(
        TuplesKt.to(Integer.valueOf(1), Integer.valueOf(1)),
        TuplesKt.to(Integer.valueOf(2), Integer.valueOf(2)),
        TuplesKt.to(Integer.valueOf(3), Integer.valueOf(3)),
        TuplesKt.to(Integer.valueOf(4), Integer.valueOf(4))
    );
    private static final Map<Integer, Integer> inverseIdentitySmall = invertTable(identitySmall);

    private static final Map<Integer, Integer> identityFive = MapsKt.mapOf(
        TuplesKt.to(Integer.valueOf(1), Integer.valueOf(1)),
        TuplesKt.to(Integer.valueOf(2), Integer.valueOf(2)),
        TuplesKt.to(Integer.valueOf(3), Integer.valueOf(3)),
        TuplesKt.to(Integer.valueOf(4), Integer.valueOf(4)),
        TuplesKt.to(Integer.valueOf(5), Integer.valueOf(5))
    );
    private static final Map<Integer, Integer> inverseIdentityFive = invertTable(identityFive);

    private static final Map<Integer, Integer> identityThree = MapsKt.mapOf(
        TuplesKt.to(Integer.valueOf(1), Integer.valueOf(1)),
        TuplesKt.to(Integer.valueOf(2), Integer.valueOf(2)),
        TuplesKt.to(Integer.valueOf(3), Integer.valueOf(3))
    );
    private static final Map<Integer, Integer> inverseIdentityThree = invertTable(identityThree);

    private static final Map<Integer, Integer> identityTen = MapsKt.mapOf(
        TuplesKt.to(Integer.valueOf(1), Integer.valueOf(1)),
        TuplesKt.to(Integer.valueOf(2), Integer.valueOf(2)),
        TuplesKt.to(Integer.valueOf(3), Integer.valueOf(3)),
        TuplesKt.to(Integer.valueOf(4), Integer.valueOf(4)),
        TuplesKt.to(Integer.valueOf(5), Integer.valueOf(5)),
        TuplesKt.to(Integer.valueOf(6), Integer.valueOf(6)),
        TuplesKt.to(Integer.valueOf(7), Integer.valueOf(7)),
        TuplesKt.to(Integer.valueOf(8), Integer.valueOf(8)),
        TuplesKt.to(Integer.valueOf(9), Integer.valueOf(9)),
        TuplesKt.to(Integer.valueOf(10), Integer.valueOf(10))
    );
    private static final Map<Integer, Integer> inverseIdentityTen = invertTable(identityTen);

    private static final Map<Integer, Integer> identityFour = MapsKt.mapOf(
        TuplesKt.to(Integer.valueOf(1), Integer.valueOf(1)),
        TuplesKt.to(Integer.valueOf(2), Integer.valueOf(2)),
        TuplesKt.to(Integer.valueOf(3), Integer.valueOf(3)),
        TuplesKt.to(Integer.valueOf(4), Integer.valueOf(4))
    );
    private static final Map<Integer, Integer> inverseIdentityFour = invertTable(identityFour);

    /**
     * The only self-mapped table here, besides identitySixMixed and identityEight, that includes
     * 0, so a lookup of 0 is a hit that returns 0.
     */
    private static final Map<Integer, Integer> identityTriple = MapsKt.mapOf(
        TuplesKt.to(Integer.valueOf(1), Integer.valueOf(1)),
        TuplesKt.to(Integer.valueOf(2), Integer.valueOf(2)),
        TuplesKt.to(Integer.valueOf(3), Integer.valueOf(3)),
        TuplesKt.to(Integer.valueOf(0), Integer.valueOf(0))
    );
    private static final Map<Integer, Integer> inverseIdentityTriple = invertTable(identityTriple);

    private static final Map<Integer, Integer> identityThreeAlt = MapsKt.mapOf(
        TuplesKt.to(Integer.valueOf(1), Integer.valueOf(1)),
        TuplesKt.to(Integer.valueOf(2), Integer.valueOf(2)),
        TuplesKt.to(Integer.valueOf(3), Integer.valueOf(3))
    );
    private static final Map<Integer, Integer> inverseIdentityThreeAlt = invertTable(identityThreeAlt);

    private static final Map<Integer, Integer> identityPair = MapsKt.mapOf(
        TuplesKt.to(Integer.valueOf(1), Integer.valueOf(1)),
        TuplesKt.to(Integer.valueOf(2), Integer.valueOf(2))
    );
    private static final Map<Integer, Integer> inverseIdentityPair = invertTable(identityPair);

    private static final Map<Integer, Integer> identityThreeSet = MapsKt.mapOf(
        TuplesKt.to(Integer.valueOf(1), Integer.valueOf(1)),
        TuplesKt.to(Integer.valueOf(2), Integer.valueOf(2)),
        TuplesKt.to(Integer.valueOf(3), Integer.valueOf(3))
    );
    private static final Map<Integer, Integer> inverseIdentityThreeSet = invertTable(identityThreeSet);

    /**
     * Self-maps 1 through 6; read forward by two methods and in reverse by one.
     */
    private static final Map<Integer, Integer> identitySix = MapsKt.mapOf(
        TuplesKt.to(Integer.valueOf(1), Integer.valueOf(1)),
        TuplesKt.to(Integer.valueOf(2), Integer.valueOf(2)),
        TuplesKt.to(Integer.valueOf(3), Integer.valueOf(3)),
        TuplesKt.to(Integer.valueOf(4), Integer.valueOf(4)),
        TuplesKt.to(Integer.valueOf(5), Integer.valueOf(5)),
        TuplesKt.to(Integer.valueOf(6), Integer.valueOf(6))
    );
    private static final Map<Integer, Integer> inverseIdentitySix = invertTable(identitySix);

    /**
     * Despite its name, holds only keys 1 through 4.
     */
    private static final Map<Integer, Integer> identitySixAlt = MapsKt.mapOf(
        TuplesKt.to(Integer.valueOf(1), Integer.valueOf(1)),
        TuplesKt.to(Integer.valueOf(2), Integer.valueOf(2)),
        TuplesKt.to(Integer.valueOf(3), Integer.valueOf(3)),
        TuplesKt.to(Integer.valueOf(4), Integer.valueOf(4))
    );
    private static final Map<Integer, Integer> inverseIdentitySixAlt = invertTable(identitySixAlt);

    /**
     * Self-maps 0 through 5, so its results match identitySix only for 1 through 5.
     */
    private static final Map<Integer, Integer> identitySixMixed = MapsKt.mapOf(
        TuplesKt.to(Integer.valueOf(0), Integer.valueOf(0)),
        TuplesKt.to(Integer.valueOf(1), Integer.valueOf(1)),
        TuplesKt.to(Integer.valueOf(2), Integer.valueOf(2)),
        TuplesKt.to(Integer.valueOf(3), Integer.valueOf(3)),
        TuplesKt.to(Integer.valueOf(4), Integer.valueOf(4)),
        TuplesKt.to(Integer.valueOf(5), Integer.valueOf(5))
    );
    private static final Map<Integer, Integer> inverseIdentitySixMixed = invertTable(identitySixMixed);

    private static final Map<Integer, Integer> identitySeven = MapsKt.mapOf(
        TuplesKt.to(Integer.valueOf(1), Integer.valueOf(1)),
        TuplesKt.to(Integer.valueOf(2), Integer.valueOf(2)),
        TuplesKt.to(Integer.valueOf(3), Integer.valueOf(3)),
        TuplesKt.to(Integer.valueOf(4), Integer.valueOf(4)),
        TuplesKt.to(Integer.valueOf(5), Integer.valueOf(5)),
        TuplesKt.to(Integer.valueOf(6), Integer.valueOf(6)),
        TuplesKt.to(Integer.valueOf(7), Integer.valueOf(7))
    );
    private static final Map<Integer, Integer> inverseIdentitySeven = invertTable(identitySeven);

    /**
     * Keys 1 through 67 map one-to-one onto values 1 through 67 in a new order, e.g. 1→26, 4→1,
     * 24→62 and 39→67; 61→61 is its only self-mapped entry.
     */
    private static final Map<Integer, Integer> extendedTable = MapsKt.mapOf(
        TuplesKt.to(Integer.valueOf(1), Integer.valueOf(26)),
        TuplesKt.to(Integer.valueOf(2), Integer.valueOf(27)),
        TuplesKt.to(Integer.valueOf(3), Integer.valueOf(28)),
        TuplesKt.to(Integer.valueOf(4), Integer.valueOf(1)),
        TuplesKt.to(Integer.valueOf(5), Integer.valueOf(29)),
        TuplesKt.to(Integer.valueOf(6), Integer.valueOf(2)),
        TuplesKt.to(Integer.valueOf(7), Integer.valueOf(3)),
        TuplesKt.to(Integer.valueOf(8), Integer.valueOf(4)),
        TuplesKt.to(Integer.valueOf(9), Integer.valueOf(30)),
        TuplesKt.to(Integer.valueOf(10), Integer.valueOf(31)),
        TuplesKt.to(Integer.valueOf(11), Integer.valueOf(32)),
        TuplesKt.to(Integer.valueOf(12), Integer.valueOf(33)),
        TuplesKt.to(Integer.valueOf(13), Integer.valueOf(5)),
        TuplesKt.to(Integer.valueOf(14), Integer.valueOf(6)),
        TuplesKt.to(Integer.valueOf(15), Integer.valueOf(7)),
        TuplesKt.to(Integer.valueOf(16), Integer.valueOf(8)),
        TuplesKt.to(Integer.valueOf(17), Integer.valueOf(34)),
        TuplesKt.to(Integer.valueOf(18), Integer.valueOf(9)),
        TuplesKt.to(Integer.valueOf(19), Integer.valueOf(10)),
        TuplesKt.to(Integer.valueOf(20), Integer.valueOf(11)),
        TuplesKt.to(Integer.valueOf(21), Integer.valueOf(12)),
        TuplesKt.to(Integer.valueOf(22), Integer.valueOf(13)),
        TuplesKt.to(Integer.valueOf(23), Integer.valueOf(35)),
        TuplesKt.to(Integer.valueOf(24), Integer.valueOf(62)),
        TuplesKt.to(Integer.valueOf(25), Integer.valueOf(36)),
        TuplesKt.to(Integer.valueOf(26), Integer.valueOf(37)),
        TuplesKt.to(Integer.valueOf(27), Integer.valueOf(38)),
        TuplesKt.to(Integer.valueOf(28), Integer.valueOf(39)),
        TuplesKt.to(Integer.valueOf(29), Integer.valueOf(40)),
        TuplesKt.to(Integer.valueOf(30), Integer.valueOf(41)),
        TuplesKt.to(Integer.valueOf(31), Integer.valueOf(42)),
        TuplesKt.to(Integer.valueOf(32), Integer.valueOf(43)),
        TuplesKt.to(Integer.valueOf(33), Integer.valueOf(44)),
        TuplesKt.to(Integer.valueOf(34), Integer.valueOf(45)),
        TuplesKt.to(Integer.valueOf(35), Integer.valueOf(46)),
        TuplesKt.to(Integer.valueOf(36), Integer.valueOf(47)),
        TuplesKt.to(Integer.valueOf(37), Integer.valueOf(48)),
        TuplesKt.to(Integer.valueOf(38), Integer.valueOf(64)),
        TuplesKt.to(Integer.valueOf(39), Integer.valueOf(67)),
        TuplesKt.to(Integer.valueOf(40), Integer.valueOf(14)),
        TuplesKt.to(Integer.valueOf(41), Integer.valueOf(49)),
        TuplesKt.to(Integer.valueOf(42), Integer.valueOf(50)),
        TuplesKt.to(Integer.valueOf(43), Integer.valueOf(51)),
        TuplesKt.to(Integer.valueOf(44), Integer.valueOf(66)),
        TuplesKt.to(Integer.valueOf(45), Integer.valueOf(15)),
        TuplesKt.to(Integer.valueOf(46), Integer.valueOf(16)),
        TuplesKt.to(Integer.valueOf(47), Integer.valueOf(17)),
        TuplesKt.to(Integer.valueOf(48), Integer.valueOf(52)),
        TuplesKt.to(Integer.valueOf(49), Integer.valueOf(53)),
        TuplesKt.to(Integer.valueOf(50), Integer.valueOf(54)),
        TuplesKt.to(Integer.valueOf(51), Integer.valueOf(55)),
        TuplesKt.to(Integer.valueOf(52), Integer.valueOf(18)),
        TuplesKt.to(Integer.valueOf(53), Integer.valueOf(19)),
        TuplesKt.to(Integer.valueOf(54), Integer.valueOf(20)),
        TuplesKt.to(Integer.valueOf(55), Integer.valueOf(57)),
        TuplesKt.to(Integer.valueOf(56), Integer.valueOf(58)),
        TuplesKt.to(Integer.valueOf(57), Integer.valueOf(59)),
        TuplesKt.to(Integer.valueOf(58), Integer.valueOf(56)),
        TuplesKt.to(Integer.valueOf(59), Integer.valueOf(60)),
        TuplesKt.to(Integer.valueOf(60), Integer.valueOf(21)),
        TuplesKt.to(Integer.valueOf(61), Integer.valueOf(61)),
        TuplesKt.to(Integer.valueOf(62), Integer.valueOf(22)),
        TuplesKt.to(Integer.valueOf(63), Integer.valueOf(23)),
        TuplesKt.to(Integer.valueOf(64), Integer.valueOf(24)),
        TuplesKt.to(Integer.valueOf(65), Integer.valueOf(63)),
        TuplesKt.to(Integer.valueOf(66), Integer.valueOf(25)),
        TuplesKt.to(Integer.valueOf(67), Integer.valueOf(65))
    );
    /**
     * Since extendedTable is one-to-one, this reverse also holds 67 entries, e.g. 26→1 and 1→4.
     */
    private static final Map<Integer, Integer> inverseExtendedTable = invertTable(extendedTable);

    /**
     * Keeps 1 and moves 2 through 5 up by one: 1→1, 2→3, 3→4, 4→5, 5→6; the values are distinct,
     * so its reverse loses nothing.
     */
    private static final Map<Integer, Integer> smallTable = MapsKt.mapOf(
        TuplesKt.to(Integer.valueOf(2), Integer.valueOf(3)),
        TuplesKt.to(Integer.valueOf(1), Integer.valueOf(1)),
        TuplesKt.to(Integer.valueOf(4), Integer.valueOf(5)),
        TuplesKt.to(Integer.valueOf(3), Integer.valueOf(4)),
        TuplesKt.to(Integer.valueOf(5), Integer.valueOf(6))
    );
    private static final Map<Integer, Integer> inverseSmallTable = invertTable(smallTable);

    private static final Map<Integer, Integer> identityNine = MapsKt.mapOf(
        TuplesKt.to(Integer.valueOf(1), Integer.valueOf(1)),
        TuplesKt.to(Integer.valueOf(2), Integer.valueOf(2)),
        TuplesKt.to(Integer.valueOf(3), Integer.valueOf(3))
    );
    private static final Map<Integer, Integer> inverseIdentityNine = invertTable(identityNine);

    /**
     * Despite its name, self-maps 1 through 14.
     */
    private static final Map<Integer, Integer> identityTwelve = MapsKt.mapOf(
        TuplesKt.to(Integer.valueOf(1), Integer.valueOf(1)),
        TuplesKt.to(Integer.valueOf(2), Integer.valueOf(2)),
        TuplesKt.to(Integer.valueOf(3), Integer.valueOf(3)),
        TuplesKt.to(Integer.valueOf(4), Integer.valueOf(4)),
        TuplesKt.to(Integer.valueOf(5), Integer.valueOf(5)),
        TuplesKt.to(Integer.valueOf(6), Integer.valueOf(6)),
        TuplesKt.to(Integer.valueOf(7), Integer.valueOf(7)),
        TuplesKt.to(Integer.valueOf(8), Integer.valueOf(8)),
        TuplesKt.to(Integer.valueOf(9), Integer.valueOf(9)),
        TuplesKt.to(Integer.valueOf(10), Integer.valueOf(10)),
        TuplesKt.to(Integer.valueOf(11), Integer.valueOf(11)),
        TuplesKt.to(Integer.valueOf(12), Integer.valueOf(12)),
        TuplesKt.to(Integer.valueOf(13), Integer.valueOf(13)),
        TuplesKt.to(Integer.valueOf(14), Integer.valueOf(14))
    );
    private static final Map<Integer, Integer> inverseIdentityTwelve = invertTable(identityTwelve);

    /**
     * Self-maps 1 through 12, listed out of numeric order; only iteration order depends on that.
     */
    private static final Map<Integer, Integer> identityNineSet = MapsKt.mapOf(
        TuplesKt.to(Integer.valueOf(2), Integer.valueOf(2)),
        TuplesKt.to(Integer.valueOf(7), Integer.valueOf(7)),
        TuplesKt.to(Integer.valueOf(6), Integer.valueOf(6)),
        TuplesKt.to(Integer.valueOf(9), Integer.valueOf(9)),
        TuplesKt.to(Integer.valueOf(10), Integer.valueOf(10)),
        TuplesKt.to(Integer.valueOf(11), Integer.valueOf(11)),
        TuplesKt.to(Integer.valueOf(3), Integer.valueOf(3)),
        TuplesKt.to(Integer.valueOf(8), Integer.valueOf(8)),
        TuplesKt.to(Integer.valueOf(4), Integer.valueOf(4)),
        TuplesKt.to(Integer.valueOf(1), Integer.valueOf(1)),
        TuplesKt.to(Integer.valueOf(12), Integer.valueOf(12)),
        TuplesKt.to(Integer.valueOf(5), Integer.valueOf(5))
    );
    private static final Map<Integer, Integer> inverseIdentityNineSet = invertTable(identityNineSet);

    /**
     * Self-maps 0 through 8, nine entries.
     */
    private static final Map<Integer, Integer> identityEight = MapsKt.mapOf(
        TuplesKt.to(Integer.valueOf(0), Integer.valueOf(0)),
        TuplesKt.to(Integer.valueOf(1), Integer.valueOf(1)),
        TuplesKt.to(Integer.valueOf(2), Integer.valueOf(2)),
        TuplesKt.to(Integer.valueOf(3), Integer.valueOf(3)),
        TuplesKt.to(Integer.valueOf(4), Integer.valueOf(4)),
        TuplesKt.to(Integer.valueOf(5), Integer.valueOf(5)),
        TuplesKt.to(Integer.valueOf(6), Integer.valueOf(6)),
        TuplesKt.to(Integer.valueOf(7), Integer.valueOf(7)),
        TuplesKt.to(Integer.valueOf(8), Integer.valueOf(8))
    );
    private static final Map<Integer, Integer> inverseIdentityEight = invertTable(identityEight);

    // Every lookup returns 0 when the code is not in its table.

    public static final int lookupMainEight(int code) {
        // Reads inverseIdentityEight, which self-maps 0 through 8, so 7 gives 7 and 9 gives 0; a
        // code of 0 is a hit whose result also reads as 0.
        Integer value = inverseIdentityEight.get(code);
        // A null from get marks an absent code; unboxing happens only past this check, so a miss
        // never throws.
        if (value != null) {
            return value;
        }
        return 0;
    }

    public static final int lookupSixMixed(int code) {
        // Reads inverseIdentitySixMixed, covering 0 through 5: 5 gives 5, 6 gives 0.
        Integer value = inverseIdentitySixMixed.get(code);
        if (value != null) {
            return value;
        }
        return 0;
    }

    public static final int lookupSmallTable(int code) {
        // Reads inverseExtendedTable, turning an extendedTable value back into its key: 1 gives 4,
        // 26 gives 1, 62 gives 24, while 0 or 68 give 0; it undoes lookupExtendedInverse for every
        // key 1 through 67.
        Integer value = inverseExtendedTable.get(code);
        if (value != null) {
            return value;
        }
        return 0;
    }

    public static final int lookupMainTable(int code) {
        // Reads inverseMainTable, turning a mainTable value back into its key: 1 gives 2, 10 gives
        // 16, 61 gives 54; 58 gives 0 because mainTable maps 0 to 58, which looks the same as a
        // miss such as 62.
        Integer value = inverseMainTable.get(code);
        if (value != null) {
            return value;
        }
        return 0;
    }

    public static final int lookupIdentitySmall(int code) {
        // Reads inverseIdentitySmall, covering 1 through 4: 3 gives 3, 5 gives 0.
        Integer value = inverseIdentitySmall.get(code);
        if (value != null) {
            return value;
        }
        return 0;
    }

    public static final int lookupIdentityThreeAlt(int code) {
        // Reads inverseIdentityThree, covering 1 through 3: 2 gives 2, 4 gives 0.
        Integer value = inverseIdentityThree.get(code);
        if (value != null) {
            return value;
        }
        return 0;
    }

    public static final int lookupSmallInverse(int code) {
        // Reads inverseSmallTable, undoing smallTable: 3 gives 2, 5 gives 4, 6 gives 5, 1 gives 1,
        // while 2 is no value of smallTable and gives 0.
        Integer value = inverseSmallTable.get(code);
        if (value != null) {
            return value;
        }
        return 0;
    }

    public static final int lookupTripleInverse(int code) {
        // Reads inverseIdentityTriple, covering 0 through 3: 3 gives 3, 4 gives 0, and 0 is a hit
        // returning 0.
        Integer value = inverseIdentityTriple.get(code);
        if (value != null) {
            return value;
        }
        return 0;
    }

    public static final int lookupPairInverse(int code) {
        // Reads inverseIdentityPair, covering only 1 and 2: 2 gives 2, 3 gives 0.
        Integer value = inverseIdentityPair.get(code);
        if (value != null) {
            return value;
        }
        return 0;
    }

    public static final int lookupEightInverse(int code) {
        // Reads inverseIdentityNine, which covers 1 through 3, so 3 gives 3 and 8 gives 0.
        Integer value = inverseIdentityNine.get(code);
        if (value != null) {
            return value;
        }
        return 0;
    }

    public static final int lookupSixAltInverse(int code) {
        // Reads inverseIdentitySixAlt, covering 1 through 4: 4 gives 4, 5 gives 0.
        Integer value = inverseIdentitySixAlt.get(code);
        if (value != null) {
            return value;
        }
        return 0;
    }

    public static final int lookupThreeSetInverse(int code) {
        // Reads inverseIdentityThreeSet, covering 1 through 3: 1 gives 1, 4 gives 0.
        Integer value = inverseIdentityThreeSet.get(code);
        if (value != null) {
            return value;
        }
        return 0;
    }

    public static final int lookupSevenInverse(int code) {
        // Reads inverseIdentitySeven, covering 1 through 7: 7 gives 7, 8 gives 0.
        Integer value = inverseIdentitySeven.get(code);
        if (value != null) {
            return value;
        }
        return 0;
    }

    public static final int lookupFiveInverse(int code) {
        // Reads inverseIdentityFive, covering 1 through 5: 5 gives 5, 6 gives 0.
        Integer value = inverseIdentityFive.get(code);
        if (value != null) {
            return value;
        }
        return 0;
    }

    public static final int lookupIdentityTen(int code) {
        // Reads identitySixAlt forward, which covers 1 through 4, so 4 gives 4 while 5 and 10 give
        // 0.
        Integer value = identitySixAlt.get(code);
        if (value != null) {
            return value;
        }
        return 0;
    }

    public static final int lookupFiveSet(int code) {
        // Reads identitySix forward, covering 1 through 6: 6 gives 6, 7 gives 0; lookupSixInverse
        // reads the same map and always agrees with this method.
        Integer value = identitySix.get(code);
        if (value != null) {
            return value;
        }
        return 0;
    }

    public static final int lookupIdentityQuadInverse(int code) {
        // Reads identityQuad forward rather than its reverse; for this self-mapped table both give
        // the same answer, 4 gives 4 and 5 gives 0.
        Integer value = identityQuad.get(code);
        if (value != null) {
            return value;
        }
        return 0;
    }

    public static final int lookupFourOther(int code) {
        // Reads identityFour forward, covering 1 through 4: 2 gives 2, 0 gives 0.
        Integer value = identityFour.get(code);
        if (value != null) {
            return value;
        }
        return 0;
    }

    public static final int lookupTenInverse(int code) {
        // Reads identityTen forward, covering 1 through 10: 10 gives 10, 11 gives 0.
        Integer value = identityTen.get(code);
        if (value != null) {
            return value;
        }
        return 0;
    }

    public static final int lookupIdentityLow(int code) {
        // Reads identityLow forward, covering 1 through 6: 5 gives 5, 7 gives 0.
        Integer value = identityLow.get(code);
        if (value != null) {
            return value;
        }
        return 0;
    }

    public static final int lookupIdentityThreeSet(int code) {
        // Reads identityThreeAlt forward, covering 1 through 3: 3 gives 3, 4 gives 0.
        Integer value = identityThreeAlt.get(code);
        if (value != null) {
            return value;
        }
        return 0;
    }

    public static final int lookupSixInverse(int code) {
        // Reads identitySix forward, the same map as lookupFiveSet: 6 gives 6, 7 gives 0.
        Integer value = identitySix.get(code);
        if (value != null) {
            return value;
        }
        return 0;
    }

    public static final int lookupExtendedInverse(int code) {
        // Reads extendedTable forward: 1 gives 26, 4 gives 1, 24 gives 62, 61 gives 61, and 0 or
        // 68 give 0; lookupSmallTable reverses it.
        Integer value = extendedTable.get(code);
        if (value != null) {
            return value;
        }
        return 0;
    }

    public static final int lookupMainTableInverse(int code) {
        // Reads mainTable forward: 0 gives 58, 2 gives 1, 83 gives 57, while absent keys such as 1
        // or 84 give 0; lookupMainTable reverses it.
        Integer value = mainTable.get(code);
        if (value != null) {
            return value;
        }
        return 0;
    }

    public static final int lookupIdentityQuad(int code) {
        // Reads identitySmall forward, covering 1 through 4: 4 gives 4, 5 gives 0.
        Integer value = identitySmall.get(code);
        if (value != null) {
            return value;
        }
        return 0;
    }

    public static final int lookupIdentityThree(int code) {
        // Reads identityThree forward, covering 1 through 3: 2 gives 2, 4 gives 0.
        Integer value = identityThree.get(code);
        if (value != null) {
            return value;
        }
        return 0;
    }

    public static final int lookupSmallMap(int code) {
        // Reads smallTable forward: 2 gives 3, 4 gives 5, 5 gives 6, 1 gives 1, and 6 gives 0;
        // lookupSmallInverse undoes it.
        Integer value = smallTable.get(code);
        if (value != null) {
            return value;
        }
        return 0;
    }

    public static final int lookupTripleSet(int code) {
        // Reads identityTriple forward, covering 0 through 3: 3 gives 3, 4 gives 0.
        Integer value = identityTriple.get(code);
        if (value != null) {
            return value;
        }
        return 0;
    }

    public static final int lookupSmallInverseAlt(int code) {
        // Reads identityNine forward, covering 1 through 3: 3 gives 3, 4 gives 0.
        Integer value = identityNine.get(code);
        if (value != null) {
            return value;
        }
        return 0;
    }

    public static final int lookupPairSet(int code) {
        // Reads identityPair forward, covering 1 and 2: 1 gives 1, 3 gives 0.
        Integer value = identityPair.get(code);
        if (value != null) {
            return value;
        }
        return 0;
    }

    public static final int lookupThreeSet(int code) {
        // Reads identityThreeSet forward, covering 1 through 3: 2 gives 2, 0 gives 0.
        Integer value = identityThreeSet.get(code);
        if (value != null) {
            return value;
        }
        return 0;
    }

    public static final int lookupSevenSet(int code) {
        // Reads identitySeven forward, covering 1 through 7: 7 gives 7, 8 gives 0.
        Integer value = identitySeven.get(code);
        if (value != null) {
            return value;
        }
        return 0;
    }

    public static final int lookupIdentityFive(int code) {
        // Reads identityFive forward, covering 1 through 5: 5 gives 5, 6 gives 0.
        Integer value = identityFive.get(code);
        if (value != null) {
            return value;
        }
        return 0;
    }

    public static final int lookupSixSet(int code) {
        // Reads inverseIdentitySix, covering 1 through 6: 6 gives 6, 7 gives 0.
        Integer value = inverseIdentitySix.get(code);
        if (value != null) {
            return value;
        }
        return 0;
    }

    public static final int lookupMainTableAlt(int code) {
        // Reads inverseIdentityQuad, which covers only 1 through 4, so 4 gives 4 and 5 gives 0.
        Integer value = inverseIdentityQuad.get(code);
        if (value != null) {
            return value;
        }
        return 0;
    }

    public static final int lookupFourSet(int code) {
        // Reads inverseIdentityFour, covering 1 through 4: 3 gives 3, 5 gives 0.
        Integer value = inverseIdentityFour.get(code);
        if (value != null) {
            return value;
        }
        return 0;
    }

    public static final int lookupTenSet(int code) {
        // Reads inverseIdentityTen, covering 1 through 10: 10 gives 10, 11 gives 0.
        Integer value = inverseIdentityTen.get(code);
        if (value != null) {
            return value;
        }
        return 0;
    }

    public static final int lookupIdentityFour(int code) {
        // Reads inverseIdentityLow, which covers 1 through 6, so 5 and 6 are hits as well as 4,
        // and 7 gives 0.
        Integer value = inverseIdentityLow.get(code);
        if (value != null) {
            return value;
        }
        return 0;
    }

    public static final int lookupSixMain(int code) {
        // Reads inverseIdentityThreeAlt, which covers only 1 through 3, so 3 gives 3 and 6 gives
        // 0.
        Integer value = inverseIdentityThreeAlt.get(code);
        if (value != null) {
            return value;
        }
        return 0;
    }
}

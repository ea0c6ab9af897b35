/*
 * Works out, for one fixed timestamp, whether a recipe's output and every material can be priced,
 * building a tree of resolved nodes behind a settlement. resolveRecipe checks the recipe and
 * prices or attests its output, then resolveNode walks each material recursively. It prefers a
 * matching market profile, then a sub-recipe from the snapshot, then a price entry from findEntry.
 * findEntry links catalogue items to price entries by explicit link, by id or by a unique
 * normalized title, with tier and freshness checks, and selectBest ranks finished settlements.
 */
package app.core;

import java.math.BigDecimal;
import java.net.URI;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class RecipeResolver {
    public final ManufactureCatalog snapshot;
    public final PriceCatalog book;
    public final HashMap<String, Voucher> sourcesByName;
    public final long timestamp;
    /**
     * Price entries grouped by normalized title, built once in the constructor; a title shared by
     * several entries gives a list longer than one, which findEntry refuses to use.
     */
    public final HashMap<String, List<CacheEntry2>> recipesByName = new HashMap<>();

    public RecipeResolver(ManufactureCatalog snapshot, PriceCatalog book,
                   HashMap<String, Voucher> sourcesByName, long timestamp) {
        this.snapshot = snapshot;
        this.book = book;
        this.sourcesByName = sourcesByName;
        this.timestamp = timestamp;
        for (CacheEntry2 item : book.items) {
            recipesByName.computeIfAbsent(normalizeName(item.title),
                    ignored -> new ArrayList<>()).add(item);
        }
    }

    /**
     * Returns null when any check fails; callers treat null as not computable at this facility
     * rank.
     */
    public OrderSettlement resolveRecipe(Recipe recipe, int facilityRank) {
        Integer minutes = recipe.durationsByLevel.get(facilityRank);
        // Rejects a rank below the required level, a missing or non-positive duration for this
        // rank, an output quantity outside 1 to 999, an empty material list, or a verification
        // value other than the two listed.
        if (facilityRank < recipe.requiredLevel || minutes == null || minutes <= 0
                || recipe.outputQuantity < 1 || recipe.outputQuantity > 999
                || recipe.materials.isEmpty()
                || !Arrays.asList("verified", "source-only").contains(recipe.verification)) {
            return null;
        }
        ItemRecord item = ((RuleCatalog) snapshot.data).byId.get(recipe.outputId);
        if (item == null) return null;
        CacheEntry2 output = findEntry(recipe.outputId);
        Voucher attestation = null;
        // An output with no usable price entry can still be settled if a voucher for it passes
        // every check below; otherwise the recipe is dropped.
        if (output == null) {
            attestation = sourcesByName.get(recipe.outputId);
            if (attestation == null) return null;
            String resourceId = attestation.keyId;
            String title = attestation.label;
            // Only the first two trusted sources are accepted, and only with a valid signature URI.
            boolean trusted = false;
            // Only the first two lookup rows are scanned; the first row whose id and label both
            // match decides the result through its signature URI, and a malformed URI counts as
            // failure.
            for (int index = 0; index < 2; index++) {
                String[] source = AccountCheck.LOOKUPS[index];
                if (!resourceId.equals("yunmaku-object:" + source[0])
                        || !title.equals(source[1])) continue;
                try {
                    trusted = AccountCheck.checkUri(new URI(attestation.signature));
                } catch (Exception error) {
                    trusted = false;
                }
                break;
            }
            // The voucher must also be valid at the resolver's timestamp and describe exactly this
            // catalogue item, with grade 4 and the 件 unit.
            if (!trusted || !attestation.isValidAt(timestamp)
                    || !resourceId.equals(item.id) || !title.equals(item.name)
                    || item.grade != 4 || !"件".equals(item.unit)) {
                return null;
            }
        }
        ArrayList<ResolvedNode> nodes = new ArrayList<>();
        for (OrderItem material : recipe.materials) {
            // Each top-level material gets a fresh path set, so the same item may appear under
            // different materials; only a repeat along one chain is refused.
            ResolvedNode node = resolveNode(material.itemId, material.quantity,
                    new HashSet<>());
            if (node == null) return null;
            nodes.add(node);
        }
        return new OrderSettlement(recipe, item, output, attestation, nodes, minutes);
    }

    /**
     * path holds the ids on the current chain; it blocks cycles and limits depth, because once 9
     * ids are on the chain the next call returns null.
     */
    public ResolvedNode resolveNode(String itemId, int needed, HashSet<String> path) {
        ItemRecord item = ((RuleCatalog) snapshot.data).byId.get(itemId);
        if (item == null || needed <= 0 || path.size() > 8 || !path.add(itemId)) return null;
        try {
            // A profile counts only when its source id, name, grade and unit all equal the
            // catalogue record; it ends the branch with no children.
            MarketItem profile = ((Map<String, MarketItem>) snapshot.profiles).get(itemId);
            if (profile != null && profile.sourceItemId.equals(item.id)
                    && profile.name.equals(item.name)
                    && profile.grade == item.grade && profile.unit.equals(item.unit)) {
                return new ResolvedNode(item, needed, null, profile, null,
                        Collections.emptyList());
            }
            // A sub-recipe expands into child nodes that share this path, and one unresolvable
            // child makes the whole node null.
            ExchangeOffer order = ((Map<String, ExchangeOffer>) snapshot.rooms).get(itemId);
            if (order != null) {
                ArrayList<ResolvedNode> nodes = new ArrayList<>();
                for (OrderItem material : order.materials) {
                    ResolvedNode materialNode = resolveNode(material.itemId, material.quantity, path);
                    if (materialNode == null) return null;
                    nodes.add(materialNode);
                }
                return new ResolvedNode(item, needed, null, null, order, nodes);
            }
            CacheEntry2 entry = findEntry(itemId);
            return entry == null ? null : new ResolvedNode(item, needed, entry, null, null,
                    Collections.emptyList());
        } finally {
            // Removing the id on every exit, including early returns, leaves the set ready for
            // sibling branches.
            path.remove(itemId);
        }
    }

    /**
     * Builds the title key by NFKC folding, removing all whitespace and upper-casing with the root
     * locale; for example a full-width "Ａ b" becomes "AB".
     */
    public static String normalizeName(String name) {
        String normalized = Normalizer.normalize(name, Normalizer.Form.NFKC);
        StringBuilder builder = new StringBuilder();
        normalized.codePoints().filter(codePoint -> !Character.isWhitespace(codePoint))
                .forEach(builder::appendCodePoint);
        return builder.toString().toUpperCase(Locale.ROOT);
    }

    public CacheEntry2 findEntry(String itemId) {
        ItemRecord item = ((RuleCatalog) snapshot.data).byId.get(itemId);
        if (item == null) return null;
        MarketItem2 link = ((Map<String, MarketItem2>) snapshot.messages).get(itemId);
        CacheEntry2 entry;
        // An explicit link must agree with the item on source name, grade and unit, and with the
        // entry on normalized market title and tier level and unit, on top of the general tier
        // match.
        if (link != null) {
            PriceInfo price = (PriceInfo) book.itemsById.get(link.marketId);
            entry = price == null ? null : new CacheEntry2(price);
            if (entry == null || !item.name.equals(link.sourceName)
                    || item.grade != link.sourceGrade || !item.unit.equals(link.unit)
                    || !normalizeName(entry.title).equals(normalizeName(link.marketName))
                    || tierOf(entry).level != link.marketGrade
                    || !tierOf(entry).unit.equals(link.unit)
                    || !matchesTier(item, entry)) return null;
        } else {
            PriceInfo price = (PriceInfo) book.itemsById.get(itemId);
            entry = price == null ? null : new CacheEntry2(price);
            if (entry == null) {
                // The title fallback is used only when exactly one price entry carries the item's
                // normalized name, so a shared title never resolves.
                List<CacheEntry2> byName = recipesByName.get(normalizeName(item.name));
                if (byName == null || byName.size() != 1
                        || !matchesTier(item, byName.get(0))) return null;
                entry = byName.get(0);
            } else if (!matchesTier(item, entry)) return null;
        }
        // Freshness is checked last, so even a well-matched entry is dropped if it is stale at the
        // resolver's timestamp.
        if (!entry.isFreshAt(timestamp)) return null;
        return entry;
    }

    /**
     * Units must match exactly, while a grade or tier level of 0 matches anything; grade 0 against
     * level 3 passes, grade 2 against level 3 fails.
     */
    public boolean matchesTier(ItemRecord item, CacheEntry2 entry) {
        TierInfo tier = tierOf(entry);
        return item.unit.equals(tier.unit)
                && (item.grade == 0 || tier.level == 0 || item.grade == tier.level);
    }

    /**
     * An entry with no tier data defaults to level 0 and the 件 unit, which matchesTier accepts for
     * any item grade that uses that unit.
     */
    public TierInfo tierOf(CacheEntry2 entry) {
        return ((Map<String, TierInfo>) snapshot.mentions).getOrDefault(entry.key, new TierInfo(0, "件"));
    }

    /**
     * Accepts only https URIs that have a host and no user info; any parse error yields false.
     */
    public static boolean isValidHttpsUrl(String value) {
        try {
            URI uri = new URI(value);
            return "https".equals(uri.getScheme()) && uri.getHost() != null
                    && uri.getUserInfo() == null;
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Keeps only settlements for the given arrival mode and returns the highest ranked, or null if
     * none match; equal ranks go to the lexicographically smaller recipe id.
     */
    public static OrderSettlement selectBest(List<OrderSettlement> settlements,
                    String arrivalMode, boolean perHour) {
        OrderSettlement best = null;
        for (OrderSettlement settlement : settlements) {
            if (!arrivalMode.equals(settlement.session.station)) continue;
            int comparison = best == null ? 1 : compare(settlement, best, perHour);
            if (best == null || comparison > 0
                    || comparison == 0 && settlement.session.recipeId.compareTo(
                    best.session.recipeId) < 0) best = settlement;
        }
        return best;
    }

    /**
     * Example without perHour: balance 10 on quantity 2 against balance 12 on quantity 3 gives 30
     * against 24, so the left one ranks higher.
     */
    private static int compare(OrderSettlement left, OrderSettlement right, boolean perHour) {
        if (perHour) return left.balance.compareTo(right.balance);
        // Compares balance relative to quantity by cross-multiplying.
        BigDecimal leftScaled = left.balance.multiply(BigDecimal.valueOf(right.quantity));
        BigDecimal rightScaled = right.balance.multiply(BigDecimal.valueOf(left.quantity));
        return leftScaled.compareTo(rightScaled);
    }
}

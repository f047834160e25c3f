/*
 * Holds one gear filter: lattice sections that reserve inventory slots for items matching a rule,
 * and pickup rules that choose keep, scrap or ignore plus minimap and audio flags for drops.
 * preferredOpenSlot and organize both walk sections from most to least specific, so the narrowest
 * matching rule claims its slots first, then fall back to slots no section reserves. The pickup
 * queries scan pickupRules in list order, and the last matching rule wins. Both lists persist as
 * ";"-joined strings whose decoders clear the list first and skip parts that fail to decode.
 */
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class GearFilterProfile {
    enum PickupAction { KEEP, SCRAP, IGNORE }

    /**
     * Pairs a rule with an action and two display flags; a null rule becomes the match-anything
     * rule and a null action becomes KEEP.
     */
    static final class PickupRule {
        final GearFilterRule rule;
        final PickupAction action;
        final boolean minimapPip;
        final boolean audioCue;

        PickupRule(GearFilterRule rule, PickupAction action) {
            this(rule, action, false);
        }

        PickupRule(GearFilterRule rule, PickupAction action, boolean minimapPip) {
            this(rule, action, minimapPip, false);
        }

        PickupRule(GearFilterRule rule, PickupAction action, boolean minimapPip,
                   boolean audioCue) {
            this.rule = rule == null ? GearFilterRule.any() : rule;
            this.action = action == null ? PickupAction.KEEP : action;
            this.minimapPip = minimapPip;
            this.audioCue = audioCue;
        }

        /**
         * Joins the fields with "~" and writes each flag as "1" or "0", e.g. "SCRAP~<rule>~1~0";
         * the rule part itself uses commas, so the two separators never collide.
         */
        String encode() {
            return action + "~"
                    + rule.encode() + "~"
                    + (minimapPip ? "1" : "0") + "~"
                    + (audioCue ? "1" : "0");
        }

        /**
         * A limit of 4 keeps any later "~" inside the last part, and missing flag parts read as
         * false, so a two-part string such as "KEEP~ANY,ANY,ANY,ANY" decodes with both flags off.
         * A missing rule part, an unknown action or a null input throws inside the try and yields
         * null, which the list decoder drops; a malformed rule part does not fail here, because
         * GearFilterRule.decode turns it into the match-anything rule.
         */
        static PickupRule decode(String encoded) {
            try {
                String[] p = encoded.split("~", 4);
                // The SALVAGE action name is read as SCRAP.
                String action = "SALVAGE".equals(p[0]) ? "SCRAP" : p[0];
                return new PickupRule(GearFilterRule.decode(p[1]),
                        PickupAction.valueOf(action),
                        p.length >= 3 && "1".equals(p[2]),
                        p.length >= 4 && "1".equals(p[3]));
            } catch (RuntimeException ignored) { return null; }
        }
    }

    /**
     * List order matters only between sections of equal specificity, since the stable sort in
     * sectionsBySpecificity keeps their relative order.
     */
    final List<GearLatticeSection> sections = new ArrayList<>();
    final List<PickupRule> pickupRules = new ArrayList<>();
    String name = "Unnamed Filter";

    /**
     * Only items with a slot of 0 or more count as occupied. Example: capacity 4, one section
     * reserving {2,3} for rare gear, slot 0 taken: a rare drop gets 2, while a drop no section
     * matches gets 1, the lowest slot that is neither reserved nor occupied.
     */
    int preferredOpenSlot(GearItem dropped, List<GearItem> inventory, int capacity) {
        Set<Integer> occupied = new HashSet<>();
        for (GearItem item : inventory)
            if (item.latticeSlot() >= 0) occupied.add(item.latticeSlot());

        for (GearLatticeSection section : sectionsBySpecificity()) {
            if (!section.rule.matches(dropped)) continue;
            // Sorting tries the lowest-numbered reserved slot first whatever order the section
            // stores them in; slots outside 0..capacity-1 are ignored.
            for (int slot : section.slots.stream().mapToInt(Integer::intValue).sorted().toArray())
                if (slot >= 0 && slot < capacity && !occupied.contains(slot)) return slot;
        }
        Set<Integer> reserved = reservedSlots(capacity);
        for (int slot = 0; slot < capacity; slot++)
            if (!reserved.contains(slot) && !occupied.contains(slot)) return slot;
        // Reached only when every in-range slot is either occupied or reserved.
        return GearLatticeService.firstOpenSlot(inventory, capacity);
    }

    /**
     * Rebuilds every item's slot from scratch. Example: capacity 3, one section reserving {0} for
     * CORE, inventory [peripheral, core A, core B]: core A takes 0 and the section is then full;
     * in the second pass the peripheral gets 1 and core B gets 2.
     */
    void organize(List<GearItem> inventory, int capacity) {
        if (inventory == null || capacity <= 0) return;
        // Clearing first keeps old positions from blocking the new layout.
        for (GearItem item : inventory) item.setLatticeSlot(-1);
        // fixed stops an item already placed by a more specific section from being claimed again
        // by a broader one.
        Set<GearItem> fixed = new HashSet<>();
        Set<Integer> usedSlots = new HashSet<>();
        for (GearLatticeSection section : sectionsBySpecificity()) {
            int[] slots = section.slots.stream().mapToInt(Integer::intValue).sorted().toArray();
            for (GearItem item : inventory) {
                if (fixed.contains(item) || !section.rule.matches(item)) continue;
                int slot = firstOpen(slots, usedSlots, capacity);
                // The section's slots are used up, so its remaining matches fall through to less
                // specific sections or the second pass.
                if (slot < 0) break;
                item.setLatticeSlot(slot);
                fixed.add(item);
                usedSlots.add(slot);
            }
        }
        Set<Integer> reserved = reservedSlots(capacity);
        for (GearItem item : inventory) {
            if (fixed.contains(item)) continue;
            int slot = firstUnreservedOpen(usedSlots, reserved, capacity);
            // Reserved but unused slots still take overflow, so no item is left unplaced while any
            // slot is free.
            if (slot < 0) slot = firstOpenSlot(usedSlots, capacity);
            item.setLatticeSlot(slot);
            // A result of -1 means the inventory is full, and the item stays unplaced.
            if (slot >= 0) usedSlots.add(slot);
        }
    }

    /**
     * With no matching rule the result is KEEP; later matching rules override earlier ones.
     */
    PickupAction pickupAction(GearItem item) {
        // Legendary items are always kept, whatever the rules say.
        if (item != null && item.rarity == Rarity.LEGENDARY) return PickupAction.KEEP;
        PickupAction action = PickupAction.KEEP;
        for (PickupRule rule : pickupRules)
            if (rule.rule.matches(item)) action = rule.action;
        return action;
    }

    /**
     * The last matching rule's flag is returned even when it is false, so a later match can switch
     * off a pip set by an earlier rule.
     */
    boolean minimapPip(GearItem item) {
        boolean pip = false;
        for (PickupRule rule : pickupRules)
            if (rule.rule.matches(item)) pip = rule.minimapPip;
        return pip;
    }

    /**
     * Same last-match-wins order: whether the drop's matching rule announces it with a sound.
     */
    boolean audioCue(GearItem item) {
        boolean cue = false;
        for (PickupRule rule : pickupRules)
            if (rule.rule.matches(item)) cue = rule.audioCue;
        return cue;
    }

    void reset() {
        sections.clear();
        pickupRules.clear();
        name = "Unnamed Filter";
    }

    String encodeSections() {
        List<String> out = new ArrayList<>();
        for (GearLatticeSection section : sections) out.add(section.encode());
        return String.join(";", out);
    }

    /**
     * Clearing first means a null or blank string leaves no sections; any part decoded to null is
     * skipped.
     */
    void decodeSections(String encoded) {
        sections.clear();
        if (encoded == null || encoded.isBlank()) return;
        for (String part : encoded.split(";")) {
            GearLatticeSection section = GearLatticeSection.decode(part);
            if (section != null) sections.add(section);
        }
    }

    String encodePickupRules() {
        List<String> out = new ArrayList<>();
        for (PickupRule rule : pickupRules) out.add(rule.encode());
        return String.join(";", out);
    }

    /**
     * Same clearing and skipping as decodeSections; PickupRule.decode returns null for unreadable
     * parts.
     */
    void decodePickupRules(String encoded) {
        pickupRules.clear();
        if (encoded == null || encoded.isBlank()) return;
        for (String part : encoded.split(";")) {
            PickupRule rule = PickupRule.decode(part);
            if (rule != null) pickupRules.add(rule);
        }
    }

    /**
     * Sorts a copy by descending specificity. List.sort is stable, so ties keep their list order.
     */
    private List<GearLatticeSection> sectionsBySpecificity() {
        List<GearLatticeSection> ordered = new ArrayList<>(sections);
        ordered.sort(Comparator.comparingInt((GearLatticeSection section) ->
                section.rule.specificity()).reversed());
        return ordered;
    }

    /**
     * Collects the in-range slots of every section, whether or not its rule matches the item being
     * placed.
     */
    private Set<Integer> reservedSlots(int capacity) {
        Set<Integer> reserved = new HashSet<>();
        for (GearLatticeSection section : sections)
            for (int slot : section.slots)
                if (slot >= 0 && slot < capacity) reserved.add(slot);
        return reserved;
    }

    /**
     * These helpers all return -1 when no slot qualifies.
     */
    private static int firstOpen(int[] ordered, Set<Integer> used, int capacity) {
        for (int slot : ordered)
            if (slot >= 0 && slot < capacity && !used.contains(slot)) return slot;
        return -1;
    }

    private static int firstUnreservedOpen(Set<Integer> used, Set<Integer> reserved,
                                           int capacity) {
        for (int slot = 0; slot < capacity; slot++)
            if (!used.contains(slot) && !reserved.contains(slot)) return slot;
        return -1;
    }

    private static int firstOpenSlot(Set<Integer> used, int capacity) {
        for (int slot = 0; slot < capacity; slot++)
            if (!used.contains(slot)) return slot;
        return -1;
    }

}

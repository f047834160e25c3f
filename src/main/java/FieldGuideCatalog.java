/*
 * Defines a fixed, ordered list of field guide entries and searches it. Each Entry stores message
 * keys that are resolved through Text.t whenever title or body is read, plus a space-separated
 * alias string; matching lowercases the category label, resolved title and body, and aliases
 * together and requires every query word to appear somewhere in that text. The family helpers add
 * an id prefix and fix the category for status, surface, substrate, fault and event entries, and
 * statusIconId depends on the status prefix. entries filters in catalog order, byId scans
 * linearly, and allEntries returns the list itself.
 */
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class FieldGuideCatalog {
    /**
     * Guide sections; each label is fixed English text rather than a message key, and it is part
     * of every entry's search text, so a query such as "portals" matches every entry filed under
     * PORTALS.
     */
    enum Category {
        START_HERE("Start Here"),
        CHARACTER("Character & Resources"),
        BUILD("Gear, Actions & Passives"),
        WORLD("World & Geometry"),
        PORTALS("Portals & Signal Faults"),
        EFFECTS("Effects & Surfaces");

        final String label;
        Category(String label) { this.label = label; }
    }

    /**
     * id is the lookup key and carries a family prefix for entries built by the helpers; titleKey
     * and bodyKey are message keys, not display text; aliases holds extra search words separated
     * by spaces.
     */
    record Entry(String id, Category category, String titleKey, String bodyKey, String aliases) {
        String title() { return Text.t(titleKey); }
        String body() { return Text.t(bodyKey); }
        /**
         * Only ids starting with "status-" get an icon id: "status-slow" becomes "status.slow", 7
         * being the length of that prefix. Every other entry returns an empty string.
         */
        String statusIconId() {
            return id.startsWith("status-") ? "status." + id.substring(7) : "";
        }
        /**
         * A null or blank query matches every entry. Words are matched as substrings, so "slo"
         * finds "slow", and each word may come from any part of the text, in any order.
         */
        boolean matches(String query) {
            if (query == null || query.isBlank()) return true;
            // The text is rebuilt on each call from freshly resolved title and body; Locale.ROOT
            // keeps lowercasing the same whatever the default locale, avoiding cases such as the
            // Turkish dotless i.
            String haystack = (category.label + ' ' + title() + ' ' + body() + ' ' + aliases)
                    .toLowerCase(Locale.ROOT);
            // Trimming before the split avoids an empty leading word: "  Red  dash " yields "red"
            // and "dash", and both must be found for a match.
            for (String word : query.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
                if (!haystack.contains(word)) return false;
            }
            return true;
        }
    }

    /**
     * This order is the order entries and allEntries return. Ids must be unique, because byId
     * returns the first match. List.of makes the list unmodifiable, so handing it out cannot
     * change the catalog.
     */
    private static final List<Entry> ENTRIES = List.of(
            entry("movement", Category.START_HERE, "guide.movement.title", "guide.movement.body",
                    "controls move dash shape color"),
            entry("combat", Category.START_HERE, "guide.combat.title", "guide.combat.body",
                    "attacks telegraphs projectiles fields danger"),
            entry("chromatic-node", Category.START_HERE, "tutorial.intro.chromaticNode.title",
                    "tutorial.intro.chromaticNode.body", "node siphon reverse flow color objective"),
            entry("chromatic-preservation", Category.START_HERE, "guide.preservation.title",
                    "guide.preservation.body", "node color reserve save preserve siphon integrity reward"),
            entry("level-up", Category.CHARACTER, "guide.levelUp.title", "guide.levelUp.body",
                    "passive points glyph socket actions"),
            entry("shape-color", Category.CHARACTER, "guide.resources.title", "guide.resources.body",
                    "shape color recovery cost resource bars"),
            entry("color-affinities", Category.CHARACTER, "guide.affinities.title", "guide.affinities.body",
                    "red green blue yellow force sustain control precision"),
            entry("statistics", Category.CHARACTER, "guide.statistics.title", "guide.statistics.body",
                    "stats damage critical movement recovery"),
            entry("protection-layers", Category.CHARACTER, "guide.protection.title",
                    "guide.protection.body", "guard plating glance breakaway shield antibody defense"),
            entry("gear", Category.BUILD, "guide.gear.title", "guide.gear.body",
                    "equipment inventory forge scrap comparison"),
            entry("gear-mods", Category.BUILD, "guide.gearMods.title", "guide.gearMods.body",
                    "modifier workbench apply etch drag drop"),
            entry("loot-filters", Category.BUILD, "guide.lootFilters.title", "guide.lootFilters.body",
                    "pickup inventory filter scrap minimap pip sound profile"),
            entry("actions-glyphs", Category.BUILD, "guide.actions.title", "guide.actions.body",
                    "skills glyphs sockets tags compatibility interactions"),
            entry("passives", Category.BUILD, "guide.passives.title", "guide.passives.body",
                    "passive board modules keystones ports"),
            entry("autonomy-hosts", Category.BUILD, "guide.autonomy.title", "guide.autonomy.body",
                    "autonomy minion host awakened geometry duration integrity dormant"),
            entry("world-geometry", Category.WORLD, "tutorial.intro.worldGeometry.title",
                    "tutorial.intro.worldGeometry.body", "cover push torque sunder destructible object"),
            entry("destructible-walls", Category.WORLD, "guide.destructibleWalls.title",
                    "guide.destructibleWalls.body", "wall rubble collapse geometry impact break route"),
            entry("pressure-relays", Category.WORLD, "guide.pressureRelays.title",
                    "guide.pressureRelays.body", "relay conveyor direction force momentum geometry"),
            entry("floor-materials", Category.WORLD, "tutorial.intro.floorTypes.title",
                    "tutorial.intro.floorTypes.body", "tiles substrate hard porous overgrown faceted inert"),
            substrate("inert", "floor.inert.name", "floor.inert.description",
                    "neutral substrate spread"),
            substrate("hard", "floor.hard.name", "floor.hard.description",
                    "dense substrate solvent lattice"),
            substrate("porous", "floor.porous.name", "floor.porous.description",
                    "open substrate filament pigment resin"),
            substrate("overgrown", "floor.overgrown.name", "floor.overgrown.description",
                    "living substrate slow filament"),
            substrate("faceted", "floor.faceted.name", "floor.faceted.description",
                    "crystal substrate lattice echo"),
            entry("nexus-building", Category.WORLD, "guide.nexusBuild.title",
                    "guide.nexusBuild.body", "nexus build mode stations decoration floor customize"),
            entry("portals", Category.PORTALS, "guide.portals.title", "guide.portals.body",
                    "recursion board depth signal rank score replay"),
            entry("portal-ranks-score", Category.PORTALS, "guide.portalScore.title",
                    "guide.portalScore.body", "rank score time risk reward color mastery s plus"),
            entry("portal-tiers-replays", Category.PORTALS, "guide.portalTiers.title",
                    "guide.portalTiers.body", "tier inventory replay retry portal item"),
            entry("portal-mods", Category.PORTALS, "guide.portalMods.title", "guide.portalMods.body",
                    "risk reward environment modifiers tier"),
            entry("signal-propagation", Category.PORTALS, "guide.signalPropagation.title",
                    "guide.signalPropagation.body", "preservation branch circuit charge channel recursion board"),
            entry("chroma-operands", Category.PORTALS, "guide.chromaOperands.title",
                    "guide.chromaOperands.body", "operand siphon s plus high rank miniboss"),
            entry("map-events", Category.PORTALS, "guide.mapEvents.title", "guide.mapEvents.body",
                    "event side objective trial fragment tessera ruin"),
            event("color-trial", "guide.event.colorTrial.title", "guide.event.colorTrial.body",
                    "color sequence reward modifier"),
            event("shape-fragment", "guide.event.shapeFragment.title", "guide.event.shapeFragment.body",
                    "shape fragment recover music memory"),
            event("tessera-archive", "guide.event.tesseraArchive.title", "guide.event.tesseraArchive.body",
                    "tessera archive reward sealed"),
            event("ruin-breach", "guide.event.ruinBreach.title", "guide.event.ruinBreach.body",
                    "ruin breach stabilize geometry"),
            entry("signal-faults", Category.PORTALS, "tutorial.intro.signalFault.title",
                    "tutorial.intro.signalFault.body", "weather faults cycle forecast environment"),
            fault("chromatic-drift", "guide.fault.chromaticDrift.title", "guide.fault.chromaticDrift.body",
                    "pigment directional color current"),
            fault("solvent-rain", "guide.fault.solventRain.title", "guide.fault.solventRain.body",
                    "solvent porous resin pigment decay"),
            fault("resin-pressure", "guide.fault.resinPressure.title", "guide.fault.resinPressure.body",
                    "resin adhesive persistent"),
            fault("filament-bloom", "guide.fault.filamentBloom.title", "guide.fault.filamentBloom.body",
                    "filament overgrown minion contact"),
            fault("lattice-resonance", "guide.fault.latticeResonance.title", "guide.fault.latticeResonance.body",
                    "lattice kinetic geometry movement"),
            fault("viral-tide", "guide.fault.viralTide.title", "guide.fault.viralTide.body",
                    "viral porous hard spread"),
            fault("facet-storm", "guide.fault.facetStorm.title", "guide.fault.facetStorm.body",
                    "faceted impact critical geometry"),
            fault("echo-static", "guide.fault.echoStatic.title", "guide.fault.echoStatic.body",
                    "echo field repeat afterimage"),
            fault("null-front", "guide.fault.nullFront.title", "guide.fault.nullFront.body",
                    "cleanse safe route suppress deposit"),
            fault("prismatic-shear", "guide.fault.prismaticShear.title", "guide.fault.prismaticShear.body",
                    "rgb affinity rotate chemistry"),
            status("slow", "status.slow.name", "status.slow.description",
                    "debuff movement field kinetic drag"),
            status("viral", "status.viral.name", "status.viral.description",
                    "debuff infection damage over time filament"),
            status("sunder", "status.sunder.name", "status.sunder.description",
                    "debuff incoming damage geometry structural fracture"),
            status("mark", "status.mark.name", "status.mark.description",
                    "debuff bonus damage target imprint"),
            status("stun", "status.stun.name", "status.stun.description",
                    "debuff movement control motor stall"),
            status("healing-suppression", "status.prismScour.name",
                    "status.prismScour.description",
                    "debuff healing recovery blocked prism scour"),
            status("overgrown-drag", "status.overgrownDrag.name",
                    "status.overgrownDrag.description",
                    "debuff movement tile overgrown rootbound"),
            status("filament-contact", "status.filamentContact.name",
                    "status.filamentContact.description", "surface contact viral spread"),
            status("solvent-contact", "status.solventContact.name",
                    "status.solventContact.description", "surface contact slide momentum"),
            status("resin-contact", "status.resinContact.name",
                    "status.resinContact.description", "surface contact adhesive movement"),
            status("pigment-contact", "status.pigmentContact.name",
                    "status.pigmentContact.description", "surface contact color stain"),
            status("lattice-contact", "status.latticeContact.name",
                    "status.latticeContact.description", "surface contact kinetic geometry"),
            surface("filament", "surface.filament.name", "surface.filament.description",
                    "surface tendril viral spread"),
            surface("solvent", "surface.solvent.name", "surface.solvent.description",
                    "surface slick momentum"),
            surface("resin", "surface.resin.name", "surface.resin.description",
                    "surface adhesive slow"),
            surface("pigment", "surface.pigment.name", "surface.pigment.description",
                    "surface stain color"),
            surface("lattice", "surface.lattice.name", "surface.lattice.description",
                    "surface geometry framework kinetic"),
            surface("echo", "surface.echo.name", "surface.echo.description",
                    "surface copied resonance afterimage"));

    private FieldGuideCatalog() {}

    /**
     * Builds a new list on each call, keeping catalog order; a null or blank query returns every
     * entry, and an empty result means no entry contained all the words.
     */
    static List<Entry> entries(String query) {
        List<Entry> matches = new ArrayList<>();
        for (Entry entry : ENTRIES) if (entry.matches(query)) matches.add(entry);
        return matches;
    }

    /**
     * Compares the full id including any prefix, so "status-slow" is found but "slow" is not; a
     * null id matches nothing and returns null.
     */
    static Entry byId(String id) {
        for (Entry entry : ENTRIES) if (entry.id.equals(id)) return entry;
        return null;
    }

    /**
     * Returns the shared unmodifiable list rather than a copy; attempts to add or remove entries
     * through it throw.
     */
    static List<Entry> allEntries() { return ENTRIES; }

    /**
     * Base factory the family helpers delegate to; it adds no prefix, so ids given here must not
     * collide with prefixed ones.
     */
    private static Entry entry(String id, Category category, String titleKey, String bodyKey,
                               String aliases) {
        return new Entry(id, category, titleKey, bodyKey, aliases);
    }

    /**
     * Status entries get the "status-" prefix that statusIconId strips and are filed under
     * EFFECTS; the key "slow" yields the id "status-slow" and the icon id "status.slow".
     */
    private static Entry status(String key, String nameKey, String bodyKey, String aliases) {
        return entry("status-" + key, Category.EFFECTS, nameKey, bodyKey, aliases);
    }

    /**
     * Surface entries share EFFECTS with statuses but use the "surface-" prefix, so statusIconId
     * returns an empty string for them.
     */
    private static Entry surface(String key, String nameKey, String bodyKey, String aliases) {
        return entry("surface-" + key, Category.EFFECTS, nameKey, bodyKey, aliases);
    }

    /**
     * Floor substrate entries are filed under WORLD, e.g. the key "hard" becomes the id
     * "substrate-hard".
     */
    private static Entry substrate(String key, String nameKey, String bodyKey, String aliases) {
        return entry("substrate-" + key, Category.WORLD, nameKey, bodyKey, aliases);
    }

    /**
     * Signal fault entries are filed under PORTALS with a "fault-" prefix, e.g.
     * "fault-solvent-rain".
     */
    private static Entry fault(String key, String nameKey, String bodyKey, String aliases) {
        return entry("fault-" + key, Category.PORTALS, nameKey, bodyKey, aliases);
    }

    /**
     * Map event entries are also filed under PORTALS, prefixed "event-", e.g. "event-color-trial".
     */
    private static Entry event(String key, String nameKey, String bodyKey, String aliases) {
        return entry("event-" + key, Category.PORTALS, nameKey, bodyKey, aliases);
    }
}

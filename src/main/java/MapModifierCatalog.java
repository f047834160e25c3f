/*
 * Holds the table of map modifier definitions. Each Entry pairs display and drop-balance values
 * with an icon recipe, plus reader and adder callbacks that get and change the matching amount on
 * a MapItemStack. defaultEntries builds a fresh set of fifteen entries. When the class
 * initialises, loadEntries takes one such set, lets MapModifierBalanceConfig overwrite its tunable
 * fields from the data file, and keeps it as the table. Lookups by type and the entries() copy all
 * read that one loaded array.
 */
import java.awt.Color;

final class MapModifierCatalog {
    interface ValueReader {
        int read(MapItemStack stack);
    }

    interface ValueAdder {
        void add(MapItemStack stack, int amount);
    }

    /**
     * type, iconRecipe and the two callbacks are final. The remaining fields stay mutable so
     * MapModifierBalanceConfig can overwrite them after construction.
     */
    static final class Entry {
        final MapItemType type; String labelKey; String compactLabel; Color color;
        Rarity devGrantRarity; int devGrantCount; boolean standardDropAllowed;
        boolean bossDropAllowed; int riskWeight; int rewardWeight;
        String lowMood; String highMood; String place;
        final ProceduralIconRecipe iconRecipe;
        private final ValueReader reader; private final ValueAdder adder;
        Entry(MapItemType type, String labelKey, String compactLabel, Color color,
              Rarity devGrantRarity, int devGrantCount,
              boolean standardDropAllowed, boolean bossDropAllowed,
              int riskWeight, int rewardWeight, String lowMood,
              String highMood, String place, ProceduralIconRecipe iconRecipe,
              ValueReader reader, ValueAdder adder) {
            this.type = type; this.labelKey = labelKey;
            this.compactLabel = compactLabel; this.color = color;
            this.devGrantRarity = devGrantRarity;
            this.devGrantCount = devGrantCount;
            this.standardDropAllowed = standardDropAllowed;
            this.bossDropAllowed = bossDropAllowed;
            this.riskWeight = riskWeight;
            this.rewardWeight = rewardWeight;
            this.lowMood = lowMood; this.highMood = highMood; this.place = place;
            // Every entry is built during class initialisation through defaultEntries. A null
            // recipe here therefore stops the catalog class from initialising.
            if (iconRecipe == null) {
                throw new IllegalArgumentException(type
                        + " requires an icon recipe");
            }
            this.iconRecipe = iconRecipe; this.reader = reader; this.adder = adder;
        }
        String label() { return Text.t(labelKey); }
        /**
         * value and addTo delegate to the callbacks. For counter entries they read or increment
         * one stack field, while biome entries work through biomeOverride as set up in biomeEntry.
         */
        int value(MapItemStack stack) { return reader.read(stack); }
        void addTo(MapItemStack stack, int amount) { adder.add(stack, amount); }
    }

    /**
     * Built once at class initialisation, which is also the only time the balance file is read
     * into this array.
     */
    private static final Entry[] ENTRIES = loadEntries();

    private MapModifierCatalog() {}

    /**
     * Array clone is shallow. Callers get their own array but share the Entry objects, so field
     * changes made through it reach the catalog.
     */
    static Entry[] entries() { return ENTRIES.clone(); }

    /**
     * Returns new Entry objects on every call. This lets validateDataFile parse into a copy
     * without touching ENTRIES.
     */
    static Entry[] defaultEntries() { return new Entry[]{
                new Entry(MapItemType.ELITE_MOD, "mapmod.elite", "Elite",
                        new Color(255, 142, 116), Rarity.UNCOMMON, 2,
                        true, true, 12, 4,
                        "Hunted", "Crowned", "Gallery",
                        MapModifierIconRecipes.elite(),
                        s -> s.eliteMods, (s, a) -> s.eliteMods += a),
                new Entry(MapItemType.PACK_MOD, "mapmod.pack", "Pack",
                        new Color(247, 205,  92), Rarity.UNCOMMON, 2,
                        true, true,  9, 4,
                        "Crowded", "Overrun", "Confluence",
                        MapModifierIconRecipes.pack(),
                        s -> s.packMods, (s, a) -> s.packMods += a),
                new Entry(MapItemType.RARITY_MOD, "mapmod.rarity", "Rare",
                        new Color(182, 130, 255), Rarity.RARE, 1,
                        true, true,  0, 14,
                        "Luminous", "Radiant", "Prism",
                        MapModifierIconRecipes.rarity(),
                        s -> s.rarityMods, (s, a) -> s.rarityMods += a),
                new Entry(MapItemType.HAZARD_MOD, "mapmod.hazard", "Haz",
                        new Color( 93, 170, 255), Rarity.RARE, 1,
                        true, false, 15,  8,
                        "Fractured", "Razorbound", "Fault",
                        MapModifierIconRecipes.hazard(),
                        s -> s.hazardMods, (s, a) -> s.hazardMods += a),
                new Entry(MapItemType.SIZE_MOD, "mapmod.rooms", "Rooms",
                        new Color(198, 211, 226), Rarity.UNCOMMON, 1,
                        true, true,  4,  5,
                        "Vast", "Endless", "Labyrinth",
                        MapModifierIconRecipes.rooms(),
                        s -> s.sizeMods, (s, a) -> s.sizeMods += a),
                new Entry(MapItemType.CLUTTER_MOD, "mapmod.caches", "Cache",
                        new Color(106, 214, 143), Rarity.UNCOMMON, 1,
                        true, false,  0, 10,
                        "Cache-Strewn", "Hoarded", "Cache",
                        MapModifierIconRecipes.clutter(),
                        s -> s.clutterMods, (s, a) -> s.clutterMods += a),
                new Entry(MapItemType.TESSERA_MOD, "mapmod.tessera", "Tess",
                        new Color(111, 224, 255), Rarity.RARE, 1,
                        true, false, 12, 14,
                        "Mosaic", "Tessellated", "Tessera",
                        MapModifierIconRecipes.tessera(),
                        s -> s.tesseraMods, (s, a) -> s.tesseraMods += a),
                new Entry(MapItemType.EVENT_MOD, "mapmod.event", "Event",
                        new Color(255, 184, 82), Rarity.RARE, 1,
                        true, true,  7, 12,
                        "Restless", "Fated", "Crossing",
                        MapModifierIconRecipes.event(),
                        s -> s.eventMods, (s, a) -> s.eventMods += a),
                new Entry(MapItemType.ENVIRONMENT_MOD, "mapmod.environment", "Env",
                        new Color(132, 231, 188), Rarity.RARE, 1,
                        true, true, 10, 12,
                        "Charged", "Saturated", "Atmosphere",
                        MapModifierIconRecipes.environment(),
                        s -> s.environmentMods, (s, a) -> s.environmentMods += a),
                biomeEntry(MapItemType.PRISM_ATTUNEMENT, "mapmod.biome.prism",
                        "Prism", new Color(111, 224, 255),
                        MapBiome.PRISM_GALLERY, 4),
                biomeEntry(MapItemType.VERDANT_ATTUNEMENT,
                        "mapmod.biome.verdant", "Verd",
                        new Color(106, 214, 143), MapBiome.VERDANT_MOSAIC, 5),
                biomeEntry(MapItemType.ASHEN_ATTUNEMENT,
                        "mapmod.biome.ashen", "Ash",
                        new Color(255, 142, 116), MapBiome.ASHEN_VECTOR, 3),
                biomeEntry(MapItemType.GILDED_ATTUNEMENT,
                        "mapmod.biome.gilded", "Gild",
                        new Color(247, 205, 92), MapBiome.GILDED_FRACTAL, 6),
                biomeEntry(MapItemType.VIOLET_ATTUNEMENT,
                        "mapmod.biome.violet", "Violet",
                        new Color(182, 130, 255), MapBiome.VIOLET_DEPTHS, 7),
                new Entry(MapItemType.MINIBOSS_SIGIL, "mapmod.miniboss", "Boss",
                        new Color(255, 96, 171), Rarity.RARE, 1,
                        false, false, 28, 18,
                        "Sealed", "Sigil-Sealed", "Arena",
                        MapModifierIconRecipes.miniboss(),
                        s -> s.minibossMods, (s, a) -> s.minibossMods += a)
        };
    }

    /**
     * Attunement entries share fixed balance values: rare, one granted, both drops allowed, and
     * zero risk and reward weight. They also use the biome's display name for lowMood, highMood
     * and place. The icon recipe receives the lower-cased enum name, so PRISM_GALLERY becomes
     * 'prism_gallery', together with the given iconColor.
     */
    private static Entry biomeEntry(MapItemType type, String key, String label,
                                    Color color, MapBiome biome, int iconColor) {
        String name = biomeName(biome);
        // The value is 1 only while the stack's biomeOverride equals this biome, otherwise 0.
        // Adding sets the override only for a positive amount, so 0 or negative amounts do
        // nothing. Because the override is a single field, adding Verdant after Prism makes
        // Prism's value read 0.
        return new Entry(type, key, label, color, Rarity.RARE, 1,
                true, true, 0, 0, name, name, name,
                MapModifierIconRecipes.biome(
                        biome.name().toLowerCase(), iconColor),
                s -> s.biomeOverride == biome ? 1 : 0,
                (s, a) -> { if (a > 0) s.biomeOverride = biome; });
    }

    /**
     * The switch expression has no default, so it must name every MapBiome constant. ECHO_NEXUS
     * gets a name here even though no attunement entry above uses it.
     */
    private static String biomeName(MapBiome biome) {
        return switch (biome) {
            case PRISM_GALLERY -> "Prism Gallery";
            case VERDANT_MOSAIC -> "Verdant Mosaic";
            case ASHEN_VECTOR -> "Ashen Vector";
            case GILDED_FRACTAL -> "Gilded Fractal";
            case VIOLET_DEPTHS -> "Violet Depths";
            case ECHO_NEXUS -> "Echo Nexus";
        };
    }

    /**
     * Defaults are built first and the file only overwrites them, so without a file the catalog
     * keeps the default values.
     */
    private static Entry[] loadEntries() {
        Entry[] entries = defaultEntries();
        MapModifierBalanceConfig.applyTo(entries);
        return entries;
    }

    /**
     * Searches the loaded table in order. Returns null for item types that are not modifiers,
     * which isModifier turns into false.
     */
    static Entry entry(MapItemType type) {
        for (Entry e : ENTRIES) if (e.type == type) return e;
        return null;
    }

    static boolean isModifier(MapItemType type) { return entry(type) != null; }
}

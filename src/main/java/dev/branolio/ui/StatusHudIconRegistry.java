/*
 * Builds a fixed lookup table once, when the class loads. Its keys are normalized (stripped,
 * lower-cased) full keys plus optional short aliases, and a key and its alias point to the same
 * Entry. entryFor never returns null: blank keys, all-digit keys and unknown keys each get a fresh
 * fallback entry instead. In both paths variantSeed is the key's hash mod 97, so the same key
 * always yields the same seed.
 */
package dev.branolio.ui;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Maps status keys and their short aliases to code-drawn HUD icon entries. */
public final class StatusHudIconRegistry {
    public enum Motif {
        DASH,
        RIFT,
        SHIELD,
        PRESSURE,
        PRISM,
        STACK,
        SEED,
        FLOWER,
        PROJECTILE,
        SLOW,
        SUNDER,
        MARK,
        VIRAL,
        STUN,
        HEAL_BLOCK,
        ROOTS,
        FILAMENT,
        SOLVENT,
        RESIN,
        PIGMENT,
        LATTICE,
        SPARK
    }

    /**
     * iconId holds the key as given, not normalized, and syntaxKey holds the descriptive label.
     * variantSeed lies in 0..96 because floorMod never returns a negative value.
     */
    public record Entry(String iconId, String syntaxKey, Motif motif, int variantSeed) {
    }

    private static final Map<String, Entry> ENTRIES = createEntries();

    private StatusHudIconRegistry() {
    }

    /**
     * Lookup order is blank, then the exact normalized match (which also covers aliases and
     * "tessera." keys), then all digits, then a hash choice. For example, " Status.SLOW " matches
     * the slow entry, and "3" falls to STACK.
     */
    public static Entry entryFor(String rawKey) {
        String key = rawKey == null ? "" : rawKey.strip();
        if (key.isEmpty()) return fallback("", "status spark", Motif.SPARK);
        Entry exact = ENTRIES.get(normalize(key));
        if (exact != null) return exact;
        if (key.chars().allMatch(Character::isDigit)) {
            return fallback(key, "stack charge reservoir", Motif.STACK);
        }
        Motif[] motifs = {Motif.SPARK, Motif.PRISM, Motif.STACK, Motif.RIFT, Motif.SEED};
        // String.hashCode can be negative, so floorMod keeps the index within 0..4. The key is
        // stripped but not lower-cased here, so "Foo" and "foo" can get different motifs and
        // seeds.
        return fallback(key, key + " status chroma", motifs[Math.floorMod(key.hashCode(), motifs.length)]);
    }

    /**
     * Unlike entryFor, this reports false for null, blank and unknown keys rather than building a
     * fallback.
     */
    public static boolean hasExplicitEntry(String rawKey) {
        return rawKey != null && ENTRIES.containsKey(normalize(rawKey));
    }

    /**
     * Aliases share one map with the full keys, so a normalized alias equal to another key would
     * silently overwrite that key's entry. Aliases match in any case, for example "s" finds the
     * slow entry.
     */
    private static Map<String, Entry> createEntries() {
        Map<String, Entry> map = new LinkedHashMap<>();
        add(map, "status.slow", "S", "slow control thread", Motif.SLOW);
        add(map, "status.sunder", "U", "sunder fracture", Motif.SUNDER);
        add(map, "status.mark", "M", "mark critical", Motif.MARK);
        add(map, "status.viral", "V", "viral fungal spore bloom", Motif.VIRAL);
        add(map, "status.stun", "!", "stun impact", Motif.STUN);
        add(map, "status.healing-suppression", "X", "suppression prism control", Motif.HEAL_BLOCK);
        add(map, "status.overgrown-drag", "G", "overgrown gripping tendrils", Motif.ROOTS);
        add(map, "status.filament-contact", "Fi", "filament living network", Motif.FILAMENT);
        add(map, "status.solvent-contact", "So", "solvent flowing slick", Motif.SOLVENT);
        add(map, "status.resin-contact", "Re", "resin binding droplets", Motif.RESIN);
        add(map, "status.pigment-contact", "Pi", "pigment chromatic stipple", Motif.PIGMENT);
        add(map, "status.lattice-contact", "La", "lattice violet brace", Motif.LATTICE);

        add(map, "movement.chromaticStride", "+12%", "chromatic stride pigment movement speed", Motif.DASH);
        add(map, "dashInvuln", "D", "dash motion step", Motif.DASH);
        add(map, "playerMovement.dashEcho", "R", "return rift echo", Motif.RIFT);
        add(map, "guard", "A", "aegis guard shield", Motif.SHIELD);
        add(map, "playerCondition.temporaryShield", "B", "barrier guard shield", Motif.SHIELD);
        add(map, "bossPressure", "P", "pressure impact boss", Motif.PRESSURE);
        add(map, "devInvulnerable", "I", "invulnerable guard prism", Motif.PRISM);

        // Entries with a null alias can be reached only by their full key.
        add(map, "shared.chromaticOverdraft", null, "chromatic debt drain", Motif.PIGMENT);
        add(map, "shared.conservationOfForm", null, "conserved geometry seed", Motif.SEED);
        add(map, "shared.reserveLattice", null, "stack charge reservoir", Motif.STACK);
        add(map, "shared.lastingGeometry", null, "lasting geometry rift", Motif.RIFT);
        add(map, "guard.guardianBarrier", null, "guardian barrier", Motif.SHIELD);
        add(map, "guard.prismaticFoundry", null, "prismatic foundry", Motif.PRISM);
        add(map, "square.seismicDebt", null, "seismic debt fracture", Motif.SUNDER);
        add(map, "square.quarryHeart", null, "quarry crystal stack", Motif.LATTICE);
        add(map, "square.ironWake", null, "iron wake shield", Motif.SHIELD);
        add(map, "triangle.kineticApex", null, "kinetic apex", Motif.PROJECTILE);
        add(map, "triangle.needleIntake", null, "needle intake", Motif.PROJECTILE);
        add(map, "triangle.needleVelocity", null, "needle velocity", Motif.PROJECTILE);
        add(map, "triangle.mirageSiphon", null, "mirage siphon", Motif.RIFT);
        add(map, "triangle.parallaxGate", null, "parallax gate", Motif.RIFT);
        add(map, "triangle.parallaxGateCharge", null, "movement charge", Motif.DASH);
        add(map, "circle.mycelialMap", null, "mycelial network", Motif.FILAMENT);
        add(map, "circle.germinationDebt", null, "germination seed", Motif.SEED);
        add(map, "circle.bloomRotation", null, "bloom rotation", Motif.FLOWER);
        add(map, "circle.sporeChoir", null, "spore choir", Motif.VIRAL);
        add(map, "circle.symbioticWard", null, "symbiotic ward", Motif.SHIELD);
        add(map, "circle.livingBoundary", null, "living boundary", Motif.ROOTS);
        add(map, "gear.glancingCharge", null, "glancing shield charge", Motif.SHIELD);
        add(map, "passiveAction", null, "passive action", Motif.SPARK);
        add(map, "tessera", null, "tessera rift", Motif.RIFT);
        return Map.copyOf(map);
    }

    private static void add(Map<String, Entry> map, String key, String alias, String label, Motif motif) {
        // The seed comes from the full key in its original case, so lookups by alias get the same
        // seed as lookups by the full key.
        Entry entry = new Entry(key, label, motif, Math.floorMod(key.hashCode(), 97));
        map.put(normalize(key), entry);
        if (alias != null && !alias.isBlank()) map.put(normalize(alias), entry);
    }

    private static Entry fallback(String key, String label, Motif motif) {
        return new Entry(key, label, motif, Math.floorMod(key.hashCode(), 97));
    }

    /**
     * Null becomes "". Every key starting with "tessera." collapses to "tessera", so for example
     * "Tessera.Anything" resolves to the tessera entry.
     */
    private static String normalize(String rawKey) {
        String key = rawKey == null ? "" : rawKey.strip().toLowerCase(Locale.ROOT);
        return key.startsWith("tessera.") ? "tessera" : key;
    }
}

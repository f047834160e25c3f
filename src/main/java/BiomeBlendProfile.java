/*
 * Describes a map biome, optionally blended with a second influence biome. The constructor
 * normalises the pair, and every other method derives its output from it: labels, text, accent
 * colour, bonus counts from the chosen Interaction, and enemy-role bias. Seeded choices pass the
 * seed through a 64-bit mixing function, so the same seed and index always pick the same biome.
 */
import dev.branolio.ui.UiTheme;

import java.awt.Color;
import java.util.Random;

record BiomeBlendProfile(MapBiome base, MapBiome influence) {
    BiomeBlendProfile {
        if (base == null) base = MapBiome.PRISM_GALLERY;
        // Base is normalised first, so a null base is replaced before comparing. A null, duplicate
        // or ECHO_NEXUS influence leaves a plain, non-hybrid profile.
        if (influence == base || influence == MapBiome.ECHO_NEXUS) influence = null;
    }

    static BiomeBlendProfile of(MapBiome base, MapBiome influence) {
        return new BiomeBlendProfile(base, influence);
    }

    boolean hybrid() {
        return influence != null;
    }

    Color accent() {
        return hybrid() ? UiTheme.mix(base.accent(), influence.accent(), .46)
                : base.accent();
    }

    String label() {
        if (!hybrid()) return biomeLabel(base);
        // The influence's adjective is joined to the last word of the base label. For example, a
        // base label "Violet Depths" with Verdant influence would read "Overgrown Depths".
        return hybridPrefix(influence) + " " + hybridPlace(base);
    }

    String description() {
        String text = Text.t(descriptionKey(base));
        if (hybrid()) {
            // Hybrids append the influence label and description, then the interaction text, each
            // on its own line.
            text += "\n" + biomeLabel(influence) + " influence: "
                    + Text.t(descriptionKey(influence)) + "\n"
                    + interaction().description();
        }
        return text;
    }

    private static String descriptionKey(MapBiome biome) {
        // A switch expression over the enum without a default must list every constant, so adding
        // a biome forces a key here.
        return switch (biome) {
            case PRISM_GALLERY -> "biome.prism.description";
            case VERDANT_MOSAIC -> "biome.verdant.description";
            case ASHEN_VECTOR -> "biome.ashen.description";
            case GILDED_FRACTAL -> "biome.gilded.description";
            case VIOLET_DEPTHS -> "biome.violet.description";
            case ECHO_NEXUS -> "biome.nexus.description";
        };
    }

    int environmentBonus() {
        return interaction().environment();
    }

    int eventBonus() {
        return interaction().events();
    }

    record Interaction(String name, String description, int environment, int events) {
    }

    private static final Interaction NATIVE = new Interaction(
            "Native terrain",
            "No additional hybrid features.",
            0,
            0);
    private static final Interaction SCORCHED = new Interaction(
            "Scorched Regrowth",
            "Ashen pressure mixes into Verdant ground: two additional environmental features.",
            2,
            0);
    private static final Interaction LIVING = new Interaction(
            "Living Refraction",
            "Verdant growth crosses Prism ground: one additional environmental feature and two events.",
            1,
            2);
    private static final Interaction UMBRAL = new Interaction(
            "Umbral Vault",
            "Violet influence penetrates Gilded ground: two additional events.",
            0,
            2);
    private static final Interaction MIXED = new Interaction(
            "Mixed terrain",
            "One additional environmental feature and one event; secondary terrain shapes props and enemy roles.",
            1,
            1);

    /**
     * Pairs are ordered. For example, Ashen base with Verdant influence falls through to MIXED,
     * not SCORCHED.
     */
    Interaction interaction() {
        if (!hybrid()) return NATIVE;
        if (base == MapBiome.VERDANT_MOSAIC && influence == MapBiome.ASHEN_VECTOR) {
            return SCORCHED;
        }
        if (base == MapBiome.PRISM_GALLERY && influence == MapBiome.VERDANT_MOSAIC) {
            return LIVING;
        }
        if (base == MapBiome.GILDED_FRACTAL && influence == MapBiome.VIOLET_DEPTHS) {
            return UMBRAL;
        }
        return MIXED;
    }

    MapBiome environmentBiome(long seed) {
        // The XOR constant gives this choice its own mixed stream, separate from featureBiome for
        // the same seed; the low bit picks the influence.
        return hybrid() && (mix(seed ^ 0x454e5649524f4e4dL) & 1L) != 0
                ? influence
                : base;
    }

    MapBiome featureBiome(long seed, int index) {
        if (!hybrid()) return base;
        // Multiplying the index by a large odd constant varies the mixed value per feature.
        // floorMod keeps the result in 0..99 even when the int is negative, and 38 of those 100
        // values select the influence.
        int chance = Math.floorMod(
                (int) mix(seed ^ ((long) index * -7046029254386353131L)), 100);
        return chance < 38 ? influence : base;
    }

    EnemyRole preferredEnemyRole(Random random) {
        // The random source is consumed only for a non-null hybrid; a draw of .42 or more gives no
        // preference.
        if (!hybrid() || random == null || random.nextDouble() >= .42) return null;
        return switch (influence) {
            case VERDANT_MOSAIC, ASHEN_VECTOR -> EnemyRole.CHARGER;
            case GILDED_FRACTAL -> EnemyRole.BLOCKER;
            case VIOLET_DEPTHS -> EnemyRole.CASTER;
            // ECHO_NEXUS cannot be an influence after construction but must still appear for
            // exhaustiveness.
            case PRISM_GALLERY, ECHO_NEXUS -> null;
        };
    }

    private static String biomeLabel(MapBiome biome) {
        return switch (biome) {
            case PRISM_GALLERY -> Text.t("mapmod.biome.prism");
            case VERDANT_MOSAIC -> Text.t("mapmod.biome.verdant");
            case ASHEN_VECTOR -> Text.t("mapmod.biome.ashen");
            case GILDED_FRACTAL -> Text.t("mapmod.biome.gilded");
            case VIOLET_DEPTHS -> Text.t("mapmod.biome.violet");
            case ECHO_NEXUS -> Text.t("nexus.name");
        };
    }

    private static String hybridPrefix(MapBiome biome) {
        return switch (biome) {
            case PRISM_GALLERY -> "Refracted";
            case VERDANT_MOSAIC -> "Overgrown";
            case ASHEN_VECTOR -> "Smoldering";
            case GILDED_FRACTAL -> "Gilded";
            case VIOLET_DEPTHS -> "Umbral";
            case ECHO_NEXUS -> "Echoing";
        };
    }

    private static String hybridPlace(MapBiome biome) {
        String label = biomeLabel(biome);
        // A label with no space is returned whole.
        int index = label.lastIndexOf(' ');
        return index < 0 ? label : label.substring(index + 1);
    }

    private static long mix(long value) {
        // Alternating xor-shifts and odd multiplications spread every input bit across the result.
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }
}

/*
 * Checks the shipped etch catalog and two ways an etch reaches gear: a legendary cache drop, and a
 * Tangent Etch mod applied to a rare item. The first test reads data/gear_etches.txt relative to
 * the working directory. The second rolls from a Random with a fixed seed, so its items are the
 * same on every run.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.Test;

class GearEtchCatalogDataTest {

    @Test
    void shippedFileDefinesEveryRollProfileWithItsOwnStatKey() throws Exception {
        GearEtchCatalog catalog = GearEtchCatalog.fromLines(Files.readAllLines(Path.of("data/gear_etches.txt")));
        Set<GearEtchCatalog.RollProfile> used = EnumSet.noneOf(GearEtchCatalog.RollProfile.class);
        for (GearEtchCatalog.Definition definition : catalog.definitions()) {
            used.add(definition.rollProfile());
            // The profile rolls with its own stat key; the row's stat key must name the same text.
            assertEquals(Text.t(definition.statKey()), definition.rollProfile().stats(12, 1.0).effect, definition.id());
        }
        // Comparing with allOf fails if any RollProfile is not used by at least one row.
        assertEquals(EnumSet.allOf(GearEtchCatalog.RollProfile.class), used);
        // The first effect of the first VIRAL_LENS row must be GUARANTEED_VIRAL_SPREAD. If no row
        // uses that profile, orElseThrow fails the test.
        assertEquals(GearEffectId.GUARANTEED_VIRAL_SPREAD,
                catalog.definitions().stream().filter(d -> d.rollProfile() == GearEtchCatalog.RollProfile.VIRAL_LENS)
                        .findFirst().orElseThrow().effects().get(0));
    }

    @Test
    void legendaryDropAndTangentEtchOnRareRollEtchesFromTheShippedFile() {
        // Both items draw from this one Random, so the rare item's roll depends on the legendary
        // rolled before it.
        Random random = new Random(7);
        GearItem legendary = GearDropFactory.createCacheGear(random, Affinity.HYBRID, Rarity.LEGENDARY, 12, 0, 0);
        assertFalse(legendary.etchedAffix == null || legendary.etchedAffix.isBlank());
        assertFalse(legendary.etchedRuntimeMetadata().isEmpty());

        GearItem rare = GearDropFactory.createCacheGear(random, Affinity.PHYSICAL, Rarity.RARE, 12, 0, 0);
        GearItem etched = GearAffixService.applyMod(random, rare, new GearModStack(GearModType.TANGENT_ETCH, Rarity.LEGENDARY, 1));
        assertNotNull(etched);
        assertTrue(etched.etchedAffix.startsWith(Text.t("etch.permanentPrefix")), etched.etchedAffix);
        // No "{" may be left in the etched effect, so every placeholder in its text must have been
        // filled.
        assertFalse(etched.etchedEffect.contains("{"), etched.etchedEffect);
    }
}

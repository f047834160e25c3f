/*
 * activate flips the tessera's flag and rolls glass, a clamped buff type and two rare drops from
 * the given Random. One nextInt and two nextDouble calls are made in a fixed order, so a seeded
 * Random repeats results.
 */
import java.util.Random;

/** Marks a map tessera activated and rolls its rewards. */
final class MapTesseraService {
    static final class ActivationResult {
        final int glass;
        final int buffType;
        final boolean fragment;
        final boolean latticeStick;

        ActivationResult(int glass, int buffType, boolean fragment, boolean latticeStick) {
            this.glass = glass;
            this.buffType = buffType;
            this.fragment = fragment;
            this.latticeStick = latticeStick;
        }
    }

    private MapTesseraService() {
    }

    static ActivationResult activate(MapTessera tessera, Random random, int level) {
        tessera.activated = true;
        // Glass is 2 to 4 at level 0 or below and 3 to 5 above it.
        int glass = 2 + random.nextInt(3) + (level > 0 ? 1 : 0);
        int buffType = TesseraBuffService.clampType(tessera.buffType);
        // Fixed 1.8% chance, independent of level.
        boolean fragment = random.nextDouble() < 0.018;
        boolean latticeStick = random.nextDouble() < latticeStickChance(level);
        return new ActivationResult(glass, buffType, fragment, latticeStick);
    }

    /**
     * Level 0 gives 1.2% and level 3 gives 2.4%. From level 5 on, the 0.018 cap holds it at 3.0%,
     * and negative levels lower it.
     */
    private static double latticeStickChance(int level) {
        return 0.012 + Math.min(0.018, level * 0.004);
    }
}

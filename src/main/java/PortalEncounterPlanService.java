/**
 * Static formulas for planning a portal's enemies: the starting director credits, a roll deciding
 * each pack's kind, pack sizes, the credit cost per kind, and caps on live enemies. Negative
 * modifier counts count as zero and depth is raised to at least 1 in most formulas. The caller
 * supplies the random roll, so each result depends only on its arguments.
 */
final class PortalEncounterPlanService
{
    enum PackKind
    {
        SOLO_ELITE,
        ELITE_PACK,
        NORMAL
    }

    private PortalEncounterPlanService()
    {
    }

    static int initialDirectorCredits(int depth, int packTotal, int eliteMods,
        int packMods, int hazardMods, int sizeMods, int clutterMods)
    {
        int safeDepth = Math.max(1, depth);
        int total = Math.max(0, packTotal);
        // Packs beyond 100 add 3 more credits each, 6 in total. With depth 1, no mods and
        // packTotal 120, the result is 72 + 14 + 7·bonus + 360 + 60.
        int beyond = Math.max(0, total - 100);
        return 72 + safeDepth * 14 + MapGenerationService.baselineDepthPackBonus(safeDepth) * 7
            + Math.max(0, eliteMods) * 18 + Math.max(0, packMods) * 12
            + Math.max(0, hazardMods) * 14 + Math.max(0, sizeMods) * 10
            + Math.max(0, clutterMods) * 12 + total * 3 + beyond * 3;
    }

    /**
     * Two cumulative thresholds: rolls below the solo threshold are SOLO_ELITE, and the rest below
     * the higher threshold are ELITE_PACK. At depth 1 with no mods, the thresholds are 0.038 and
     * 0.183, so a roll of 0.1 gives ELITE_PACK.
     */
    static PackKind packKind(double roll, int depth, int packMods, int eliteMods, boolean forceMaxTier)
    {
        double soloThreshold = eliteChance(depth, packMods, forceMaxTier, 0.035, 0.10)
            + Math.max(0, eliteMods) * 0.035;
        if(roll < soloThreshold) return PackKind.SOLO_ELITE;

        double eliteThreshold = eliteChance(depth, packMods, forceMaxTier, 0.18, 0.36)
            + Math.max(0, eliteMods) * 0.07;
        if(roll < eliteThreshold) return PackKind.ELITE_PACK;
        return PackKind.NORMAL;
    }

    static int elitePackMinions(int depth, int packMods)
    {
        // The extra is min(2, depth), so from depth 2 onward an elite pack has 4 + packMods
        // minions.
        return 2 + clampRandomExtra(depth, 3) + Math.max(0, packMods);
    }

    static int normalPackSize(int depth, int packMods, int eliteMods)
    {
        // Pack mods are floored at 1, divided by 7 and capped at 3. So 0 to 6 add nothing, 14 adds
        // 2, and 21 or more adds 3.
        return 3 + clampRandomExtra(depth, 3) + Math.min(3, Math.max(1, packMods) / 7)
            + Math.max(0, eliteMods);
    }

    static int creditsFor(PackKind kind, int packMods)
    {
        return switch(kind)
        {
            case SOLO_ELITE -> 12;
            case ELITE_PACK -> 8 + Math.max(0, packMods) * 3;
            // Normal packs cost nothing unless pack mods are present.
            case NORMAL -> Math.max(0, packMods) * 3;
        };
    }

    static int maxLiveEnemies(int packTotal, int packMods, int eliteMods)
    {
        int total = Math.max(0, packTotal);
        int beyond = Math.max(0, total - 100);
        // For example, packTotal 200 with no mods gives 34 + 40 + 33 = 107, and the result is
        // capped at 150.
        int value = 34 + total / 5 + beyond / 3 + Math.max(0, packMods) * 2 + Math.max(0, eliteMods) * 3;
        return Math.min(150, value);
    }

    static int maxTesseraLiveEnemies(int packTotal, int packMods, int eliteMods)
    {
        return Math.min(170, maxLiveEnemies(packTotal, packMods, eliteMods)
            + 12 + Math.max(0, eliteMods) * 2);
    }

    private static double eliteChance(int depth, int packMods, boolean forceMaxTier,
        double baseChance, double maxChance)
    {
        if(forceMaxTier) return maxChance;
        // The chance rises linearly from baseChance at depth 1 to maxChance at depth 5 and above.
        // Pack mods then add 0.003 each, floored at 1 and capped at +0.04. forceMaxTier returns
        // maxChance without that bonus.
        double chance = baseChance + (maxChance - baseChance)
            * Math.max(0.0, Math.min(1.0, (Math.max(1, depth) - 1) / 4.0));
        chance += Math.min(0.04, Math.max(1, packMods) * 0.003);
        return chance;
    }

    private static int clampRandomExtra(int depth, int maxExclusive)
    {
        // Clamps depth into 0..maxExclusive-1.
        return Math.max(0, Math.min(maxExclusive - 1, depth));
    }
}

/*
 * Runs color trials during play. It finds an idle trial close enough to auto-start, starts it, and
 * turns each tick's pickup and completion results into rewards and on-screen feedback. Mote
 * placement and per-tick collection come from ColorTrialService. Every game-side effect
 * (inventory, text, particles, sound, saving) goes through Context, and this class keeps no fields
 * of its own. The caller is expected to call activate first and then update each tick. update
 * handles correct pickups, then wrong pickups, then completed trials, and each completion grants
 * materials, may grant a gear mod, and saves the game.
 */
import java.awt.Color;
import java.util.List;
import java.util.Random;

final class ColorTrialRuntimeSystem {
    /**
     * Hooks into the surrounding game: world size and blocking, a shared random source, inventory,
     * effects, sounds and saving.
     */
    interface Context {
        long mapSeed();
        int level();
        int mapDepth();
        int tileSize();
        int worldWidth();
        int worldHeight();
        boolean isBlockedWorld(double x, double y, int radius);
        Random random();
        boolean canAcceptGearMod(GearModType type, Rarity rarity);
        void addGearModItem(GearModType type, Rarity rarity, int amount);
        void addScrapMaterial(int materialIndex, int amount);
        int mosaicGlassMaterialIndex();
        void setDamageFlashAtLeast(int frames);
        void markFirstColorTrial();
        void addFloatingText(FloatingText text);
        void addCombatPulse(CombatPulseEffect effect);
        void spawnParticles(double x, double y, Color color, int count);
        void playPickupSound(Rarity rarity);
        void playWrongPickupSound();
        void playLevelUpSound();
        void recordPortalEventCompleted();
        void saveGame();
    }

    /**
     * Compares squared distances, so no square root is needed. A trial exactly at the 96-unit
     * radius still qualifies because the test uses <=. For example, dx 60 and dy 80 gives 10000,
     * which exceeds 96² = 9216, so that trial is skipped. Returns null when no idle trial is in
     * range.
     */
    ColorTrial nearestInactiveTrial(List<ColorTrial> trials, double xPos, double yPos) {
        ColorTrial nearest = null;
        double bestDist = Double.MAX_VALUE;
        double maxDist = ColorTrialService.AUTO_ACTIVATE_RADIUS * ColorTrialService.AUTO_ACTIVATE_RADIUS;
        for (ColorTrial trial : trials) {
            if (trial.completed || trial.active) {
                continue;
            }
            double dx = trial.x - xPos;
            double dy = trial.y - yPos;
            double distSq = dx * dx + dy * dy;
            if (distSq <= maxDist && distSq < bestDist) {
                nearest = trial;
                bestDist = distSq;
            }
        }
        return nearest;
    }

    /**
     * Returns early for running or finished trials, so repeated calls never restart the timer or
     * regenerate motes.
     */
    void activate(ColorTrial trial, Context context) {
        if (trial.active || trial.completed) {
            return;
        }
        context.markFirstColorTrial();
        trial.active = true;
        trial.timer = ColorTrialService.TRIAL_TIME;
        // maxTimer keeps the starting value, because updateTrial only ever decrements timer.
        trial.maxTimer = trial.timer;
        trial.collected = 0;
        // The motes are rebuilt from the map seed and the trial seed, so a given trial always gets
        // the same layout. populateMotes also clears the wrong-pick count and the cue timers.
        ColorTrialService.populateMotes(trial,
                context.mapSeed(),
                context.level(),
                context.mapDepth(),
                context.tileSize(),
                context.worldWidth(),
                context.worldHeight(),
                context::isBlockedWorld);
        context.addFloatingText(new FloatingText(trial.x, trial.y - 72,
                Text.t("trial.color.started"), trial.color, 82, -0.28));
        context.addCombatPulse(new CombatPulseEffect(trial.x, trial.y, 120, 46, trial.color, trial.seed));
        context.spawnParticles(trial.x, trial.y, trial.color, 24);
        context.playLevelUpSound();
    }

    /**
     * All rule evaluation happens inside updateTrials. This method only turns the three result
     * lists into effects, so a trial that completes on the same tick as a pickup still shows that
     * pickup first.
     */
    void update(List<ColorTrial> trials, List<? extends ColorTrialService.Collector> searchers, Context context) {
        ColorTrialService.TickResult result = ColorTrialService.updateTrials(trials, searchers);
        for (ColorTrialService.MotePickup pickup : result.collectedMotes) {
            ColorTrialMote mote = pickup.mote();
            // Each correct mote credits 2 color to the collector nearest to it, which is the one
            // updateTrial recorded.
            pickup.collector().addColor(2);
            context.addFloatingText(new FloatingText(mote.x, mote.y - 24,
                    "+", mote.color, 28, -0.36, FloatingTextStyle.KEYWORD));
            context.playPickupSound(Rarity.COMMON);
        }
        for (ColorTrialService.MotePickup pickup : result.wrongMotes) {
            wrongMotePickup(pickup.mote(), context);
        }
        for (ColorTrial trial : result.completedTrials) {
            completeTrial(trial, context);
        }
    }

    private void wrongMotePickup(ColorTrialMote mote, Context context) {
        context.setDamageFlashAtLeast(8);
        context.addFloatingText(new FloatingText(mote.x, mote.y - 28,
                Text.t("trial.color.wrong"), new Color(255, 142, 116), 42, -0.4, FloatingTextStyle.KEYWORD));
        context.playWrongPickupSound();
    }

    /**
     * Worked example with 20 motes, 14 collected and 3 wrong picks. Dust is 2 + 14/4 = 5, minus
     * min(2, 3) = 3. Shards are 14/6 = 2, minus 3/2 = 1. One mosaic glass is added (14 ≥ 12), but
     * no material 2 (14 < 17). Completion is 0.7.
     */
    private void completeTrial(ColorTrial trial, Context context) {
        trial.active = false;
        trial.completed = true;
        // Flooring the total at 1 keeps the completion ratio from dividing by zero when no motes
        // were placed.
        int total = Math.max(1, trial.motes.size());
        double completion = (double) trial.collected / (double) total;
        int dustReward = 2 + trial.collected / 4;
        int shardReward = trial.collected / 6;
        if (trial.wrongPicks > 0) {
            // The penalty never drops dust below 1 or shards below 0. At most 2 dust is removed
            // however many wrong picks there were.
            dustReward = Math.max(1, dustReward - Math.min(2, trial.wrongPicks));
            shardReward = Math.max(0, shardReward - trial.wrongPicks / 2);
        }
        context.addScrapMaterial(0, dustReward);
        if (shardReward > 0) {
            context.addScrapMaterial(1, shardReward);
        }
        if (trial.collected >= 12) {
            context.addScrapMaterial(context.mosaicGlassMaterialIndex(), 1);
        }
        if (trial.collected >= 17) {
            context.addScrapMaterial(2, 1);
        }
        // The mod roll must come before the summary text, which reports whether a mod was granted.
        boolean modReward = maybeRewardGearMod(trial, completion, context);
        context.addFloatingText(new FloatingText(trial.x, trial.y - 82,
                Text.f("trial.color.complete", trial.collected, total), trial.color, 96, -0.24));
        context.addFloatingText(new FloatingText(trial.x, trial.y - 110,
                rewardSummary(dustReward, shardReward, modReward), new Color(255, 248, 220), 96, -0.22));
        context.addCombatPulse(new CombatPulseEffect(trial.x, trial.y, 150, 54, trial.color, trial.seed + 31));
        context.spawnParticles(trial.x, trial.y, trial.color, 34);
        context.playLevelUpSound();
        // The game is saved only after every reward above has been added.
        context.recordPortalEventCompleted();
        context.saveGame();
    }

    private boolean maybeRewardGearMod(ColorTrial trial, double completion, Context context) {
        // The depth bonus is 0.004 per depth, capped at 0.12 from depth 30 on. For example,
        // completion 0.5 at depth 10 gives 0.30 + 0.29 + 0.04 = 0.63.
        double chance = 0.30 + completion * 0.58 + Math.min(0.12, context.mapDepth() * 0.004);
        Random random = context.random();
        // Below 8 collected there is never a mod. Short-circuiting also skips the random draw in
        // that case.
        if (trial.collected < 8 || random.nextDouble() > chance) {
            return false;
        }
        GearModType type = GearInventoryService.randomColorTrialMod(random);
        // The second random draw happens only at 95% completion or more, and there it gives RARE
        // one time in four. Otherwise 68% or more gives UNCOMMON, and anything less gives COMMON.
        Rarity rarity = completion >= 0.95 && random.nextDouble() < 0.25
                ? Rarity.RARE
                : completion >= 0.68 ? Rarity.UNCOMMON : Rarity.COMMON;
        if (!context.canAcceptGearMod(type, rarity)) {
            // When the inventory cannot take the mod, 2 shards are given instead. Returning false
            // keeps the mod out of the summary line.
            context.addScrapMaterial(1, 2);
            context.addFloatingText(new FloatingText(trial.x, trial.y - 136,
                    Text.t("crafting.full"), new Color(255, 142, 116), 82, -0.2));
            return false;
        }
        context.addGearModItem(type, rarity, 1);
        context.addFloatingText(new FloatingText(trial.x, trial.y - 136,
                "+" + rarity.label + " " + type.label(), type.color, 96, -0.22));
        return true;
    }

    /**
     * Dust always appears in the summary. Shards and the mod are appended, separated by two
     * spaces, only when earned.
     */
    private String rewardSummary(int dust, int shards, boolean modReward) {
        String summary = "+" + dust + " " + Text.t("material.dust");
        if (shards > 0) {
            summary += "  +" + shards + " " + Text.t("material.shards");
        }
        if (modReward) {
            summary += "  +" + Text.t("trial.color.modReward");
        }
        return summary;
    }
}

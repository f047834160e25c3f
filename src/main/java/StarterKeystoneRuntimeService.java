/*
 * Runs the keystone effects for the Square, Triangle and Circle families against a Source callback
 * interface. Source supplies player state and performs every pulse, projectile, shield, text and
 * sound. The host calls tick once per frame and calls the on* hooks when hits, damage taken,
 * dashes, color spending and defensive refreshes happen. These calls advance the cooldown timers,
 * hit counters, stored debts, queued pulses and mycelium nodes held in this instance.
 * drawPlayerAura and drawWorldEffects read the same state to render it, and clear resets all of
 * it. Parallax Gate charges are kept by a StoredMovementChargeService, which
 * spendReadyMovementCharge bridges to Source.
 */
import dev.branolio.sound.SfxCueId;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Owns runtime behavior for starter keystones whose effects are too long or too
 * stateful to keep as one-off checks inside the player/enemy hot paths.
 *
 * <p>Covers the Square, Triangle and Circle keystone families: delayed pulses,
 * stored debt/shard counters, timed projectile releases, mycelium networks and
 * refraction state.</p>
 */
final class StarterKeystoneRuntimeService {

    /**
     * Key passed to applyTemporaryState when Mirage Siphon fills both shape and color; it is
     * package-visible, so code in the same package can refer to the same state by this string.
     */
    static final String MIRAGE_OVERFLOW_STATE = "triangle.keystone.mirageSiphon.overflow";

    private static final Color MYCELIUM_BODY = new Color(92, 78, 58);
    private static final Color MYCELIUM_SPORE = new Color(126, 108, 78);
    private static final Color SPORE_CHOIR_BODY = new Color(42, 76, 90);
    private static final Color SPORE_CHOIR_SPORE = new Color(48, 88, 104);
    private static final Color SPORE_CHOIR_SHADOW = new Color(66, 48, 36);
    /**
     * Frame counts here are measured in tick calls, because each timer field drops by one per
     * tick.
     */
    private static final int TREMOR_COOLDOWN_FRAMES = 14;
    private static final int GUARDIAN_PROJECTILE_LIMIT = 4;
    private static final int GUARDIAN_PUSH_INTERVAL = 18;
    private static final int IRON_WAKE_INTERVAL = 1;
    private static final int QUARRY_FRAGMENTS_TO_RELEASE = 4;
    private static final int SEISMIC_AURA_INTERVAL = 34;
    private static final int SEISMIC_TERRAIN_THRESHOLD_FRAMES = 2;
    private static final int KINETIC_APEX_COOLDOWN_FRAMES = 16;
    private static final int KINETIC_APEX_HITS_TO_RELEASE = 4;
    private static final int NEEDLE_VELOCITY_COOLDOWN_FRAMES = 22;
    private static final int NEEDLE_VELOCITY_HITS_TO_RELEASE = 3;
    private static final int PARALLAX_GATE_HITS_TO_RELEASE = 3;
    private static final int PARALLAX_GATE_MAX_CHARGES = 3;
    private static final double PARALLAX_GATE_MAX_RANGE = 480.0;
    private static final String PARALLAX_GATE_CHARGE_ID = "triangle.keystone.parallaxGate.charge";
    /**
     * Settings handed to StoredMovementChargeService for Parallax Gate. The id, hit threshold and
     * charge cap reuse the constants above, so the getters below report the same numbers the
     * service works with.
     */
    private static final StoredMovementChargeService.SpatialPlacement PARALLAX_GATE_PLACEMENT =
            new StoredMovementChargeService.SpatialPlacement(
                    PARALLAX_GATE_CHARGE_ID,
                    "Parallax Gate",
                    PARALLAX_GATE_HITS_TO_RELEASE,
                    PARALLAX_GATE_MAX_CHARGES,
                    PARALLAX_GATE_MAX_RANGE,
                    20,
                    600,
                    new Color(255, 220, 126),
                    "triangle.keystone.parallaxGate.network",
                    "TRIANGLE",
                    4);
    private static final int PRISMATIC_COMPRESSOR_INTERVAL = 45;
    private static final int PRISMATIC_COMPRESSOR_MAX_BLADES = 3;
    private static final int MIRAGE_OVERFLOW_FRAMES = 180;
    /**
     * Upper bound on live nodes. seedMycelium drops the oldest node before adding one at the cap,
     * which lets the two scratch arrays below be sized from this value.
     */
    private static final int MYCELIUM_MAX_NODES = 8;
    private static final int MYCELIUM_BASE_LIFE = 540;
    private static final int MYCELIUM_TICK_INTERVAL = 24;
    private static final int SPORE_CHOIR_INTERVAL = 60;
    /**
     * Germination debt needed per projectile burst; any surplus over it carries into the next
     * cycle.
     */
    private static final int GERMINATION_SEED_THRESHOLD = 18;
    private static final int BLOOM_ROTATION_STAGE_COUNT = 4;

    /**
     * Tremor Engine pulses waiting for their delay to run out; updateDelayedPulses fires them and
     * removes them.
     */
    private final List<DelayedPulse> delayedPulses = new ArrayList<>();
    private int tremorCooldown;
    private int guardianPushTimer;
    /**
     * Quarry Heart hit count, set back to 0 by the hit that releases the fragments.
     */
    private int storedShardFragments;
    /**
     * Seismic Debt damage banked from hits taken, capped at 45% of max shape and paid out as aura
     * pulses.
     */
    private double storedDamageDebt;
    /**
     * Frames until the next Seismic Debt payout; taking a hit lowers it to at most 10.
     */
    private int storedDamageAuraTimer;
    private int foundryPulseTimer;
    private int kineticApexCooldown;
    private int kineticApexHitCounter;
    private int needleVelocityCooldown;
    private int needleVelocityHitCounter;
    /**
     * Holds the Parallax Gate hit progress and stored charges, and is cleared with the rest of the
     * state.
     */
    private final StoredMovementChargeService movementCharges = new StoredMovementChargeService();
    private int prismaticCompressorTimer;
    /**
     * Prismatic Compressor blades, from 0 to 3; they are gained while color is full and spent one
     * per color spend.
     */
    private int prismaticCompressorBlades;
    private int mirageSiphonGlowTimer;
    private int evasiveAnglesGlowTimer;
    private final List<MyceliumNode> myceliumNodes = new ArrayList<>();
    /**
     * Scratch arrays for the component search in updateMycelium, indexed by position in
     * myceliumNodes; they are reused every tick instead of being allocated.
     */
    private final boolean[] myceliumVisited = new boolean[MYCELIUM_MAX_NODES];
    private final int[] myceliumComponent = new int[MYCELIUM_MAX_NODES];
    private int sporeChoirTimer;
    private double germinationDebt;
    /**
     * Current Bloom Rotation stage, 0 to 3. It is advanced before use, so the first spend lands on
     * stage 1.
     */
    private int bloomRotationStage;
    private int bloomRotationTimer;
    private int symbioticWardTimer;
    private int livingBoundaryTimer;

    /**
     * Called once per frame. Every timer first counts down by one and stops at zero, then queued
     * pulses and the mycelium network update, then each enabled keystone checks its own gate.
     * Because the countdown comes before the checks, a timer set to N lets its effect fire again
     * on the N-th later call.
     */
    void tick(Source source) {
        CompiledCombatStats stats = source.combatStats();
        tremorCooldown = Math.max(0, tremorCooldown - 1);
        guardianPushTimer = Math.max(0, guardianPushTimer - 1);
        foundryPulseTimer = Math.max(0, foundryPulseTimer - 1);
        storedDamageAuraTimer = Math.max(0, storedDamageAuraTimer - 1);
        kineticApexCooldown = Math.max(0, kineticApexCooldown - 1);
        needleVelocityCooldown = Math.max(0, needleVelocityCooldown - 1);
        prismaticCompressorTimer = Math.max(0, prismaticCompressorTimer - 1);
        mirageSiphonGlowTimer = Math.max(0, mirageSiphonGlowTimer - 1);
        evasiveAnglesGlowTimer = Math.max(0, evasiveAnglesGlowTimer - 1);
        sporeChoirTimer = Math.max(0, sporeChoirTimer - 1);
        bloomRotationTimer = Math.max(0, bloomRotationTimer - 1);
        symbioticWardTimer = Math.max(0, symbioticWardTimer - 1);
        livingBoundaryTimer = Math.max(0, livingBoundaryTimer - 1);

        // These two calls do not check stats, so pulses already queued and nodes already seeded
        // keep working even after the keystone that made them is no longer active.
        updateDelayedPulses(source);
        updateMycelium(source);

        // Reflection and pushing run only while at least one defensive stack exists.
        if (stats.squareGuardianBarrier && source.defensiveStackCount() > 0) {
            tickReflectiveGuard(source);
        }
        // Below one whole unit the remaining debt stays banked and no pulse is sent;
        // tickStoredDamageAura also waits for its own timer.
        if (stats.squareSeismicDebt && storedDamageDebt >= 1.0) {
            tickStoredDamageAura(source);
        }
        // Every 60 frames with stacks up, restores 0.8 color plus 0.12 per point of flat color
        // regen; colorRegenFlat 5 gives 1.4.
        if (stats.squarePrismaticFoundry && source.defensiveStackCount() > 0 && foundryPulseTimer <= 0) {
            foundryPulseTimer = 60;
            source.restoreColor(0.8 + stats.colorRegenFlat * 0.12);
            source.addFloatingText("Foundry", source.playerX(), source.playerY() - 72.0, new Color(120, 218, 255));
        }

        // The interval timer resets whenever color is full, even at the blade cap, so a new blade
        // can only arrive 45 frames after the last attempt.
        if (stats.triangleNeedleIntake && source.isColorFull() && prismaticCompressorTimer <= 0) {
            prismaticCompressorTimer = PRISMATIC_COMPRESSOR_INTERVAL;
            if (prismaticCompressorBlades < PRISMATIC_COMPRESSOR_MAX_BLADES) {
                prismaticCompressorBlades++;
                source.addFloatingText("Compress", source.playerX(), source.playerY() - 64.0, new Color(118, 204, 255));
            }
        }

        // The choir needs three or more friendly fields. sustainCue is called every frame with the
        // flag, so the looping cue follows the flag on and off.
        boolean choirActive = stats.circleSporeChoir
                && source.friendlyFieldCount() >= 3;
        source.sustainCue(SfxCueId.SPORE_CHOIR_RESONANCE, choirActive);
        if (choirActive && sporeChoirTimer <= 0) {
            sporeChoirTimer = SPORE_CHOIR_INTERVAL;
            // Pulse intensity is 2.2 plus 4 times durationBonus; a bonus of 0.25 gives 3.2.
            source.pulseFriendlyFields(2.2 + stats.durationBonus * 4.0, 44, SPORE_CHOIR_SPORE);
            source.addFloatingText("Choir", source.playerX(), source.playerY() - 74.0, new Color(132, 231, 188));
        }

        // Runs every 18 frames; knockback is 1.0 plus 8 times hitKnockbackBonus, so a bonus of 0.1
        // gives 1.8.
        if (stats.circleLivingBoundary && livingBoundaryTimer <= 0) {
            livingBoundaryTimer = 18;
            source.applyFriendlyFieldBoundaries(
                    1.2,
                    58,
                    1.0 + stats.hitKnockbackBonus * 8.0,
                    new Color(111, 224, 255));
        }

        // The shield is 1.8% of max shape with a floor of 1.4, so max shape 200 gives 3.6 and max
        // shape 50 gets the floor. It lasts 240 frames and is granted at most once every 30
        // frames.
        if (stats.circleSymbioticWard && source.playerInFriendlyField() && symbioticWardTimer <= 0) {
            symbioticWardTimer = 30;
            source.grantTemporaryShield(Math.max(1.4, source.maxShape() * 0.018), 240);
        }
    }

    /**
     * Runs once per player hit, and each enabled keystone reacts on its own, so one hit can
     * advance several counters. Null targets, hits of zero or less, and hits arriving while the
     * source reports keystone damage resolving are ignored, so none of the counters below move for
     * them.
     */
    void onPlayerHitEnemy(Source source, Enemy target, double damage) {
        if (target == null || damage <= 0.0 || source.isKeystoneDamageResolving()) {
            return;
        }
        CompiledCombatStats stats = source.combatStats();
        // Tremor Engine queues a pulse at the target instead of striking now. With areaSizeBonus
        // 0.25 the radius is round(72.5) = 73. A 20-damage hit queues 4.4 damage, with 2.0 as the
        // floor, and the pulse lands when its delay of 18 runs out in updateDelayedPulses.
        if (stats.squareTremorEngine && tremorCooldown <= 0) {
            tremorCooldown = TREMOR_COOLDOWN_FRAMES;
            int radius = (int) Math.round(58.0 * (1.0 + stats.areaSizeBonus));
            double pulseDamage = Math.max(2.0, damage * 0.22);
            delayedPulses.add(new DelayedPulse(
                    target.x,
                    target.y,
                    radius,
                    18,
                    pulseDamage,
                    2.4 + stats.hitKnockbackBonus * 8.0,
                    new Color(111, 224, 255),
                    true));
            // This ring is drawn at once and marks where the delayed blast will land.
            source.addKeystonePulse(target.x, target.y, radius + 14, 24, new Color(111, 224, 255));
        }
        if (stats.squareQuarryHeart) {
            // The counter rises on every hit with no cooldown; the fourth hit resets it and fires
            // one projectile per fragment.
            storedShardFragments++;
            source.addKeystonePulse(target.x, target.y, Math.max(34, target.size), 16, new Color(190, 150, 255));
            if (storedShardFragments >= QUARRY_FRAGMENTS_TO_RELEASE) {
                storedShardFragments = 0;
                // Base size 7 scaled by projectileSizeBonus; a bonus of 0.5 gives round(10.5) =
                // 11.
                int projectileSize = (int) Math.round(7.0 * (1.0 + stats.projectileSizeBonus));
                // The speed argument is 34% of the hit, with a floor of 2.0, so a 10-damage hit
                // gives 3.4.
                releaseCardinalProjectiles(
                        source,
                        target.x,
                        target.y,
                        Math.max(2.0, damage * 0.34),
                        QUARRY_FRAGMENTS_TO_RELEASE,
                        projectileSize,
                        42,
                        new Color(190, 150, 255),
                        "square.keystone.quarryHeart",
                        "Quarry");
            }
        }
        if (stats.triangleKineticApex) {
            // The counter keeps rising during the cooldown, so a fourth hit inside it is not lost:
            // the first hit after the cooldown ends fires at once.
            kineticApexHitCounter++;
            if (kineticApexHitCounter >= KINETIC_APEX_HITS_TO_RELEASE && kineticApexCooldown <= 0) {
                kineticApexHitCounter = 0;
                kineticApexCooldown = KINETIC_APEX_COOLDOWN_FRAMES;
                // The direction is the player-to-target offset, passed without normalizing; the
                // volley helper normalizes it.
                createKineticRefractionPrism(source, target.x, target.y, target.x - source.playerX(), target.y - source.playerY(), Math.max(2.0, damage * 0.28));
            }
        }
        if (stats.triangleNeedleVelocity) {
            // Same counter-and-cooldown scheme as Kinetic Apex, but with 3 hits and a 22-frame
            // cooldown.
            needleVelocityHitCounter++;
            if (needleVelocityHitCounter >= NEEDLE_VELOCITY_HITS_TO_RELEASE && needleVelocityCooldown <= 0) {
                needleVelocityHitCounter = 0;
                needleVelocityCooldown = NEEDLE_VELOCITY_COOLDOWN_FRAMES;
                createVelocityRefractionRail(source, target.x, target.y, target.x - source.playerX(), target.y - source.playerY(), Math.max(2.0, damage * 0.22));
            }
        }
        if (stats.triangleMirageSiphon) {
            // The glow timer drives the triangle aura in drawPlayerAura, which fades as the timer
            // counts down from 42.
            mirageSiphonGlowTimer = 42;
            // The restore amount scales with hit damage and leech effectiveness. 100 damage at
            // multiplier 1 gives 100 × 0.016 = 1.6 shape and 0.88 color, and small hits still
            // restore 0.8.
            double restore = Math.max(0.8, damage * (0.012 + stats.leechEffectivenessMultiplier * 0.004));
            source.restoreShape(restore, "regen");
            source.restoreColor(restore * 0.55);
            // This is checked after restoring, so the hit that tops off both pools starts the
            // overflow state for 180 frames.
            if (source.isShapeAndColorFull()) {
                source.applyTemporaryState(MIRAGE_OVERFLOW_STATE, 1, MIRAGE_OVERFLOW_FRAMES);
            }
        }
        // recordHit runs on every hit while the keystone is active. The notification goes out only
        // when it returns true, and it reports the current and maximum charge counts.
        if (stats.triangleParallaxGate && movementCharges.recordHit(PARALLAX_GATE_PLACEMENT)) {
            source.notifyMovementChargeReady(
                    PARALLAX_GATE_PLACEMENT.label(),
                    movementChargeCount(),
                    movementChargeMaxCharges());
        }
        // Only hits on enemies inside a friendly field build debt, at least 0.6 per hit. A
        // 50-damage hit with no skill bonus adds 9, so two such hits reach 18 and fire.
        // Subtracting keeps the surplus, so one 40-point hit leaves 22 and the next qualifying hit
        // fires again.
        if (stats.circleGerminationDebt && source.enemyInFriendlyField(target)) {
            germinationDebt += Math.max(0.6, damage * (0.18 + stats.skillHitDamageBonus * 0.10));
            if (germinationDebt >= GERMINATION_SEED_THRESHOLD) {
                germinationDebt -= GERMINATION_SEED_THRESHOLD;
                // Fires four projectiles spread evenly around the player from a random starting
                // angle, each given 42% of the hit as speed, with a floor of 2.0.
                releasePlayerRadialProjectiles(
                        source,
                        Math.max(2.0, damage * 0.42),
                        4,
                        6,
                        46,
                        new Color(176, 214, 128),
                        "circle.keystone.germinationDebt",
                        "Germinate");
            }
        }
    }

    /**
     * Reacts to damage the player actually took, and returns at once on zero or negative damage.
     * hitX and hitY mark where the hit came from and only steer the Symbiotic Ward spores.
     */
    void onPlayerDamaged(Source source, int actualDamage, double hitX, double hitY) {
        if (actualDamage <= 0) {
            return;
        }
        CompiledCombatStats stats = source.combatStats();
        if (stats.squareSeismicDebt) {
            // Banks 45% of the damage plus guardEffectivenessBonus of it, capped at 45% of max
            // shape. With max shape 100 and no bonus, a 20-damage hit adds 9 until the debt
            // reaches 45.
            storedDamageDebt = Math.min(source.maxShape() * 0.45, storedDamageDebt + actualDamage * (0.45 + stats.guardEffectivenessBonus));
            // Taking a hit pulls the next payout to within 10 frames but never delays a payout
            // that is already sooner.
            storedDamageAuraTimer = Math.min(storedDamageAuraTimer, 10);
            source.addFloatingText("Stored", source.playerX(), source.playerY() - 66.0, new Color(247, 205, 92));
        }
        if (stats.squareGuardianBarrier && source.defensiveStackCount() > 0) {
            // Guardian Barrier strikes back around the player for 30% of the damage taken, in a
            // radius of 48 that grows by 8 per defensive stack.
            source.resolveKeystonePulse(source.playerX(), source.playerY(), 48 + source.defensiveStackCount() * 8, actualDamage * 0.30, 2.2, new Color(126, 232, 118));
        }
        // Triggers only while a temporary shield exists. It then pulses the friendly fields and
        // tops up the shield by 12% of the damage taken, at least 1.0.
        if (stats.circleSymbioticWard && source.hasTemporaryShield()) {
            source.pulseFriendlyFields(Math.max(1.4, actualDamage * 0.24), 36, new Color(170, 236, 230));
            source.grantTemporaryShield(Math.max(1.0, actualDamage * 0.12), 240);
            emitSymbioticReturnSpores(source, hitX, hitY);
            source.addFloatingText("Spores", source.playerX(), source.playerY() - 68.0, new Color(170, 236, 230));
        }
    }

    /**
     * Both dash keystones use the same displacement. The length is floored at 1, so a dash that
     * did not move avoids dividing by zero.
     */
    void onDash(Source source, double startX, double startY, double endX, double endY) {
        CompiledCombatStats stats = source.combatStats();
        if (!stats.squareIronWake && !stats.triangleEvasiveAngles) {
            return;
        }
        double dx = endX - startX;
        double dy = endY - startY;
        double length = Math.max(1.0, Math.sqrt(dx * dx + dy * dy));
        if (stats.squareIronWake) {
            // One wake point per 44 units, plus both ends. A 100-unit dash gives ceil(2.27) = 3
            // steps and spawns at t = 0, 1/3, 2/3 and 1, four points in all.
            int steps = Math.max(1, (int) Math.ceil(length / 44.0));
            // Wake power is 4.5% of strike damage, with a floor of 2.0.
            double wakeDamage = Math.max(2.0, source.strikeDamage() * 0.045);
            int radius = (int) Math.round(38.0 * (1.0 + stats.areaSizeBonus * 0.50));
            for (int i = 0; i <= steps; i++) {
                if (i % IRON_WAKE_INTERVAL != 0 && i != steps) {
                    continue;
                }
                double t = (double) i / steps;
                double x = startX + dx * t;
                double y = startY + dy * t;
                source.spawnSemanticAction("PASSIVE_IRON_WAKE", x, y, dx / length, dy / length, wakeDamage);
                source.addKeystonePulse(x, y, radius + 16, 22, new Color(198, 210, 202));
            }
            // One impact sound per dash, played after every wake point is placed.
            source.playKeystoneImpact(false);
        }
        if (stats.triangleEvasiveAngles) {
            // Restarts the 48-frame glow that drawPlayerAura uses.
            evasiveAnglesGlowTimer = 48;
            int radius = (int) Math.round(74.0 * (1.0 + stats.areaSizeBonus * 0.35));
            double hitDamage = Math.max(2.0, source.strikeDamage() * 0.08);
            // The start point hits for 65% of the end hit. Strike damage 100 gives 8.0, so the
            // start takes 5.2 with lighter knockback and the end takes 8.0.
            source.resolveKeystonePulse(startX, startY, radius, hitDamage * 0.65, 1.0, new Color(190, 150, 255));
            source.resolveKeystonePulse(endX, endY, radius, hitDamage, 1.4, new Color(118, 204, 255));
            source.addKeystonePulse(startX, startY, radius, 24, new Color(190, 150, 255), "TRIANGLE");
            source.addKeystonePulse(endX, endY, radius + 18, 28, new Color(118, 204, 255), "TRIANGLE");
            // Lays a refraction strip along the whole dash path, from start to end.
            source.addRefractionContract(
                    startX,
                    startY,
                    endX,
                    endY,
                    24,
                    330,
                    6,
                    new Color(118, 204, 255),
                    "triangle.keystone.evasiveAngles.refraction",
                    "TRIANGLE",
                    "TRIANGLE",
                    "triangle.keystone.evasiveAngles.reflect");
            // A projectile continues along the dash direction from the end point, with 125% of the
            // end-hit value as speed.
            source.spawnSemanticProjectile(endX, endY, dx / length, dy / length, hitDamage * 1.25, 8, 48, new Color(190, 150, 255), "triangle.keystone.evasiveAngles");
            source.addScreenShake(3);
            source.playKeystoneImpact(false);
        }
    }

    /**
     * Called after color is spent, and does nothing unless some paint was actually spent. targetX
     * and targetY are used as a direction from the player, not as a world point;
     * createFoundrySlag, seedMycelium and the volley helper all scale them to unit length and
     * measure from the player position.
     */
    void onColorSpent(Source source, double paintSpent, double targetX, double targetY, double paintCost) {
        if (paintSpent <= 0.0) {
            return;
        }
        CompiledCombatStats stats = source.combatStats();
        if (stats.squarePrismaticFoundry && source.defensiveStackCount() > 0) {
            // Slag power is 20% of the full cost, and the refund is 16% of what was spent plus
            // 0.08 per stack, at least 0.35. Spending 10 with 2 stacks refunds 1.76.
            createFoundrySlag(source, targetX, targetY, Math.max(2.0, paintCost * 0.20));
            source.restoreColor(Math.max(0.35, paintSpent * 0.16 + source.defensiveStackCount() * 0.08));
        }
        if (stats.triangleNeedleIntake && prismaticCompressorBlades > 0) {
            // Uses one stored blade per spend. It refunds 18% of the paint, at least 0.6, and
            // fires two projectiles at ±0.16 radians either side of the aim.
            prismaticCompressorBlades--;
            source.restoreColor(Math.max(0.6, paintSpent * 0.18));
            releaseAimedProjectileVolley(source, targetX, targetY, Math.max(2.0, paintCost * 0.18), 2, 0.16, 7, 46, new Color(118, 204, 255), "triangle.keystone.needleIntake");
            source.addFloatingText("Volley", source.playerX(), source.playerY() - 70.0, new Color(118, 204, 255));
        }
        if (stats.circleMycelialMap) {
            // Each spend plants one node; at the cap, the oldest node is dropped first.
            seedMycelium(source, targetX, targetY);
        }
        if (stats.circleBloomRotation) {
            // Each spend moves the rotation forward one stage and triggers that stage's effect.
            advanceBloomRotation(source, paintCost);
        }
        if (stats.circleSymbioticWard) {
            // The shield is 80% of spent paint plus 2.5% of the cost, at least 2.0. Spending 5 on
            // a 40-cost skill gives 5.0, shown by a ring of radius 46 + 3 = 49.
            double shield = Math.max(2.0, paintSpent * 0.80 + paintCost * 0.025);
            source.grantTemporaryShield(shield, 300);
            source.addKeystonePulse(source.playerX(), source.playerY(), 46 + (int) Math.round(shield * 0.60), 22, new Color(170, 236, 230), "CIRCLE");
        }
    }

    /**
     * Reads the stack count at call time for both the ring size and the color refund; 3 stacks and
     * no flat regen restore 0.35 + 0.54 = 0.89 color.
     */
    void onDefensiveStackRefresh(Source source) {
        CompiledCombatStats stats = source.combatStats();
        if (stats.squareGuardianBarrier) {
            source.addKeystonePulse(source.playerX(), source.playerY(), 58 + source.defensiveStackCount() * 10, 30, new Color(126, 232, 118));
        }
        if (stats.squarePrismaticFoundry) {
            source.restoreColor(0.35 + source.defensiveStackCount() * 0.18 + stats.colorRegenFlat * 0.08);
            source.addFloatingText("Slag", source.playerX(), source.playerY() - 64.0, new Color(120, 218, 255));
        }
    }

    /**
     * Draws the auras around the player in a fixed order, so later layers paint over earlier ones.
     * Each helper draws on its own copy of g2 and disposes it, so transforms and strokes do not
     * carry back to g2.
     */
    void drawPlayerAura(Graphics2D g2, Source source, double centerX, double centerY) {
        CompiledCombatStats stats = source.combatStats();
        int stacks = source.defensiveStackCount();
        if (stats.squareGuardianBarrier && stacks > 0) {
            drawOrbitingPlates(g2, source, centerX, centerY, stacks);
        }
        if (stats.squarePrismaticFoundry && stacks > 0) {
            drawResourceMotes(g2, source, centerX, centerY, stacks);
        }
        if (stats.squareQuarryHeart && storedShardFragments > 0) {
            drawStoredShardMotes(g2, source, centerX, centerY);
        }
        if (stats.squareSeismicDebt && storedDamageDebt >= 1.0) {
            drawStoredDamageAura(g2, source, centerX, centerY);
        }
        if (stats.triangleMirageSiphon && mirageSiphonGlowTimer > 0) {
            // Glow strength is the remaining timer divided by its starting value, so it fades from
            // 1 to 0.
            drawPolygonAura(g2, source, centerX, centerY, new Color(190, 150, 255), mirageSiphonGlowTimer / 42.0, 38, 3);
        }
        if (stats.triangleEvasiveAngles && evasiveAnglesGlowTimer > 0) {
            drawPolygonAura(g2, source, centerX, centerY, new Color(118, 204, 255), evasiveAnglesGlowTimer / 48.0, 52, 3);
        }
        if (stats.triangleNeedleIntake) {
            // At least one mote is drawn even with no blades, so the keystone stays visible.
            drawPolygonMotes(g2, source, centerX, centerY, new Color(118, 204, 255), Math.max(1, prismaticCompressorBlades), 3);
        }
        if (stats.circleBloomRotation) {
            // Stages 0 to 3 show 1 to 4 motes in the stage's color.
            drawOrbitalMotes(g2, source, centerX, centerY, bloomRotationColor(), bloomRotationStage + 1, 28);
        }
        if (stats.circleGerminationDebt && germinationDebt > 1.0) {
            // Ring strength is the debt's share of the 18-point threshold, so 9 points give 0.5; a
            // debt of 1.0 or less draws nothing.
            drawRingAura(g2, source, centerX, centerY, new Color(176, 214, 128), Math.min(1.0, germinationDebt / GERMINATION_SEED_THRESHOLD), 40);
        }
    }

    /**
     * Draws the mycelium network in world coordinates, shifting every point by the camera offset.
     * Links use the same pair rule as myceliumLinked, nodes within the smaller of their two link
     * radii, so the drawn links match the networks that pulse together.
     */
    void drawWorldEffects(Graphics2D g2, Source source, double cameraX, double cameraY) {
        if (myceliumNodes.isEmpty()) {
            return;
        }
        // Draws on a copy, so the stroke set here does not carry into the caller's graphics; the
        // copy is disposed at the end.
        Graphics2D world = (Graphics2D) g2.create();
        world.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // A shared 0-to-1 oscillation that makes every strand and node pulse in step.
        double strand = 0.5 + 0.5 * Math.sin(source.animationTick() * 0.12);
        for (int i = 0; i < myceliumNodes.size(); i++) {
            MyceliumNode a = myceliumNodes.get(i);
            // j starts after i, so each pair is visited once.
            for (int j = i + 1; j < myceliumNodes.size(); j++) {
                MyceliumNode b = myceliumNodes.get(j);
                double dx = b.x - a.x;
                double dy = b.y - a.y;
                double maxDistance = Math.min(a.linkRadius, b.linkRadius);
                if (dx * dx + dy * dy > maxDistance * maxDistance) {
                    continue;
                }
                drawMyceliumLink(world, a, b, cameraX, cameraY, strand);
            }
        }
        for (MyceliumNode node : myceliumNodes) {
            // Nodes fade as their life runs down but never below a quarter. Life above the base,
            // which durationBonus allows, is clamped to full.
            double lifeRatio = Math.max(0.25, Math.min(1.0, node.life / (double) MYCELIUM_BASE_LIFE));
            int sx = (int) Math.round(node.x - cameraX);
            int sy = (int) Math.round(node.y - cameraY);
            // The node radius pulses between 9 and 12 pixels, and the halo is twice that.
            int pulse = (int) Math.round(9.0 + strand * 3.0);
            int alpha = (int) Math.round(26.0 + strand * 20.0 * lifeRatio);
            world.setColor(new Color(MYCELIUM_SPORE.getRed(), MYCELIUM_SPORE.getGreen(), MYCELIUM_SPORE.getBlue(), alpha));
            world.fillOval(sx - pulse * 2, sy - pulse * 2, pulse * 4, pulse * 4);
            world.setColor(new Color(MYCELIUM_BODY.getRed(), MYCELIUM_BODY.getGreen(), MYCELIUM_BODY.getBlue(), (int) Math.round(180.0 * lifeRatio)));
            world.fillOval(sx - pulse, sy - pulse + 1, pulse * 2, pulse + 8);
            world.setColor(new Color(184, 160, 110, (int) Math.round(128.0 * lifeRatio)));
            world.drawOval(sx - pulse, sy - pulse + 1, pulse * 2, pulse + 8);
            world.setColor(new Color(48, 38, 30, (int) Math.round(90.0 * lifeRatio)));
            world.drawLine(sx - pulse / 2, sy + pulse, sx + pulse / 2, sy + pulse);
            // The ring shows only in the 6 frames after a pulse, which resets the timer to
            // MYCELIUM_TICK_INTERVAL, so a timer of 24 down to 19 gives ring 0 to 5.
            // That grows the radius from 0.35 to about 1.0 of the node radius and lowers alpha
            // from 110 to 50.
            if (node.pulseTimer >= MYCELIUM_TICK_INTERVAL - 6) {
                int ring = (MYCELIUM_TICK_INTERVAL - node.pulseTimer);
                int r = (int) Math.round(node.radius * (0.35 + ring / 8.0));
                world.setColor(new Color(132, 231, 188, 110 - ring * 12));
                world.drawOval(sx - r, sy - r, r * 2, r * 2);
            }
        }
        world.dispose();
    }

    /**
     * Draws one link as a three-segment bent path with a short spur. The seed comes from the bits
     * of a weighted sum of both end points, so the same pair gets the same bend every frame
     * without stored state. Its low bit picks the bend side, and floorMod(seed, 11) adds 0 to 10
     * to a base bend of 9 pixels.
     */
    private void drawMyceliumLink(Graphics2D world, MyceliumNode a, MyceliumNode b, double cameraX, double cameraY, double strand) {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double length = Math.max(1.0, Math.sqrt(dx * dx + dy * dy));
        // Unit normal to the link, used to push the bend points sideways.
        double nx = -dy / length;
        double ny = dx / length;
        long seed = Double.doubleToLongBits(a.x * 31.0 + a.y * 17.0 + b.x * 13.0 + b.y * 7.0);
        double side = ((seed & 1L) == 0L) ? 1.0 : -1.0;
        double bend = 9.0 + Math.floorMod(seed, 11L);
        int x0 = (int) Math.round(a.x - cameraX);
        int y0 = (int) Math.round(a.y - cameraY);
        // First bend point, 30% along the link and pushed out to one side.
        int ax = (int) Math.round(a.x + dx * 0.30 + nx * bend * side - cameraX);
        int ay = (int) Math.round(a.y + dy * 0.30 + ny * bend * side - cameraY);
        // Second bend point, 64% along and pushed 72% as far to the other side, which gives the S
        // shape.
        int bx = (int) Math.round(a.x + dx * 0.64 - nx * bend * 0.72 * side - cameraX);
        int by = (int) Math.round(a.y + dy * 0.64 - ny * bend * 0.72 * side - cameraY);
        int x1 = (int) Math.round(b.x - cameraX);
        int y1 = (int) Math.round(b.y - cameraY);
        int alpha = (int) Math.round(66.0 + strand * 48.0);
        world.setColor(new Color(132, 231, 188, alpha));
        world.drawLine(x0, y0, ax, ay);
        world.drawLine(ax, ay, bx, by);
        world.drawLine(bx, by, x1, y1);
        // Spur from the second bend, 65% of the bend length along the normal.
        world.drawLine(bx, by, bx + (int) Math.round(nx * bend * 0.65), by + (int) Math.round(ny * bend * 0.65));
    }

    /**
     * Resets every counter, timer, queued pulse, node and movement charge. The mycelium scratch
     * arrays are left as they are because updateMycelium clears the visited flags before each use.
     */
    void clear() {
        delayedPulses.clear();
        tremorCooldown = 0;
        guardianPushTimer = 0;
        storedShardFragments = 0;
        storedDamageDebt = 0.0;
        storedDamageAuraTimer = 0;
        foundryPulseTimer = 0;
        kineticApexCooldown = 0;
        kineticApexHitCounter = 0;
        needleVelocityCooldown = 0;
        needleVelocityHitCounter = 0;
        movementCharges.clear();
        prismaticCompressorTimer = 0;
        prismaticCompressorBlades = 0;
        mirageSiphonGlowTimer = 0;
        evasiveAnglesGlowTimer = 0;
        myceliumNodes.clear();
        sporeChoirTimer = 0;
        germinationDebt = 0.0;
        bloomRotationStage = 0;
        bloomRotationTimer = 0;
        symbioticWardTimer = 0;
        livingBoundaryTimer = 0;
    }

    /**
     * Read-only accessors for the counters and their limits; none of them change state.
     */
    int storedShardFragments() {
        return storedShardFragments;
    }

    double storedDamageDebt() {
        return storedDamageDebt;
    }

    int mirageOverflowDuration() {
        return MIRAGE_OVERFLOW_FRAMES;
    }

    int prismaticCompressorBlades() {
        return prismaticCompressorBlades;
    }

    int prismaticCompressorMaxBlades() {
        return PRISMATIC_COMPRESSOR_MAX_BLADES;
    }

    int needleVelocityHitCounter() {
        return needleVelocityHitCounter;
    }

    int needleVelocityHitsToRelease() {
        return NEEDLE_VELOCITY_HITS_TO_RELEASE;
    }

    int kineticApexHitCounter() {
        return kineticApexHitCounter;
    }

    int kineticApexHitsToRelease() {
        return KINETIC_APEX_HITS_TO_RELEASE;
    }

    /**
     * Progress and charge counts come from the movement charge service, looked up by the Parallax
     * Gate id.
     */
    int parallaxGateHitCounter() {
        return movementCharges.progress(PARALLAX_GATE_CHARGE_ID);
    }

    int parallaxGateHitsToRelease() {
        return PARALLAX_GATE_HITS_TO_RELEASE;
    }

    int movementChargeCount() {
        return movementCharges.charges(PARALLAX_GATE_CHARGE_ID);
    }

    int movementChargeMaxCharges() {
        return PARALLAX_GATE_MAX_CHARGES;
    }

    /**
     * Spends a ready Parallax Gate charge by adapting this class's Source to the callbacks
     * StoredMovementChargeService expects. It passes the player position as the origin along with
     * the given target, and returns whatever spendFirstReady reports. Placement pulses, text and
     * sounds are forwarded one-to-one to the matching Source methods.
     */
    boolean spendReadyMovementCharge(Source source, double targetX, double targetY) {
        return movementCharges.spendFirstReady(
                new StoredMovementChargeService.Source() {
                    @Override
                    public void addSpatialGate(
                            double x,
                            double y,
                            double normalX,
                            double normalY,
                            int life,
                            int gap,
                            Color color,
                            String chargeId,
                            String spatialKey,
                            int triangleNodes) {
                        source.addSpatialGate(x, y, normalX, normalY, life, gap, color, chargeId, spatialKey, triangleNodes);
                    }

                    @Override
                    public void addPlacementPulse(double x, double y, int radius, int life, Color color, String key) {
                        source.addKeystonePulse(x, y, radius, life, color, key);
                    }

                    @Override
                    public void addPlacementText(String text, double x, double y, Color color) {
                        source.addFloatingText(text, x, y, color);
                    }

                    @Override
                    public void playPlacementSound(boolean major) {
                        source.playKeystoneImpact(major);
                    }
                },
                source.playerX(),
                source.playerY(),
                targetX,
                targetY);
    }

    int myceliumNodeCount() {
        return myceliumNodes.size();
    }

    int myceliumMaxNodes() {
        return MYCELIUM_MAX_NODES;
    }

    /**
     * Counts each linked pair once, using the same distance rule as drawWorldEffects and
     * myceliumLinked; three nodes that are all close to one another give 3.
     */
    int myceliumConnectionCount() {
        int count = 0;
        for (int i = 0; i < myceliumNodes.size(); i++) {
            MyceliumNode a = myceliumNodes.get(i);
            for (int j = i + 1; j < myceliumNodes.size(); j++) {
                MyceliumNode b = myceliumNodes.get(j);
                double dx = b.x - a.x;
                double dy = b.y - a.y;
                double maxDistance = Math.min(a.linkRadius, b.linkRadius);
                if (dx * dx + dy * dy <= maxDistance * maxDistance) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Reports whole points of debt capped at the threshold, so 12.7 reports 12 and 25 reports 18.
     */
    int germinationDebtProgress() {
        return (int) Math.floor(Math.min(GERMINATION_SEED_THRESHOLD, germinationDebt));
    }

    int germinationDebtThreshold() {
        return GERMINATION_SEED_THRESHOLD;
    }

    int bloomRotationStage() {
        return bloomRotationStage;
    }

    int bloomRotationStageCount() {
        return BLOOM_ROTATION_STAGE_COUNT;
    }

    int sporeChoirTimer() {
        return sporeChoirTimer;
    }

    /**
     * Each pending pulse loses one frame per tick. When its delay reaches zero it deals its
     * damage, draws a ring 22 wider than its radius, plays the impact, shakes the screen for 7
     * frames if major or 4 otherwise, and is removed through the iterator, which allows removal
     * during the loop.
     */
    private void updateDelayedPulses(Source source) {
        Iterator<DelayedPulse> iterator = delayedPulses.iterator();
        while (iterator.hasNext()) {
            DelayedPulse pulse = iterator.next();
            pulse.delay--;
            if (pulse.delay > 0) {
                continue;
            }
            source.resolveKeystonePulse(pulse.x, pulse.y, pulse.radius, pulse.damage, pulse.knockback, pulse.color);
            source.addKeystonePulse(pulse.x, pulse.y, pulse.radius + 22, 34, pulse.color, pulse.primitive);
            source.playKeystoneImpact(pulse.major);
            source.addScreenShake(pulse.major ? 7 : 4);
            iterator.remove();
        }
    }

    /**
     * The radius is 74 plus 8 per stack, and at most min(4, stacks) projectiles are reflected per
     * tick. The feedback ring grows by 12 per reflected projectile. The push runs on its own
     * 18-frame timer, separate from reflections.
     */
    private void tickReflectiveGuard(Source source) {
        int radius = 74 + source.defensiveStackCount() * 8;
        int reflected = source.reflectEnemyProjectilesNearPlayer(radius, Math.min(4, source.defensiveStackCount()));
        if (reflected > 0) {
            source.addFloatingText("Reflect", source.playerX(), source.playerY() - 82.0, new Color(126, 232, 118));
            source.addKeystonePulse(source.playerX(), source.playerY(), 74 + reflected * 12, 24, new Color(198, 210, 202));
            source.playKeystoneImpact(false);
        }
        if (guardianPushTimer <= 0) {
            guardianPushTimer = GUARDIAN_PUSH_INTERVAL;
            source.pushEnemiesNearPlayer(56 + source.defensiveStackCount() * 8, 1.2 + source.defensiveStackCount() * 0.22);
        }
    }

    /**
     * Pays out part of the Seismic Debt each time the timer is clear. The chunk is 4.5% of the cap
     * plus up to 7.5% more as the debt fills, at least 3 and never more than the debt itself. With
     * max shape 100 the cap is 45, so a full debt releases 45 × 0.12 = 5.4, leaves 39.6, hits for
     * about 3.89 in radius 108, then waits 34 frames.
     */
    private void tickStoredDamageAura(Source source) {
        if (storedDamageAuraTimer > 0) {
            return;
        }
        CompiledCombatStats stats = source.combatStats();
        // The floor of 1.0 keeps the ratio defined when max shape is zero.
        double maxDebt = Math.max(1.0, source.maxShape() * 0.45);
        double ratio = Math.min(1.0, storedDamageDebt / maxDebt);
        double release = Math.min(storedDamageDebt, Math.max(3.0, maxDebt * (0.045 + ratio * 0.075)));
        storedDamageDebt -= release;
        storedDamageAuraTimer = SEISMIC_AURA_INTERVAL;

        int radius = (int) Math.round((62.0 + ratio * 46.0) * (1.0 + stats.areaSizeBonus * 0.45));
        source.resolveKeystonePulse(source.playerX(), source.playerY(), radius, release * 0.72, 1.2 + ratio * 2.2, new Color(247, 205, 92));
        source.addKeystonePulse(source.playerX(), source.playerY(), radius + 22, 36, new Color(247, 205, 92));
        source.addKeystonePulse(source.playerX(), source.playerY(), Math.max(38, radius - 26), 24, new Color(255, 236, 160));
        if (ratio > 0.52 || storedDamageAuraTimer <= SEISMIC_TERRAIN_THRESHOLD_FRAMES) {
            // With a fill above 0.52, the payout also raises terrain plates worth 18% of the
            // released amount, at least 2.0.
            createSeismicPlates(source, radius, Math.max(2.0, release * 0.18), ratio);
        }
        // Above 55% fill the impact sound is major and the screen shake lasts longer.
        source.playKeystoneImpact(ratio > 0.55);
        source.addScreenShake(ratio > 0.55 ? 5 : 3);
    }

    /**
     * The direction is scaled to unit length, and the slag spawns 72 units from the player along
     * it, marked by a ring that grows by 6 per stack.
     */
    private void createFoundrySlag(Source source, double directionX, double directionY, double power) {
        double length = Math.max(1.0, Math.sqrt(directionX * directionX + directionY * directionY));
        double nx = directionX / length;
        double ny = directionY / length;
        double x = source.playerX() + nx * 72.0;
        double y = source.playerY() + ny * 72.0;
        source.spawnSemanticAction("PASSIVE_PRISMATIC_SLAG", x, y, nx, ny, power);
        source.addKeystonePulse(x, y, 48 + source.defensiveStackCount() * 6, 20, new Color(120, 218, 255), "SQUARE");
        source.addFloatingText("Slag", x, y - 44.0, new Color(120, 218, 255));
    }

    /**
     * Plates sit at 62% of the pulse radius, at least 42 units out, spaced evenly from a random
     * start angle: two opposite plates normally, or four at 90 degrees once the fill passes 82%.
     * Each plate's direction pair is the outward direction turned a quarter turn, so the block
     * lies across the radius.
     */
    private void createSeismicPlates(Source source, int radius, double impact, double ratio) {
        Random random = source.random();
        int plateCount = ratio > 0.82 ? 4 : 2;
        double angle = random.nextDouble() * Math.PI * 2.0;
        double distance = Math.max(42.0, radius * 0.62);
        for (int i = 0; i < plateCount; i++) {
            double a = angle + i * Math.PI * 2.0 / plateCount;
            double normalX = Math.cos(a);
            double normalY = Math.sin(a);
            source.addTerrainBlock(
                    source.playerX() + normalX * distance,
                    source.playerY() + normalY * distance,
                    -normalY,
                    normalX,
                    32,
                    28,
                    128,
                    impact,
                    new Color(247, 205, 92),
                    "square.keystone.seismicDebt.plate",
                    "SQUARE",
                    "SQUARE");
        }
    }

    /**
     * Fires count projectiles evenly around the center, each nudged by up to 0.22 radians of
     * random jitter, with count floored at 1. For a count of 4 the base angles are 0, 90, 180 and
     * 270 degrees.
     */
    private void releaseCardinalProjectiles(
            Source source,
            double centerX,
            double centerY,
            double speed,
            int count,
            int size,
            int life,
            Color color,
            String key,
            String floatingText) {
        Random random = source.random();
        int safeCount = Math.max(1, count);
        for (int i = 0; i < safeCount; i++) {
            double angle = i * Math.PI * 2.0 / safeCount + random.nextDouble() * 0.22;
            source.spawnSemanticProjectile(centerX, centerY, Math.cos(angle), Math.sin(angle), speed, size, life, color, key);
        }
        source.addFloatingText(floatingText, centerX, centerY - 58.0, color);
        source.playKeystoneImpact(false);
    }

    /**
     * Fires count projectiles from the player, fanned evenly around the direction scaled to unit
     * length. Angle offsets are (i − center) × 2 × spread with center = (count − 1) / 2, applied
     * by rotating the unit vector. Count 3 with spread 0.045 gives −0.09, 0 and +0.09 radians.
     */
    private void releaseAimedProjectileVolley(
            Source source,
            double directionX,
            double directionY,
            double speed,
            int count,
            double spread,
            int size,
            int life,
            Color color,
            String key) {
        double length = Math.max(1.0, Math.sqrt(directionX * directionX + directionY * directionY));
        double nx = directionX / length;
        double ny = directionY / length;
        int safeCount = Math.max(1, count);
        double center = (safeCount - 1) * 0.5;
        for (int i = 0; i < safeCount; i++) {
            double angle = (i - center) * spread * 2.0;
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            source.spawnSemanticProjectile(source.playerX(), source.playerY(), nx * cos - ny * sin, nx * sin + ny * cos, speed, size, life, color, key);
        }
    }

    /**
     * Chains grow with the ricochet bonus up to 7, and the volley grows up to 3 projectiles, with
     * negative bonuses treated as 0. With no bonus that is 2 chains and 1 projectile, aimed from
     * the player along the player-to-target line.
     */
    private void createKineticRefractionPrism(Source source, double targetX, double targetY, double directionX, double directionY, double power) {
        CompiledCombatStats stats = source.combatStats();
        int ricochetBonus = Math.max(0, stats.projectileRicochetAdditionalTimes);
        int chains = Math.min(7, 2 + ricochetBonus);
        source.addRefractionNode(
                targetX,
                targetY,
                directionX,
                directionY,
                22,
                900,
                new Color(176, 132, 255),
                "triangle.keystone.kineticApex.network",
                "TRIANGLE",
                "TRIANGLE",
                "triangle.keystone.kineticApex",
                chains,
                5,
                0.24);
        releaseAimedProjectileVolley(source, directionX, directionY, power, Math.min(3, 1 + ricochetBonus), 0.10, (int) Math.round(7.0 * (1.0 + stats.projectileSizeBonus)), 58, new Color(176, 132, 255), "triangle.keystone.kineticApex");
        source.addFloatingText("Apex", targetX, targetY - 36.0, new Color(210, 180, 255));
        source.playKeystoneImpact(false);
    }

    /**
     * Places a 172-unit refraction line centred on the target along the hit direction, then fires
     * three tightly fanned needles. Needle life grows by a quarter of the projectile speed bonus,
     * so a bonus of 0.4 gives round(37.4) = 37 frames.
     */
    private void createVelocityRefractionRail(Source source, double targetX, double targetY, double directionX, double directionY, double power) {
        CompiledCombatStats stats = source.combatStats();
        createRefractionLine(source, targetX, targetY, directionX, directionY, 86, 20, 135, 3, new Color(118, 204, 255), "triangle.keystone.needleVelocity.rail", "triangle.keystone.needleVelocity", "Rail");
        releaseAimedProjectileVolley(source, directionX, directionY, power, 3, 0.045, 6, (int) Math.round(34.0 * (1.0 + stats.projectileSpeedBonus * 0.25)), new Color(118, 204, 255), "triangle.keystone.needleVelocity");
    }

    private void createRefractionLine(
            Source source,
            double x,
            double y,
            double directionX,
            double directionY,
            int halfLength,
            int width,
            int life,
            int charges,
            Color color,
            String key,
            String chargeKey,
            String label) {
        // A near-zero direction is replaced by a random unit direction, so the line still has an
        // orientation.
        double length = Math.sqrt(directionX * directionX + directionY * directionY);
        if (length < 0.001) {
            double angle = source.random().nextDouble() * Math.PI * 2.0;
            directionX = Math.cos(angle);
            directionY = Math.sin(angle);
            length = 1.0;
        }
        double nx = directionX / length;
        double ny = directionY / length;
        // The endpoints lie halfLength either side of the center along the direction.
        source.addRefractionContract(
                x - nx * halfLength,
                y - ny * halfLength,
                x + nx * halfLength,
                y + ny * halfLength,
                width,
                life,
                charges,
                color,
                key,
                "TRIANGLE",
                "TRIANGLE",
                chargeKey);
        // The marker ring's radius is width plus half of halfLength. Its life is life/8 clamped to
        // 18..36, so a life of 135 gives 16, which is raised to 18.
        source.addKeystonePulse(x, y, width + halfLength / 2, Math.min(36, Math.max(18, life / 8)), color, "TRIANGLE");
        source.addFloatingText(label, x, y - 58.0, color);
    }

    /**
     * Ages the nodes first and removes expired ones, so the component indices built next refer to
     * the pruned list. It then groups nodes into connected networks. A network pulses as a whole
     * when any node's timer has reached zero, and every node in it is reset to 24, so linked nodes
     * fall into one shared rhythm.
     */
    private void updateMycelium(Source source) {
        Iterator<MyceliumNode> iterator = myceliumNodes.iterator();
        while (iterator.hasNext()) {
            MyceliumNode node = iterator.next();
            node.life--;
            node.pulseTimer = Math.max(0, node.pulseTimer - 1);
            if (node.life <= 0) {
                iterator.remove();
            }
        }
        if (myceliumNodes.isEmpty()) {
            return;
        }
        CompiledCombatStats stats = source.combatStats();
        // The whole array is cleared because indices from a longer list on the last tick may still
        // be set.
        for (int i = 0; i < myceliumVisited.length; i++) {
            myceliumVisited[i] = false;
        }
        for (int i = 0; i < myceliumNodes.size(); i++) {
            if (myceliumVisited[i]) {
                continue;
            }
            int componentSize = collectMyceliumComponent(i);
            boolean ready = false;
            for (int component = 0; component < componentSize; component++) {
                MyceliumNode node = myceliumNodes.get(myceliumComponent[component]);
                // A single ready node makes the whole network ready.
                ready |= node.pulseTimer <= 0;
            }
            if (!ready) {
                continue;
            }
            boolean linked = componentSize > 1;
            // One sound per network, flagged as major when the network has more than one node.
            source.playNetworkPulseSound(linked);
            for (int component = 0; component < componentSize; component++) {
                MyceliumNode node = myceliumNodes.get(myceliumComponent[component]);
                node.pulseTimer = MYCELIUM_TICK_INTERVAL;
                int links = myceliumConnections(node);
                int radius = (int) Math.round(node.radius * (1.0 + stats.areaSizeBonus * 0.35));
                // Damage grows with strike damage and with the number of nodes inside this node's
                // own link radius. Strike damage 50 and 2 neighbours give 1.4 + 0.9 + 0.7 = 3.0
                // damage and a status duration of 38 + 16 = 54.
                double damage = 1.4 + source.strikeDamage() * 0.018 + links * 0.35;
                source.applyFungalDamage(node.x, node.y, radius, damage, 38 + links * 8, MYCELIUM_SPORE);
                source.spawnSporeParticles(node.x, node.y, radius, MYCELIUM_SPORE, MYCELIUM_BODY, 8 + links * 2, 0.32);
            }
        }
    }

    // Breadth-first walk over linked nodes; fills myceliumComponent with node indices and returns the count.
    private int collectMyceliumComponent(int start) {
        // myceliumComponent serves as the queue: entries before read have been expanded, and
        // entries up to write are waiting. Nodes are marked visited when queued, so none is added
        // twice and the count never exceeds the list size.
        int write = 1;
        myceliumComponent[0] = start;
        myceliumVisited[start] = true;
        for (int read = 0; read < write; read++) {
            MyceliumNode node = myceliumNodes.get(myceliumComponent[read]);
            for (int candidate = 0; candidate < myceliumNodes.size(); candidate++) {
                if (myceliumVisited[candidate]) {
                    continue;
                }
                MyceliumNode other = myceliumNodes.get(candidate);
                if (!myceliumLinked(node, other)) {
                    continue;
                }
                myceliumVisited[candidate] = true;
                myceliumComponent[write++] = candidate;
            }
        }
        return write;
    }

    /**
     * Two nodes are linked only if their distance fits within both link radii; comparing squares
     * avoids a square root.
     */
    private boolean myceliumLinked(MyceliumNode a, MyceliumNode b) {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double maxDistance = Math.min(a.linkRadius, b.linkRadius);
        return dx * dx + dy * dy <= maxDistance * maxDistance;
    }

    /**
     * Unlike myceliumLinked, this counts other nodes within this node's own link radius only, so a
     * node with a larger radius can count a neighbour that does not count it back.
     */
    private int myceliumConnections(MyceliumNode target) {
        int count = 0;
        double maxDistance = target.linkRadius * target.linkRadius;
        for (MyceliumNode node : myceliumNodes) {
            if (node == target) {
                continue;
            }
            double dx = node.x - target.x;
            double dy = node.y - target.y;
            if (dx * dx + dy * dy <= maxDistance) {
                count++;
            }
        }
        return count;
    }

    /**
     * Places the node 74 units from the player, plus 50 per unit of areaSizeBonus, along the
     * target vector scaled to unit length. With a zero vector the length is floored at 1, so the
     * node lands on the player. Radius, link radius and life all scale with bonuses; with no
     * bonuses they are 70, 205 and 540.
     */
    private void seedMycelium(Source source, double targetX, double targetY) {
        CompiledCombatStats stats = source.combatStats();
        double dx = targetX;
        double dy = targetY;
        double length = Math.max(1.0, Math.sqrt(dx * dx + dy * dy));
        double distance = 74.0 + stats.areaSizeBonus * 50.0;
        double x = source.playerX() + dx / length * distance;
        double y = source.playerY() + dy / length * distance;
        if (myceliumNodes.size() >= MYCELIUM_MAX_NODES) {
            myceliumNodes.remove(0);
        }
        int radius = (int) Math.round(70.0 * (1.0 + stats.areaSizeBonus));
        int linkRadius = (int) Math.round(205.0 * (1.0 + stats.areaSizeBonus * 0.65));
        int life = (int) Math.round(MYCELIUM_BASE_LIFE * (1.0 + stats.durationBonus));
        // Starting pulse timers are staggered by 7 frames per existing node, modulo 24 (0, 7, 14,
        // 21, 4, ...), so new nodes do not all fire at once before they link.
        myceliumNodes.add(new MyceliumNode(x, y, radius, linkRadius, life, (myceliumNodes.size() * 7) % MYCELIUM_TICK_INTERVAL));
        source.spawnSporeParticles(x, y, radius, MYCELIUM_SPORE, MYCELIUM_BODY, 14, 0.42);
        source.addFloatingText("Mycelium", x, y - 48.0, new Color(132, 231, 188));
    }

    /**
     * Spores appear on the line from the player toward the hit, at the hit point but no farther
     * than 180 units away. A hit within 1 unit of the player gets a random direction at distance
     * 1.
     */
    private void emitSymbioticReturnSpores(Source source, double hitX, double hitY) {
        double dx = hitX - source.playerX();
        double dy = hitY - source.playerY();
        double length = Math.sqrt(dx * dx + dy * dy);
        if (length < 1.0) {
            double angle = source.random().nextDouble() * Math.PI * 2.0;
            dx = Math.cos(angle);
            dy = Math.sin(angle);
            length = 1.0;
        }
        double distance = Math.min(180.0, length);
        source.spawnSporeParticles(
                source.playerX() + dx / length * distance,
                source.playerY() + dy / length * distance,
                34,
                new Color(170, 236, 230),
                MYCELIUM_BODY,
                7,
                0.72);
    }

    /**
     * An evenly spaced ring of projectiles from the player, rotated by one random offset, so four
     * projectiles sit 90 degrees apart.
     */
    private void releasePlayerRadialProjectiles(Source source, double speed, int count, int size, int life, Color color, String key, String label) {
        Random random = source.random();
        int safeCount = Math.max(1, count);
        double offset = random.nextDouble() * Math.PI * 2.0;
        for (int i = 0; i < safeCount; i++) {
            double angle = offset + i * Math.PI * 2.0 / safeCount;
            source.spawnSemanticProjectile(source.playerX(), source.playerY(), Math.cos(angle), Math.sin(angle), speed, size, life, color, key);
        }
        source.addFloatingText(label, source.playerX(), source.playerY() - 68.0, color);
    }

    /**
     * The stage advances before its effect, cycling 1, 2, 3, 0. Radius and amount grow with the
     * stage: paint cost 40 at stage 2 gives an amount of 40 × 0.13 = 5.2 and a radius of 78 before
     * the area bonus. Stage 0 restores color, 1 grants a shield of 1.4 × amount, 2 pulses friendly
     * fields and 3 deals fungal damage.
     */
    private void advanceBloomRotation(Source source, double paintCost) {
        CompiledCombatStats stats = source.combatStats();
        bloomRotationStage = (bloomRotationStage + 1) % BLOOM_ROTATION_STAGE_COUNT;
        bloomRotationTimer = 150;
        Color color = bloomRotationColor();
        int radius = (int) Math.round((54 + bloomRotationStage * 12) * (1.0 + stats.areaSizeBonus * 0.35));
        double amount = Math.max(1.0, paintCost * (0.08 + bloomRotationStage * 0.025));
        source.addKeystonePulse(source.playerX(), source.playerY(), radius + 18, 24, color, "CIRCLE");
        if (bloomRotationStage == 0) {
            source.restoreColor(0.9 + stats.colorRegenFlat * 0.06);
            source.addFloatingText("Seed", source.playerX(), source.playerY() - 66.0, color);
        } else if (bloomRotationStage == 1) {
            source.grantTemporaryShield(Math.max(1.0, amount * 1.4), 220);
            source.addFloatingText("Growth", source.playerX(), source.playerY() - 66.0, color);
        } else if (bloomRotationStage == 2) {
            source.pulseFriendlyFields(amount, 30, color);
            source.addFloatingText("Flower", source.playerX(), source.playerY() - 66.0, color);
        } else {
            source.applyFungalDamage(source.playerX(), source.playerY(), radius + 18, amount, 46, color);
            source.addFloatingText("Rot", source.playerX(), source.playerY() - 66.0, color);
        }
    }

    /**
     * Color for the current stage, shared by the stage effects and the aura motes.
     */
    private Color bloomRotationColor() {
        return switch (bloomRotationStage) {
            case 0 -> new Color(132, 231, 188);
            case 1 -> new Color(170, 236, 230);
            case 2 -> new Color(247, 226, 142);
            default -> new Color(176, 214, 128);
        };
    }

    /**
     * One plate per stack, at least one, orbiting on a 43 by 35 ellipse that swells by up to 3
     * pixels. Each square is drawn after rotating about its own center, and the rotation is undone
     * right away so the next plate starts unrotated.
     */
    private void drawOrbitingPlates(Graphics2D g2, Source source, double centerX, double centerY, int stacks) {
        Graphics2D plates = (Graphics2D) g2.create();
        plates.setStroke(new BasicStroke(3.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        int plateCount = Math.max(1, stacks);
        double orbitInflate = Math.sin(source.animationTick() * 0.08) * 3.0;
        for (int i = 0; i < plateCount; i++) {
            double angle = source.animationTick() * 0.035 + i * Math.PI * 2.0 / plateCount;
            int px = (int) Math.round(centerX + Math.cos(angle) * (43.0 + orbitInflate));
            int py = (int) Math.round(centerY + Math.sin(angle) * (35.0 + orbitInflate));
            plates.setColor(new Color(210, 226, 216, 42));
            plates.fillOval(px - 15, py - 15, 30, 30);
            plates.setColor(new Color(196, 208, 202, 158));
            plates.rotate(angle + Math.PI / 4.0, px, py);
            plates.drawRect(px - 8, py - 8, 16, 16);
            plates.setColor(new Color(126, 180, 142, 86));
            plates.drawRect(px - 5, py - 5, 10, 10);
            plates.rotate(-(angle + Math.PI / 4.0), px, py);
        }
        plates.dispose();
    }

    /**
     * Draws at least three motes, otherwise stacks + 2, turning the opposite way on a 30 by 24
     * ellipse; each mote's alpha flickers and is clamped to 42..180.
     */
    private void drawResourceMotes(Graphics2D g2, Source source, double centerX, double centerY, int stacks) {
        Graphics2D motes = (Graphics2D) g2.create();
        int moteCount = Math.max(3, stacks + 2);
        for (int i = 0; i < moteCount; i++) {
            double angle = -source.animationTick() * 0.052 + i * Math.PI * 2.0 / moteCount;
            int mx = (int) Math.round(centerX + Math.cos(angle) * 30.0);
            int my = (int) Math.round(centerY + Math.sin(angle) * 24.0);
            int alpha = 96 + (int) Math.round(48.0 * (0.5 + 0.5 * Math.sin(source.animationTick() * 0.12 + i)));
            motes.setColor(new Color(120, 218, 255, Math.max(42, Math.min(180, alpha))));
            motes.fillRect(mx - 3, my - 3, 6, 6);
        }
        motes.dispose();
    }

    /**
     * Slots are spaced by the release threshold rather than by the current count, so each shard
     * keeps its place as more are gathered; the count is clamped to 0..4.
     */
    private void drawStoredShardMotes(Graphics2D g2, Source source, double centerX, double centerY) {
        Graphics2D shards = (Graphics2D) g2.create();
        shards.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        int shardCount = Math.min(QUARRY_FRAGMENTS_TO_RELEASE, Math.max(0, storedShardFragments));
        double radiusX = 31.0;
        double radiusY = 25.0;
        for (int i = 0; i < shardCount; i++) {
            double angle = -source.animationTick() * 0.028 + i * Math.PI * 2.0 / QUARRY_FRAGMENTS_TO_RELEASE;
            int sx = (int) Math.round(centerX + Math.cos(angle) * radiusX);
            int sy = (int) Math.round(centerY + Math.sin(angle) * radiusY);
            int alpha = 112 + (int) Math.round(42.0 * (0.5 + 0.5 * Math.sin(source.animationTick() * 0.10 + i)));
            shards.setColor(new Color(210, 180, 255, 40));
            shards.fillRect(sx - 7, sy - 7, 14, 14);
            shards.setColor(new Color(190, 150, 255, Math.max(92, Math.min(176, alpha))));
            shards.rotate(angle + Math.PI / 4.0, sx, sy);
            shards.drawRect(sx - 5, sy - 5, 10, 10);
            shards.rotate(-(angle + Math.PI / 4.0), sx, sy);
        }
        shards.dispose();
    }

    /**
     * A square rotated 45 degrees so it shows as a diamond, with an inner one 26 pixels smaller.
     * Both grow and brighten with the debt's share of its cap, from 76 to 134 pixels plus a
     * 5-pixel wobble.
     */
    private void drawStoredDamageAura(Graphics2D g2, Source source, double centerX, double centerY) {
        Graphics2D aura = (Graphics2D) g2.create();
        double maxDebt = Math.max(1.0, source.maxShape() * 0.45);
        double ratio = Math.min(1.0, storedDamageDebt / maxDebt);
        int size = (int) Math.round(76.0 + ratio * 58.0 + Math.sin(source.animationTick() * 0.11) * 5.0);
        int alpha = 32 + (int) Math.round(ratio * 78.0);
        aura.setStroke(new BasicStroke(2.2f + (float) (ratio * 2.0), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        aura.setColor(new Color(247, 205, 92, Math.max(28, Math.min(128, alpha))));
        aura.rotate(Math.PI / 4.0, centerX, centerY);
        aura.drawRect((int) Math.round(centerX - size / 2.0), (int) Math.round(centerY - size / 2.0), size, size);
        aura.setColor(new Color(255, 236, 160, Math.max(24, Math.min(92, alpha - 10))));
        int inner = Math.max(28, size - 26);
        aura.drawRect((int) Math.round(centerX - inner / 2.0), (int) Math.round(centerY - inner / 2.0), inner, inner);
        aura.dispose();
    }

    /**
     * A regular polygon of at least 3 sides whose radius and alpha scale with strength clamped to
     * 0..1. The first vertex starts straight up, and the shape turns slowly with the animation
     * tick.
     */
    private void drawPolygonAura(Graphics2D g2, Source source, double centerX, double centerY, Color color, double strength, int baseRadius, int sides) {
        Graphics2D aura = (Graphics2D) g2.create();
        double amount = Math.max(0.0, Math.min(1.0, strength));
        int radius = (int) Math.round(baseRadius + amount * 34.0 + Math.sin(source.animationTick() * 0.16) * 4.0);
        int alpha = Math.max(24, Math.min(126, 28 + (int) Math.round(amount * 82.0)));
        aura.setStroke(new BasicStroke(2.0f + (float) (amount * 1.6), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        aura.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
        double base = -Math.PI / 2.0 + source.animationTick() * 0.025;
        int[] xs = new int[Math.max(3, sides)];
        int[] ys = new int[xs.length];
        for (int i = 0; i < xs.length; i++) {
            double angle = base + i * Math.PI * 2.0 / xs.length;
            xs[i] = (int) Math.round(centerX + Math.cos(angle) * radius);
            ys[i] = (int) Math.round(centerY + Math.sin(angle) * radius);
        }
        aura.drawPolygon(xs, ys, xs.length);
        aura.dispose();
    }

    /**
     * Small 6-pixel polygons orbiting on a 28 by 22 ellipse, one per count, at least one.
     */
    private void drawPolygonMotes(Graphics2D g2, Source source, double centerX, double centerY, Color color, int count, int sides) {
        Graphics2D motes = (Graphics2D) g2.create();
        motes.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        int moteCount = Math.max(1, count);
        int safeSides = Math.max(3, sides);
        for (int i = 0; i < moteCount; i++) {
            double angle = source.animationTick() * 0.042 + i * Math.PI * 2.0 / moteCount;
            int mx = (int) Math.round(centerX + Math.cos(angle) * 28.0);
            int my = (int) Math.round(centerY + Math.sin(angle) * 22.0);
            int alpha = 72 + (int) Math.round(54.0 * (0.5 + 0.5 * Math.sin(source.animationTick() * 0.13 + i)));
            motes.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.max(40, Math.min(150, alpha))));
            int[] xs = new int[safeSides];
            int[] ys = new int[safeSides];
            for (int j = 0; j < safeSides; j++) {
                double a = -Math.PI / 2.0 + j * Math.PI * 2.0 / safeSides;
                xs[j] = (int) Math.round(mx + Math.cos(a) * 6.0);
                ys[j] = (int) Math.round(my + Math.sin(a) * 6.0);
            }
            motes.drawPolygon(xs, ys, safeSides);
        }
        motes.dispose();
    }

    /**
     * Filled dots with a faint outer ring, on an ellipse whose vertical radius is 78% of
     * orbitRadius.
     */
    private void drawOrbitalMotes(Graphics2D g2, Source source, double centerX, double centerY, Color color, int count, int orbitRadius) {
        Graphics2D motes = (Graphics2D) g2.create();
        int moteCount = Math.max(1, count);
        for (int i = 0; i < moteCount; i++) {
            double angle = source.animationTick() * 0.036 + i * Math.PI * 2.0 / moteCount;
            int mx = (int) Math.round(centerX + Math.cos(angle) * orbitRadius);
            int my = (int) Math.round(centerY + Math.sin(angle) * (orbitRadius * 0.78));
            int alpha = 78 + (int) Math.round(58.0 * (0.5 + 0.5 * Math.sin(source.animationTick() * 0.12 + i)));
            motes.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.max(44, Math.min(158, alpha))));
            motes.fillOval(mx - 4, my - 4, 8, 8);
            motes.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 42));
            motes.drawOval(mx - 8, my - 8, 16, 16);
        }
        motes.dispose();
    }

    /**
     * A single circle centred on the player, with size and alpha scaled by strength clamped to
     * 0..1.
     */
    private void drawRingAura(Graphics2D g2, Source source, double centerX, double centerY, Color color, double strength, int baseSize) {
        Graphics2D rings = (Graphics2D) g2.create();
        double amount = Math.max(0.0, Math.min(1.0, strength));
        int size = (int) Math.round(baseSize + amount * 38.0 + Math.sin(source.animationTick() * 0.13) * 4.0);
        int alpha = Math.max(24, Math.min(124, 32 + (int) Math.round(amount * 72.0)));
        rings.setStroke(new BasicStroke(2.0f + (float) (amount * 1.4), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        rings.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
        rings.drawOval((int) Math.round(centerX - size / 2.0), (int) Math.round(centerY - size / 2.0), size, size);
        rings.dispose();
    }

    /**
     * A queued pulse; only delay changes after construction, counted down by updateDelayedPulses.
     */
    private static final class DelayedPulse {
        final double x;
        final double y;
        final int radius;
        int delay;
        final double damage;
        final double knockback;
        final Color color;
        final boolean major;
        final String primitive;

        DelayedPulse(double x, double y, int radius, int delay, double damage, double knockback, Color color, boolean major) {
            this(x, y, radius, delay, damage, knockback, color, major, "SQUARE");
        }

        DelayedPulse(double x, double y, int radius, int delay, double damage, double knockback, Color color, boolean major, String primitive) {
            this.x = x;
            this.y = y;
            this.radius = radius;
            this.delay = delay;
            this.damage = damage;
            this.knockback = knockback;
            this.color = color;
            this.major = major;
            // Null or blank primitives fall back to SQUARE, the same value the eight-argument
            // constructor passes.
            this.primitive = primitive == null || primitive.isBlank() ? "SQUARE" : primitive;
        }
    }

    /**
     * One mycelium node; life and pulseTimer are the only fields changed after creation, and
     * updateMycelium decrements both each tick.
     */
    private static final class MyceliumNode {
        final double x;
        final double y;
        final int radius;
        final int linkRadius;
        int life;
        int pulseTimer;

        MyceliumNode(double x, double y, int radius, int linkRadius, int life, int pulseTimer) {
            this.x = x;
            this.y = y;
            this.radius = radius;
            this.linkRadius = linkRadius;
            this.life = life;
            this.pulseTimer = pulseTimer;
        }
    }

    /**
     * Everything the service needs from the host: player and stat queries, plus callbacks that
     * spawn pulses, projectiles, terrain, refraction objects, gates, shields, particles, text,
     * sounds and screen shake.
     */
    interface Source {
        CompiledCombatStats combatStats();

        Random random();

        long animationTick();

        double playerX();

        double playerY();

        double maxShape();

        double strikeDamage();

        int defensiveStackCount();

        boolean isKeystoneDamageResolving();

        void resolveKeystonePulse(double x, double y, int radius, double damage, double knockback, Color color);

        void pushEnemiesNearPlayer(double radius, double push);

        int reflectEnemyProjectilesNearPlayer(double radius, int maxReflects);

        void spawnSemanticProjectile(double x, double y, double directionX, double directionY, double speed, int width, int life, Color color, String chargeId);

        void spawnSemanticAction(String event, double targetX, double targetY, double directionX, double directionY, double power);

        void addTerrainBlock(double x, double y, double normalX, double normalY, int life, int width, int solidity, double cargo, Color color, String key, String primitive, String label);

        void addRefractionContract(double x1, double y1, double x2, double y2, int life, int charges, int diffraction, Color color, String chargeId, String quality, String label, String tag);

        void addRefractionNode(double x, double y, double normalX, double normalY, int life, int charges, Color color, String chargeId, String quality, String label, String tag, int chainRange, int diffractionPasses, double diffractionDamageMultiplier);

        void addSpatialGate(double x, double y, double normalX, double normalY, int life, int tether, Color color, String chargeId, String quality, int charges);

        void addKeystonePulse(double x, double y, int radius, int life, Color color, String primitive);

        /**
         * Shorthand that tags the pulse as SQUARE.
         */
        default void addKeystonePulse(double x, double y, int radius, int life, Color color) {
            addKeystonePulse(x, y, radius, life, color, "SQUARE");
        }

        void restoreColor(double amount);

        void restoreShape(double amount, String effect);

        boolean hasTemporaryShield();

        int temporaryShieldTimer();

        void grantTemporaryShield(double amount, int ttl);

        int friendlyFieldCount();

        boolean playerInFriendlyField();

        boolean enemyInFriendlyField(Enemy enemy);

        void pulseFriendlyFields(double intensity, int radius, Color color);

        void applyFriendlyFieldBoundaries(double intensity, int radius, double knockback, Color color);

        void applyFungalDamage(double x, double y, int radius, double damage, int statusDuration, Color color);

        void spawnSporeParticles(double x, double y, int count, Color primary, Color secondary, int size, double intensity);

        void applyTemporaryState(String key, int stacks, int duration);

        boolean isShapeAndColorFull();

        boolean isShapeFull();

        boolean isColorFull();

        void addFloatingText(String text, double x, double y, Color color);

        void notifyMovementChargeReady(String label, int currentCharges, int maxCharges);

        void playKeystoneImpact(boolean major);

        void playNetworkPulseSound(boolean major);

        /**
         * Does nothing by default, so hosts without looping cues need not implement it.
         */
        default void sustainCue(SfxCueId id, boolean active) {}

        void addScreenShake(int duration);
    }
}

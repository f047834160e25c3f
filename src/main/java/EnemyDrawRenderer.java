/*
 * Draws enemy actors onto a Graphics2D, building most of their visuals once as BufferedImage
 * sprites and reusing them from BoundedCache maps keyed by whatever changes the pixels, such as
 * shape, canonical size, color bucket, elite flag, pose state, rotation bucket or animation frame.
 * drawEnemy is the per-frame entry point. It turns enemy timers and the animation tick into scale,
 * rotation and tint, decides which overlays to show from the detail, thinning and crowd settings,
 * then stamps the cached body, role, flash, depletion, health bar and label sprites at the enemy's
 * screen position. prepareReadability sets the crowd flag that drawEnemy reads, so it belongs
 * before each batch of draws. prewarmEnemySprites fills the same caches ahead of time, and the
 * lookup and hit counters it and drawEnemy bump are reported by profilerText.
 */
import dev.branolio.cache.BoundedCache;
import dev.branolio.render.OrganicShapeGeometry;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Map;

/**
 * Each instance owns its own caches and counters, so sprites built through one instance are not
 * reused by another.
 */
final class EnemyDrawRenderer {
    /**
     * One font is used both to measure and to draw labels, so the centering worked out in
     * enemyLabelImage matches the pixels drawn.
     */
    private static final Font LABEL_FONT = new Font("Arial", Font.BOLD, 10);
    /**
     * 1024 * 1024 = 1,048,576; the third argument of every cache below is written as a multiple or
     * fraction of this value.
     */
    private static final long MEGAPIXEL = 1024L * 1024L;
    /**
     * Unrotated body sprites, keyed by BodyKey; every body path ends here, including the rotated
     * and combined sprites, which are built from these images.
     */
    private final Map<BodyKey, BufferedImage> bodyCache =
            new BoundedCache<>("enemyBodyCache", 384, 4L * MEGAPIXEL);
    /**
     * Body sprites pre-rotated to one of the nonzero 16-step buckets; bucket 0 is served straight
     * from bodyCache and is never stored here.
     */
    private final Map<RotatedBodyKey, BufferedImage> rotatedBodyCache =
            new BoundedCache<>("enemyRotatedBodyCache", 768, 8L * MEGAPIXEL);
    /**
     * Role-glyph sprites pre-rotated to nonzero 16-step buckets, mirroring rotatedBodyCache;
     * lookups here are not counted by the profiler fields.
     */
    private final Map<RotatedRoleKey, BufferedImage> rotatedRoleCache =
            new BoundedCache<>("enemyRotatedRoleCache", 384, 4L * MEGAPIXEL);
    /**
     * Unrotated role-glyph sprites, keyed by canonical role, size, color bucket, elite flag,
     * quiet-frame flag and pose state.
     */
    private final Map<RoleKey, BufferedImage> roleCache =
            new BoundedCache<>("enemyRoleCache", 384, 4L * MEGAPIXEL);
    /**
     * Body and role sprites composited into one image, used for silhouette decoys, which draw one
     * image per position.
     */
    private final Map<CombinedKey, BufferedImage> combinedEnemyCache =
            new BoundedCache<>("enemyCombinedCache", 512, 6L * MEGAPIXEL);
    /**
     * Health bars keyed by width bucket, fill in sixteenths and elite flag, so each width and
     * elite pair has at most 17 images.
     */
    private final Map<HealthBarKey, BufferedImage> healthBarCache =
            new BoundedCache<>("enemyHealthBarCache", 256, MEGAPIXEL / 4L);
    /**
     * Label images keyed by text, packed ARGB color and box width.
     */
    private final Map<String, BufferedImage> labelCache =
            new BoundedCache<>("enemyLabelCache", 256, MEGAPIXEL / 2L);
    /**
     * Status ring sprites under string keys of the form
     * type|sizeBucket|stackBucket|animationBucket|reduced.
     */
    private final Map<String, BufferedImage> statusCache =
            new BoundedCache<>("enemyStatusCache", 384, 4L * MEGAPIXEL);
    /**
     * Guard aura sprites keyed by size bucket, elite, color bucket, compact and low-detail flags
     * and wrapped frame.
     */
    private final Map<String, BufferedImage> tesseraAuraCache =
            new BoundedCache<>("enemyTesseraAuraCache", 384, 5L * MEGAPIXEL);
    /**
     * Pressure particle sprites keyed by size bucket, role, elite, color bucket, low-detail flag
     * and frame.
     */
    private final Map<String, BufferedImage> pressureAuraCache =
            new BoundedCache<>("enemyPressureAuraCache", 512, 4L * MEGAPIXEL);
    /**
     * Windup tick-mark sprites; the key carries the accent color bucket rather than the skill
     * type.
     */
    private final Map<String, BufferedImage> windupCueCache =
            new BoundedCache<>("enemyWindupCueCache", 384, 4L * MEGAPIXEL);
    /**
     * Depletion shading sprites keyed by shape, side count, size, elite and bucketed missing
     * height, with no color in the key.
     */
    private final Map<DepletionKey, BufferedImage> depletionCache =
            new BoundedCache<>("enemyDepletionCache", 384, 4L * MEGAPIXEL);
    /**
     * Hit flash sprites keyed by shape, size, elite, flash color bucket, intensity step and pose
     * state.
     */
    private final Map<String, BufferedImage> hitFlashCache =
            new BoundedCache<>("enemyHitFlashCache", 384, 4L * MEGAPIXEL);
    /**
     * Counts lookups in the body, role, combined, health bar and depletion caches only; status,
     * label, aura, windup, flash and rotated-role lookups are not counted.
     */
    private long primaryCacheLookups;
    private long primaryCacheHits;
    /**
     * Counts only nonzero rotation buckets, because bucket 0 returns the unrotated body before the
     * counter is touched.
     */
    private long rotatedBodyLookups;
    private long rotatedBodyHits;
    /**
     * When true, status overlays are drawn only for the selected enemy, and labels only for the
     * selected enemy or minibosses; it stays false until prepareReadability runs.
     */
    private boolean crowdReadability;

    /**
     * Sets the crowd flag for the following drawEnemy calls from the actor count, using the
     * threshold in EnemyStatusIndicatorRenderer.crowded.
     */
    void prepareReadability(int actorCount) {
        crowdReadability = EnemyStatusIndicatorRenderer.crowded(actorCount);
    }

    /**
     * Reports hits over lookups, e.g. "EnemyRender cache 90/100 pose 40/50"; no method here resets
     * the counters, so the ratios cover everything since construction, prewarming included.
     */
    String profilerText() {
        return "EnemyRender cache " + primaryCacheHits + "/" + primaryCacheLookups
                + " pose " + rotatedBodyHits + "/" + rotatedBodyLookups;
    }

    /**
     * camX and camY turn world coordinates into screen coordinates, playerX and playerY only aim
     * the charger glyph, hitColor is the base body color, and stats may be null, in which case
     * nothing is counted.
     */
    void drawEnemy(Graphics2D g, Enemy enemy, double camX, double camY, boolean selected, double playerX, double playerY, long tick, boolean lowDetail, int thinningLevel, Color hitColor, Color hitFlashColor, boolean personalFocus, boolean showHealth, DrawStats stats) {
        // Screen-space center of the enemy, used by every overlay and sprite placement below.
        double sx = enemy.x - camX;
        double sy = enemy.y - camY;
        // While a silhouette is active the real body is still drawn, but selection is forced off
        // and most overlays are skipped, so decoys and the true body look alike.
        boolean silhouette = enemy.silhouetteState != null && enemy.silhouetteState.active;
        if (silhouette) {
            selected = false;
        }
        if (stats != null) {
            stats.recordEnemy();
        }
        // Focused enemies have their body color pulled 58% toward a fixed dark color before any
        // warning tint is added.
        Color bodyColor = personalFocus ? blend(hitColor, new Color(34, 20, 48), 0.58) : hitColor;
        // Timers normalized to a nominal full value; spawnTimer 18 gives 1.0 and hurtTimer 6 gives
        // 0.5, and neither is clamped, so longer timers exceed 1.
        double spawnPhase = enemy.spawnTimer / 18.0;
        double hurtPulse = enemy.hurtTimer / 12.0;
        // The windup value from attackPresentation drives the telegraph test, the warning
        // progress, the active-skill flag and the reach deformation below.
        int skillTelegraph = enemy.attackPresentation.windup(enemy.skillWindup);
        double warningPulse = enemy.attackPresentation.progress(skillTelegraph);
        long animationTick = AccessibilitySettings.animationTick(tick);
        double motionScale = AccessibilitySettings.motionIntensity();
        boolean activeSkill = enemy.attackPresentation.active(skillTelegraph);
        // Breathing wobble: zero while a skill is active, otherwise a sine whose speed and
        // amplitude grow with warningPulse; at warningPulse 0 and full motion it swings by ±0.035,
        // and at warningPulse 1 by ±0.135.
        double pulse = (activeSkill ? 0.0 : 1.0) * Math.sin(animationTick * (0.12 + warningPulse * 0.5) + enemy.wobbleSeed) * (0.035 + warningPulse * 0.1) * motionScale;
        // The warning tint blends 45% toward a pale warm color at the start of a windup and up to
        // 80% at full progress.
        if (warningPulse > 0.0) {
            bodyColor = blend(bodyColor, new Color(255, 235, 160), 0.45 + warningPulse * 0.35);
        }
        // Squash and stretch; the pulse widens x while narrowing y, so a hurtPulse of 1 adds 0.22
        // to scaleX and removes 0.16 from scaleY, while a spawnPhase of 1 gives -0.18 and +0.32.
        double scaleX = 1.0 + pulse + hurtPulse * 0.22 - spawnPhase * 0.18;
        double scaleY = 1.0 - pulse - hurtPulse * 0.16 + spawnPhase * 0.32;
        // An enemy counts as acting only while tracking, not stunned, done spawning and with no
        // skill active; acting enemies get a small extra horizontal stretch at a faster sine.
        boolean enemyActing = !activeSkill && enemy.trackingTimer > 0 && enemy.stunTimer <= 0 && enemy.spawnTimer <= 0;
        double enemyActingPulse = enemyActing ? Math.sin(animationTick * 0.30 + enemy.wobbleSeed) : 0.0;
        scaleX += enemyActing ? (0.055 + enemyActingPulse * 0.015) * motionScale : 0.0;
        scaleY += enemyActing ? -(0.035 + enemyActingPulse * 0.01) * motionScale : 0.0;
        // Pose state for sprite keys: 2 when acting and not hurt, else 1 when telegraphing, else
        // 0; sprite builders divide it by 3, giving morphology frames 0, 1/3 and 2/3.
        int combinedState = enemyActing && enemy.hurtTimer <= 0 ? 2 : skillTelegraph > 0 ? 1 : 0;
        // In low detail an enemy of size 92 or more counts as large; otherwise it needs size 112,
        // so a size-100 enemy is large only in low detail.
        boolean largeActor = enemy.size >= 92 && (lowDetail || enemy.size >= 112);
        boolean tesseraGuardAura = enemy.tesseraGuard && enemy.size >= 88 && (lowDetail || enemy.size >= 112);
        // A low-detail, non-elite guard that is idle, unhurt and unselected is quiet, and its aura
        // is then limited to the crowd sampling in shouldDrawTesseraCrowdAura.
        boolean personalQuietGuard = lowDetail && enemy.tesseraGuard && !enemy.elite
                && skillTelegraph <= 0 && enemy.hurtTimer <= 0 && !selected;
        // Spectacle actors skip pressure particles and caster motes and use the quiet role-glyph
        // variant in silhouette decoys.
        boolean spectacle = largeActor || tesseraGuardAura;
        // Parsed as (lowDetail && !elite) || largeActor || tesseraGuardAura; it chooses the
        // compact guard aura sprite.
        boolean blockingOverlay = lowDetail && !enemy.elite || largeActor || tesseraGuardAura;
        boolean hitOrTelegraph = selected || enemy.hurtTimer > 0 || skillTelegraph > 0;
        // Windup reach stretches along x and compresses y by 65% of the same amount, scaled by the
        // accessibility motion setting.
        double animatedReach = enemy.attackPresentation.deformation(skillTelegraph) * motionScale;
        scaleX += animatedReach;
        scaleY -= animatedReach * 0.65;
        // Selected, hurt or skill-active enemies are never drawn from baked poses, so their
        // per-frame scaling stays visible.
        boolean uniqueActor = selected || enemy.hurtTimer > 0 || activeSkill;
        // Thinning level 2 starts sampling overlays per enemy, and level 3 also drops ambient
        // statuses and allows baked poses at full detail.
        boolean thinned = thinningLevel >= 2;
        boolean heavilyThinned = thinningLevel >= 3;
        // Quiet ordinary actors use cached poses instead of per-frame scaling.
        boolean bakedPose = (lowDetail || heavilyThinned) && !uniqueActor && enemy.minibossKind == MinibossKind.NONE;
        // Parsed as !lowDetail || uniqueActor || (elite && !thinned); it gates the ambient
        // pressure, caster and status overlays.
        boolean ambientOverlay = !lowDetail || uniqueActor || enemy.elite && !thinned;
        // Pressure particles are drawn only for elites or enemies with a non-blank prefix, and
        // prewarmEnemySprites prewarms the pressure aura under the same test.
        if (!silhouette && !spectacle && ambientOverlay && (enemy.elite || !enemy.prefix.isBlank())) {
            drawEnemyPressureParticles(g, enemy, sx, sy, bodyColor, tick, lowDetail);
            if (stats != null) {
                stats.recordOverlay();
            }
        }
        // Guard auras survive heavy thinning only when selected, hurt or telegraphing, and quiet
        // guards keep them only when not thinned and picked by the one-in-three crowd hash.
        boolean tesseraOverlay = enemy.tesseraGuard && (!heavilyThinned || hitOrTelegraph)
                && (!personalQuietGuard || !thinned && shouldDrawTesseraCrowdAura(enemy));
        // Once thinned, an aura with no hit or telegraph still shows for the quarter of enemies
        // chosen by hash channel 0.
        if (!silhouette && tesseraOverlay && (!thinned || hitOrTelegraph || shouldDrawThinnedActorOverlay(enemy, 0))) {
            drawTesseraGuardAura(g, enemy, sx, sy, bodyColor, tick, blockingOverlay, lowDetail);
            if (stats != null) {
                stats.recordOverlay();
            }
        }
        // Caster motes appear while the skill cooldown is below 35, signalling that a cast is
        // close.
        if (!silhouette && !spectacle && ambientOverlay && enemy.caster && enemy.skillCooldown < 35) {
            drawCasterReadyMotes(g, enemy, sx, sy, tick);
            if (stats != null) {
                stats.recordOverlay();
            }
        }
        // The windup cue is drawn before the body, so the body sprites cover its center.
        if (!silhouette && skillTelegraph > 0) {
            drawEnemyWindupCue(g, enemy, sx, sy, tick, warningPulse, lowDetail);
            if (stats != null) {
                stats.recordOverlay();
            }
        }
        if (selected) {
            drawEnemySelectionIndicator(g, enemy, sx, sy, tick);
            if (stats != null) {
                stats.recordOverlay();
            }
        }
        // In a crowd only the selected enemy keeps status rings; otherwise the checks below
        // decide.
        boolean statusOverlay = !crowdReadability || selected;
        // Statuses show for ambient, not heavily thinned enemies that pass hash channel 1 when
        // thinned, and always for hit, telegraphing or stunned ones; at full detail, 10 or more
        // viral stacks also force them.
        if (!silhouette && statusOverlay && (ambientOverlay && !heavilyThinned
                && (!thinned || shouldDrawThinnedActorOverlay(enemy, 1)) || hitOrTelegraph || enemy.stunTimer > 0
                || !lowDetail && enemy.viralStatus.stacks >= 10)) {
            drawEnemyStatuses(g, enemy, sx, sy, tick, lowDetail);
            if (stats != null) {
                stats.recordOverlay();
            }
        }
        // Pentagons add a visible rocking of 1.8 times the wobble pulse on top of the motion
        // angle.
        double bodyRotation = EnemyMotionDynamics.renderAngle(enemy)
                + (enemy.visualSides == 5 ? pulse * 1.8 : 0.0);
        // Only enemies whose canonical role is CHARGER turn their glyph toward the player, using
        // atan2 of the player offset; every other role glyph stays at angle 0.
        double roleRotation = canonicalEnemyRole(enemy) == EnemyRole.CHARGER
                ? Math.atan2(playerY - enemy.y, playerX - enemy.x) : 0.0;
        // The contrast outline is drawn from the collision pose before the body sprites, so the
        // sprites paint over its inner part.
        CombatContrastRenderer.drawActorOutline(g, enemy.x, enemy.y, EnemyCollisionPose.radius(enemy), EnemyCollisionPose.sides(enemy), EnemyMotionDynamics.renderAngle(enemy), camX, camY, bodyColor, enemy.elite || enemy.minibossKind != MinibossKind.NONE);
        // Decoys are drawn before the true body, so the true body appears on top wherever they
        // overlap.
        if (silhouette) {
            drawSilhouetteDecoys(g, enemy, camX, camY, tick, bodyColor, spectacle, combinedState, scaleX, scaleY, bodyRotation);
        }
        // Baked poses are drawn without the squash, stretch and reach scaling computed above; only
        // rotation is kept.
        if (bakedPose) {
            if (enemy.visualSides == 5) {
                // Pentagons keep continuous body rotation; other bodies use the baked 16-step rotation buckets.
                drawCenteredImage(g, enemyBodyImage(enemy, bodyColor, combinedState), sx, sy, 1.0, 1.0, bodyRotation);
            } else {
                // Other shapes snap their rotation to a 16-step bucket and reuse a pre-rotated
                // sprite, drawn at rounded pixel positions.
                drawCenteredImageFast(g, rotatedEnemyBodyImage(enemy, bodyColor, combinedState,
                        ActorCollisionGeometry.rotationBucket(bodyRotation)), sx, sy);
            }
            // The role glyph is baked the same way, using its own rotation bucket.
            drawCenteredImageFast(g, rotatedEnemyRoleImage(enemy, bodyColor, spectacle,
                    combinedState, ActorCollisionGeometry.rotationBucket(roleRotation)), sx, sy);
        } else {
            // The full path transforms body and role with the same scale, but each with its own
            // rotation.
            drawCenteredImage(g, enemyBodyImage(enemy, bodyColor, combinedState), sx, sy, scaleX, scaleY, bodyRotation);
            drawCenteredImage(g, enemyRoleImage(enemy, bodyColor, spectacle, combinedState), sx, sy, scaleX, scaleY, roleRotation);
        }
        // The hit flash follows the body's scale and rotation so it lines up with the silhouette,
        // and it is drawn for silhouettes too.
        drawEnemyHitFlash(g, enemy, sx, sy, scaleX, scaleY, bodyRotation, hitFlashColor, combinedState);
        if (!silhouette) {
            // Depletion shading is drawn over the body and the hit flash; its lowDetail argument
            // is passed as the frame-morphology flag.
            drawEnemyColorDepletion(g, enemy, sx, sy, scaleX, scaleY, bodyRotation, lowDetail);
        }
        // In low detail the miniboss interior is drawn only when the miniboss is selected or hurt.
        if (enemy.minibossKind != MinibossKind.NONE && (!lowDetail || selected || enemy.hurtTimer > 0)) {
            drawMinibossInterior(g, enemy, sx, sy, tick);
            if (stats != null) {
                stats.recordOverlay();
            }
        }
        double shapePercent = enemy.shapePercent();
        // Wounded means hit, selected or telegraphing, or an elite below 92% shape, or any enemy
        // below 72%; e.g. a non-elite at 0.80 is not wounded, so its bar hides in low detail.
        boolean wounded = hitOrTelegraph || enemy.elite && shapePercent < 0.92 || shapePercent < 0.72;
        if (showHealth && !silhouette && (!lowDetail || wounded)) {
            BufferedImage healthBar = enemyHealthBarImage(enemy.size, shapePercent, enemy.elite);
            // The bar is centered on sx and sits 10 px above the top edge, taking size/2 as the
            // half-height.
            g.drawImage(healthBar, (int) Math.round(sx - healthBar.getWidth() / 2.0), (int) Math.round(sy - enemy.size / 2.0 - 10.0), null);
            if (stats != null) {
                stats.recordOverlay();
            }
        }
        // Labels need to be readable in the crowd (not crowded, selected or a miniboss) and to
        // pass the detail test (full detail, selected or hurt).
        boolean showExactLabel = !silhouette && (!crowdReadability || selected
                || enemy.miniboss) && (!lowDetail || selected || enemy.hurtTimer > 0);
        // A prefix label takes precedence; otherwise elites show only their role label.
        if (showExactLabel && !enemy.prefix.isBlank()) {
            // The label box is 104 px wide centered on sx, so its left edge is sx - 52; y is 16 px
            // above the top edge and drawEnemyLabel lifts the image by its baseline.
            drawEnemyLabel(g, enemy.prefix + " " + enemy.role.label, (int) (sy - enemy.size / 2.0 - 16.0), new Color(236, 229, 214), (int) (sx - 52.0), 104);
            if (stats != null) {
                stats.recordOverlay();
            }
        } else if (showExactLabel && enemy.elite) {
            drawEnemyLabel(g, enemy.role.label, (int) (sy - enemy.size / 2.0 - 16.0), new Color(236, 229, 214), (int) (sx - 52.0), 104);
            if (stats != null) {
                stats.recordOverlay();
            }
        }
    }

    /**
     * Draws a dashed tell line from each silhouette position toward its animated target, then a
     * copy of the composite sprite at every position except the true index.
     */
    private void drawSilhouetteDecoys(Graphics2D g, Enemy enemy, double camX, double camY, long tick, Color bodyColor, boolean reducedDetail, int stateKey, double scaleX, double scaleY, double bodyRotation) {
        EnemySilhouetteState state = enemy.silhouetteState;
        if (state == null || !state.active) {
            return;
        }
        // Dashes of 4 px on and 7 px off, at a thin round-capped width, shared by every tell line
        // in the loop.
        g.setStroke(new BasicStroke(1.1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f, new float[] { 4.0f, 7.0f }, 0.0f));
        for (int i = 0; i < state.x.length; i++) {
            double targetX = state.tellTargetX(i, tick);
            double targetY = state.tellTargetY(i, tick);
            double tx = targetX - state.x[i];
            double ty = targetY - state.y[i];
            // The length is floored at 1 so the direction division below stays finite when a
            // position already sits on its target.
            double length = Math.max(1.0, Math.hypot(tx, ty));
            // Lines start outside the body at 0.34 of the size; for size 60 and a target 200 px
            // away the end is 20.4 + min(58, 26 + 15) * strength, with strength swinging between
            // 0.76 and 1.00.
            double start = enemy.size * 0.34;
            double strength = 0.88 + Math.sin(tick * 0.08 + i * 0.73) * 0.12;
            double end = start + Math.min(58.0, 26.0 + length * 0.075) * strength;
            g.setColor(new Color(185, 174, 235, 54));
            g.drawLine((int) Math.round(state.x[i] - camX + tx / length * start), (int) Math.round(state.y[i] - camY + ty / length * start), (int) Math.round(state.x[i] - camX + tx / length * end), (int) Math.round(state.y[i] - camY + ty / length * end));
        }
        // One composite image is built or fetched once and reused for every decoy position.
        BufferedImage combined = combinedEnemyImage(enemy, bodyColor, reducedDetail, stateKey);
        for (int i = 0; i < state.x.length; i++) {
            // The true index is skipped here; drawEnemy draws the real body itself after this
            // method returns.
            if (i != state.trueIndex) {
                double sx = state.x[i] - camX;
                double sy = state.y[i] - camY;
                drawCenteredImage(g, combined, sx, sy, scaleX, scaleY, bodyRotation);
                // The interior call draws nothing for enemies that are not a known miniboss kind
                // and not seven-sided.
                drawMinibossInterior(g, enemy, sx, sy, tick);
            }
        }
    }

    /**
     * Picks one interior pattern: the named miniboss kinds first, then any seven-sided body; other
     * enemies get nothing.
     */
    private void drawMinibossInterior(Graphics2D g, Enemy enemy, double sx, double sy, long tick) {
        if (enemy.minibossKind == MinibossKind.HEXAGONE) {
            double pulse = tick * 0.075 + enemy.wobbleSeed;
            int triangles = 6;
            g.setStroke(new BasicStroke(Math.max(1.4f, enemy.size / 34.0f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            for (int i = 0; i < triangles; i++) {
                double centerAngle = pulse + i * Math.PI * 2.0 / triangles;
                // Each of the 6 strokes cycles its phase from 0 to 1 about every 56 ticks (1 /
                // 0.018), offset by one sixth per stroke.
                double phase = (tick * 0.018 + i / (double) triangles) % 1.0;
                // Over one phase cycle the near end moves inward from 0.34 to 0.21 of the size
                // while the far end grows from 0.07 to 0.12 and the alpha fades from 150, floored
                // at 30.
                double near = enemy.size * (0.34 - phase * 0.13);
                double far = enemy.size * (0.07 + phase * 0.05);
                int alpha = (int) Math.round(150.0 * (1.0 - phase));
                g.setColor(new Color(218, 174, 255, Math.max(30, alpha)));
                g.drawLine((int) Math.round(sx + Math.cos(centerAngle) * near), (int) Math.round(sy + Math.sin(centerAngle) * near), (int) Math.round(sx + Math.cos(centerAngle + 0.55) * far), (int) Math.round(sy + Math.sin(centerAngle + 0.55) * far));
            }
            g.setColor(new Color(9, 2, 18, 170));
            // The dark core is a seventh of the size but never under 6 px.
            int core = Math.max(6, enemy.size / 7);
            g.fillOval((int) Math.round(sx - core / 2.0), (int) Math.round(sy - core / 2.0), core, core);
            return;
        }
        if (enemy.minibossKind == MinibossKind.TRAP_A_ZOID) {
            g.setStroke(new BasicStroke(Math.max(1.0f, enemy.size / 42.0f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(new Color(156, 216, 142, 135));
            // Seven slanted lines spaced max(5, size/12) apart; the cast binds before the
            // division, so the offset steps through 0 to 5 px and repeats every 18 ticks.
            int half = enemy.size / 3;
            for (int i = -3; i <= 3; i++) {
                int x = i * Math.max(5, enemy.size / 12) + (int) (tick % 18L) / 3;
                g.drawLine((int) Math.round(sx - half + x), (int) Math.round(sy - half), (int) Math.round(sx - half + x + enemy.size / 5.0), (int) Math.round(sy + half));
            }
            return;
        }
        // Seven spokes from 0.12 to 0.30 of the size, each skewed by 0.2 radians, turn slowly
        // around a dark core at least 5 px wide.
        if (enemy.visualSides == 7) {
            double pulse = tick * 0.028 + enemy.wobbleSeed;
            double rOuter = enemy.size * 0.30;
            double rInner = enemy.size * 0.12;
            g.setStroke(new BasicStroke(Math.max(1.0f, enemy.size / 46.0f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            for (int i = 0; i < 7; i++) {
                double angle = pulse + i * Math.PI * 2.0 / 7.0;
                g.setColor(new Color(216, 208, 255, 104));
                g.drawLine((int) Math.round(sx + Math.cos(angle) * rInner), (int) Math.round(sy + Math.sin(angle) * rInner), (int) Math.round(sx + Math.cos(angle + 0.2) * rOuter), (int) Math.round(sy + Math.sin(angle + 0.2) * rOuter));
            }
            int core = Math.max(5, enemy.size / 9);
            g.setColor(new Color(24, 21, 45, 190));
            g.fillOval((int) Math.round(sx - core / 2.0), (int) Math.round(sy - core / 2.0), core, core);
        }
    }

    /**
     * Builds in advance the sprites drawEnemy is likely to request for this enemy, deriving the
     * body color with the same personal-focus blend drawEnemy uses first.
     */
    void prewarmEnemySprites(Enemy enemy, Color hitColor, Color hitFlashColor, boolean personalFocus) {
        Color bodyColor = personalFocus ? blend(hitColor, new Color(34, 20, 48), 0.58) : hitColor;
        enemyBodyImage(enemy, bodyColor);
        enemyRoleImage(enemy, bodyColor, false);
        enemyBodyImage(enemy, bodyColor, 2);
        enemyRoleImage(enemy, bodyColor, false, 2);
        // The role test here reads enemy.role directly, not the canonical role that small enemies
        // get.
        if (enemy.role != EnemyRole.CHARGER) {
            combinedEnemyImage(enemy, bodyColor, false);
            combinedEnemyImage(enemy, bodyColor, false, 2);
        }
        // Quiet-frame role sprites are warmed for enemies of size 76 or more and for guards, which
        // can reach the spectacle path in drawEnemy.
        if (enemy.size >= 76 || enemy.tesseraGuard) {
            enemyRoleImage(enemy, bodyColor, true);
            if (enemy.role != EnemyRole.CHARGER) {
                combinedEnemyImage(enemy, bodyColor, true);
            }
        }
        // All 17 fill steps, from 0/16 to 16/16, matching the buckets enemyHealthBarImage
        // produces.
        for (int i = 0; i <= 16; i++) {
            enemyHealthBarImage(enemy.size, i / 16.0, enemy.elite);
        }
        // Warms small missing heights up to 12 px; for size 40, i runs 2, 4, ..., 12, and i / 40
        // maps back to about i pixels missing.
        int depletionSize = canonicalEnemySize(enemy);
        for (int i = 2; i <= Math.min(12, depletionSize); i += 2) {
            enemyDepletionImage(enemy, i / (double) depletionSize);
        }
        // Quarter, half and three-quarter depletion cover the larger missing heights that are
        // reached most.
        enemyDepletionImage(enemy, 0.25);
        enemyDepletionImage(enemy, 0.50);
        enemyDepletionImage(enemy, 0.75);
        prewarmEnemyHitFlash(enemy, hitFlashColor);
        if (!enemy.prefix.isBlank()) {
            enemyLabelImage(enemy.prefix + " " + enemy.role.label, new Color(236, 229, 214), 104);
        } else if (enemy.elite) {
            enemyLabelImage(enemy.role.label, new Color(236, 229, 214), 104);
        }
        // Status sprites are warmed at animation frame 0 only; 8 venom stacks fall in the 10-stack
        // bucket, in both full and reduced form.
        statusSprite("slow", enemy.size, 0, 0, false);
        statusSprite("sunder", enemy.size, 0, 0, false);
        statusSprite("mark", enemy.size, 0, 0, false);
        statusSprite("stun", enemy.size, 0, 0, false);
        statusSprite("venom", enemy.size, 8, 0, false);
        statusSprite("venom", enemy.size, 8, 0, true);
        prewarmWindupSprites(enemy, bodyColor);
        // Pressure and guard auras are warmed under the same enemy tests drawEnemy applies before
        // drawing them.
        if (enemy.elite || !enemy.prefix.isBlank()) {
            prewarmPressureAura(enemy, bodyColor);
        }
        if (enemy.tesseraGuard) {
            prewarmTesseraAura(enemy, bodyColor);
        }
    }

    /**
     * Warms all 9 pairs of pose state (0 to 2) and flash intensity step (0 to 2).
     */
    private void prewarmEnemyHitFlash(Enemy enemy, Color hitFlashColor) {
        for (int combinedState = 0; combinedState <= 2; combinedState++) {
            for (int intensity = 0; intensity < 3; intensity++) {
                enemyHitFlashSprite(enemy, hitFlashColor, intensity, combinedState);
            }
        }
    }

    /**
     * Six animated frames plus the single low-detail frame 0 that drawEnemyPressureParticles
     * requests in low detail.
     */
    void prewarmPressureAura(Enemy enemy, Color bodyColor) {
        for (int frame = 0; frame < 6; frame++) {
            pressureAuraSprite(enemy.size, enemy.role, enemy.elite, bodyColor, false, frame);
        }
        pressureAuraSprite(enemy.size, enemy.role, enemy.elite, bodyColor, true, 0);
    }

    /**
     * Warms the 12 full frames and the 3 compact low-detail frames; the other compact and
     * low-detail mixes are built on first draw.
     */
    void prewarmTesseraAura(Enemy enemy, Color bodyColor) {
        for (int frame = 0; frame < 12; frame++) {
            tesseraAuraSprite(enemy.size, enemy.elite, bodyColor, false, false, frame);
        }
        for (int frame = 0; frame < 3; frame++) {
            tesseraAuraSprite(enemy.size, enemy.elite, bodyColor, true, true, frame);
        }
    }

    /**
     * Warms windup cues for skill types 0, 1, 2, 3 and 6 at all four steps, in full and reduced
     * form.
     */
    private void prewarmWindupSprites(Enemy enemy, Color bodyColor) {
        for (int type : new int[] { 0, 1, 2, 3, 6 }) {
            for (int stage = 1; stage <= 4; stage++) {
                windupCueSprite(enemy, type, stage, false);
                windupCueSprite(enemy, type, stage, true);
            }
        }
        // Warms warning-tinted bodies at blends 0.53, 0.61 and 0.69, which fall inside drawEnemy's
        // 0.45 to 0.80 tint range.
        for (int stage = 1; stage <= 3; stage++) {
            Color colorState = blend(bodyColor, new Color(255, 235, 160), 0.45 + stage * 0.08);
            enemyBodyImage(enemy, colorState);
            enemyRoleImage(enemy, colorState, false);
            if (enemy.role != EnemyRole.CHARGER) {
                combinedEnemyImage(enemy, colorState, false);
            }
        }
    }

    /**
     * Shortcut for the resting pose state 0.
     */
    private BufferedImage enemyBodyImage(Enemy enemy, Color bodyColor) {
        return enemyBodyImage(enemy, bodyColor, 0);
    }

    /**
     * The cache key, not the raw color, decides reuse, so nearby body colors that snap to the same
     * canonical color and bucket share one sprite.
     */
    private BufferedImage enemyBodyImage(Enemy enemy, Color bodyColor, int combinedState) {
        int enemySize = canonicalEnemySize(enemy);
        Color color = canonicalEnemyColor(enemy, bodyColor);
        boolean physicalShadow = usesPhysicalBodyShadow(enemy);
        BodyKey key = bodyKey(enemy, bodyColor, combinedState);
        BufferedImage cached = bodyCache.get(key);
        primaryCacheLookups++;
        if (cached != null) {
            primaryCacheHits++;
            return cached;
        }

        // Padding of at least 12 px or a quarter of the size leaves room for the shadow and
        // strokes; size 48 gives pad 12, a 72 by 72 image and center 36.
        int pad = Math.max(12, enemySize / 4);
        int imageSize = enemySize + pad * 2;
        double center = imageSize / 2.0;
        BufferedImage image = RenderImageFactory.translucent(imageSize, imageSize, "EnemyDrawRenderer");
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Shape body = enemySilhouette(enemy, center, center, enemySize, enemySize, 0.0, combinedState / 3.0);
        Color hi = blend(color, Color.WHITE, 0.16);
        Color lo = blend(color, Color.BLACK, 0.50);
        // The shadow copy is offset 4 px right and 5 px down and filled first, so the body paints
        // over most of it.
        if (physicalShadow) {
            g.setColor(new Color(0, 0, 0, 86));
            g.fill(enemySilhouette(enemy, center + 4.0, center + 5.0, enemySize, enemySize, 0.0, combinedState / 3.0));
        }
        // A diagonal gradient runs from a lightened top-left corner to a darkened bottom-right
        // corner of the body box.
        g.setPaint(new GradientPaint((float) (center - enemySize / 2.0), (float) (center - enemySize / 2.0), hi, (float) (center + enemySize / 2.0), (float) (center + enemySize / 2.0), lo));
        g.fill(body);
        // A darker inner fill inset by max(8, size/5); size 48 gives an inner shape of 40.
        Shape inner = enemySilhouette(enemy, center, center, Math.max(6, enemySize - Math.max(8, enemySize / 5)), Math.max(6, enemySize - Math.max(8, enemySize / 5)), 0.0, combinedState / 3.0);
        g.setColor(new Color(3, 6, 9, enemy.elite ? 54 : 44));
        g.fill(inner);
        // Affix detail is drawn over the fills but under both outline strokes.
        EnemyAffixMorphologyRenderer.draw(g, enemy, body, center, center, enemySize, color);
        // A dark outer stroke is drawn first, then a lighter rim over the same path, so the rim
        // sits on the dark edge.
        g.setColor(new Color(1, 3, 6, enemy.elite ? 242 : 226));
        g.setStroke(new BasicStroke(EnemyReadabilityProfile.outerStroke(enemySize, enemy.elite), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(body);
        Color rim = blend(color, Color.WHITE, enemy.elite ? 0.72 : 0.57);
        g.setColor(new Color(rim.getRed(), rim.getGreen(), rim.getBlue(), enemy.elite ? 226 : 196));
        g.setStroke(new BasicStroke(EnemyReadabilityProfile.innerStroke(enemySize, enemy.elite), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(body);
        g.setColor(new Color(0, 0, 0, 62));
        g.setStroke(new BasicStroke(1.0f));
        // A faint inner contour inset by max(5, size/8) on each side; size 48 gives a 36 px shape.
        int darkInset = Math.max(5, enemySize / 8);
        g.draw(enemySilhouette(enemy, center, center, Math.max(6, enemySize - darkInset * 2), Math.max(6, enemySize - darkInset * 2), 0.0, combinedState / 3.0));
        g.dispose();
        bodyCache.put(key, image);
        return image;
    }

    /**
     * Returns a copy of the body sprite rotated to a 16-step bucket, building it once per body key
     * and bucket.
     */
    private BufferedImage rotatedEnemyBodyImage(
            Enemy enemy,
            Color bodyColor,
            int combinedState,
            int rotationBucket
    ) {
        // floorMod keeps buckets in 0..15 even for negative input, e.g. -1 becomes 15.
        int normalized = Math.floorMod(rotationBucket, 16);
        BufferedImage source = enemyBodyImage(enemy, bodyColor, combinedState);
        // Bucket 0 needs no rotation, so the shared unrotated sprite comes back uncounted.
        if (normalized == 0) {
            return source;
        }
        // The key wraps the same BodyKey as the unrotated cache, so rotated and unrotated sprites
        // always agree on what they depict.
        RotatedBodyKey rotatedKey = new RotatedBodyKey(
                bodyKey(enemy, bodyColor, combinedState),
                normalized
        );
        rotatedBodyLookups++;
        BufferedImage cached = rotatedBodyCache.get(rotatedKey);
        if (cached != null) {
            rotatedBodyHits++;
            return cached;
        }
        // Same canvas as the source; because the pad is at least a quarter of the size, the
        // half-width is at least 0.75 size, enough for a square body's corners (0.707 size from
        // center) at any angle.
        BufferedImage rotated = RenderImageFactory.translucent(
                source.getWidth(),
                source.getHeight(),
                "EnemyDrawRenderer"
        );
        Graphics2D g = rotated.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // Rotation is about the canvas center, so drawCenteredImageFast still centers the rotated
        // copy on the enemy.
        g.rotate(ActorCollisionGeometry.bucketAngle(normalized), rotated.getWidth() / 2.0, rotated.getHeight() / 2.0);
        g.drawImage(source, 0, 0, null);
        g.dispose();
        rotatedBodyCache.put(rotatedKey, rotated);
        return rotated;
    }

    /**
     * Same bucketing as rotatedEnemyRoleImage's body counterpart, but the key is built field by
     * field from the role inputs and lookups are not counted.
     */
    private BufferedImage rotatedEnemyRoleImage(
            Enemy enemy,
            Color bodyColor,
            boolean personalQuietFrame,
            int combinedState,
            int rotationBucket
    ) {
        int normalized = Math.floorMod(rotationBucket, 16);
        BufferedImage source = enemyRoleImage(enemy, bodyColor, personalQuietFrame, combinedState);
        if (normalized == 0) {
            return source;
        }
        RotatedRoleKey key = new RotatedRoleKey(
                enemy.shape,
                enemy.visualSides,
                enemy.minibossKind,
                canonicalEnemyRole(enemy),
                canonicalEnemySize(enemy),
                colorBucket(canonicalEnemyColor(enemy, bodyColor)),
                enemy.elite,
                personalQuietFrame,
                combinedState,
                normalized
        );
        BufferedImage cached = rotatedRoleCache.get(key);
        if (cached != null) {
            return cached;
        }
        BufferedImage rotated = RenderImageFactory.translucent(
                source.getWidth(),
                source.getHeight(),
                "EnemyDrawRenderer"
        );
        Graphics2D g = rotated.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.rotate(ActorCollisionGeometry.bucketAngle(normalized), rotated.getWidth() / 2.0, rotated.getHeight() / 2.0);
        g.drawImage(source, 0, 0, null);
        g.dispose();
        rotatedRoleCache.put(key, rotated);
        return rotated;
    }

    /**
     * Shared by the plain and rotated body caches so both derive identical keys from the same
     * enemy and color.
     */
    private BodyKey bodyKey(Enemy enemy, Color bodyColor, int combinedState) {
        int enemySize = canonicalEnemySize(enemy);
        Color color = canonicalEnemyColor(enemy, bodyColor);
        return new BodyKey(
                enemy.shape,
                enemy.visualSides,
                enemy.minibossKind,
                enemySize,
                colorBucket(color),
                enemy.elite,
                usesPhysicalBodyShadow(enemy),
                combinedState,
                EnemyAffixMorphologyRenderer.signature(enemy)
        );
    }

    /**
     * Elites and minibosses get the offset shadow; a null enemy returns false.
     */
    static boolean usesPhysicalBodyShadow(Enemy enemy) {
        return enemy != null && (enemy.elite || enemy.miniboss
                || enemy.minibossKind != MinibossKind.NONE);
    }

    /**
     * Nothing is drawn unless hitFlashTimer is positive.
     */
    private void drawEnemyHitFlash(Graphics2D g, Enemy enemy, double sx, double sy, double scaleX, double scaleY, double rotation, Color hitFlashColor, int combinedState) {
        if (enemy.hitFlashTimer <= 0) {
            return;
        }
        drawCenteredImage(g, enemyHitFlashSprite(enemy, hitFlashColor, combinedState), sx, sy, scaleX, scaleY, rotation);
    }

    private BufferedImage enemyHitFlashSprite(Enemy enemy, Color hitFlashColor, int combinedState) {
        // The timer minus 1, clamped to 0..4, maps to intensity 0 for timers 1 and 2, 1 for 3 and
        // 4, and 2 for 5 or more.
        int frame = Math.max(0, Math.min(4, enemy.hitFlashTimer - 1));
        return enemyHitFlashSprite(enemy, hitFlashColor, frame <= 1 ? 0 : frame <= 3 ? 1 : 2, combinedState);
    }

    /**
     * Builds the flash silhouette for one intensity step; every flash variant is keyed on the
     * flash color's bucket, not the body color.
     */
    private BufferedImage enemyHitFlashSprite(Enemy enemy, Color hitFlashColor, int intensity, int combinedState) {
        int enemySize = canonicalEnemySize(enemy);
        String key = "flash|" + enemy.shape + "|" + enemy.visualSides + "|" + enemy.minibossKind + "|" + enemySize + "|" + enemy.elite + "|" + colorBucket(hitFlashColor) + "|" + intensity + "|r=" + combinedState;
        BufferedImage cached = hitFlashCache.get(key);
        if (cached != null) {
            return cached;
        }
        // Intensity steps 0, 1 and 2 give alphas of 124, 176 and 228.
        int alpha = (int) Math.round(72.0 + (intensity + 1) / 3.0 * 156.0);
        int pad = Math.max(14, enemySize / 3);
        // The flash canvas is larger than the body sprite; size 48 gives pad 16 and ceil(80 *
        // 1.14) = 92, and centered drawing keeps the two aligned.
        int size = (int) Math.ceil((enemySize + pad * 2) * 1.14);
        int center = size / 2;
        int spriteWidth = enemySize;
        int spriteHeight = enemySize;
        Color flash = blend(hitFlashColor, Color.WHITE, 0.38);
        Color edge = blend(hitFlashColor, Color.WHITE, 0.74);
        BufferedImage image = RenderImageFactory.translucent(size, size, "EnemyDrawRenderer");
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Fill alpha is min(214, alpha) / 3, so 41, 58 and 71 across the three steps.
        g.setColor(new Color(flash.getRed(), flash.getGreen(), flash.getBlue(), Math.min(214, alpha) / 3));
        g.fill(enemySilhouette(enemy, center, center, spriteWidth, spriteHeight, 0.0, combinedState / 3.0));
        g.setStroke(new BasicStroke(Math.max(1.8f, enemySize / 18.0f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // Edge alpha is min(238, alpha + 28), giving 152, 204 and 238, on an outline 2 px larger
        // than the body.
        g.setColor(new Color(edge.getRed(), edge.getGreen(), edge.getBlue(), Math.min(238, alpha + 28)));
        g.draw(enemySilhouette(enemy, center, center, spriteWidth + 2, spriteHeight + 2, 0.0, combinedState / 3.0));
        g.dispose();
        hitFlashCache.put(key, image);
        return image;
    }

    /**
     * Shortcut for the resting pose state 0.
     */
    private BufferedImage enemyRoleImage(Enemy enemy, Color bodyColor, boolean personalFocus) {
        return enemyRoleImage(enemy, bodyColor, personalFocus, 0);
    }

    /**
     * Role morphology is painted first and unclipped; the glyph is then drawn twice, a wider dark
     * pass and a narrower colored pass on top.
     */
    private BufferedImage enemyRoleImage(Enemy enemy, Color bodyColor, boolean personalFocus, int combinedState) {
        int enemySize = canonicalEnemySize(enemy);
        Color color = canonicalEnemyColor(enemy, bodyColor);
        EnemyRole canonicalRole = canonicalEnemyRole(enemy);
        RoleKey key = new RoleKey(
                enemy.shape,
                enemy.visualSides,
                enemy.minibossKind,
                canonicalRole,
                enemySize,
                colorBucket(color),
                enemy.elite,
                personalFocus,
                combinedState
        );
        BufferedImage cached = roleCache.get(key);
        primaryCacheLookups++;
        if (cached != null) {
            primaryCacheHits++;
            return cached;
        }

        int pad = Math.max(14, enemySize / 4);
        int imageSize = enemySize + pad * 2;
        double center = imageSize / 2.0;
        BufferedImage image = RenderImageFactory.translucent(imageSize, imageSize, "EnemyDrawRenderer");
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The glyph color is the canonical color pulled 45% toward white for quiet frames and 50%
        // otherwise.
        Color role = blend(color, Color.WHITE, personalFocus ? 0.45 : 0.50);
        BasicStroke shadow = new BasicStroke(personalFocus ? 3.8f : enemy.elite ? 5.2f : 4.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        BasicStroke stroke = new BasicStroke(personalFocus ? 2.0f : enemy.elite ? 3.0f : 2.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        EnemyRoleMorphologyRenderer.draw(g, canonicalRole, center, center, enemySize,
                color, enemy.elite, personalFocus);
        // Normal frames clip the glyph to the body silhouette, while quiet frames let it extend
        // past the edge.
        if (!personalFocus) {
            g.setClip(enemySilhouette(enemy, center, center, enemySize, enemySize, 0.0, combinedState / 3.0));
        }
        g.setColor(new Color(5, 9, 12, personalFocus ? 62 : 78));
        g.setStroke(shadow);
        drawRoleGlyph(g, enemy, canonicalRole, center, center, enemySize, personalFocus);
        g.setColor(new Color(role.getRed(), role.getGreen(), role.getBlue(), personalFocus ? 126 : enemy.elite ? 148 : 114));
        g.setStroke(stroke);
        drawRoleGlyph(g, enemy, canonicalRole, center, center, enemySize, personalFocus);
        g.dispose();
        roleCache.put(key, image);
        return image;
    }

    /**
     * Shortcut for the resting pose state 0.
     */
    private BufferedImage combinedEnemyImage(Enemy enemy, Color bodyColor, boolean personalFocus) {
        return combinedEnemyImage(enemy, bodyColor, personalFocus, 0);
    }

    /**
     * Composites the body and role sprites for one pose state into a single image so each decoy
     * costs one draw.
     */
    private BufferedImage combinedEnemyImage(Enemy enemy, Color bodyColor, boolean personalFocus, int combinedState) {
        int enemySize = canonicalEnemySize(enemy);
        Color color = canonicalEnemyColor(enemy, bodyColor);
        EnemyRole canonicalRole = canonicalEnemyRole(enemy);
        CombinedKey key = new CombinedKey(
                enemy.shape,
                enemy.visualSides,
                enemy.minibossKind,
                canonicalRole,
                enemySize,
                colorBucket(color),
                enemy.elite,
                personalFocus,
                combinedState
        );
        BufferedImage cached = combinedEnemyCache.get(key);
        primaryCacheLookups++;
        if (cached != null) {
            primaryCacheHits++;
            return cached;
        }

        BufferedImage body = enemyBodyImage(enemy, color, combinedState);
        BufferedImage role = enemyRoleImage(enemy, color, personalFocus, combinedState);
        // Body and role canvases can differ; for size 40 the body pad is 12 (64 px) and the role
        // pad 14 (68 px), so the larger side is used and both are centered.
        int width = Math.max(body.getWidth(), role.getWidth());
        int height = Math.max(body.getHeight(), role.getHeight());
        BufferedImage image = RenderImageFactory.translucent(width, height, "EnemyDrawRenderer");
        Graphics2D g = image.createGraphics();
        int cx = width / 2;
        int cy = height / 2;
        g.drawImage(body, cx - body.getWidth() / 2, cy - body.getHeight() / 2, null);
        g.drawImage(role, cx - role.getWidth() / 2, cy - role.getHeight() / 2, null);
        g.dispose();
        combinedEnemyCache.put(key, image);
        return image;
    }

    /**
     * Fill rounds to sixteenths and is clamped to 0..16; 0.72 becomes 12 units, so a 48 px bar
     * fills 36 px.
     */
    private BufferedImage enemyHealthBarImage(int width, double healthPct, boolean elite) {
        int barWidth = enemySizeBucket(width);
        int fillUnits = Math.max(0, Math.min(16, (int) Math.round(healthPct * 16.0)));
        int fillWidth = (int) Math.round(barWidth * fillUnits / 16.0);
        HealthBarKey key = new HealthBarKey(barWidth, fillUnits, elite);
        BufferedImage cached = healthBarCache.get(key);
        primaryCacheLookups++;
        if (cached != null) {
            primaryCacheHits++;
            return cached;
        }
        // A dark 5 px track is drawn first and the fill is painted over its left part only when
        // the fill width is positive.
        BufferedImage image = RenderImageFactory.translucent(barWidth, 5, "EnemyDrawRenderer");
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(15, 20, 24));
        g.fillRect(0, 0, barWidth, 5);
        if (fillWidth > 0) {
            g.setColor(elite ? Rarity.RARE.color : new Color(231, 104, 73));
            g.fillRect(0, 0, fillWidth, 5);
        }
        g.dispose();
        healthBarCache.put(key, image);
        return image;
    }

    /**
     * Darkens the missing share of the body from the top down, using the body's translate, rotate
     * and scale, and restores the previous transform afterward.
     */
    private void drawEnemyColorDepletion(Graphics2D g, Enemy enemy, double x, double y, double scaleX, double scaleY, double rotation, boolean frameMorphology) {
        // Full-shape enemies return early, so no depletion sprite is looked up.
        double depleted = 1.0 - enemy.shapePercent();
        if (depleted <= 0.0) {
            return;
        }
        AffineTransform old = g.getTransform();
        g.translate(x, y);
        if (rotation != 0.0) {
            g.rotate(rotation);
        }
        g.scale(scaleX, scaleY);
        BufferedImage image = enemyDepletionImage(enemy, depleted, frameMorphology);
        g.drawImage(image, -image.getWidth() / 2, -image.getHeight() / 2, null);
        g.setTransform(old);
    }

    /**
     * Shortcut with the frame-morphology flag off.
     */
    private BufferedImage enemyDepletionImage(Enemy enemy, double depleted) {
        return enemyDepletionImage(enemy, depleted, false);
    }

    private BufferedImage enemyDepletionImage(Enemy enemy, double depleted, boolean frameMorphology) {
        int enemySize = canonicalEnemySize(enemy);
        // Missing height is clamped to 1..size; size 48 at 0.3 depleted gives round(14.4) = 14,
        // which the bucket keeps at 14.
        int missingHeight = Math.max(1, Math.min(enemySize, (int) Math.round(enemySize * depleted)));
        int renderHeight = depletionHeightBucket(missingHeight);
        // The key omits color, miniboss kind and pose, and the silhouette uses morphology frame 0,
        // so one sprite serves all of those.
        DepletionKey key = new DepletionKey(enemy.shape, enemy.visualSides, enemySize, enemy.elite, renderHeight);
        BufferedImage cached = depletionCache.get(key);
        primaryCacheLookups++;
        if (cached != null) {
            primaryCacheHits++;
            return cached;
        }

        int pad = Math.max(12, enemySize / 4);
        int imageSize = enemySize + pad * 2;
        double center = imageSize / 2.0;
        BufferedImage image = RenderImageFactory.translucent(imageSize, imageSize, "EnemyDrawRenderer");
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Clipping to the silhouette turns the rectangles and lines below into a shape-following
        // fill.
        Shape body = enemySilhouette(enemy, center, center, enemySize, enemySize, 0.0);
        g.setClip(body);
        int top = (int) Math.round(center - enemySize / 2.0);
        g.setColor(new Color(1, 3, 6, enemy.elite ? 166 : 146));
        // The rectangle overhangs by 4 px on the left, right and top, so only the clip shapes
        // those edges.
        g.fillRect((int) Math.round(center - enemySize / 2.0) - 4, top - 4, enemySize + 8, renderHeight + 5);
        g.setClip(body);
        int lower = top + renderHeight;
        g.setColor(new Color(255, 255, 255, enemy.elite ? 72 : 52));
        g.setStroke(new BasicStroke(enemy.elite ? 2.0f : 1.35f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // A light line marks the depletion boundary, inset 4 px from each side.
        g.drawLine((int) Math.round(center - enemySize / 2.0 + 4.0), lower, (int) Math.round(center + enemySize / 2.0 - 4.0), lower);
        // Past 58% depleted, a warm diagonal crack is added across the boundary.
        if (renderHeight > enemySize * 0.58) {
            g.setColor(new Color(255, 196, 96, enemy.elite ? 78 : 52));
            g.drawLine((int) Math.round(center - enemySize / 5.0), (int) Math.round(lower - enemySize / 6.0), (int) Math.round(center + enemySize / 10.0), (int) Math.round(lower + enemySize / 5.0));
        }
        g.dispose();
        depletionCache.put(key, image);
        return image;
    }

    // Depletion cache is bucketed by 2 pixels of missing height to bound cache entries.
    private int depletionHeightBucket(int missingHeight) {
        // Rounds to the nearest even height, e.g. 13 becomes 14 and 14 stays 14, and since callers
        // pass at least 1, the result is never below 2.
        int bucket = 2;
        return Math.max(1, ((missingHeight + bucket / 2) / bucket) * bucket);
    }

    /**
     * Uses the stroke and color the caller set; chargers get an arrowhead pointing along +x,
     * blockers vertical bars, and other roles a ring of small circles over a base line.
     */
    private void drawRoleGlyph(Graphics2D g, Enemy enemy, EnemyRole role, double sx, double sy, int size, boolean personalFocus) {
        // Glyph half-size is a quarter of the body but never below 7 px.
        int half = Math.max(7, size / 4);
        if (role == EnemyRole.CHARGER) {
            int x = (int) Math.round(sx + half);
            int y = (int) Math.round(sy);
            int backX1 = (int) Math.round(sx - half * 0.65);
            int backY1 = (int) Math.round(sy - half * 0.45);
            int backX2 = (int) Math.round(sx - half * 0.65);
            int backY2 = (int) Math.round(sy + half * 0.45);
            g.drawLine(x, y, backX1, backY1);
            g.drawLine(x, y, backX2, backY2);
            // Quiet frames keep only the two arrowhead strokes, without the lines back to the
            // center.
            if (!personalFocus) {
                g.drawLine(backX1, backY1, (int) sx, (int) sy);
                g.drawLine(backX2, backY2, (int) sx, (int) sy);
            }
        } else if (role == EnemyRole.BLOCKER) {
            if (personalFocus) {
                g.drawLine((int) Math.round(sx - half), (int) Math.round(sy), (int) Math.round(sx + half), (int) Math.round(sy));
                g.drawLine((int) Math.round(sx - half / 2.0), (int) Math.round(sy - half), (int) Math.round(sx - half / 2.0), (int) Math.round(sy + half));
                g.drawLine((int) Math.round(sx + half / 2.0), (int) Math.round(sy - half), (int) Math.round(sx + half / 2.0), (int) Math.round(sy + half));
                return;
            }
            // Bars split the body width evenly; size 48 with 3 bars gives span 24 and bars at sx -
            // 12, sx and sx + 12.
            int bars = enemy.elite ? 4 : 3;
            int span = size / 2;
            for (int i = 0; i < bars; i++) {
                int x = (int) Math.round(sx - span + (i + 1) * size / (double) (bars + 1));
                g.drawLine(x, (int) Math.round(sy - span), x, (int) Math.round(sy + span));
            }
            // The horizontal bar sets its own dark color and 5 px stroke, replacing the caller's
            // settings for the rest of the glyph pass.
            g.setColor(new Color(12, 18, 22, 58));
            g.setStroke(new BasicStroke(5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.drawLine((int) (sx - span), (int) sy, (int) (sx + span), (int) sy);
        } else {
            // Quiet frames draw a single circle; elites get 6 and others 4, placed at 0.26 of the
            // size from the center.
            int count = personalFocus ? 1 : enemy.elite ? 6 : 4;
            for (int i = 0; i < count; i++) {
                double angle = i * Math.PI * 2.0 / count;
                int x = (int) Math.round(sx + Math.cos(angle) * size * 0.26);
                int y = (int) Math.round(sy + Math.sin(angle) * size * 0.26);
                int dot = enemy.elite ? 7 : 5;
                g.drawOval(x - dot / 2, y - dot / 2, dot, dot);
            }
            g.drawLine((int) (sx - size * 0.30), (int) (sy + size * 0.18), (int) (sx + size * 0.30), (int) (sy + size * 0.18));
        }
    }

    /**
     * Skips the transform work when rotation is exactly 0 and both scales are within 0.001 of 1;
     * otherwise it transforms with bilinear filtering and restores the transform and any previous
     * interpolation hint.
     */
    private void drawCenteredImage(Graphics2D g, BufferedImage image, double sx, double sy, double scaleX, double scaleY, double rotation) {
        if (rotation == 0.0 && Math.abs(scaleX - 1.0) < 0.001 && Math.abs(scaleY - 1.0) < 0.001) {
            drawCenteredImageFast(g, image, sx, sy);
            return;
        }
        AffineTransform old = g.getTransform();
        Object oldInterpolation = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.translate(sx, sy);
        if (rotation != 0.0) {
            g.rotate(rotation);
        }
        g.scale(scaleX, scaleY);
        g.drawImage(image, -image.getWidth() / 2, -image.getHeight() / 2, null);
        g.setTransform(old);
        if (oldInterpolation != null) {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, oldInterpolation);
        }
    }

    /**
     * Centers the image at rounded integer coordinates, without scaling or rotation.
     */
    private void drawCenteredImageFast(Graphics2D g, BufferedImage image, double sx, double sy) {
        g.drawImage(image, (int) Math.round(sx - image.getWidth() / 2.0), (int) Math.round(sy - image.getHeight() / 2.0), null);
    }

    /**
     * Returns early when no status is active; otherwise rings are drawn one over another in the
     * order venom, slow, sunder, mark, stun.
     */
    private void drawEnemyStatuses(Graphics2D g, Enemy enemy, double sx, double sy, long tick, boolean lowDetail) {
        if (enemy.slowTimer <= 0 && enemy.sunderTimer <= 0 && enemy.markTimer <= 0 && enemy.stunTimer <= 0 && enemy.viralStatus.stacks <= 0) {
            return;
        }
        if (enemy.viralStatus.stacks > 0) {
            // Venom steps one of 12 frames every 6 ticks, stays on frame 0 in low detail, and is
            // capped at 20 stacks.
            int animationBucket = lowDetail ? 0 : Math.floorMod(tick / 6L, 12);
            drawStatusSprite(g, statusSprite("venom", enemy.size, Math.min(20, enemy.viralStatus.stacks), animationBucket, lowDetail), sx, sy);
        }
        if (enemy.slowTimer > 0) {
            drawStatusSprite(g, statusSprite("slow", enemy.size, 0, 0, lowDetail), sx, sy);
        }
        if (enemy.sunderTimer > 0) {
            drawStatusSprite(g, statusSprite("sunder", enemy.size, 0, 0, lowDetail), sx, sy);
        }
        if (enemy.markTimer > 0) {
            drawStatusSprite(g, statusSprite("mark", enemy.size, 0, 0, lowDetail), sx, sy);
        }
        if (enemy.stunTimer > 0) {
            // Stun advances every 3 ticks; statusSprite folds the 12 steps into 6 even frames, so
            // step 7 becomes frame 2.
            int rotation = Math.floorMod(tick / 3L, 12);
            drawStatusSprite(g, statusSprite("stun", enemy.size, 0, rotation, lowDetail), sx, sy);
        }
    }

    /**
     * Centers a status sprite at rounded pixel coordinates, without any transform.
     */
    private void drawStatusSprite(Graphics2D g, BufferedImage sprite, double sx, double sy) {
        g.drawImage(sprite, (int) Math.round(sx - sprite.getWidth() / 2.0), (int) Math.round(sy - sprite.getHeight() / 2.0), null);
    }

    // Cached status sprite; venom stack count and animation frame are bucketed into the cache key.
    private BufferedImage statusSprite(String type, int enemySize, int stacks, int rotationStep, boolean reduced) {
        // Only venom uses stack buckets; venom keeps 12 animation frames, or 0 when reduced, stun
        // keeps 6 even frames, and the other types have a single frame.
        int sizeBucket = statusSizeBucket(enemySize);
        int stackBucket = "venom".equals(type) ? venomStackBucket(stacks) : 0;
        int animationBucket = "venom".equals(type)
                ? (reduced ? 0 : Math.floorMod(rotationStep, 12))
                : "stun".equals(type)
                ? Math.floorMod(rotationStep, 6) * 2
                : 0;
        String key = type + "|" + sizeBucket + "|" + stackBucket + "|" + animationBucket + "|" + reduced;
        BufferedImage cached = statusCache.get(key);
        if (cached != null) {
            return cached;
        }
        // Padding is at least 18 px or half the size bucket, and the sprite is square.
        int pad = Math.max(18, sizeBucket / 2);
        int imageSize = sizeBucket + pad * 2;
        int center = imageSize / 2;
        BufferedImage sprite = RenderImageFactory.translucent(imageSize, imageSize, "EnemyDrawRenderer");
        Graphics2D g = sprite.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setStroke(new BasicStroke(2.0f));
        if ("venom".equals(type)) {
            // The radius swells with stacks and phase; size 48, 10 stacks, frame 3 (phase pi/2)
            // gives 48 * (0.66 + 0.16 + 0.08) = 43.2, rounded to 43.
            double phase = animationBucket / 12.0 * Math.PI * 2.0;
            double strongestPhaseFactor = 0.5 + 0.5 * Math.sin(phase);
            int effectRadius = (int) Math.round(sizeBucket * (0.66 + Math.min(0.30, stackBucket * 0.016) + strongestPhaseFactor * 0.08));
            g.setStroke(new BasicStroke(3.0f));
            // The stack share caps at 0.30 and the alpha boost at 90, so 20 stacks draw at alpha
            // 190.
            g.setColor(new Color(126, 232, 118, 100 + Math.min(90, stackBucket * 6)));
            g.drawOval(center - effectRadius, center - effectRadius, effectRadius * 2, effectRadius * 2);
            if (!reduced) {
                g.setColor(new Color(174, 116, 255, 105));
                int phaseRadius = Math.max(5, effectRadius - 7);
                // The inner arc turns 30 degrees per frame through 190 degrees, while the outer
                // arc turns the other way at 24 degrees per frame through 115.
                g.drawArc(center - phaseRadius, center - phaseRadius, phaseRadius * 2, phaseRadius * 2, animationBucket * 30, 190);
                g.setColor(new Color(220, 255, 192, 72));
                int outerRadius = effectRadius + 7;
                g.drawArc(center - outerRadius, center - outerRadius, outerRadius * 2, outerRadius * 2, -animationBucket * 24, 115);
            }
        } else if ("slow".equals(type)) {
            int effectRadius = (int) Math.round(sizeBucket * 0.62);
            g.setColor(new Color(111, 224, 255, 95));
            g.drawOval(center - effectRadius, center - effectRadius, effectRadius * 2, effectRadius * 2);
        } else if ("sunder".equals(type)) {
            // Sunder is an axis-aligned square whose side is 0.96 of the size bucket.
            int effectRadius = (int) Math.round(sizeBucket * 0.96);
            g.setColor(new Color(255, 132, 92, 100));
            g.drawRect(center - effectRadius / 2, center - effectRadius / 2, effectRadius, effectRadius);
        } else if ("mark".equals(type)) {
            int effectRadius = (int) Math.round(sizeBucket * 0.68);
            g.setColor(new Color(247, 205, 92, 110));
            g.drawLine(center, center - effectRadius, center, center + effectRadius);
            g.drawLine(center - effectRadius, center, center + effectRadius, center);
        } else {
            int effectRadius = (int) Math.round(sizeBucket * (0.42 + 0.06 * (0.5 + 0.5 * Math.sin(animationBucket / 12.0 * Math.PI * 2.0))) * 2.0);
            g.setColor(new Color(247, 205, 92, 125));
            g.drawRect(center - effectRadius / 2, center - effectRadius / 2, effectRadius, effectRadius);
        }
        g.dispose();
        statusCache.put(key, sprite);
        return sprite;
    }

    /**
     * Status rings share the common enemy size bucket.
     */
    private int statusSizeBucket(int enemySize) {
        return enemySizeBucket(enemySize);
    }

    /**
     * Maps stacks to buckets 1, 3, 6, 10, 15 and 20, e.g. 8 stacks to 10; zero or negative input
     * falls into bucket 1.
     */
    private int venomStackBucket(int stacks) {
        if (stacks <= 1) {
            return 1;
        }
        if (stacks <= 3) {
            return 3;
        }
        if (stacks <= 6) {
            return 6;
        }
        if (stacks <= 10) {
            return 10;
        }
        if (stacks <= 15) {
            return 15;
        }
        return 20;
    }

    /**
     * The ring is the size plus 12 px (16 for elites) plus up to 4 px of pulse; square bodies and
     * blockers get corner brackets, others two rotating arcs, and the stroke is reset to 1 px at
     * the end.
     */
    private void drawEnemySelectionIndicator(Graphics2D g, Enemy enemy, double sx, double sy, long tick) {
        double pulse = 0.5 + 0.5 * Math.sin(tick * 0.18);
        int ring = enemy.size + (enemy.elite ? 16 : 12) + (int) Math.round(pulse * 4.0);
        Color accent = enemy.elite ? Rarity.RARE.color : new Color(111, 224, 255);
        g.setStroke(new BasicStroke(enemy.elite ? 3.0f : 2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), enemy.elite ? 185 : 150));
        int cut;
        int cutLong;
        if (enemy.shape == ShapeChoice.SQUARE || enemy.role == EnemyRole.BLOCKER) {
            cut = (int) Math.round(sx - ring / 2.0);
            cutLong = (int) Math.round(sy - ring / 2.0);
            int size = ring;
            // Each corner gets two short ticks running from diag to axis along its two edges; ring
            // 70 gives diag 10 and axis 14.
            int diag = Math.max(8, ring / 7);
            int axis = Math.max(9, ring / 5);
            g.drawLine(cut, cutLong + diag, cut, cutLong + axis);
            g.drawLine(cut + diag, cutLong, cut + axis, cutLong);
            g.drawLine(cut + size, cutLong + diag, cut + size, cutLong + axis);
            g.drawLine(cut + size - diag, cutLong, cut + size - axis, cutLong);
            g.drawLine(cut, cutLong + size - diag, cut, cutLong + size - axis);
            g.drawLine(cut + diag, cutLong + size, cut + axis, cutLong + size);
            g.drawLine(cut + size, cutLong + size - diag, cut + size, cutLong + size - axis);
            g.drawLine(cut + size - diag, cutLong + size, cut + size - axis, cutLong + size);
        } else {
            cut = ring / 2;
            // Two opposite 115 degree arcs start 180 degrees apart and advance 2.2 degrees per
            // tick.
            int startAngle = (int) Math.round(tick * 2.2);
            g.drawArc((int) Math.round(sx - cut), (int) Math.round(sy - cut), cut * 2, cut * 2, startAngle, 115);
            g.drawArc((int) Math.round(sx - cut), (int) Math.round(sy - cut), cut * 2, cut * 2, startAngle + 180, 115);
        }
        g.setStroke(new BasicStroke(1.0f));
    }

    /**
     * Steps through 6 cached frames every 6 ticks, offset per enemy by the rounded wobble seed;
     * low detail stays on frame 0.
     */
    private void drawEnemyPressureParticles(Graphics2D g, Enemy enemy, double sx, double sy, Color bodyColor, long tick, boolean lowDetail) {
        int frame = lowDetail ? 0 : Math.floorMod(tick / 6L + Math.round(enemy.wobbleSeed), 6);
        BufferedImage sprite = pressureAuraSprite(enemy.size, enemy.role, enemy.elite, bodyColor, lowDetail, frame);
        g.drawImage(sprite, (int) Math.round(sx - sprite.getWidth() / 2.0), (int) Math.round(sy - sprite.getHeight() / 2.0), null);
    }

    /**
     * Color is canonicalized as a non-miniboss, so minibosses share pressure sprites with normal
     * enemies of the same color family.
     */
    private BufferedImage pressureAuraSprite(int enemySize, EnemyRole role, boolean elite, Color bodyColor, boolean lowDetailFrame, int frame) {
        int sizeBucket = pressureAuraSizeBucket(enemySize);
        Color color = canonicalEnemyColor(elite, enemySize, MinibossKind.NONE, bodyColor);
        String key = sizeBucket + "|" + role + "|" + elite + "|" + colorBucket(color) + "|" + lowDetailFrame + "|" + frame;
        BufferedImage sprite = pressureAuraCache.get(key);
        if (sprite != null) {
            return sprite;
        }
        int count = lowDetailFrame ? 4 : elite ? 8 : 5;
        // Low-detail frames divide by 1, and since they are requested at frame 0, their phase is
        // 0.
        double phase = frame / (double) (lowDetailFrame ? 1 : 6) * Math.PI * 2.0;
        // Bucket 48, non-elite: base radius 37.44, sprite radius ceil(55.44) = 56, canvas 120 px.
        double baseRadius = sizeBucket * (0.78 + (elite ? 0.12 : 0.0));
        int spriteRadius = (int) Math.ceil(baseRadius + 18.0);
        int size = spriteRadius * 2 + 8;
        int center = size / 2;
        BufferedImage image = RenderImageFactory.translucent(size, size, "EnemyDrawRenderer");
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        for (int i = 0; i < count; i++) {
            double local = 0.5 + 0.5 * Math.sin(phase + i);
            // Motes drift around the ring more slowly than the phase advances, at 0.42 of it for
            // elites and 0.29 otherwise.
            double angle = phase * (elite ? 0.42 : 0.29) + i * Math.PI * 2.0 / count;
            double radius = baseRadius + local * 6.0;
            int x = center + (int) Math.round(Math.cos(angle) * radius);
            int y = center + (int) Math.round(Math.sin(angle) * radius);
            int mote = elite ? 7 : 5;
            Color contrast = elite ? blend(Rarity.RARE.color, color, 0.30) : blend(color, Color.WHITE, 0.32);
            g.setColor(new Color(contrast.getRed(), contrast.getGreen(), contrast.getBlue(), elite ? 150 : 105));
            if (role == EnemyRole.CHARGER) {
                // The chevron is drawn through a child context so its translate and rotate do not
                // affect the other motes.
                Graphics2D shape = (Graphics2D) g.create();
                shape.translate(x, y);
                shape.rotate(angle + Math.PI / 2.0);
                Polygon chevron = new Polygon();
                chevron.addPoint(0, -mote);
                chevron.addPoint(mote, mote);
                chevron.addPoint(-mote, mote);
                shape.fillPolygon(chevron);
                shape.dispose();
            } else if (role == EnemyRole.BLOCKER) {
                g.fillRect(x - mote / 2, y - mote / 2, mote, mote);
            } else {
                g.fillOval(x - mote / 2, y - mote / 2, mote, mote);
            }
        }
        g.dispose();
        pressureAuraCache.put(key, image);
        return image;
    }

    /**
     * Drawn straight to the target every frame, with no cache; motes orbit at 0.72 of the size and
     * turn at 0.072 radians per tick.
     */
    private void drawCasterReadyMotes(Graphics2D g, Enemy enemy, double sx, double sy, long tick) {
        int motes = enemy.elite ? 7 : 5;
        // The telegraph color is snapped to the nearest of the four palette colors before use.
        Color accent = canonicalWindupColor(EnemyAbilityKit.telegraphColor(enemy, enemy.skillType));
        for (int i = 0; i < motes; i++) {
            double angle = enemy.wobbleSeed + tick * 0.072 + i * Math.PI * 2.0 / motes;
            int radius = (int) (enemy.size * 0.72);
            int x = (int) Math.round(sx + Math.cos(angle) * radius);
            int y = (int) Math.round(sy + Math.sin(angle) * radius);
            g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), enemy.elite ? 128 : 92));
            g.fillOval(x - 3, y - 3, 6, 6);
        }
    }

    /**
     * Progress maps to steps 1 to 4 by ceiling, e.g. 0.30 becomes ceil(1.2) = 2, and the sprite
     * spins by wobble seed plus 0.12 radians per tick.
     */
    private void drawEnemyWindupCue(Graphics2D g, Enemy enemy, double sx, double sy, long tick, double windupProgress, boolean lowDetail) {
        int step = Math.max(1, Math.min(4, (int) Math.ceil(windupProgress * 4.0)));
        drawCenteredImage(g, windupCueSprite(enemy, enemy.skillType, step, lowDetail && !enemy.elite),
                sx, sy, 1.0, 1.0, enemy.wobbleSeed + tick * 0.12);
    }

    /**
     * Types whose canonical accent color lands in the same bucket share sprites, because the key
     * has no type field.
     */
    private BufferedImage windupCueSprite(Enemy enemy, int type, int step, boolean reduced) {
        int sizeKey = canonicalEnemySize(enemy);
        int clampedStep = Math.max(1, Math.min(4, step));
        Color accent = canonicalWindupColor(EnemyAbilityKit.telegraphColor(enemy, type));
        String key = sizeKey + "|" + enemy.elite + "|" + colorBucket(accent) + "|" + clampedStep + "|" + reduced;
        BufferedImage cached = windupCueCache.get(key);
        if (cached != null) {
            return cached;
        }
        double progress = clampedStep / 4.0;
        // Step 4 gives progress 1, alpha 235 and an outer radius of 1.12 times the size.
        int alpha = 90 + (int) (progress * 145.0);
        int radius = (int) Math.ceil(sizeKey * (0.78 + progress * 0.34));
        int size = radius * 2 + 12;
        int center = size / 2;
        BufferedImage image = RenderImageFactory.translucent(size, size, "EnemyDrawRenderer");
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setStroke(new BasicStroke(2.0f + (float) (progress * 3.0), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // Reduced cues draw 4 marks, elites 9 and others 6.
        int marks = reduced ? 4 : enemy.elite ? 9 : 6;
        for (int i = 0; i < marks; i++) {
            double angle = i * Math.PI * 2.0 / marks;
            double inner = sizeKey * (0.42 + progress * 0.18);
            double outer = sizeKey * (0.78 + progress * 0.34);
            int x1 = center + (int) Math.round(Math.cos(angle) * inner);
            int y1 = center + (int) Math.round(Math.sin(angle) * inner);
            int x2 = center + (int) Math.round(Math.cos(angle) * outer);
            int y2 = center + (int) Math.round(Math.sin(angle) * outer);
            g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), alpha));
            g.drawLine(x1, y1, x2, y2);
        }
        g.dispose();
        windupCueCache.put(key, image);
        return image;
    }

    /**
     * Full auras cycle 12 frames of 4 ticks; compact or low-detail auras cycle 3 frames of 8
     * ticks, each offset by the wobble seed.
     */
    private void drawTesseraGuardAura(Graphics2D g, Enemy enemy, double sx, double sy, Color bodyColor, long tick, boolean compact, boolean lowDetail) {
        int framePeriod = !compact && !lowDetail ? 4 : 8;
        int frameCount = !compact && !lowDetail ? 12 : 3;
        int frame = Math.floorMod(tick / framePeriod + Math.round(enemy.wobbleSeed * 3.0), frameCount);
        BufferedImage sprite = tesseraAuraSprite(enemy.size, enemy.elite, bodyColor, compact, lowDetail, frame);
        g.drawImage(sprite, (int) Math.round(sx - sprite.getWidth() / 2.0), (int) Math.round(sy - sprite.getHeight() / 2.0), null);
    }

    // Keeps the aura on roughly one pack member in three.
    private boolean shouldDrawTesseraCrowdAura(Enemy enemy) {
        // Example: packId 2 and wobbleSeed 0.5 give 62 + 500 = 562, and 562 mod 3 = 1, so that
        // enemy gets no aura; floorMod keeps negative hashes in 0..2.
        return Math.floorMod(enemy.packId * 31 + (int) Math.round(enemy.wobbleSeed * 1000.0), 3) == 0;
    }

    /**
     * Roughly a quarter of enemies pass each channel, and the channel term shifts the hash so
     * channels 0 and 1 choose different subsets; packId 1, ordinals 0 and wobbleSeed 0.2 give 237
     * mod 4 = 1, so channel 0 skips it.
     */
    private boolean shouldDrawThinnedActorOverlay(Enemy enemy, int channel) {
        int hash = enemy.packId * 37 + enemy.role.ordinal() * 11 + enemy.shape.ordinal() * 17 + (int) Math.round(enemy.wobbleSeed * 1000.0) + channel * 53;
        return Math.floorMod(hash, 4) == 0;
    }

    /**
     * The frame wraps to the variant's frame count; compact sprites draw a ring with an inset
     * square and return early, while full sprites draw rotating diamonds.
     */
    private BufferedImage tesseraAuraSprite(int enemySize, boolean elite, Color bodyColor, boolean compact, boolean lowDetail, int frame) {
        int sizeBucket = tesseraAuraSizeBucket(enemySize);
        int frameCount = !compact && !lowDetail ? 12 : 3;
        int safeFrame = Math.floorMod(frame, frameCount);
        Color color = canonicalEnemyColor(elite, enemySize, MinibossKind.NONE, bodyColor);
        String key = sizeBucket + "|" + elite + "|" + colorBucket(color) + "|" + compact + "|" + lowDetail + "|" + safeFrame;
        BufferedImage sprite = tesseraAuraCache.get(key);
        if (sprite != null) {
            return sprite;
        }
        double phase = safeFrame / (double) frameCount * Math.PI * 2.0;
        double pulse = 0.5 + 0.5 * Math.sin(phase);
        // Canvas half-size is 0.9 of the size bucket plus 18 px, plus 4 px on each side.
        int pad = (int) Math.ceil(sizeBucket * 0.90 + 18.0);
        int size = pad * 2 + 8;
        int center = size / 2;
        BufferedImage image = RenderImageFactory.translucent(size, size, "EnemyDrawRenderer");
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (compact) {
            // The compact ring breathes between 0.62 and 0.655 of the size bucket, with the square
            // inset by max(8, size/12).
            int ringRadius = (int) Math.round(sizeBucket * (0.62 + pulse * 0.035));
            Color ringColor = blend(new Color(111, 224, 255), color, 0.22);
            g.setColor(new Color(ringColor.getRed(), ringColor.getGreen(), ringColor.getBlue(), 92));
            g.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.drawOval(center - ringRadius, center - ringRadius, ringRadius * 2, ringRadius * 2);
            g.setColor(new Color(247, 205, 92, 98));
            int guard = Math.max(8, sizeBucket / 12);
            g.drawRect(center - ringRadius + guard, center - ringRadius + guard, Math.max(8, ringRadius * 2 - guard * 2), Math.max(8, ringRadius * 2 - guard * 2));
            g.dispose();
            tesseraAuraCache.put(key, image);
            return image;
        }
        // Diamonds alternate between two accent colors by index, and each is drawn through its own
        // child context so its rotation stays local.
        int markCount = lowDetail ? 5 : elite ? 9 : 6;
        for (int i = 0; i < markCount; i++) {
            double angle = phase * 0.42 + i * Math.PI * 2.0 / markCount;
            double radius = sizeBucket * (0.70 + 0.10 * Math.sin(phase * 0.72 + i));
            int x = center + (int) Math.round(Math.cos(angle) * radius);
            int y = center + (int) Math.round(Math.sin(angle) * radius);
            int mark = elite ? 8 : 6;
            Color accent = blend(i % 2 == 0 ? new Color(111, 224, 255) : new Color(247, 205, 92), color, 0.18);
            Graphics2D shape = (Graphics2D) g.create();
            shape.translate(x, y);
            shape.rotate(angle + Math.PI / 4.0);
            shape.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 88 + (int) (pulse * 74.0)));
            shape.fillRect(-mark / 2, -mark / 2, mark, mark);
            shape.setColor(new Color(255, 248, 220, 95));
            shape.drawRect(-mark / 2, -mark / 2, mark, mark);
            shape.dispose();
        }
        g.dispose();
        tesseraAuraCache.put(key, image);
        return image;
    }

    /**
     * Shortcut with morphology frame 0.
     */
    private Shape enemySilhouette(Enemy enemy, double centerX, double centerY, int width, int height, double rotation) {
        return enemySilhouette(enemy, centerX, centerY, width, height, rotation, 0.0);
    }

    /**
     * The trapezoid miniboss comes first, then side counts 5 to 7, then circle, triangle and
     * finally rectangle; rotation affects every shape except the circle and rectangle, and every
     * result is softened using the morphology frame.
     */
    private Shape enemySilhouette(
            Enemy enemy,
            double centerX,
            double centerY,
            int width,
            int height,
            double rotation,
            double morphologyFrame
    ) {
        Shape shape;
        if (enemy.minibossKind == MinibossKind.TRAP_A_ZOID) {
            Path2D.Double trap = new Path2D.Double();
            // The top half-width is 0.28 of the width and the bottom 0.52, so the base spans 1.04
            // times the width.
            double topHalf = width * 0.28;
            double bottomHalf = width * 0.52;
            trap.moveTo(centerX - topHalf, centerY - height / 2.0);
            trap.lineTo(centerX + topHalf, centerY - height / 2.0);
            trap.lineTo(centerX + bottomHalf, centerY + height / 2.0);
            trap.lineTo(centerX - bottomHalf, centerY + height / 2.0);
            trap.closePath();
            shape = Math.abs(rotation) > 0.0001 ? AffineTransform.getRotateInstance(rotation, centerX, centerY).createTransformedShape(trap) : trap;
        } else if (enemy.visualSides == 5) {
            // A start of -pi/2 puts a vertex at the top; the hexagon's start of pi/6 places
            // vertices at 90 and 270 degrees, so it is also pointed at the top.
            shape = regularPolygonShape(5, centerX, centerY, width, height, -Math.PI / 2.0 + rotation, 0);
        } else if (enemy.visualSides == 6) {
            shape = regularPolygonShape(6, centerX, centerY, width, height, Math.PI / 6.0 + rotation, 0);
        } else if (enemy.visualSides == 7) {
            shape = regularPolygonShape(7, centerX, centerY, width, height, -Math.PI / 2.0 + rotation, 0);
        } else if (enemy.shape == ShapeChoice.CIRCLE) {
            shape = new Ellipse2D.Double(centerX - width / 2.0, centerY - height / 2.0, width, height);
        } else if (enemy.shape == ShapeChoice.TRIANGLE) {
            shape = triangleShape(centerX, centerY, width, height, -Math.PI / 2.0 + rotation, 0);
        } else {
            shape = new Rectangle2D.Double(centerX - width / 2.0, centerY - height / 2.0, width, height);
        }
        return OrganicShapeGeometry.soften(
                shape,
                centerX,
                centerY,
                width,
                height,
                morphologyFrame
        );
    }

    /**
     * The apex starts at (0, -h); with the -pi/2 passed by enemySilhouette, rotate maps it to (-h,
     * 0), so an unrotated triangle points left.
     */
    private Shape triangleShape(double cx, double cy, int width, int height, double rotation, int inset) {
        // Half extents shrink by the inset and never go below 1.
        double w = Math.max(1, width / 2.0 - inset);
        double h = Math.max(1, height / 2.0 - inset);
        Path2D.Double triangle = new Path2D.Double();
        triangle.moveTo(0.0, -h);
        triangle.lineTo(w, h);
        triangle.lineTo(-w, h);
        triangle.closePath();
        AffineTransform transform = new AffineTransform();
        transform.translate(cx, cy);
        transform.rotate(rotation);
        return transform.createTransformedShape(triangle);
    }

    /**
     * Vertices lie on an ellipse with radii rx and ry, so unequal width and height stretch the
     * polygon; fewer than 3 sides become 3.
     */
    private Shape regularPolygonShape(int sides, double cx, double cy, int width, int height, double start, int inset) {
        int count = Math.max(3, sides);
        double rx = Math.max(1, width / 2.0 - inset);
        double ry = Math.max(1, height / 2.0 - inset);
        Path2D.Double polygon = new Path2D.Double();
        for (int i = 0; i < count; i++) {
            double angle = start + i * Math.PI * 2.0 / count;
            double x = Math.cos(angle) * rx;
            double y = Math.sin(angle) * ry;
            if (i == 0) {
                polygon.moveTo(x, y);
            } else {
                polygon.lineTo(x, y);
            }
        }
        polygon.closePath();
        return AffineTransform.getTranslateInstance(cx, cy).createTransformedShape(polygon);
    }

    /**
     * Each channel is divided by 48 (0..5) and packed into its own byte; (214, 82, 74) gives 4, 1,
     * 1, or 0x040101.
     */
    private int colorBucket(Color color) {
        return (color.getRed() / 48 << 16) | (color.getGreen() / 48 << 8) | (color.getBlue() / 48);
    }

    private int enemySizeBucket(int size) {
        return EnemyCollisionPose.sizeBucket(size);
    }

    /**
     * Sprite sizes come from the collision pose, so drawn sprites and hit shapes share one size.
     */
    private int canonicalEnemySize(Enemy enemy) {
        return EnemyCollisionPose.size(enemy);
    }

    /**
     * Non-elite, non-miniboss enemies of size 38 or less are drawn as chargers whatever their
     * role.
     */
    private EnemyRole canonicalEnemyRole(Enemy enemy) {
        if (enemy.minibossKind != MinibossKind.NONE || enemy.elite) {
            return enemy.role;
        }
        return enemy.size <= 38 ? EnemyRole.CHARGER : enemy.role;
    }

    private Color canonicalEnemyColor(Enemy enemy, Color bodyColor) {
        return canonicalEnemyColor(enemy.elite, enemy.size, enemy.minibossKind, bodyColor);
    }

    /**
     * Colors first snap to the nearest palette color, then blend 22% toward a light tone for
     * minibosses, 16% toward a warm tone for elites, 24% toward a dark gray for size 38 or less,
     * and 10% toward a mid gray otherwise.
     */
    private Color canonicalEnemyColor(boolean elite, int size, MinibossKind minibossKind, Color bodyColor) {
        Color family = nearestEnemyPrimaryColor(bodyColor);
        if (minibossKind != MinibossKind.NONE) {
            return blend(family, new Color(238, 226, 206), 0.22);
        }
        if (elite) {
            return blend(family, new Color(235, 214, 164), 0.16);
        }
        if (size <= 38) {
            return blend(family, new Color(58, 62, 66), 0.24);
        }
        return blend(family, new Color(112, 116, 118), 0.10);
    }

    /**
     * Uses squared RGB distance; with strict less-than, a tie keeps the earlier palette entry.
     */
    private Color nearestEnemyPrimaryColor(Color bodyColor) {
        Color best = new Color(214, 82, 74);
        int bestDistance = Integer.MAX_VALUE;
        Color[] palette = {
                new Color(214, 82, 74),
                new Color(76, 136, 218),
                new Color(86, 182, 108),
                new Color(226, 188, 74)
        };
        for (Color candidate : palette) {
            int dr = bodyColor.getRed() - candidate.getRed();
            int dg = bodyColor.getGreen() - candidate.getGreen();
            int db = bodyColor.getBlue() - candidate.getBlue();
            int distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Windup accents use the same four-color snapping as bodies, which keeps the windup and caster
     * sprite variants few.
     */
    private Color canonicalWindupColor(Color color) {
        return nearestEnemyPrimaryColor(color);
    }

    // Shares the enemy size bucket so similarly sized enemies reuse one pressure aura sprite.
    private int pressureAuraSizeBucket(int enemySize) {
        return enemySizeBucket(enemySize);
    }

    /**
     * Guard auras share the common enemy size bucket.
     */
    private int tesseraAuraSizeBucket(int enemySize) {
        return enemySizeBucket(enemySize);
    }

    /**
     * amount is clamped to 0..1 and each channel is mixed linearly; the result has no alpha and is
     * opaque.
     */
    private Color blend(Color a, Color b, double amount) {
        double t = clamp(amount, 0.0, 1.0);
        int r = (int) Math.round(a.getRed() * (1.0 - t) + b.getRed() * t);
        int g = (int) Math.round(a.getGreen() * (1.0 - t) + b.getGreen() * t);
        int bl = (int) Math.round(a.getBlue() * (1.0 - t) + b.getBlue() * t);
        return new Color(r, g, bl);
    }

    private double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * x is the label's left edge, and y is shifted up by labelBaseline so the text sits at y.
     */
    private void drawEnemyLabel(Graphics2D g, String text, int y, Color color, int x, int maxWidth) {
        BufferedImage label = enemyLabelImage(text, color, maxWidth);
        g.drawImage(label, x, y - labelBaseline(label), null);
    }

    /**
     * A 1 by 1 image is made only to get font metrics; the text is then trimmed, centered in
     * maxWidth and drawn twice, a dark copy 1 px down and right and the colored text on top.
     */
    private BufferedImage enemyLabelImage(String text, Color color, int maxWidth) {
        String key = text + "|" + color.getRGB() + "|" + maxWidth;
        BufferedImage cached = labelCache.get(key);
        if (cached != null) {
            return cached;
        }
        Graphics2D probe = RenderImageFactory.translucent(1, 1, "EnemyDrawRenderer").createGraphics();
        probe.setFont(LABEL_FONT);
        FontMetrics fm = probe.getFontMetrics();
        String labelText = fitText(fm, text, maxWidth);
        int baseline = fm.getAscent() + 2;
        int height = Math.max(1, fm.getHeight() + 4);
        probe.dispose();
        BufferedImage label = RenderImageFactory.translucent(maxWidth, height, "EnemyDrawRenderer");
        Graphics2D g = label.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setFont(LABEL_FONT);
        int textX = (maxWidth - g.getFontMetrics().stringWidth(labelText)) / 2;
        g.setColor(new Color(0, 0, 0, 150));
        g.drawString(labelText, textX + 1, baseline + 1);
        g.setColor(color);
        g.drawString(labelText, textX, baseline);
        g.dispose();
        labelCache.put(key, label);
        return label;
    }

    /**
     * Returns the image height minus 6, never below 1.
     */
    private int labelBaseline(BufferedImage label) {
        return Math.max(1, label.getHeight() - 6);
    }

    /**
     * Null becomes empty; otherwise characters are dropped from the end until the rest plus "..."
     * fits, and if nothing fits, only "..." is returned.
     */
    private String fitText(FontMetrics fm, String text, int maxWidth) {
        if (text == null) {
            return "";
        }
        if (fm.stringWidth(text) <= maxWidth) {
            return text;
        }
        String suffix = "...";
        int suffixWidth = fm.stringWidth(suffix);
        StringBuilder builder = new StringBuilder(text);
        while (builder.length() > 0 && fm.stringWidth(builder.toString()) + suffixWidth > maxWidth) {
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder + suffix;
    }

    /**
     * drawEnemy calls recordEnemy once per enemy and recordOverlay once per extra layer it draws;
     * outlines, decoys, hit flashes and depletion are not recorded.
     */
    interface DrawStats {
        void recordEnemy();

        void recordOverlay();
    }

    /**
     * color holds colorBucket output, roundnessBucket holds the pose state, and affixMorphology
     * holds the affix signature.
     */
    private record BodyKey(ShapeChoice shape, int visualSides, MinibossKind minibossKind, int size, int color, boolean elite, boolean physicalBodyShadow, int roundnessBucket, int affixMorphology) {
    }

    /**
     * Nests the unrotated body key, so a rotated entry differs only by its bucket in 1..15.
     */
    private record RotatedBodyKey(BodyKey body, int rotationBucket) {
    }

    /**
     * reducedDetail carries the quiet-frame flag and roundnessBucket the pose state;
     * rotationBucket is in 1..15.
     */
    private record RotatedRoleKey(
            ShapeChoice shape,
            int visualSides,
            MinibossKind minibossKind,
            EnemyRole role,
            int size,
            int color,
            boolean elite,
            boolean reducedDetail,
            int roundnessBucket,
            int rotationBucket
    ) {
    }

    /**
     * reducedDetail carries the quiet-frame flag passed to enemyRoleImage, and role is the
     * canonical role.
     */
    private record RoleKey(ShapeChoice shape, int visualSides, MinibossKind minibossKind, EnemyRole role, int size, int color, boolean elite, boolean reducedDetail, int roundnessBucket) {
    }

    /**
     * Fields match RoleKey, because a composite depends on the same inputs as its role layer plus
     * the body.
     */
    private record CombinedKey(ShapeChoice shape, int visualSides, MinibossKind minibossKind, EnemyRole role, int size, int color, boolean elite, boolean reducedDetail, int roundnessBucket) {
    }

    /**
     * width is the size bucket, and fillBucket counts sixteenths from 0 to 16.
     */
    private record HealthBarKey(int width, int fillBucket, boolean elite) {
    }

    /**
     * missingHeight holds the even-rounded render height from depletionHeightBucket, not the raw
     * pixel count.
     */
    private record DepletionKey(ShapeChoice shape, int visualSides, int size, boolean elite, int missingHeight) {
    }

}

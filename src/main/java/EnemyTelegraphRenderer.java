/*
 * Draws enemy telegraphs for one frame, choosing a strategy from how many are on screen and from
 * the host's render budget tier. draw culls the input into a reused visible list and builds a
 * screen-space box around them. It then hands them to the crowd renderer, draws them one by one,
 * stamps them from the sprite atlas, or paints them into an offscreen layer that is blitted once.
 * Unrotated and rotated sprites live in two pixel-weighted caches keyed by bucketed size, charge,
 * alpha and angle, and the prewarm methods fill those caches ahead of drawing. Slower
 * per-telegraph images are stored on the telegraph objects' own render cache fields, and every
 * phase's elapsed nanoseconds are reported through Context.
 */
import dev.branolio.cache.WeightedRenderCache;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Instances keep scratch state (visible list, cluster list, composite layer) that each draw call
 * overwrites, so the lists reflect only the most recent call.
 */
final class EnemyTelegraphRenderer {
    /**
     * Offscreen buffer reused by drawComposited across frames; it is replaced only when a request
     * exceeds its size, and released only by clearSpriteCaches.
     */
    private BufferedImage compositeLayer;
    /**
     * Takes over whole frames whose visible count reaches its THRESHOLD; telegraphs it reports as
     * unsupported are still drawn individually afterwards.
     */
    private final EnemyTelegraphCrowdRenderer crowdRenderer = new EnemyTelegraphCrowdRenderer();
    /**
     * Budgets are in pixels because each sprite is weighed as width times height; 12,000,000
     * pixels is about 45 sprites of 512 by 512.
     */
    private static final long TELEGRAPH_ATLAS_PIXEL_BUDGET = 12_000_000L;
    private static final long ROTATED_TELEGRAPH_ATLAS_PIXEL_BUDGET = 18_000_000L;
    /**
     * Unrotated sprites: line sprites lying along the positive x axis, area sprites and
     * boundary-only area sprites, capped at 512 entries.
     */
    private final WeightedRenderCache<String, AtlasSprite> telegraphSpriteAtlas =
            telegraphAtlas("enemyTelegraphSpriteAtlas", 512, TELEGRAPH_ATLAS_PIXEL_BUDGET);
    /**
     * Line sprites pre-rotated to one of twelve 30 degree angle buckets, keyed by the base sprite
     * key plus the bucket, capped at 768 entries.
     */
    private final WeightedRenderCache<String, AtlasSprite> rotatedTelegraphSpriteAtlas =
            telegraphAtlas("enemyTelegraphRotatedAtlas", 768, ROTATED_TELEGRAPH_ATLAS_PIXEL_BUDGET);
    /**
     * Filled by draw from the caller's list after culling; every later step of the frame reads
     * this list rather than the caller's.
     */
    private final List<EnemyTelegraph> visibleTelegraphs = new ArrayList<EnemyTelegraph>();
    /**
     * Scratch list rebuilt by buildTelegraphClusters for the geometric path; clusters are merged
     * in place as telegraphs join.
     */
    private final List<TelegraphCluster> telegraphClusters = new ArrayList<TelegraphCluster>();
    /**
     * Charge in 0..1 is quantized to steps 0..7; sprite builders turn a step back into a charge by
     * dividing by 7, so step 3 means about 0.43.
     */
    private static final int CRITICAL_CHARGE_BUCKETS = 8;
    /**
     * With two or fewer visible telegraphs each goes through drawTelegraph individually.
     */
    private static final int DIRECT_TELEGRAPH_LIMIT = 2;
    /**
     * Below this count (and above the direct limit) the atlas batch is always used; at or above
     * it, render pressure decides between the atlas batch and the composite layer.
     */
    private static final int GEOMETRIC_TELEGRAPH_THRESHOLD = 8;
    /**
     * Screen-pixel slack allowed between two bounding boxes for them to count as one cluster.
     */
    private static final int GEOMETRIC_TELEGRAPH_CLUSTER_GAP = 48;
    /**
     * Boundary-only area sprites start at 18 visible telegraphs on budget tier 2, and at 8 on tier
     * 3 or above (see boundaryOnlyFor).
     */
    private static final int HEAVY_BOUNDARY_ONLY_THRESHOLD = 18;
    private static final int CRITICAL_BOUNDARY_ONLY_THRESHOLD = 8;
    /**
     * Rotated sprites exist only at multiples of 30 degrees, so a line is drawn up to 15 degrees
     * off its true angle.
     */
    private static final int ANGLE_BUCKET_DEGREES = 30;
    /**
     * alphaBucket maps every alpha from 113 to 144 to 128; the atlas batch clamps alpha to
     * 132..142 and the critical path floors it at 132, so prewarmed sprites carry the same key
     * those paths later ask for.
     */
    private static final int PREWARM_ALPHA_BUCKET = 128;

    /**
     * Builds a cache keyed by sprite key string, bounded both by entry count and by total pixel
     * weight.
     */
    private static WeightedRenderCache<String, AtlasSprite> telegraphAtlas(
            String name,
            int maxEntries,
            long pixelWeightBudget) {
        // The same pixel-count function is supplied for both weight arguments; width times height
        // is computed in long so large images cannot overflow int.
        return new WeightedRenderCache<String, AtlasSprite>(
                name,
                maxEntries,
                pixelWeightBudget,
                sprite -> sprite == null || sprite.image == null
                        ? 0L
                        : (long) sprite.image.getWidth() * sprite.image.getHeight(),
                sprite -> sprite == null || sprite.image == null
                        ? 0L
                        : (long) sprite.image.getWidth() * sprite.image.getHeight(),
                sprite -> {
                    // The final callback flushes a sprite's image whenever the cache hands one
                    // over, releasing the image's cached resources; null sprites or images are
                    // ignored.
                    if (sprite != null && sprite.image != null) {
                        sprite.image.flush();
                    }
                });
    }

    /**
     * Empties both sprite caches and drops the composite layer; the per-telegraph render cache
     * fields are not touched here and keep their images.
     */
    void clearSpriteCaches() {
        telegraphSpriteAtlas.clear();
        rotatedTelegraphSpriteAtlas.clear();
        if (compositeLayer != null) {
            compositeLayer.flush();
            compositeLayer = null;
        }
    }

    /**
     * Camera coordinates are subtracted from world positions to get screen positions. Decision
     * order: crowd renderer when the count reaches its threshold, direct drawing for up to 2,
     * atlas batch for 3 to 7, atlas batch again for 8 or more under pressure or tier 2 and above,
     * otherwise the composite layer. Each branch records its own phase label, and the collect
     * phase is recorded even when nothing is visible.
     */
    void draw(Graphics2D g, List<EnemyTelegraph> telegraphs, double cameraX, double cameraY, Context context) {
        long phaseStart = System.nanoTime();
        visibleTelegraphs.clear();
        // The box starts inverted (minimums at the viewport size, maximums at 0) and each visible
        // telegraph widens it; drawComposited clamps the result to the viewport.
        int minX = context.viewportWidth();
        int minY = context.viewportHeight();
        int maxX = 0;
        int maxY = 0;
        for (EnemyTelegraph telegraph : telegraphs) {
            // Lines and rays reach their full length from their origin, so their cull radius is
            // far larger than an area's; see cullRadius for the numbers.
            double cullRadius = cullRadius(telegraph);
            if (!context.isWorldVisible(telegraph.x, telegraph.y, cullRadius, cameraX, cameraY)) {
                continue;
            }
            // Counted for every visible telegraph, including ones the crowd renderer later draws.
            context.recordTelegraphDraw();
            visibleTelegraphs.add(telegraph);
            // Example: a telegraph at screen (100, 100) with cull radius 163.2 rounds up to 164
            // and spans -64..264 on both axes.
            int drawRadius = (int) Math.ceil(cullRadius);
            int drawX = (int) Math.round(telegraph.x - cameraX);
            int drawY = (int) Math.round(telegraph.y - cameraY);
            minX = Math.min(minX, drawX - drawRadius);
            minY = Math.min(minY, drawY - drawRadius);
            maxX = Math.max(maxX, drawX + drawRadius);
            maxY = Math.max(maxY, drawY + drawRadius);
        }
        context.recordFlowPhase("paint.hazard.enemyTelegraphs.collect", System.nanoTime() - phaseStart);
        // Nothing visible means no draw phase is recorded and the composite layer is left
        // untouched.
        if (visibleTelegraphs.isEmpty()) {
            return;
        }
        long drawStart = System.nanoTime();
        // Crowd mode is checked before the count-based branches, so it wins whenever the threshold
        // is reached regardless of the smaller limits below.
        if (visibleTelegraphs.size() >= EnemyTelegraphCrowdRenderer.THRESHOLD) {
            int budgetTier = context.combatRenderBudgetTier();
            long crowdUnionStart = System.nanoTime();
            crowdRenderer.draw(
                    g,
                    visibleTelegraphs,
                    cameraX,
                    cameraY,
                    context.viewportWidth(),
                    context.viewportHeight(),
                    budgetTier);
            // The timing label depends on whether the crowd renderer uses smooth contours or a
            // grid at this budget tier.
            context.recordFlowPhase(
                    EnemyTelegraphCrowdRenderer.smoothContours(budgetTier)
                            ? "paint.hazard.enemyTelegraphs.crowdUnion.smooth"
                            : "paint.hazard.enemyTelegraphs.crowdUnion.grid",
                    System.nanoTime() - crowdUnionStart);
            // Telegraphs the crowd renderer cannot represent are drawn on top of its output, one
            // by one.
            for (EnemyTelegraph telegraph : visibleTelegraphs) {
                if (!EnemyTelegraphCrowdRenderer.supports(telegraph)) {
                    drawTelegraph(g, telegraph, cameraX, cameraY, context);
                }
            }
            context.recordFlowPhase("paint.hazard.enemyTelegraphs.crowdUnion", System.nanoTime() - drawStart);
            return;
        }
        // Example: two visible telegraphs are drawn here even when render pressure is high;
        // drawTelegraph applies its own tier checks.
        if (visibleTelegraphs.size() <= DIRECT_TELEGRAPH_LIMIT) {
            for (EnemyTelegraph telegraph : visibleTelegraphs) {
                drawTelegraph(g, telegraph, cameraX, cameraY, context);
            }
            context.recordFlowPhase("paint.hazard.enemyTelegraphs.direct", System.nanoTime() - drawStart);
            return;
        }
        // Example: five visible telegraphs always take the atlas batch, with no pressure check.
        if (visibleTelegraphs.size() < GEOMETRIC_TELEGRAPH_THRESHOLD) {
            drawAtlasBatch(g, cameraX, cameraY, context);
            context.recordFlowPhase("paint.hazard.enemyTelegraphs.atlas", System.nanoTime() - drawStart);
            return;
        }
        // Tier 2 or higher, or pressure, keeps large counts on cached sprites instead of
        // repainting every telegraph into the offscreen layer.
        if (context.combatRenderPressure() || context.combatRenderBudgetTier() >= 2) {
            drawAtlasBatch(g, cameraX, cameraY, context);
            context.recordFlowPhase("paint.hazard.enemyTelegraphs.atlas", System.nanoTime() - drawStart);
            return;
        }
        // Only reached with 8 or more visible telegraphs, no pressure and a budget tier below 2;
        // the box computed during culling bounds the offscreen work.
        drawComposited(g, cameraX, cameraY, minX, minY, maxX, maxY, context);
        context.recordFlowPhase("paint.hazard.enemyTelegraphs.composite", System.nanoTime() - drawStart);
    }

    /**
     * Groups the visible telegraphs into screen-space clusters, builds fill, outline and detail
     * paths for each cluster, and draws every path of a cluster with a single call per pass.
     * Build, fill and outline times are summed over all clusters and reported as three phases.
     */
    private void drawGeometricComposite(Graphics2D g, double cameraX, double cameraY, Context context) {
        long buildNanos = 0L;
        long fillNanos = 0L;
        long outlineNanos = 0L;
        long buildStart = System.nanoTime();
        buildTelegraphClusters(cameraX, cameraY);
        buildNanos += System.nanoTime() - buildStart;
        Composite oldComposite = g.getComposite();
        Stroke oldStroke = g.getStroke();
        // Anti-aliasing is switched on for g itself and stays on after return; only the stroke and
        // composite are restored at the end.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Tiers 0 to 2 get a translucent fill plus a 3 pixel outline; tier 3 and above skip the
        // fill and stroke thinner, fainter lines.
        boolean detailedOutline = context.combatRenderBudgetTier() < 3;
        for (TelegraphCluster cluster : telegraphClusters) {
            // A null fill path tells appendTelegraphPaths to skip filling work altogether on the
            // cheaper tiers.
            Path2D.Float fill = detailedOutline ? new Path2D.Float(Path2D.WIND_NON_ZERO) : null;
            Path2D.Float outline = new Path2D.Float(Path2D.WIND_NON_ZERO);
            Path2D.Float detail = new Path2D.Float(Path2D.WIND_NON_ZERO);
            buildStart = System.nanoTime();
            for (EnemyTelegraph telegraph : cluster.telegraphs) {
                appendTelegraphPaths(fill, outline, detail, telegraph, cameraX, cameraY);
            }
            buildNanos += System.nanoTime() - buildStart;
            if (detailedOutline) {
                long fillStart = System.nanoTime();
                // The colour's own alpha of 54 out of 255 and the composite's extra alpha both
                // apply, so the fill stays faint where clusters overlap.
                g.setComposite(AlphaComposite.SrcOver.derive(CombatAccessibilitySettings.enemyTelegraphAlpha(0.34f)));
                g.setColor(new Color(160, 116, 255, 54));
                g.fill(fill);
                fillNanos += System.nanoTime() - fillStart;
            }
            long outlineStart = System.nanoTime();
            // Cheaper pass: 2 pixel outline at composite 0.48 and 1.2 pixel detail at 0.62, each
            // with its own colour alpha.
            if (!detailedOutline) {
                g.setComposite(AlphaComposite.SrcOver.derive(CombatAccessibilitySettings.enemyTelegraphAlpha(0.48f)));
                g.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
                g.setColor(new Color(214, 198, 255, 86));
                g.draw(outline);
                g.setComposite(AlphaComposite.SrcOver.derive(CombatAccessibilitySettings.enemyTelegraphAlpha(0.62f)));
                g.setStroke(new BasicStroke(1.2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
                g.setColor(new Color(250, 238, 210, 104));
                g.draw(detail);
            } else {
                g.setComposite(AlphaComposite.SrcOver.derive(CombatAccessibilitySettings.enemyTelegraphAlpha(0.72f)));
                g.setStroke(new BasicStroke(3.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
                g.setColor(new Color(214, 198, 255, 118));
                g.draw(outline);
                g.setStroke(new BasicStroke(1.4f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
                g.setColor(new Color(250, 238, 210, 118));
                g.draw(detail);
            }
            outlineNanos += System.nanoTime() - outlineStart;
        }
        // Restored once after all clusters, since every cluster overwrote both.
        g.setStroke(oldStroke);
        g.setComposite(oldComposite);
        context.recordFlowPhase("paint.hazard.enemyTelegraphs.path.build", buildNanos);
        context.recordFlowPhase("paint.hazard.enemyTelegraphs.path.fill", fillNanos);
        context.recordFlowPhase("paint.hazard.enemyTelegraphs.path.outline", outlineNanos);
    }

    /**
     * Creates the unrotated atlas sprites an enemy's prewarm skills will need, so the first frame
     * that shows them finds them cached. Lines and rays get one sprite per prewarm width; circles
     * and rings get one sprite per sampled charge step. Other telegraph types are skipped. Null
     * enemies are ignored.
     */
    void prewarmTelegraphSprites(Enemy enemy) {
        if (enemy == null) return;
        // Used as charge steps, not windup values: steps 0, 3 and 7 stand for charge 0, about 0.43
        // and 1.
        int[] sampledWindups = new int[]{0, 3, 7};
        boolean elite = enemy.elite;
        for (int skillType : EnemyKitBalanceConfig.prewarmSkills(enemy)) {
            EnemySkillBalanceConfig.SkillTuning tuning = EnemySkillBalanceConfig.skill(skillType);
            // Line sprites are charge-independent, so only width varies; skill type 1 gets three
            // widths (see prewarmLineWidths).
            if (tuning.telegraphType == BossTelegraphType.LINE || tuning.telegraphType == BossTelegraphType.RAY) {
                for (int width : prewarmLineWidths(skillType, tuning, elite)) {
                    // The telegraph is built at the origin only to carry type, skill, size and
                    // colour into the sprite builder; its position never reaches the sprite.
                    EnemyTelegraph telegraph = new EnemyTelegraph(
                            enemy,
                            tuning.telegraphType,
                            skillType,
                            0.0,
                            0.0,
                            0.0,
                            width,
                            tuning.length(elite),
                            0,
                            1,
                            0.0,
                            EnemyAbilityKit.telegraphColor(enemy, skillType));
                    // Passing 128 directly matches the key alphaBucket produces for atlas batch
                    // and critical alphas, as noted at PREWARM_ALPHA_BUCKET.
                    lineAtlasSprite(telegraph, PREWARM_ALPHA_BUCKET);
                }
            } else if (tuning.telegraphType == BossTelegraphType.CIRCLE || tuning.telegraphType == BossTelegraphType.RING) {
                for (int sampledWindup : sampledWindups) {
                    EnemyTelegraph telegraph = new EnemyTelegraph(
                            enemy,
                            tuning.telegraphType,
                            skillType,
                            0.0,
                            0.0,
                            0.0,
                            0,
                            0,
                            tuning.radius(elite),
                            1,
                            0.0,
                            EnemyAbilityKit.telegraphColor(enemy, skillType));
                    // The area key includes the radius bucket, so a different elite or non-elite
                    // radius produces separate sprites.
                    areaAtlasSprite(telegraph, sampledWindup, PREWARM_ALPHA_BUCKET);
                }
            }
        }
    }

    /**
     * Like prewarmTelegraphSprites but also fills the rotated cache for one angle bucket near
     * preferredAngleDegrees. Area telegraphs are skipped because they are never rotated. The base
     * sprite is built or fetched first because the rotated sprite is drawn from it.
     */
    void prewarmTelegraphAngleBucket(Enemy enemy, int preferredAngleDegrees) {
        if (enemy == null) return;
        // Rounds to the nearest 30 degree multiple and wraps into 0..359: 200 gives 210, and 350
        // gives 360, which wraps to 0.
        int bucketDegrees = Math.floorMod(
                (preferredAngleDegrees + ANGLE_BUCKET_DEGREES / 2) / ANGLE_BUCKET_DEGREES * ANGLE_BUCKET_DEGREES, 360);
        boolean elite = enemy.elite;
        for (int skillType : EnemyKitBalanceConfig.prewarmSkills(enemy)) {
            EnemySkillBalanceConfig.SkillTuning tuning = EnemySkillBalanceConfig.skill(skillType);
            if (tuning.telegraphType != BossTelegraphType.LINE && tuning.telegraphType != BossTelegraphType.RAY) {
                continue;
            }
            for (int width : prewarmLineWidths(skillType, tuning, elite)) {
                EnemyTelegraph telegraph = new EnemyTelegraph(
                        enemy,
                        tuning.telegraphType,
                        skillType,
                        0.0,
                        0.0,
                        0.0,
                        width,
                        tuning.length(elite),
                        0,
                        1,
                        0.0,
                        EnemyAbilityKit.telegraphColor(enemy, skillType));
                // lineSprite is final, so the creation lambda below can read it.
                AtlasSprite lineSprite = lineAtlasSprite(telegraph, PREWARM_ALPHA_BUCKET);
                // Key format matches drawLineAtlasTelegraph exactly; any change to one must be
                // mirrored in the other or prewarmed entries will never be hit.
                rotatedTelegraphSpriteAtlas.getOrCreate(
                        lineSprite.key + "|angle|" + bucketDegrees,
                        () -> createRotatedAtlasSprite(lineSprite, angleRadians(bucketDegrees)));
            }
        }
    }

    /**
     * Returns the tuned width, plus two wider variants for skill type 1 with a floor of 34.
     * Example: base 20 gives 20, 44, 60; base 8 gives 8, 34, 48.
     */
    private int[] prewarmLineWidths(int skillType, EnemySkillBalanceConfig.SkillTuning tuning, boolean elite) {
        int baseWidth = tuning.width(elite);
        if (skillType == 1) {
            return new int[]{baseWidth, Math.max(34, baseWidth + 24), Math.max(34, baseWidth + 40)};
        }
        return new int[]{baseWidth};
    }

    /**
     * Draws every visible telegraph from cached sprites, falling back to simplified drawing only
     * for types the atlas does not cover. Whether area telegraphs are reduced to boundary-only
     * sprites is decided once for the whole batch from the tier and visible count.
     */
    private void drawAtlasBatch(Graphics2D g, double cameraX, double cameraY, Context context) {
        long phaseStart = System.nanoTime();
        boolean boundaryOnly = boundaryOnlyFor(context.combatRenderBudgetTier(), visibleTelegraphs.size());
        for (EnemyTelegraph telegraph : visibleTelegraphs) {
            // Charge rises from 0 when windup equals maxWindup to 1 when windup reaches 0; the
            // max(1, ...) avoids dividing by zero when maxWindup is 0.
            double chargeFraction = 1.0 - telegraph.windup / (double) Math.max(1, telegraph.maxWindup);
            // Clamped to 132..142 so every sprite lands in the 128 alpha bucket. Example: charge 0
            // gives 28, raised to 132; charge 1 gives 140.
            int alpha = Math.max(132, Math.min(142, 28 + (int) (chargeFraction * 112)));
            int x = (int) Math.round(telegraph.x - cameraX);
            int y = (int) Math.round(telegraph.y - cameraY);
            // Boundary-only takes priority over the hexagone style, so under heavy load hexagone
            // areas also become boundary sprites (with their hexagon drawn in).
            if (boundaryOnly && isAreaTelegraph(telegraph)) {
                drawBoundaryOnlyAreaTelegraph(g, telegraph, x, y, chargeFraction, alpha);
            } else if (isHexagoneAreaTelegraph(telegraph)) {
                // For rings the outer hexagon grows with charge from 0.56 to 1.0 of the radius;
                // circles use the full radius at once.
                drawHexagoneTelegraph(
                        g,
                        x,
                        y,
                        telegraph.radius,
                        telegraph.type == BossTelegraphType.RING
                                ? (int) Math.round(telegraph.radius * (0.56 + chargeFraction * 0.44))
                                : telegraph.radius,
                        chargeFraction,
                        alpha,
                        telegraph.color);
            } else if (canDrawAtlasTelegraph(telegraph)) {
                drawAtlasTelegraph(g, telegraph, x, y, chargeFraction, alpha);
            } else {
                drawSimplifiedTelegraph(g, telegraph, x, y, chargeFraction, alpha);
            }
        }
        context.recordFlowPhase("paint.hazard.enemyTelegraphs.atlas.draw", System.nanoTime() - phaseStart);
    }

    /**
     * Example: tier 3 with 8 visible gives true; tier 2 needs 18; tiers 0 and 1 never switch to
     * boundary-only.
     */
    static boolean boundaryOnlyFor(int budgetTier, int visibleTelegraphs) {
        return budgetTier >= 3
                ? visibleTelegraphs >= CRITICAL_BOUNDARY_ONLY_THRESHOLD
                : budgetTier >= 2 && visibleTelegraphs >= HEAVY_BOUNDARY_ONLY_THRESHOLD;
    }

    private static boolean isAreaTelegraph(EnemyTelegraph telegraph) {
        return telegraph.type == BossTelegraphType.RING || telegraph.type == BossTelegraphType.CIRCLE;
    }

    /**
     * Greedy clustering: each telegraph's cull box joins the first cluster within the gap, or
     * starts a new one, and then the grown cluster absorbs any others it now reaches. Cluster
     * order follows the visible list, so results depend on input order.
     */
    private void buildTelegraphClusters(double cameraX, double cameraY) {
        telegraphClusters.clear();
        for (EnemyTelegraph telegraph : visibleTelegraphs) {
            int drawRadius = (int) Math.ceil(cullRadius(telegraph));
            int screenX = (int) Math.round(telegraph.x - cameraX);
            int screenY = (int) Math.round(telegraph.y - cameraY);
            int minX = screenX - drawRadius;
            int minY = screenY - drawRadius;
            int maxX = screenX + drawRadius;
            int maxY = screenY + drawRadius;
            TelegraphCluster target = null;
            for (TelegraphCluster cluster : telegraphClusters) {
                // The first cluster within 48 pixels wins, even if a later one is closer.
                if (cluster.overlaps(minX, minY, maxX, maxY, GEOMETRIC_TELEGRAPH_CLUSTER_GAP)) {
                    target = cluster;
                    break;
                }
            }
            if (target == null) {
                target = new TelegraphCluster();
                telegraphClusters.add(target);
            }
            target.add(telegraph, minX, minY, maxX, maxY);
            // Adding can enlarge target enough to touch clusters that were separate before, so
            // those are folded in immediately.
            mergeOverlappingTelegraphClusters(target);
        }
    }

    /**
     * Walks from the end so that removing index i does not shift the entries still to be visited.
     */
    private void mergeOverlappingTelegraphClusters(TelegraphCluster target) {
        for (int i = telegraphClusters.size() - 1; i >= 0; i--) {
            TelegraphCluster other = telegraphClusters.get(i);
            if (other == target) continue;
            if (target.overlaps(other.minX, other.minY, other.maxX, other.maxY, GEOMETRIC_TELEGRAPH_CLUSTER_GAP)) {
                target.absorb(other);
                telegraphClusters.remove(i);
            }
        }
    }

    /**
     * Host callbacks the renderer needs for viewport size, load level, culling and profiling.
     */
    interface Context {
        int viewportWidth();

        int viewportHeight();

        /**
         * True under render pressure; draw and shouldSimplifyTelegraph treat it the same as budget
         * tier 2 or higher.
         */
        boolean combatRenderPressure();

        /**
         * Higher tiers mean cheaper drawing: 2 or more enables simplification, 3 or more enables
         * critical drawing and thinner geometric outlines.
         */
        int combatRenderBudgetTier();

        /**
         * Receives world coordinates plus the camera, with the radius from cullRadius; returning
         * false skips the telegraph for the whole frame.
         */
        boolean isWorldVisible(
                double worldX,
                double worldY,
                double worldRadius,
                double cameraX,
                double cameraY);

        void recordTelegraphDraw();

        /**
         * Receives elapsed nanoseconds under a dotted phase label such as
         * paint.hazard.enemyTelegraphs.atlas.
         */
        void recordFlowPhase(String phase, long nanos);
    }

    /**
     * Axis-aligned screen box around a group of telegraph cull boxes, plus the telegraphs in it.
     */
    private static final class TelegraphCluster {
        final List<EnemyTelegraph> telegraphs = new ArrayList<EnemyTelegraph>();
        /**
         * Minimums start at Integer.MAX_VALUE so the first add sets them; maximums start at 0.
         */
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = 0;
        int maxY = 0;

        void add(EnemyTelegraph telegraph, int telegraphMinX, int telegraphMinY, int telegraphMaxX, int telegraphMaxY) {
            telegraphs.add(telegraph);
            minX = Math.min(minX, telegraphMinX);
            minY = Math.min(minY, telegraphMinY);
            maxX = Math.max(maxX, telegraphMaxX);
            maxY = Math.max(maxY, telegraphMaxY);
        }

        /**
         * Copies the other cluster's telegraphs and box; the caller removes the other cluster from
         * the list.
         */
        void absorb(TelegraphCluster other) {
            telegraphs.addAll(other.telegraphs);
            minX = Math.min(minX, other.minX);
            minY = Math.min(minY, other.minY);
            maxX = Math.max(maxX, other.maxX);
            maxY = Math.max(maxY, other.maxY);
        }

        /**
         * Box overlap test with each side widened by gap. Example: a cluster spanning x 0..100
         * matches another starting at x 140, since 140 <= 100 + 48.
         */
        boolean overlaps(int other_minX, int other_minY, int other_maxX, int other_maxY, int gap) {
            return other_minX <= maxX + gap
                    && other_maxX >= minX - gap
                    && other_minY <= maxY + gap
                    && other_maxY >= minY - gap;
        }
    }

    /**
     * Converts one telegraph to screen space and appends its body to fill (when present) and
     * outline, and a marker shape to detail. Lines and rays become quads; hexagone areas become
     * hexagons; other circles and rings become ellipses; anything else becomes a square with an X.
     */
    private void appendTelegraphPaths(
            Path2D.Float fill,
            Path2D.Float outline,
            Path2D.Float detail,
            EnemyTelegraph telegraph,
            double cameraX,
            double cameraY) {
        float x = (float) (telegraph.x - cameraX);
        float y = (float) (telegraph.y - cameraY);
        if (telegraph.type == BossTelegraphType.LINE || telegraph.type == BossTelegraphType.RAY) {
            appendLineTelegraph(fill, outline, detail, telegraph, x, y);
            return;
        }
        // Radius is floored at 1 so a zero radius still yields a visible shape.
        float radius = Math.max(1.0f, telegraph.radius);
        if (isHexagoneAreaTelegraph(telegraph)) {
            float startAngle = (float) (Math.PI / 6.0);
            Path2D.Float hexagon = hexagonPath(x, y, radius, startAngle);
            if (fill != null) fill.append(hexagon, false);
            outline.append(hexagon, false);
            // Inner hexagon is unrotated while the outer starts at 30 degrees, so the two are
            // offset by half a side; its radius never drops below 8.
            detail.append(hexagonPath(x, y, Math.max(8.0f, radius * 0.52f), 0.0f), false);
            return;
        }
        if (telegraph.type == BossTelegraphType.CIRCLE || telegraph.type == BossTelegraphType.RING) {
            Ellipse2D.Float ellipse = new Ellipse2D.Float(x - radius, y - radius, radius * 2.0f, radius * 2.0f);
            if (fill != null) fill.append(ellipse, false);
            outline.append(ellipse, false);
            float innerRadius = Math.max(8.0f, radius * 0.50f);
            detail.append(new Ellipse2D.Float(x - innerRadius, y - innerRadius, innerRadius * 2.0f, innerRadius * 2.0f), false);
            return;
        }
        // Remaining types draw as a square of side 2r, with both diagonals as detail.
        Rectangle2D.Float rect = new Rectangle2D.Float(x - radius, y - radius, radius * 2.0f, radius * 2.0f);
        if (fill != null) fill.append(rect, false);
        outline.append(rect, false);
        detail.moveTo(x - radius, y - radius);
        detail.lineTo(x + radius, y + radius);
        detail.moveTo(x + radius, y - radius);
        detail.lineTo(x - radius, y + radius);
    }

    /**
     * Builds the rectangle a line covers: it starts at the origin and extends length pixels along
     * angle, with half the width on each side. Example: origin (10, 10), angle 0, width 40, length
     * 200 gives corners (10, 30), (10, -10), (210, -10), (210, 30).
     */
    private void appendLineTelegraph(
            Path2D.Float fill,
            Path2D.Float outline,
            Path2D.Float detail,
            EnemyTelegraph telegraph,
            float originX,
            float originY) {
        float dirX = (float) Math.cos(telegraph.angle);
        float dirY = (float) Math.sin(telegraph.angle);
        // The normal is the direction turned 90 degrees, so plus-normal and minus-normal are the
        // two long edges.
        float normalX = -dirY;
        float normalY = dirX;
        // Width and length are floored at 1 so degenerate telegraphs still make a non-empty quad.
        float halfWidth = Math.max(1.0f, telegraph.width * 0.5f);
        float length = Math.max(1.0f, telegraph.length);
        float startLeftX = originX + normalX * halfWidth;
        float startLeftY = originY + normalY * halfWidth;
        float startRightX = originX - normalX * halfWidth;
        float startRightY = originY - normalY * halfWidth;
        float endRightX = originX + dirX * length - normalX * halfWidth;
        float endRightY = originY + dirY * length - normalY * halfWidth;
        float endLeftX = originX + dirX * length + normalX * halfWidth;
        float endLeftY = originY + dirY * length + normalY * halfWidth;
        if (fill != null) {
            appendQuad(fill, startLeftX, startLeftY, startRightX, startRightY, endRightX, endRightY, endLeftX, endLeftY);
        }
        appendQuad(outline, startLeftX, startLeftY, startRightX, startRightY, endRightX, endRightY, endLeftX, endLeftY);
        // Detail is the centre line from origin to tip.
        detail.moveTo(originX, originY);
        detail.lineTo(originX + dirX * length, originY + dirY * length);
    }

    /**
     * Appends one closed four-corner subpath; the corners must be given in perimeter order or the
     * edges would cross.
     */
    private void appendQuad(
            Path2D.Float path,
            float x1,
            float y1,
            float x2,
            float y2,
            float x3,
            float y3,
            float x4,
            float y4) {
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x3, y3);
        path.lineTo(x4, y4);
        path.closePath();
    }

    /**
     * Six vertices 60 degrees apart starting at startAngle; with startAngle pi/6 the hexagon has
     * flat top and bottom edges.
     */
    private Path2D.Float hexagonPath(float centerX, float centerY, float radius, float startAngle) {
        Path2D.Float path = new Path2D.Float(Path2D.WIND_NON_ZERO);
        for (int i = 0; i < 6; i++) {
            double angle = startAngle + i * Math.PI / 3.0;
            float x = centerX + (float) Math.cos(angle) * radius;
            float y = centerY + (float) Math.sin(angle) * radius;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.closePath();
        return path;
    }

    /**
     * Paints every visible telegraph into a shared offscreen layer covering only their combined
     * box, then copies that region to g in one drawImage. The box is clamped to the viewport and
     * to at least 1 by 1 pixel.
     */
    private void drawComposited(Graphics2D g, double cameraX, double cameraY, int minX, int minY, int maxX, int maxY, Context context) {
        long phaseStart = System.nanoTime();
        // Example: a box of -64..264 on a 1280 by 720 viewport becomes layer origin (0, 0) and
        // size 264 by 264.
        int layerX = Math.max(0, minX);
        int layerY = Math.max(0, minY);
        int layerMaxX = Math.min(context.viewportWidth(), maxX);
        int layerMaxY = Math.min(context.viewportHeight(), maxY);
        int width = Math.max(1, layerMaxX - layerX);
        int height = Math.max(1, layerMaxY - layerY);
        // The layer may be larger than width by height from an earlier frame; only the top-left
        // width by height region is used below.
        BufferedImage layer = compositeLayer(width, height);
        context.recordFlowPhase("paint.hazard.enemyTelegraphs.bounds", System.nanoTime() - phaseStart);
        phaseStart = System.nanoTime();
        Graphics2D buffer = layer.createGraphics();
        Composite oldComposite = buffer.getComposite();
        // Clear mode wipes last frame's pixels in the used region to transparent; without it old
        // telegraphs would show through.
        buffer.setComposite(AlphaComposite.Clear);
        buffer.fillRect(0, 0, width, height);
        buffer.setComposite(oldComposite);
        context.recordFlowPhase("paint.hazard.enemyTelegraphs.clear", System.nanoTime() - phaseStart);
        phaseStart = System.nanoTime();
        for (EnemyTelegraph telegraph : visibleTelegraphs) {
            // Shifting the camera by the layer origin makes each telegraph's screen position
            // relative to the layer's top-left corner.
            drawTelegraph(buffer, telegraph, cameraX + layerX, cameraY + layerY, context);
        }
        buffer.dispose();
        context.recordFlowPhase("paint.hazard.enemyTelegraphs.fill", System.nanoTime() - phaseStart);
        phaseStart = System.nanoTime();
        // Copies only the used region, so stale pixels beyond it in a larger layer never reach the
        // screen.
        g.drawImage(layer, layerX, layerY, layerX + width, layerY + height, 0, 0, width, height, null);
        context.recordFlowPhase("paint.hazard.enemyTelegraphs.blit", System.nanoTime() - phaseStart);
    }

    /**
     * Reallocates when either side is too small; the new layer has exactly the requested size, so
     * after 900 by 300 a following 800 by 600 request allocates again.
     */
    private BufferedImage compositeLayer(int width, int height) {
        if (compositeLayer == null || compositeLayer.getWidth() < width || compositeLayer.getHeight() < height) {
            compositeLayer = RenderImageFactory.translucent(width, height, "EnemyTelegraphRenderer");
        }
        return compositeLayer;
    }

    /**
     * Lines and rays: length plus width plus 64, e.g. length 300 and width 40 give 404. Areas:
     * radius plus 64. The 64 pixel margin keeps outlines drawn past the nominal edge from popping
     * out at screen borders.
     */
    private double cullRadius(EnemyTelegraph telegraph) {
        return telegraph.type == BossTelegraphType.LINE || telegraph.type == BossTelegraphType.RAY
                ? telegraph.length + telegraph.width + 64.0
                : telegraph.radius + 64.0;
    }

    /**
     * Draws one telegraph by itself, picking the first route that applies: hexagone style,
     * critical drawing at tier 3 and above, atlas sprites, simplified drawing under pressure,
     * per-telegraph cached images, and finally immediate drawing for any other type.
     */
    private void drawTelegraph(Graphics2D g, EnemyTelegraph telegraph, double cameraX, double cameraY, Context context) {
        // Example: windup 30 of 60 gives charge 0.5 and alpha 28 + 56 = 84; charge 1 gives 140,
        // and the 142 cap is never exceeded.
        double charge = 1.0 - telegraph.windup / (double) Math.max(1, telegraph.maxWindup);
        int alpha = Math.min(142, 28 + (int) (charge * 112));
        Color c = telegraph.color;
        int x = (int) Math.round(telegraph.x - cameraX);
        int y = (int) Math.round(telegraph.y - cameraY);
        // Hexagone areas bypass every budget tier check and are always drawn with vector shapes.
        if (isHexagoneAreaTelegraph(telegraph)) {
            drawHexagoneTelegraph(
                    g,
                    x,
                    y,
                    telegraph.radius,
                    telegraph.type == BossTelegraphType.RING
                            ? (int) Math.round(telegraph.radius * (0.56 + charge * 0.44))
                            : telegraph.radius,
                    charge,
                    alpha,
                    c);
            return;
        }
        // At tier 3 and above every non-hexagone telegraph goes through drawCriticalTelegraph,
        // which floors alpha at 132.
        if (context.combatRenderBudgetTier() >= 3) {
            drawCriticalTelegraph(g, telegraph, x, y, charge, alpha);
            return;
        }
        // Rays, lines, rings and circles all qualify here, so every later route in this method
        // only sees other types.
        if (canDrawAtlasTelegraph(telegraph)) {
            drawAtlasTelegraph(g, telegraph, x, y, charge, alpha);
            return;
        }
        if (shouldSimplifyTelegraph(telegraph, context)) {
            drawSimplifiedTelegraph(g, telegraph, x, y, charge, alpha);
            return;
        }
        if (telegraph.type == BossTelegraphType.RAY) {
            drawCachedRayTelegraph(g, telegraph, x, y, alpha);
            return;
        }
        if (telegraph.type == BossTelegraphType.LINE) {
            drawCachedLineTelegraph(g, telegraph, x, y, alpha);
            return;
        }
        if (telegraph.type == BossTelegraphType.RING && telegraph.skillType == 3) {
            drawCachedSlowTelegraph(g, telegraph, x, y, charge, alpha);
            return;
        }
        if (telegraph.type == BossTelegraphType.RING) {
            drawCachedRingTelegraph(g, telegraph, x, y, charge, alpha);
            return;
        }
        if (telegraph.type == BossTelegraphType.CIRCLE) {
            drawCachedCircleTelegraph(g, telegraph, x, y, alpha);
            return;
        }
        // Immediate drawing on a copy of g, so composite and stroke changes vanish when it is
        // disposed; r is the radius and inflate stays 0, so outlines sit exactly on the area's
        // edge.
        Graphics2D telegraphGraphics = (Graphics2D) g.create();
        telegraphGraphics.setComposite(AlphaComposite.SrcOver.derive(CombatAccessibilitySettings.enemyTelegraphAlpha(0.42f)));
        int r = telegraph.radius;
        int inflate = 0;
        telegraphGraphics.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.max(16, alpha / 4)));
        if (telegraph.type == BossTelegraphType.RING) {
            if (telegraph.skillType == 3) {
                drawSlowTelegraph(telegraphGraphics, x, y, r, r + inflate, charge, alpha, c);
            } else {
                telegraphGraphics.fillOval(x - r, y - r, r * 2, r * 2);
                telegraphGraphics.setStroke(new BasicStroke(3.0f + (float) (charge * 2.4)));
                telegraphGraphics.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha));
                telegraphGraphics.drawOval(x - r - inflate, y - r - inflate, (r + inflate) * 2, (r + inflate) * 2);
                telegraphGraphics.setColor(new Color(238, 224, 255, Math.min(125, alpha)));
                telegraphGraphics.drawOval(x - r / 2, y - r / 2, r, r);
            }
        } else {
            // Non-ring types draw as a translucent square with an outline and both diagonals,
            // stroke width growing from 3 to 5.4 with charge.
            telegraphGraphics.fillRect(x - r, y - r, r * 2, r * 2);
            telegraphGraphics.setStroke(new BasicStroke(3.0f + (float) (charge * 2.4), BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
            telegraphGraphics.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha));
            telegraphGraphics.drawRect(x - r - inflate, y - r - inflate, (r + inflate) * 2, (r + inflate) * 2);
            telegraphGraphics.drawLine(x - r - inflate, y - r - inflate, x + r + inflate, y + r + inflate);
            telegraphGraphics.drawLine(x + r + inflate, y - r - inflate, x - r - inflate, y + r + inflate);
        }
        telegraphGraphics.dispose();
    }

    /**
     * Null-safe: a missing telegraph or source simply means no hexagone styling.
     */
    private boolean isHexagoneAreaTelegraph(EnemyTelegraph telegraph) {
        return telegraph != null
                && telegraph.source != null
                && telegraph.source.minibossKind == MinibossKind.HEXAGONE
                && (telegraph.type == BossTelegraphType.RING
                || telegraph.type == BossTelegraphType.CIRCLE);
    }

    /**
     * Draws a hexagone area directly: a faint filled circle, an outer circle and hexagon, a
     * smaller inner hexagon, and six spokes. inflate is the outer hexagon's radius, and both the
     * inner hexagon and the spokes turn slightly as charge grows.
     */
    private void drawHexagoneTelegraph(Graphics2D g, int x, int y, int r, int inflate, double charge, int alpha, Color c) {
        Graphics2D gg = (Graphics2D) g.create();
        gg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        gg.setComposite(AlphaComposite.SrcOver.derive(CombatAccessibilitySettings.enemyTelegraphAlpha(0.46f)));
        // Inner hexagon at half the radius (floor 8) turns by up to 0.16 radians at full charge.
        Polygon innerHex = hexagonPolygon(x, y, Math.max(8, r / 2), Math.PI / 6.0 + charge * 0.16);
        Polygon outerHex = hexagonPolygon(x, y, Math.max(8, inflate), Math.PI / 6.0);
        gg.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.max(18, alpha / 4)));
        gg.fillOval(x - r, y - r, r * 2, r * 2);
        gg.setStroke(new BasicStroke(3.0f + (float) (charge * 2.4), BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
        gg.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha));
        gg.drawOval(x - r, y - r, r * 2, r * 2);
        gg.drawPolygon(outerHex);
        gg.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
        gg.setColor(new Color(230, 206, 255, Math.min(138, alpha + 12)));
        gg.drawPolygon(innerHex);
        gg.setColor(new Color(164, 42, 92, Math.min(118, alpha)));
        // Six spokes from 0.24r to 0.78r, turning by up to 0.08 radians with charge; their colour
        // is fixed and ignores the telegraph colour.
        for (int i = 0; i < 6; i++) {
            double a = (Math.PI / 6.0) + i * Math.PI / 3.0 + charge * 0.08;
            gg.drawLine(
                    x + (int) Math.round(Math.cos(a) * r * 0.24),
                    y + (int) Math.round(Math.sin(a) * r * 0.24),
                    x + (int) Math.round(Math.cos(a) * r * 0.78),
                    y + (int) Math.round(Math.sin(a) * r * 0.78));
        }
        gg.dispose();
    }

    /**
     * Same vertex layout as hexagonPath but rounded to integer pixels, as Polygon stores ints.
     */
    private Polygon hexagonPolygon(int cx, int cy, int radius, double angle) {
        Polygon polygon = new Polygon();
        for (int i = 0; i < 6; i++) {
            double a = angle + i * Math.PI / 3.0;
            polygon.addPoint(
                    cx + (int) Math.round(Math.cos(a) * radius),
                    cy + (int) Math.round(Math.sin(a) * radius));
        }
        return polygon;
    }

    /**
     * Tier 3 and above: atlas sprite when the type has one, simplified drawing otherwise, both
     * with alpha raised to at least 132 so they stay visible at low charge.
     */
    private void drawCriticalTelegraph(Graphics2D g, EnemyTelegraph telegraph, int x, int y, double charge, int alpha) {
        if (canDrawAtlasTelegraph(telegraph)) {
            drawAtlasTelegraph(g, telegraph, x, y, charge, Math.max(alpha, 132));
            return;
        }
        drawSimplifiedTelegraph(g, telegraph, x, y, charge, Math.max(alpha, 132));
    }

    /**
     * Covers every type that has an atlas builder; the square fallback type is the only one
     * excluded.
     */
    private boolean canDrawAtlasTelegraph(EnemyTelegraph telegraph) {
        return telegraph.type == BossTelegraphType.RAY
                || telegraph.type == BossTelegraphType.LINE
                || telegraph.type == BossTelegraphType.RING
                || telegraph.type == BossTelegraphType.CIRCLE;
    }

    /**
     * Lines and rays share the line sprite builder; their key still differs by type, so they never
     * share sprites.
     */
    private void drawAtlasTelegraph(Graphics2D g, EnemyTelegraph telegraph, int x, int y, double charge, int alpha) {
        if (telegraph.type == BossTelegraphType.RAY) {
            drawLineAtlasTelegraph(g, telegraph, x, y, alpha);
        } else if (telegraph.type == BossTelegraphType.LINE) {
            drawLineAtlasTelegraph(g, telegraph, x, y, alpha);
        } else {
            drawAreaAtlasTelegraph(g, telegraph, x, y, charge, alpha);
        }
    }

    /**
     * Fetches the unrotated sprite for this telegraph's size and alpha bucket, then a copy rotated
     * to the nearest 30 degree bucket, and draws it so the sprite's anchor lands on the
     * telegraph's origin.
     */
    private void drawLineAtlasTelegraph(Graphics2D g, EnemyTelegraph telegraph, int x, int y, int alpha) {
        AtlasSprite baseSprite = lineAtlasSprite(telegraph, alphaBucket(alpha));
        int angleBucket = angleBucket(telegraph.angle);
        String rotatedKey = baseSprite.key + "|angle|" + angleBucket;
        AtlasSprite rotatedSprite = rotatedTelegraphSpriteAtlas.getOrCreate(
                rotatedKey,
                () -> createRotatedAtlasSprite(baseSprite, angleRadians(angleBucket)));
        g.drawImage(rotatedSprite.image, x - rotatedSprite.offsetX, y - rotatedSprite.offsetY, null);
    }

    /**
     * Length rounds to multiples of 8 and width to multiples of 4, and the sprite is drawn at
     * those bucketed sizes. Colour is not part of the key, so whichever telegraph first creates a
     * sprite fixes the colour for every later telegraph that maps to the same key.
     */
    private AtlasSprite lineAtlasSprite(EnemyTelegraph telegraph, int alpha) {
        int length = lengthBucket(telegraph.length);
        int width = widthBucket(telegraph.width);
        String key = "line|" + telegraph.type + "|" + telegraph.skillType + "|" + length + "|" + width + "|" + alpha;
        return telegraphSpriteAtlas.getOrCreate(key, () -> createLineAtlasSprite(key, telegraph, length, width, alpha));
    }

    /**
     * Area sprites are chosen by charge step and alpha bucket; colour is not part of the key
     * either.
     */
    private void drawAreaAtlasTelegraph(Graphics2D g, EnemyTelegraph telegraph, int x, int y, double charge, int alpha) {
        AtlasSprite sprite = areaAtlasSprite(telegraph, chargeBucket(charge), alphaBucket(alpha));
        g.drawImage(sprite.image, x - sprite.offsetX, y - sprite.offsetY, null);
    }

    /**
     * Draws an area as outlines only, using a cached sprite keyed by radius bucket, charge step,
     * alpha bucket and hexagone flag. Alpha is floored at 132 before bucketing, so the bucket is
     * always at least 128.
     */
    private void drawBoundaryOnlyAreaTelegraph(Graphics2D g, EnemyTelegraph telegraph, int x, int y, double charge, int alpha) {
        int chargeStep = chargeBucket(charge);
        int alphaStep = alphaBucket(Math.max(132, alpha));
        int radius = radiusBucket(telegraph.radius);
        boolean hexagone = isHexagoneAreaTelegraph(telegraph);
        String key = "areaBoundary|" + telegraph.type + "|" + telegraph.skillType + "|" + radius + "|" + chargeStep + "|" + alphaStep
                + "|hex=" + hexagone;
        AtlasSprite sprite = telegraphSpriteAtlas.getOrCreate(
                key,
                () -> createBoundaryOnlyAreaSprite(key, telegraph, radius, chargeStep, alphaStep));
        g.drawImage(sprite.image, x - sprite.offsetX, y - sprite.offsetY, null);
    }

    /**
     * Draws an outline-only area sprite anchored at its centre. An outer circle is always drawn,
     * with a hexagon for hexagone sources or a centred square for skill types 7, 8 and 5. One
     * inner mark follows, chosen by skill type first and the hexagone and square flags after.
     */
    private AtlasSprite createBoundaryOnlyAreaSprite(
            String key,
            EnemyTelegraph telegraph,
            int radius,
            int chargeBucket,
            int alphaBucket) {
        // Example: step 7 gives charge 1.0; only the hexagone inner mark reads charge.
        double charge = chargeBucket / (double) Math.max(1, CRITICAL_CHARGE_BUCKETS - 1);
        int pad = 8;
        // An 8 pixel pad on each side leaves room for the 4.2 pixel stroke; radius 40 gives a 96
        // by 96 image centred at (48, 48).
        int size = Math.max(1, radius * 2 + pad * 2);
        int cx = radius + pad;
        int cy = radius + pad;
        int sizeRadius = radius;
        BufferedImage image = RenderImageFactory.translucent(size, size, "EnemyTelegraphRenderer");
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color c = telegraph.color;
        boolean hexagone = isHexagoneAreaTelegraph(telegraph);
        // These three skill types get a mitred outer stroke, and later a centred square plus a
        // cross as detail.
        boolean sharpRect = telegraph.skillType == 7
                || telegraph.skillType == 8
                || telegraph.skillType == 5;
        g.setStroke(new BasicStroke(4.2f, BasicStroke.CAP_ROUND, sharpRect ? BasicStroke.JOIN_MITER : BasicStroke.JOIN_ROUND));
        g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.max(118, alphaBucket)));
        g.drawOval(cx - radius, cy - radius, radius * 2, radius * 2);
        if (hexagone) {
            g.drawPolygon(hexagonPolygon(cx, cy, radius, Math.PI / 6.0));
        } else if (sharpRect) {
            // The square's side equals the radius, so it sits within the inner half of the circle.
            g.drawRect(cx - sizeRadius / 2, cy - sizeRadius / 2, sizeRadius, sizeRadius);
        }
        g.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(246, 240, 218, Math.min(166, alphaBucket + 20)));
        // Skill type 3 gets three concentric rings at 0.30, 0.49 and 0.68 of the radius, each at
        // least 8 pixels.
        if (telegraph.skillType == 3) {
            for (int i = 0; i < 3; i++) {
                int innerRadius = Math.max(8, (int) Math.round(radius * (0.30 + i * 0.19)));
                g.drawOval(cx - innerRadius, cy - innerRadius, innerRadius * 2, innerRadius * 2);
            }
        } else if (telegraph.skillType == 12) {
            for (int i = 0; i < 3; i++) {
                double angle = -Math.PI / 2.0 + i * Math.PI * 2.0 / 3.0;
                g.drawLine(
                        cx + (int) Math.round(Math.cos(angle) * radius * 0.25),
                        cy + (int) Math.round(Math.sin(angle) * radius * 0.25),
                        cx + (int) Math.round(Math.cos(angle) * radius * 0.72),
                        cy + (int) Math.round(Math.sin(angle) * radius * 0.72));
            }
        } else if (telegraph.skillType == 10) {
            int gap = Math.max(6, radius / 4);
            g.drawArc(cx - radius + gap, cy - radius + gap, (radius - gap) * 2, (radius - gap) * 2, 24, 112);
            g.drawArc(cx - radius + gap, cy - radius + gap, (radius - gap) * 2, (radius - gap) * 2, 204, 112);
        } else if (hexagone) {
            g.drawPolygon(hexagonPolygon(cx, cy, Math.max(8, radius / 2), charge * 0.16));
        } else if (sharpRect) {
            g.drawLine(cx - sizeRadius, cy, cx + sizeRadius, cy);
            g.drawLine(cx, cy - sizeRadius, cx, cy + sizeRadius);
        } else {
            int innerRadius = Math.max(8, radius / 2);
            g.drawOval(cx - innerRadius, cy - innerRadius, innerRadius * 2, innerRadius * 2);
        }
        g.dispose();
        return new AtlasSprite(key, image, cx, cy);
    }

    /**
     * The key includes type, skill, radius bucket, charge step and alpha bucket, but not the
     * hexagone flag or colour.
     */
    private AtlasSprite areaAtlasSprite(EnemyTelegraph telegraph, int chargeBucket, int alphaBucket) {
        int radius = radiusBucket(telegraph.radius);
        String key = "area|" + telegraph.type + "|" + telegraph.skillType + "|" + radius + "|" + chargeBucket + "|" + alphaBucket;
        return telegraphSpriteAtlas.getOrCreate(key, () -> createAreaAtlasSprite(key, telegraph, radius, chargeBucket, alphaBucket));
    }

    /**
     * Draws an axis-aligned line sprite: translucent body, 3 pixel border and a centre line, with
     * anti-aliasing off. The anchor is the start of the centre line, so placing the anchor on the
     * telegraph origin lines the sprite up with the attack direction after rotation.
     */
    private AtlasSprite createLineAtlasSprite(String key, EnemyTelegraph telegraph, int length, int width, int alpha) {
        int pad = 5;
        // A 5 pixel pad on every side holds the part of the border stroke that falls outside the
        // rectangle.
        BufferedImage image = RenderImageFactory.translucent(Math.max(1, length + pad * 2), Math.max(1, width + pad * 2), "EnemyTelegraphRenderer");
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        Color c = telegraph.color;
        int ox = pad;
        int oy = pad;
        int centerY = pad + width / 2;
        // The composite alpha multiplies every colour alpha drawn below, including the border's
        // full alpha.
        g.setComposite(AlphaComposite.SrcOver.derive(CombatAccessibilitySettings.enemyTelegraphAlpha(0.44f)));
        g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.max(34, alpha / 3)));
        g.fillRect(ox, oy, length, width);
        g.setStroke(new BasicStroke(3.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
        g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha));
        g.drawRect(ox, oy, length, width);
        g.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
        g.setColor(new Color(245, 238, 224, Math.min(170, alpha + 18)));
        g.drawLine(ox, centerY, ox + length, centerY);
        g.dispose();
        return new AtlasSprite(key, image, ox, centerY);
    }

    /**
     * Draws an area sprite centred in a padded square image. Slow rings (skill type 3) get an
     * inner ring whose size follows charge; other rings and skill type 2 circles get a half-radius
     * inner ring; any other circle becomes a square with an X.
     */
    private AtlasSprite createAreaAtlasSprite(String key, EnemyTelegraph telegraph, int radius, int chargeBucket, int alphaBucket) {
        double charge = chargeBucket / (double) Math.max(1, CRITICAL_CHARGE_BUCKETS - 1);
        int pad = 8;
        int size = Math.max(1, radius * 2 + pad * 2);
        BufferedImage image = RenderImageFactory.translucent(size, size, "EnemyTelegraphRenderer");
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int cx = radius + pad;
        int cy = radius + pad;
        Color c = telegraph.color;
        int sizeRadius = radius;
        if (telegraph.type == BossTelegraphType.RING && telegraph.skillType == 3) {
            g.setColor(new Color(24, 42, 72, Math.max(24, alphaBucket / 4)));
            g.fillOval(cx - radius, cy - radius, radius * 2, radius * 2);
            g.setStroke(new BasicStroke(4.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.max(110, alphaBucket)));
            g.drawOval(cx - radius, cy - radius, radius * 2, radius * 2);
            g.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(new Color(230, 238, 255, Math.min(160, alphaBucket + 24)));
            // Inner ring grows from 0.28 to 0.80 of the radius with charge; radius 80 at charge
            // 0.5 gives round(43.2) = 43.
            int innerRadius = Math.max(8, (int) Math.round(radius * (0.28 + charge * 0.52)));
            g.drawOval(cx - innerRadius, cy - innerRadius, innerRadius * 2, innerRadius * 2);
        } else if (telegraph.type == BossTelegraphType.RING) {
            g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.max(24, alphaBucket / 5)));
            g.fillOval(cx - radius, cy - radius, radius * 2, radius * 2);
            g.setStroke(new BasicStroke(4.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), alphaBucket));
            g.drawOval(cx - sizeRadius, cy - sizeRadius, sizeRadius * 2, sizeRadius * 2);
            g.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(new Color(238, 224, 255, Math.min(150, alphaBucket + 16)));
            g.drawOval(cx - radius / 2, cy - radius / 2, radius, radius);
        } else if (telegraph.type == BossTelegraphType.CIRCLE && telegraph.skillType == 2) {
            g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.max(24, alphaBucket / 5)));
            g.fillOval(cx - radius, cy - radius, radius * 2, radius * 2);
            g.setStroke(new BasicStroke(4.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), alphaBucket));
            g.drawOval(cx - radius, cy - radius, radius * 2, radius * 2);
            g.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(new Color(238, 224, 255, Math.min(150, alphaBucket + 16)));
            g.drawOval(cx - radius / 2, cy - radius / 2, radius, radius);
        } else {
            g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.max(26, alphaBucket / 5)));
            g.fillRect(cx - radius, cy - radius, radius * 2, radius * 2);
            g.setStroke(new BasicStroke(4.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
            g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), alphaBucket));
            g.drawRect(cx - sizeRadius, cy - sizeRadius, sizeRadius * 2, sizeRadius * 2);
            g.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
            g.setColor(new Color(255, 245, 225, Math.min(170, alphaBucket + 18)));
            g.drawLine(cx - sizeRadius, cy - sizeRadius, cx + sizeRadius, cy + sizeRadius);
            g.drawLine(cx + sizeRadius, cy - sizeRadius, cx - sizeRadius, cy + sizeRadius);
        }
        g.dispose();
        return new AtlasSprite(key, image, cx, cy);
    }

    /**
     * Rotates a sprite about its anchor into a new image just large enough for the result. Each
     * source corner is rotated, measured from the anchor, to find the bounding box, and the new
     * anchor is where the old anchor lands. Example: a 210 by 50 source with anchor (5, 25) turned
     * 90 degrees spans x -25..25 and y -5..205, giving an image of about 54 by 214 with anchor
     * (27, 7).
     */
    private AtlasSprite createRotatedAtlasSprite(AtlasSprite source, double angle) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double[] srcX = new double[]{-source.offsetX, source.image.getWidth() - source.offsetX, source.image.getWidth() - source.offsetX, -source.offsetX};
        double[] srcY = new double[]{-source.offsetY, -source.offsetY, source.image.getHeight() - source.offsetY, source.image.getHeight() - source.offsetY};
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (int i = 0; i < srcX.length; i++) {
            double rx = srcX[i] * cos - srcY[i] * sin;
            double ry = srcX[i] * sin + srcY[i] * cos;
            minX = Math.min(minX, rx);
            minY = Math.min(minY, ry);
            maxX = Math.max(maxX, rx);
            maxY = Math.max(maxY, ry);
        }
        int pad = 2;
        // Subtracting the negative minimum moves the whole rotated box into positive coordinates,
        // plus a 2 pixel margin.
        int offsetX = (int) Math.ceil(-minX) + pad;
        int offsetY = (int) Math.ceil(-minY) + pad;
        BufferedImage image = RenderImageFactory.translucent(
                Math.max(1, (int) Math.ceil(maxX - minX) + pad * 2),
                Math.max(1, (int) Math.ceil(maxY - minY) + pad * 2),
                "EnemyTelegraphRenderer");
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        // Nearest-neighbour sampling with anti-aliasing off copies source pixels without blending
        // them while rotating.
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.translate(offsetX, offsetY);
        g.rotate(angle);
        g.drawImage(source.image, -source.offsetX, -source.offsetY, null);
        g.dispose();
        // The source key is kept, not the rotated cache key; only the image and anchor change.
        return new AtlasSprite(source.key, image, offsetX, offsetY);
    }

    /**
     * Rounds charge to the nearest of 8 steps and clamps to 0..7. Example: 0.5 times 7 is 3.5,
     * which rounds to 4.
     */
    private int chargeBucket(double charge) {
        return Math.max(0, Math.min(CRITICAL_CHARGE_BUCKETS - 1, (int) Math.round(charge * (CRITICAL_CHARGE_BUCKETS - 1))));
    }

    /**
     * Rounds to a multiple of 32 and clamps to 32..224; adding 15 (rather than 16) means values
     * exactly halfway round down. Example: 142 gives 157 / 32 = 4, so 128; 28 gives 43 / 32 = 1,
     * so 32.
     */
    private int alphaBucket(int alpha) {
        int bucket = 32;
        return Math.max(bucket, Math.min(224, (alpha + 15) / bucket * bucket));
    }

    private int lengthBucket(int length) {
        return dimensionBucket(length, 8);
    }

    private int widthBucket(int width) {
        return dimensionBucket(width, 4);
    }

    private int radiusBucket(int radius) {
        return dimensionBucket(radius, 8);
    }

    /**
     * Rounds to the nearest multiple of bucket, with zero or negative input treated as 1 and a
     * floor of 1. Example: 37 with bucket 8 gives 41 / 8 = 5, so 40; 1 with bucket 8 gives 0,
     * raised to 1.
     */
    private int dimensionBucket(int value, int bucket) {
        int safe = Math.max(1, value);
        return Math.max(1, (safe + bucket / 2) / bucket * bucket);
    }

    /**
     * Converts radians to whole degrees, wraps into 0..359, then rounds to the nearest 30.
     * Example: 100 degrees gives 90; 350 degrees gives 360, which wraps to 0.
     */
    private int angleBucket(double angle) {
        int degrees = (int) Math.round(Math.toDegrees(angle));
        int normalized = Math.floorMod(degrees, 360);
        return (normalized + ANGLE_BUCKET_DEGREES / 2) / ANGLE_BUCKET_DEGREES * ANGLE_BUCKET_DEGREES % 360;
    }

    private double angleRadians(int bucketDegrees) {
        return Math.toRadians(bucketDegrees);
    }

    /**
     * Only area and square types simplify; lines and rays keep their full route because the
     * following branches handle them.
     */
    private boolean shouldSimplifyTelegraph(EnemyTelegraph telegraph, Context context) {
        return (context.combatRenderPressure() || context.combatRenderBudgetTier() >= 2)
                && telegraph.type != BossTelegraphType.RAY
                && telegraph.type != BossTelegraphType.LINE;
    }

    /**
     * Cheaper drawing for area types: slow rings, rings and circles use images cached on the
     * telegraph at fixed opacities regardless of charge, and other types draw a square with an X
     * directly onto g. alpha is raised to at least 92 for the direct case only.
     */
    private void drawSimplifiedTelegraph(Graphics2D g, EnemyTelegraph telegraph, int x, int y, double charge, int alpha) {
        int telegraphAlpha = Math.max(92, alpha);
        if (telegraph.type == BossTelegraphType.RING && telegraph.skillType == 3) {
            BufferedImage base = slowTelegraphBaseImage(telegraph);
            BufferedImage boundary = slowBoundaryImage(telegraph);
            drawCompositedImage(g, base, x - telegraph.renderCacheOffsetX, y - telegraph.renderCacheOffsetY, 0.48f);
            // The slow boundary overlay is anchored at its centre, so subtracting its offset
            // centres it on the telegraph.
            drawCompositedImage(g, boundary, x - telegraph.renderOverlayCacheOffsetX, y - telegraph.renderOverlayCacheOffsetY, 0.72f);
            return;
        }
        if (telegraph.type == BossTelegraphType.RING) {
            BufferedImage base = ringBaseImage(telegraph);
            BufferedImage overlay = ringOutlineImage(telegraph);
            int r = telegraph.radius;
            drawCompositedImage(g, base, x - telegraph.renderCacheOffsetX, y - telegraph.renderCacheOffsetY, 0.48f);
            // ringOutlineImage stores only its pad as offset, so the radius is subtracted here to
            // centre the circle on (x, y).
            drawCompositedImage(g, overlay, x - r - telegraph.renderOverlayCacheOffsetX, y - r - telegraph.renderOverlayCacheOffsetY, 0.74f);
            return;
        }
        if (telegraph.type == BossTelegraphType.CIRCLE) {
            BufferedImage image = circleTelegraphImage(telegraph);
            drawCompositedImage(g, image, x - telegraph.renderCacheOffsetX, y - telegraph.renderCacheOffsetY, 0.56f);
            return;
        }
        // Draws straight onto g and restores composite and stroke by hand, since no copy of g is
        // made here.
        int r = telegraph.radius;
        Color c = telegraph.color;
        Composite oldComposite = g.getComposite();
        Stroke oldStroke = g.getStroke();
        g.setComposite(AlphaComposite.SrcOver.derive(CombatAccessibilitySettings.enemyTelegraphAlpha(0.48f)));
        g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.max(22, telegraphAlpha / 5)));
        g.fillRect(x - r, y - r, r * 2, r * 2);
        g.setStroke(new BasicStroke(4.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
        g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), telegraphAlpha));
        g.drawRect(x - r, y - r, r * 2, r * 2);
        g.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(255, 245, 225, Math.min(170, telegraphAlpha + 24)));
        g.drawLine(x - r, y - r, x + r, y + r);
        g.drawLine(x + r, y - r, x - r, y + r);
        g.setStroke(oldStroke);
        g.setComposite(oldComposite);
    }

    /**
     * Opacity scales with alpha relative to 142 and is clamped to 0.05..0.42; alpha 84 gives 0.42
     * times 84 / 142, about 0.25.
     */
    private void drawCachedLineTelegraph(Graphics2D g, EnemyTelegraph telegraph, int x, int y, int alpha) {
        BufferedImage image = lineTelegraphImage(telegraph);
        float opacity = Math.max(0.05f, Math.min(0.42f, 0.42f * alpha / 142f));
        // Negated offsets put the image's anchor at the translated and rotated origin, so the line
        // starts at the telegraph's position.
        drawCompositedRotatedImage(g, image, x, y, telegraph.angle, -telegraph.renderCacheOffsetX, -telegraph.renderCacheOffsetY, opacity);
    }

    /**
     * Translates to the draw point, rotates, and draws the image at the given origin, then
     * restores both transform and composite.
     */
    private void drawCompositedRotatedImage(Graphics2D g, BufferedImage image, int x, int y, double angle, int originX, int originY, float opacity) {
        AffineTransform old = g.getTransform();
        Composite oldComposite = g.getComposite();
        g.setComposite(AlphaComposite.SrcOver.derive(CombatAccessibilitySettings.enemyTelegraphAlpha(opacity)));
        g.translate(x, y);
        g.rotate(angle);
        g.drawImage(image, originX, originY, null);
        g.setTransform(old);
        g.setComposite(oldComposite);
    }

    private void drawCompositedImage(Graphics2D g, BufferedImage image, int x, int y, float opacity) {
        Composite oldComposite = g.getComposite();
        g.setComposite(AlphaComposite.SrcOver.derive(CombatAccessibilitySettings.enemyTelegraphAlpha(opacity)));
        g.drawImage(image, x, y, null);
        g.setComposite(oldComposite);
    }

    /**
     * Builds a line image for this telegraph once and stores it on the telegraph, anchored at the
     * start of its centre line. The skill type picks the pattern drawn along the body: chevrons
     * for 4, rings for 9, arrows for 11, diagonal hatches otherwise. Any builder that finds
     * renderCache already set returns it, so the first image built for a telegraph is reused even
     * if its size later changes.
     */
    private BufferedImage lineTelegraphImage(EnemyTelegraph telegraph) {
        if (telegraph.renderCache != null) {
            return telegraph.renderCache;
        }
        int pad = 12;
        // Unlike the atlas, this image uses the telegraph's exact length and width with a 12 pixel
        // pad.
        BufferedImage image = RenderImageFactory.translucent(
                Math.max(1, telegraph.length + pad * 2),
                Math.max(1, telegraph.width + pad * 2),
                "EnemyTelegraphRenderer");
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color c = telegraph.color;
        int ox = pad;
        int oy = pad;
        int centerY = pad + telegraph.width / 2;
        g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 35));
        g.fillRoundRect(ox, oy, telegraph.length, telegraph.width, 10, 10);
        g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 142));
        g.setStroke(new BasicStroke(4.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.drawRoundRect(ox, oy, telegraph.length, telegraph.width, 10, 10);
        if (telegraph.skillType == 4) {
            g.setColor(new Color(255, 238, 218, 160));
            g.setStroke(new BasicStroke(2.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
            int arrowX = ox + telegraph.length - 18;
            // Chevrons every 46 pixels from 34 stop before the final 18 pixels, where a larger
            // arrowhead is drawn.
            for (int px = 34; px < telegraph.length - 18; px += 46) {
                g.drawLine(ox + px - 20, centerY, ox + px + 8, oy + 7);
                g.drawLine(ox + px - 20, centerY, ox + px + 8, oy + telegraph.width - 7);
            }
            g.drawLine(arrowX - 28, oy + 8, arrowX, centerY);
            g.drawLine(arrowX - 28, oy + telegraph.width - 8, arrowX, centerY);
        } else if (telegraph.skillType == 9) {
            g.setColor(new Color(218, 255, 210, 150));
            g.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // Rings every 48 pixels with radius a sixth of the width (at least 5), each followed
            // by a small dot.
            for (int px = 30; px < telegraph.length; px += 48) {
                int ringR = Math.max(5, telegraph.width / 6);
                g.drawOval(ox + px - ringR, centerY - ringR, ringR * 2, ringR * 2);
                g.fillOval(ox + px + ringR, centerY - 2, 4, 4);
            }
        } else if (telegraph.skillType == 11) {
            g.setColor(new Color(255, 232, 206, 168));
            g.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
            for (int px = 26; px < telegraph.length; px += 38) {
                g.drawLine(ox + px - 14, centerY, ox + px + 18, centerY);
                g.drawLine(ox + px + 18, centerY, ox + px + 6, oy + 5);
                g.drawLine(ox + px + 18, centerY, ox + px + 6, oy + telegraph.width - 5);
            }
        } else {
            g.setColor(new Color(255, 245, 218, 135));
            g.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            int spacing = 42;
            for (int px = 28; px < telegraph.length; px += spacing) {
                g.drawLine(ox + px - 16, oy + 7, ox + px + 8, oy + telegraph.width - 7);
            }
        }
        // The centre line is drawn last in whatever colour and stroke the chosen branch left set.
        g.drawLine(ox, centerY, ox + telegraph.length, centerY);
        g.dispose();
        telegraph.renderCache = image;
        telegraph.renderCacheOffsetX = pad;
        telegraph.renderCacheOffsetY = centerY;
        return image;
    }

    private void drawCachedRayTelegraph(Graphics2D g, EnemyTelegraph telegraph, int x, int y, int alpha) {
        BufferedImage image = rayTelegraphImage(telegraph);
        // Rays are drawn more opaquely than lines: opacity clamps to 0.10..0.58 instead of
        // 0.05..0.42.
        float opacity = Math.max(0.10f, Math.min(0.58f, 0.58f * alpha / 142f));
        drawCompositedRotatedImage(
                g,
                image,
                x,
                y,
                telegraph.angle,
                -telegraph.renderCacheOffsetX,
                -telegraph.renderCacheOffsetY,
                opacity);
    }

    /**
     * Same caching and anchor rule as lineTelegraphImage but with a 16 pixel pad, bright long
     * edges, a strong centre line and cross ticks every 54 pixels from 48.
     */
    private BufferedImage rayTelegraphImage(EnemyTelegraph telegraph) {
        if (telegraph.renderCache != null) {
            return telegraph.renderCache;
        }
        int pad = 16;
        BufferedImage image = RenderImageFactory.translucent(
                Math.max(1, telegraph.length + pad * 2),
                Math.max(1, telegraph.width + pad * 2),
                "EnemyTelegraphRenderer");
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color c = telegraph.color;
        int ox = pad;
        int oy = pad;
        int centerY = pad + telegraph.width / 2;
        g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 42));
        g.fillRoundRect(ox, oy, telegraph.length, telegraph.width, 5, 5);
        g.setStroke(new BasicStroke(5.2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
        g.setColor(new Color(235, 250, 255, 178));
        g.drawLine(ox, oy, ox + telegraph.length, oy);
        g.drawLine(ox, oy + telegraph.width, ox + telegraph.length, oy + telegraph.width);
        g.setStroke(new BasicStroke(2.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 225));
        g.drawLine(ox, centerY, ox + telegraph.length, centerY);
        g.setColor(new Color(255, 255, 255, 130));
        for (int px = 48; px < telegraph.length; px += 54) {
            g.drawLine(ox + px, oy + 7, ox + px, oy + telegraph.width - 7);
        }
        g.dispose();
        telegraph.renderCache = image;
        telegraph.renderCacheOffsetX = pad;
        telegraph.renderCacheOffsetY = centerY;
        return image;
    }

    /**
     * Draws the cached base at full size and stretches the cached outline to a radius that grows
     * from 0.56 to 1.0 of the true radius with charge. Example: radius 100 at charge 0 gives
     * inflate 56 and an outline drawn 128 pixels wide from an image 216 pixels wide; at charge 1
     * it is drawn unscaled.
     */
    private void drawCachedRingTelegraph(Graphics2D g, EnemyTelegraph telegraph, int x, int y, double charge, int alpha) {
        BufferedImage base = ringBaseImage(telegraph);
        BufferedImage outline = ringOutlineImage(telegraph);
        float opacity = Math.max(0.08f, Math.min(0.42f, 0.42f * alpha / 142f));
        Graphics2D gg = (Graphics2D) g.create();
        gg.setComposite(AlphaComposite.SrcOver.derive(CombatAccessibilitySettings.enemyTelegraphAlpha(opacity)));
        gg.drawImage(base, x - telegraph.renderCacheOffsetX, y - telegraph.renderCacheOffsetY, null);
        int inflate = (int) Math.round(telegraph.radius * (0.56 + charge * 0.44));
        int outlineSize = Math.max(1, inflate * 2 + telegraph.renderOverlayCacheOffsetX * 2);
        gg.drawImage(
                outline,
                x - inflate - telegraph.renderOverlayCacheOffsetX,
                y - inflate - telegraph.renderOverlayCacheOffsetY,
                outlineSize,
                outlineSize,
                null);
        gg.dispose();
    }

    /**
     * Ring base image with a faint fill and a skill-specific inner pattern, anchored at its centre
     * (r + pad). Skill types 7, 8 and 5 are square-shaped; 10 and 12 keep the circle with arcs or
     * three arrows; other skills get a half-radius inner ring.
     */
    private BufferedImage ringBaseImage(EnemyTelegraph telegraph) {
        if (telegraph.renderCache != null) {
            return telegraph.renderCache;
        }
        int pad = 8;
        int r = telegraph.radius;
        int size = Math.max(1, r * 2 + pad * 2);
        BufferedImage image = RenderImageFactory.translucent(size, size, "EnemyTelegraphRenderer");
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color c = telegraph.color;
        if (telegraph.skillType == 7) {
            g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 30));
            g.fillRect(pad, pad, r * 2, r * 2);
            g.setColor(new Color(230, 244, 255, 112));
            g.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
            g.drawRect(pad + r / 3, pad + r / 3, r * 4 / 3, r * 4 / 3);
            g.drawRect(pad + r / 2, pad + r / 2, r, r);
        } else if (telegraph.skillType == 8 || telegraph.skillType == 5) {
            g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 32));
            g.fillRect(pad, pad, r * 2, r * 2);
            g.setColor(new Color(255, 238, 188, 122));
            g.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
            g.drawLine(pad, pad + r, pad + r * 2, pad + r);
            g.drawLine(pad + r, pad, pad + r, pad + r * 2);
            g.drawLine(pad + r / 2, pad + r / 2, pad + r * 3 / 2, pad + r * 3 / 2);
            g.drawLine(pad + r * 3 / 2, pad + r / 2, pad + r / 2, pad + r * 3 / 2);
        } else if (telegraph.skillType == 10) {
            g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 34));
            g.fillOval(pad, pad, r * 2, r * 2);
            g.setColor(new Color(224, 255, 218, 128));
            g.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.drawArc(pad + r / 3, pad + r / 3, r * 4 / 3, r * 4 / 3, 28, 245);
            g.drawArc(pad + r / 2, pad + r / 2, r, r, 208, 245);
        } else if (telegraph.skillType == 12) {
            g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 30));
            g.fillOval(pad, pad, r * 2, r * 2);
            g.setColor(new Color(255, 244, 202, 128));
            g.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
            for (int i = 0; i < 3; i++) {
                double angle = -Math.PI / 2.0 + i * Math.PI * 2.0 / 3.0;
                int ix = pad + r + (int) Math.round(Math.cos(angle) * r * 0.22);
                int iy = pad + r + (int) Math.round(Math.sin(angle) * r * 0.22);
                int ox = pad + r + (int) Math.round(Math.cos(angle) * r * 0.72);
                int oy = pad + r + (int) Math.round(Math.sin(angle) * r * 0.72);
                g.drawLine(ix, iy, ox, oy);
                g.drawLine(ox, oy, ox - (int) Math.round(Math.cos(angle - 0.55) * r * 0.16), oy - (int) Math.round(Math.sin(angle - 0.55) * r * 0.16));
                g.drawLine(ox, oy, ox - (int) Math.round(Math.cos(angle + 0.55) * r * 0.16), oy - (int) Math.round(Math.sin(angle + 0.55) * r * 0.16));
            }
        } else {
            g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 35));
            g.fillOval(pad, pad, r * 2, r * 2);
            g.setColor(new Color(238, 224, 255, 125));
            g.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.drawOval(pad + r / 2, pad + r / 2, r, r);
        }
        g.dispose();
        telegraph.renderCache = image;
        telegraph.renderCacheOffsetX = r + pad;
        telegraph.renderCacheOffsetY = r + pad;
        return image;
    }

    /**
     * Ring outline image, kept in the separate overlay cache field. Unlike the base image its
     * stored offset is only the pad, so callers subtract the radius or inflate themselves. Skill
     * types 7, 8 and 5 are squares, with an inner square except for 7.
     */
    private BufferedImage ringOutlineImage(EnemyTelegraph telegraph) {
        if (telegraph.renderOverlayCache != null) {
            return telegraph.renderOverlayCache;
        }
        int pad = 8;
        int r = telegraph.radius;
        int size = Math.max(1, r * 2 + pad * 2);
        BufferedImage image = RenderImageFactory.translucent(size, size, "EnemyTelegraphRenderer");
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color c = telegraph.color;
        if (telegraph.skillType == 7 || telegraph.skillType == 8 || telegraph.skillType == 5) {
            g.setStroke(new BasicStroke(5.4f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
            g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 142));
            g.drawRect(pad, pad, r * 2, r * 2);
            if (telegraph.skillType != 7) {
                g.setStroke(new BasicStroke(2.4f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
                g.setColor(new Color(255, 244, 210, 132));
                // The inner square is inset 8 pixels on every side, so it needs r of at least 8
                // for a positive size.
                g.drawRect(pad + 8, pad + 8, r * 2 - 16, r * 2 - 16);
            }
        } else {
            g.setStroke(new BasicStroke(5.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 142));
            g.drawOval(pad, pad, r * 2, r * 2);
            if (telegraph.skillType == 12) {
                g.setStroke(new BasicStroke(2.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
                g.setColor(new Color(255, 244, 202, 136));
                for (int i = 0; i < 3; i++) {
                    double angle = -Math.PI / 2.0 + i * Math.PI * 2.0 / 3.0;
                    g.drawLine(
                            pad + r + (int) Math.round(Math.cos(angle) * r * 0.70),
                            pad + r + (int) Math.round(Math.sin(angle) * r * 0.70),
                            pad + r + (int) Math.round(Math.cos(angle) * (r + 4)),
                            pad + r + (int) Math.round(Math.sin(angle) * (r + 4)));
                }
            } else if (telegraph.skillType == 10) {
                g.setStroke(new BasicStroke(2.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.setColor(new Color(224, 255, 218, 130));
                g.drawArc(pad + 6, pad + 6, r * 2 - 12, r * 2 - 12, 24, 112);
                g.drawArc(pad + 6, pad + 6, r * 2 - 12, r * 2 - 12, 204, 112);
            }
        }
        g.dispose();
        telegraph.renderOverlayCache = image;
        telegraph.renderOverlayCacheOffsetX = pad;
        telegraph.renderOverlayCacheOffsetY = pad;
        return image;
    }

    /**
     * Draws a slow ring from two cached images and then paints the charge-dependent parts
     * directly: an inner ring growing from 0.22 to 0.80 of the radius, three fixed guide rings,
     * and six spokes turning by up to 0.9 radians.
     */
    private void drawCachedSlowTelegraph(Graphics2D g, EnemyTelegraph telegraph, int x, int y, double charge, int alpha) {
        BufferedImage base = slowTelegraphBaseImage(telegraph);
        BufferedImage boundary = slowBoundaryImage(telegraph);
        Graphics2D gg = (Graphics2D) g.create();
        gg.setComposite(AlphaComposite.SrcOver.derive(CombatAccessibilitySettings.enemyTelegraphAlpha(0.42f)));
        gg.drawImage(base, x - telegraph.renderCacheOffsetX, y - telegraph.renderCacheOffsetY, null);
        int r = telegraph.radius;
        gg.setComposite(AlphaComposite.SrcOver.derive(CombatAccessibilitySettings.enemyTelegraphAlpha(0.62f)));
        gg.drawImage(boundary, x - telegraph.renderOverlayCacheOffsetX, y - telegraph.renderOverlayCacheOffsetY, null);
        int inner = (int) Math.round(r * (0.22 + charge * 0.58));
        // Inner ring opacity follows alpha relative to 142, clamped to 0.18..0.50.
        gg.setComposite(AlphaComposite.SrcOver.derive(CombatAccessibilitySettings.enemyTelegraphAlpha(Math.max(0.18f, Math.min(0.50f, (alpha / 142f) * 0.50f)))));
        gg.setStroke(new BasicStroke(4.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        gg.setColor(new Color(telegraph.color.getRed(), telegraph.color.getGreen(), telegraph.color.getBlue(), 190));
        gg.drawOval(x - inner, y - inner, inner * 2, inner * 2);
        gg.setComposite(AlphaComposite.SrcOver.derive(CombatAccessibilitySettings.enemyTelegraphAlpha(0.42f)));
        gg.setStroke(new BasicStroke(1.1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        gg.setColor(new Color(230, 218, 255, Math.min(84, alpha)));
        for (int i = 0; i < 3; i++) {
            int rr = Math.max(8, (int) Math.round(r * (0.30 + i * 0.17)));
            gg.drawOval(x - rr, y - rr, rr * 2, rr * 2);
        }
        gg.setColor(new Color(255, 255, 255, Math.min(72, alpha)));
        for (int i = 0; i < 6; i++) {
            double a = i * Math.PI / 3.0 + charge * 0.9;
            gg.drawLine(x + (int) Math.round(Math.cos(a) * r * 0.20), y + (int) Math.round(Math.sin(a) * r * 0.20),
                    x + (int) Math.round(Math.cos(a) * r * 0.78), y + (int) Math.round(Math.sin(a) * r * 0.78));
        }
        gg.dispose();
    }

    /**
     * Slow ring boundary with a wide pale stroke, a coloured inner stroke 5 pixels in, and twelve
     * ticks from r - 14 (at least 8) to r + 2. The pad is 14 instead of 8 to hold the 7 pixel
     * stroke and the ticks that reach past the radius. Anchored at its centre.
     */
    private BufferedImage slowBoundaryImage(EnemyTelegraph telegraph) {
        if (telegraph.renderOverlayCache != null) {
            return telegraph.renderOverlayCache;
        }
        int pad = 14;
        int r = telegraph.radius;
        int size = Math.max(1, r * 2 + pad * 2);
        BufferedImage image = RenderImageFactory.translucent(size, size, "EnemyTelegraphRenderer");
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color c = telegraph.color;
        g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 42));
        g.fillOval(pad, pad, r * 2, r * 2);
        g.setStroke(new BasicStroke(7.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(238, 224, 255, 192));
        g.drawOval(pad, pad, r * 2, r * 2);
        g.setStroke(new BasicStroke(3.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 220));
        g.drawOval(pad + 5, pad + 5, r * 2 - 10, r * 2 - 10);
        g.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(210, 246, 255, 150));
        for (int i = 0; i < 12; i++) {
            double angle = i * Math.PI * 2.0 / 12.0;
            int inner = Math.max(8, r - 14);
            int outer = r + 2;
            g.drawLine(
                    pad + r + (int) Math.round(Math.cos(angle) * inner),
                    pad + r + (int) Math.round(Math.sin(angle) * inner),
                    pad + r + (int) Math.round(Math.cos(angle) * outer),
                    pad + r + (int) Math.round(Math.sin(angle) * outer));
        }
        g.dispose();
        telegraph.renderOverlayCache = image;
        telegraph.renderOverlayCacheOffsetX = r + pad;
        telegraph.renderOverlayCacheOffsetY = r + pad;
        return image;
    }

    /**
     * Faint filled disc used as the slow ring's base; shares the renderCache field with the other
     * base builders.
     */
    private BufferedImage slowTelegraphBaseImage(EnemyTelegraph telegraph) {
        if (telegraph.renderCache != null) {
            return telegraph.renderCache;
        }
        int pad = 8;
        int r = telegraph.radius;
        int size = Math.max(1, r * 2 + pad * 2);
        BufferedImage image = RenderImageFactory.translucent(size, size, "EnemyTelegraphRenderer");
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color c = telegraph.color;
        g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 20));
        g.fillOval(pad, pad, r * 2, r * 2);
        g.dispose();
        telegraph.renderCache = image;
        telegraph.renderCacheOffsetX = r + pad;
        telegraph.renderCacheOffsetY = r + pad;
        return image;
    }

    private void drawCachedCircleTelegraph(Graphics2D g, EnemyTelegraph telegraph, int x, int y, int alpha) {
        BufferedImage image = circleTelegraphImage(telegraph);
        // Same opacity curve as rings: alpha relative to 142, clamped to 0.08..0.42.
        float opacity = Math.max(0.08f, Math.min(0.42f, 0.42f * alpha / 142f));
        drawCompositedImage(g, image, x - telegraph.renderCacheOffsetX, y - telegraph.renderCacheOffsetY, opacity);
    }

    /**
     * Circle image: skill type 2 draws a circle with eight spokes from 0.22 to 0.82 of the radius,
     * and any other skill draws a square with both diagonals. Anchored at its centre.
     */
    private BufferedImage circleTelegraphImage(EnemyTelegraph telegraph) {
        if (telegraph.renderCache != null) {
            return telegraph.renderCache;
        }
        int pad = 8;
        int r = telegraph.radius;
        int size = Math.max(1, r * 2 + pad * 2);
        BufferedImage image = RenderImageFactory.translucent(size, size, "EnemyTelegraphRenderer");
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color c = telegraph.color;
        if (telegraph.skillType == 2) {
            int cx = pad + r;
            int cy = pad + r;
            g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 34));
            g.fillOval(pad, pad, r * 2, r * 2);
            g.setStroke(new BasicStroke(5.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 142));
            g.drawOval(pad, pad, r * 2, r * 2);
            g.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(new Color(238, 224, 255, 128));
            for (int i = 0; i < 8; i++) {
                double angle = i * Math.PI / 4.0;
                g.drawLine(
                        cx + (int) Math.round(Math.cos(angle) * r * 0.22),
                        cy + (int) Math.round(Math.sin(angle) * r * 0.22),
                        cx + (int) Math.round(Math.cos(angle) * r * 0.82),
                        cy + (int) Math.round(Math.sin(angle) * r * 0.82));
            }
        } else {
            g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 35));
            g.fillRect(pad, pad, r * 2, r * 2);
            g.setStroke(new BasicStroke(5.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
            g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 142));
            g.drawRect(pad, pad, r * 2, r * 2);
            g.drawLine(pad, pad, pad + r * 2, pad + r * 2);
            g.drawLine(pad + r * 2, pad, pad, pad + r * 2);
        }
        g.dispose();
        telegraph.renderCache = image;
        telegraph.renderCacheOffsetX = r + pad;
        telegraph.renderCacheOffsetY = r + pad;
        return image;
    }

    /**
     * Immediate slow ring used by the fallback in drawTelegraph: fill alpha a seventh of alpha (at
     * least 10), a stroke thickening from 2 to 3.6 with charge, three rings creeping outward by up
     * to 0.05 of the radius, and six rotating spokes.
     */
    private void drawSlowTelegraph(Graphics2D g, int x, int y, int r, int outlineRadius, double charge, int alpha, Color c) {
        int fillAlpha = Math.max(10, alpha / 7);
        g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), fillAlpha));
        g.fillOval(x - r, y - r, r * 2, r * 2);
        g.setStroke(new BasicStroke(2.0f + (float) (charge * 1.6), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.min(118, alpha)));
        g.drawOval(x - outlineRadius, y - outlineRadius, outlineRadius * 2, outlineRadius * 2);
        g.setColor(new Color(230, 218, 255, Math.min(84, alpha)));
        for (int i = 0; i < 3; i++) {
            int ringRadius = Math.max(8, (int) Math.round(r * (0.32 + i * 0.20 + charge * 0.05)));
            g.drawOval(x - ringRadius, y - ringRadius, ringRadius * 2, ringRadius * 2);
        }
        g.setColor(new Color(255, 255, 255, Math.min(72, alpha)));
        for (int i = 0; i < 6; i++) {
            double a = i * Math.PI / 3.0 + charge * 0.9;
            g.drawLine(x + (int) Math.round(Math.cos(a) * r * 0.20), y + (int) Math.round(Math.sin(a) * r * 0.20),
                    x + (int) Math.round(Math.cos(a) * r * 0.78), y + (int) Math.round(Math.sin(a) * r * 0.78));
        }
    }

    /**
     * A cached image plus its anchor: drawing at (x - offsetX, y - offsetY) places the anchor on
     * the telegraph's screen position. Line sprites anchor at the start of the centre line, area
     * sprites at their centre.
     */
    private static final class AtlasSprite {
        final String key;
        final BufferedImage image;
        final int offsetX;
        final int offsetY;

        AtlasSprite(String key, BufferedImage image, int offsetX, int offsetY) {
            this.key = key;
            this.image = image;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }
    }
}

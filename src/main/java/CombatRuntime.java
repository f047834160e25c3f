/*
 * Holds the mutable combat state for a session: entity lists, several of them shared by reference
 * with the GameWorld it creates, effect and particle lists, reusable query result lists, and
 * spatial indexes over enemies, clutter, ruin obstacles and semantic entities. Most methods
 * forward to the enemy EntityStore or the WorldSpatialIndex, where dirty flags postpone rebuilds
 * until an IfDirty call. prepareVisibleQueries rebuilds the dirty indexes before filling the
 * visible lists. combatRenderBudget reads visibleEnemyQuery, so it reflects the most recent
 * prepareVisibleQueries call. Gear drop owners rotate round-robin across participants.
 */
import dev.branolio.simulation.EntityId;
import dev.branolio.simulation.EntityLifecycleJournal;
import dev.branolio.simulation.EntityStore;
import dev.branolio.simulation.PlayerId;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class CombatRuntime {
    /**
     * Fields taken from world point to the same collection objects as GameWorld, so changes made
     * through either one are seen by both; the lists created with new are held only here.
     */
    final GameWorld world = new GameWorld();
    final EntityStore<Enemy> enemies = world.enemies;
    final List<EnemyRayBeam> enemyRayBeams = world.enemyRayBeams;
    final List<EnemyTelegraph> enemyTelegraphs = world.enemyTelegraphs;
    final List<DamagePuddle> damagePuddles = world.damagePuddles;
    final List<GearDrop> gearDrops = world.gearDrops;
    final List<MapDrop> mapDrops = world.mapDrops;
    final List<EnemyCorpse> corpses = new ArrayList<>();
    final List<FloatingText> floatingTexts = new ArrayList<>();
    final CombatLogModel combatLog = new CombatLogModel();
    final List<ClutterShard> clutterShards = new ArrayList<>();
    final List<PlayerMovementParticle> playerMovementParticles = new ArrayList<>();
    final List<EnemyHitParticle> enemyHitParticles = new ArrayList<>();
    final List<WakeBubble> wakeBubbles = new ArrayList<>();
    final List<ShapeLeech> shapeLeeches = new ArrayList<>();
    final List<OrbitingFacet> orbitingFacets = new ArrayList<>();
    final List<CombatPulseEffect> combatPulseEffects = new ArrayList<>();
    final List<VenomChainEffect> venomChainEffects = new ArrayList<>();
    final List<BossTelegraph> bossTelegraphs = new ArrayList<>();
    final List<BossParticle> bossParticles = new ArrayList<>();
    final List<CursorTrail> cursorTrails = new ArrayList<>();
    final List<MapClutter> mapClutters = world.mapClutters;
    final List<RecipePrism> recipePrisms = new ArrayList<>();
    final List<WorldRewardCache> worldRewardCaches = new ArrayList<>();
    final List<MapTessera> mapTesserae = new ArrayList<>();
    final List<ColorTrial> colorTrials = new ArrayList<>();
    final List<ShapeFragmentEvent> shapeFragmentEvents = new ArrayList<>();
    final List<SignalHunt> signalHunts = new ArrayList<>();
    final List<RuinObstacle> ruinObstacles = world.ruinObstacles;
    final List<WorldPortal> worldPortals = world.worldPortals;
    final List<ChromaticNode> chromaticNodes = world.chromaticNodes;
    final List<MapHistoryEntry> mapHistory = new ArrayList<>();
    final List<Rectangle> currentRooms = new ArrayList<>();
    final List<LevelBurst> levelBursts = new ArrayList<>();
    final List<DeathDamageEvent> recentDamageEvents = new ArrayList<>();
    final List<DeathDamageSummary> deathDamageSummary = new ArrayList<>();
    final List<DeathShard> deathShards = new ArrayList<>();
    final WorldSpatialIndex worldSpatialIndex;
    final SemanticEntitySpatialIndex semanticRenderSpatialIndex;
    /**
     * These lists are passed as the target of the nearby and visible queries, so each kind of
     * query reuses one list object.
     */
    final List<Enemy> chainEnemyQuery = new ArrayList<>();
    final List<Enemy> areaEnemyQuery = new ArrayList<>();
    final List<Enemy> pullEnemyQuery = new ArrayList<>();
    final List<Enemy> collisionEnemyQuery = new ArrayList<>();
    final List<Enemy> visibleEnemyQuery = new ArrayList<>();
    final List<MapClutter> areaClutterQuery = new ArrayList<>();
    final List<MapClutter> visibleClutterQuery = new ArrayList<>();
    final List<SemanticActionEntity> visibleSemanticQuery = new ArrayList<>();
    final List<RuinObstacle> blockedWorldObstacleQuery = new ArrayList<>();
    final Map<Integer, Long> packWakeTicks = new HashMap<>();
    final EnemyPackTacticalCoordinator packTactics = new EnemyPackTacticalCoordinator();
    /**
     * Records whether this object opened a batch, so endEnemyQueryBatch only closes a batch it
     * began and a repeated end does nothing.
     */
    boolean activeEffectEnemyQueryBatchOpen;
    int inventoryFullMessageCooldown;
    String deathCombatHint = "";
    /**
     * Round-robin counter for nextGearDropOwner; it is incremented on each assignment.
     */
    long gearDropOwnerSequence;

    /**
     * The enemy index and the semantic render index share one cell size.
     */
    CombatRuntime(int enemySpatialCellSize, WorldSpatialIndex.Profiler profiler) {
        this.worldSpatialIndex = new WorldSpatialIndex(enemySpatialCellSize, profiler);
        this.semanticRenderSpatialIndex = new SemanticEntitySpatialIndex(enemySpatialCellSize);
    }

    /**
     * With two participants, successive calls pick indexes 0, 1, 0, 1; floorMod keeps the index
     * non-negative even if the counter wraps negative, and a null or empty list returns LOCAL
     * without advancing the counter.
     */
    PlayerId nextGearDropOwner(List<PlayerId> participants) {
        if (participants == null || participants.isEmpty()) {
            return PlayerId.LOCAL;
        }
        return participants.get(Math.floorMod(gearDropOwnerSequence++, participants.size()));
    }

    /**
     * Transfers every drop owned by fromPlayerId; a null id on either side makes this a no-op.
     */
    void reclaimGearDrops(PlayerId fromPlayerId, PlayerId toPlayerId) {
        if (fromPlayerId == null || toPlayerId == null) {
            return;
        }
        for (GearDrop drop : gearDrops) {
            if (drop.belongsTo(fromPlayerId)) {
                drop.ownerId = toPlayerId;
            }
        }
    }

    /**
     * Marking the enemies dirty after the world reset makes the next IfDirty rebuild index the new
     * enemy set instead of stale entries.
     */
    void resetEnemySession(long enemySessionId) {
        world.resetEnemySession(enemySessionId);
        worldSpatialIndex.markEnemiesDirty();
    }

    void beginEntityTick(long tick) {
        enemies.beginTick(tick);
    }

    void captureEnemyChanges() {
        enemies.captureChanges();
    }

    EntityLifecycleJournal enemyLifecycleJournal() {
        return enemies.journal();
    }

    Enemy enemy(EntityId target) {
        return enemies.find(target);
    }

    void rebuildEnemySpatialIndex(int worldWidth, int worldHeight) {
        worldSpatialIndex.rebuildEnemies(enemies, worldWidth, worldHeight);
    }

    void rebuildEnemySpatialIndexIfDirty(int worldWidth, int worldHeight) {
        worldSpatialIndex.rebuildEnemiesIfDirty(enemies, worldWidth, worldHeight);
    }

    void updateEnemySpatialCell(Enemy enemy, int oldSpatialCell, int newSpatialCell) {
        worldSpatialIndex.updateEnemyCell(enemy, oldSpatialCell, newSpatialCell);
    }

    void removeEnemyFromSpatialIndex(Enemy enemy) {
        worldSpatialIndex.removeEnemy(enemy);
    }

    void rebuildClutterSpatialIndexIfDirty(int worldWidth, int worldHeight) {
        worldSpatialIndex.rebuildClutterIfDirty(mapClutters, worldWidth, worldHeight);
    }

    void rebuildRuinObstacleSpatialIndexIfDirty(int worldWidth, int worldHeight) {
        worldSpatialIndex.rebuildRuinObstaclesIfDirty(ruinObstacles, worldWidth, worldHeight);
    }

    /**
     * Marks all three indexes stale; each is rebuilt only when its own IfDirty method is next
     * called, and prepareVisibleQueries rebuilds only enemies and clutter.
     */
    void markAuthoritativeProjectionDirty() {
        worldSpatialIndex.markEnemiesDirty();
        worldSpatialIndex.markClutterDirty();
        worldSpatialIndex.markRuinObstaclesDirty();
    }

    /**
     * Opens the batch over the current enemy store and records that it is open, so that the
     * matching endEnemyQueryBatch call takes effect.
     */
    void beginEnemyQueryBatch(int worldWidth, int worldHeight) {
        worldSpatialIndex.beginEnemyQueryBatch(enemies, worldWidth, worldHeight);
        activeEffectEnemyQueryBatchOpen = true;
    }

    void endEnemyQueryBatch() {
        if (activeEffectEnemyQueryBatchOpen) {
            worldSpatialIndex.endEnemyQueryBatch();
            activeEffectEnemyQueryBatchOpen = false;
        }
    }

    void nearbyEnemies(List<Enemy> target, int worldWidth, int worldHeight, double x, double y, double radius) {
        worldSpatialIndex.nearbyEnemies(target, enemies, worldWidth, worldHeight, x, y, radius);
    }

    void nearbyClutter(List<MapClutter> target, int worldWidth, int worldHeight, double x, double y, double radius) {
        worldSpatialIndex.nearbyClutter(target, mapClutters, worldWidth, worldHeight, x, y, radius);
    }

    void nearbyRuinObstacles(List<RuinObstacle> target, int worldWidth, int worldHeight, double x, double y, double radius) {
        worldSpatialIndex.nearbyRuinObstacles(target, ruinObstacles, worldWidth, worldHeight, x, y, radius);
    }

    /**
     * Dirty enemy and clutter indexes must be rebuilt before they are queried, or the visible
     * lists would come from stale cells; the semantic index is rebuilt on every call from the list
     * passed in.
     */
    void prepareVisibleQueries(int worldWidth, int worldHeight, double cameraX, double cameraY,
                               int viewportWidth, int viewportHeight, double enemyPadding,
                               double clutterPadding, List<SemanticActionEntity> semanticEntities, double semanticPadding) {
        rebuildEnemySpatialIndexIfDirty(worldWidth, worldHeight);
        rebuildClutterSpatialIndexIfDirty(worldWidth, worldHeight);
        worldSpatialIndex.visibleEnemies(visibleEnemyQuery, enemies, worldWidth, worldHeight, cameraX, cameraY, viewportWidth, viewportHeight, enemyPadding);
        worldSpatialIndex.visibleClutter(visibleClutterQuery, mapClutters, worldWidth, worldHeight, cameraX, cameraY, viewportWidth, viewportHeight, clutterPadding);
        semanticRenderSpatialIndex.rebuild(semanticEntities, worldWidth, worldHeight);
        semanticRenderSpatialIndex.visible(visibleSemanticQuery, cameraX, cameraY, viewportWidth, viewportHeight, semanticPadding);
    }

    /**
     * Reduced rendering starts at budget level 1.
     */
    boolean shouldReduceCombatRendering(double playerX, double playerY, int heavyThreatThreshold, boolean bossActive, int participantCount, EnemyVisibility enemyVisibility) {
        return combatRenderBudget(playerX, playerY, heavyThreatThreshold, bossActive, participantCount, enemyVisibility) > 0;
    }

    /**
     * Turns counts of effects, particles and visible enemies into a pressure score and maps it to
     * a level from 0 to 3, where higher means a busier scene.
     */
    int combatRenderBudget(double playerX, double playerY, int heavyThreatThreshold, boolean bossActive, int participantCount, EnemyVisibility enemyVisibility) {
            // Damage puddles weigh 4 and pulse effects 3; participants and telegraphs count 1
            // each.
            int busyEffects = participantCount
                    + damagePuddles.size() * 4
                    + combatPulseEffects.size() * 3
                    + enemyTelegraphs.size()
                    + bossTelegraphs.size();
            int activeParticles = clutterShards.size()
                    + playerMovementParticles.size()
                    + enemyHitParticles.size()
                    + wakeBubbles.size()
                    + bossParticles.size();
            int largeEnemies = 0;
            int heavyThreats = 0;
            // Dead enemies are skipped, and so are enemies whose shapeValue is not positive, NaN
            // included; enemies of size 76 or more count as large, and the visibility callback
            // decides which ones count as heavy threats.
            for (Enemy enemy : visibleEnemyQuery) {
                if (enemy.dead || !(enemy.shapeValue > 0.0)) {
                    continue;
                }
                if (enemy.size >= 76) {
                    largeEnemies++;
                }
                if (enemyVisibility.isVisible(enemy, playerX, playerY)) {
                    heavyThreats++;
                }
            }
            // Takes the heavy threats plus up to 8 more, capped by the total enemy count: 5 heavy
            // threats among 30 enemies give 13, and 5 among 7 give 7.
            int measuredPressure = Math.max(
                    heavyThreats,
                    Math.min(enemies.size(), heavyThreats + 8)
            );
            int pressure = 0;
            if (bossActive) {
                pressure += 2;
            }
            if (heavyThreats >= heavyThreatThreshold) {
                pressure += 2;
            }
            if (measuredPressure >= 18) {
                pressure += 2;
            } else if (measuredPressure >= 12) {
                pressure++;
            }
            if (largeEnemies >= 4) {
                pressure += 2;
            } else if (largeEnemies >= 2) {
                pressure++;
            }
            if (busyEffects >= 32) {
                pressure += 2;
            } else if (busyEffects >= 18) {
                pressure++;
            }
            if (activeParticles >= 210) {
                pressure += 2;
            } else if (activeParticles >= 150) {
                pressure++;
            }
            // These combined conditions add one more point when two kinds of load occur together.
            if (measuredPressure >= 12 && busyEffects >= 18) {
                pressure++;
            }
            if (measuredPressure >= 10 && activeParticles >= 150) {
                pressure++;
            }
            if (largeEnemies >= 2 && busyEffects >= 12) {
                pressure++;
            }
            // Pressure of 7 or more maps to 3, 4–6 to 2, 1–3 to 1 and 0 to 0; a boss (2), a
            // measured pressure of 20 (2), 20 busy effects (1) and the measured-plus-busy bonus
            // (1) total 6, which gives level 2.
            if (pressure >= 7) {
                return 3;
            }
            if (pressure >= 4) {
                return 2;
            }
            return pressure > 0 ? 1 : 0;
    }

    /**
     * Decides, for each living enemy, whether it counts as a heavy threat seen from the viewer's
     * position.
     */
    interface EnemyVisibility {
        boolean isVisible(Enemy enemy, double viewerX, double viewerY);
    }
}

/*
 * Turns each authoritative world snapshot into client-side view objects. Enemies, semantic action
 * entities (the SEMANTIC_ACTION, GEOMETRY and PROJECTILE kinds) and clutter keep the same Java
 * object across snapshots, keyed by EntityId in three maps. Most other kinds are rebuilt from
 * scratch into caller-owned lists on each hydrate call, while chromatic nodes are matched to their
 * previous objects by node id within the call. hydrate gathers the live ids, prunes the maps and
 * lists, fills them from the entity states, and then attaches color trial motes in a later pass.
 * Between snapshots, advancePresentation moves projectiles and interpolatePresentation overwrites
 * enemy and semantic positions. Clutter that leaves the snapshot is queued for drainClutterBreaks,
 * and reset drops all of this shared state.
 */
import dev.branolio.simulation.DynamicSnapshotBuffer;
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.EntityId;
import dev.branolio.simulation.EntityStore;
import dev.branolio.simulation.PlayerId;

import java.awt.Color;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Maintains authoritative live-entity view identity and applies interpolation.
 */
final class AuthoritativeClientEntityHydrator {
    /**
     * Enemy views by entity id, pruned to the live enemy ids on every hydrate and refilled from
     * the caller's enemy store, so an enemy keeps one object for as long as the host reports it
     * alive.
     */
    private final Map<EntityId, Enemy> enemyViews = new HashMap<>();
    /**
     * Semantic, geometry and projectile views by entity id; interpolatePresentation and
     * advancePresentation work over these values rather than the caller's list.
     */
    private final Map<EntityId, SemanticActionEntity> semanticViews = new HashMap<>();
    /**
     * Clutter views by entity id. An entry survives while its id is present as CLUTTER in the
     * snapshot, even when flagged broken, and is queued as a break only once the id vanishes.
     */
    private final Map<EntityId, MapClutter> clutterViews = new HashMap<>();
    /**
     * Clutter views whose ids disappeared, in snapshot order; it fills across hydrate calls until
     * drainClutterBreaks empties it.
     */
    private final ArrayDeque<MapClutter> clutterBreakTransitions = new ArrayDeque<>();

    /**
     * The enemies are unreachable from here once the map is cleared, so each attack replica is
     * reset before the clear.
     */
    void reset() {
        for (Enemy enemy : enemyViews.values()) {
            enemy.attackPresentation.resetReplica();
        }
        enemyViews.clear();
        semanticViews.clear();
        clutterViews.clear();
        clutterBreakTransitions.clear();
    }

    /**
     * Hands each queued clutter view to the callback once, oldest first, and leaves the queue
     * empty.
     */
    void drainClutterBreaks(Consumer<MapClutter> onBreak) {
        MapClutter clutter;
        // ArrayDeque holds no nulls, so a null from pollFirst means the queue is empty.
        while ((clutter = clutterBreakTransitions.pollFirst()) != null) {
            onBreak.accept(clutter);
        }
    }

    /** Advances live projectile views between authoritative snapshots. */
    void advancePresentation() {
        // Only projectiles with positive life and speed move. hydrateSemantic stores dx and dy as
        // a unit vector, so each call moves the projectile by speed units. For example, dx 0.6, dy
        // 0.8 and speed 5 add 3 to x and 4 to y.
        for (SemanticActionEntity projectile : semanticViews.values()) {
            if (projectile.kind != SemanticActionEntity.Kind.PROJECTILE
                    || projectile.life <= 0 || projectile.speed <= 0.0) {
                continue;
            }
            projectile.x += projectile.dx * projectile.speed;
            projectile.y += projectile.dy * projectile.speed;
            // visualLife counts down to 0 and never below it.
            if (projectile.visualLife > 0) {
                projectile.visualLife--;
            }
        }
    }

    /** Applies interpolated positions to the enemy and semantic views. */
    void interpolatePresentation(Function<EntityId, DynamicSnapshotBuffer.Position> presentationById) {
        // A null lookup skips interpolation, leaving views at their hydrated positions.
        if (presentationById == null) {
            return;
        }
        // An id with no buffered position gets null, which apply ignores, so that view keeps its
        // current x and y. Rotation is passed through but neither target uses it.
        enemyViews.forEach((id, enemy) -> apply(presentationById.apply(id), (x, y, rotation) -> {
            enemy.x = x;
            enemy.y = y;
        }));
        semanticViews.forEach((id, action) -> apply(presentationById.apply(id), (x, y, rotation) -> {
            action.x = x;
            action.y = y;
        }));
    }

    /**
     * Writes the buffered transform into the target only when a position exists.
     */
    private static void apply(DynamicSnapshotBuffer.Position position, TransformTarget target) {
        if (position != null) {
            target.set(position.x(), position.y(), position.rotation());
        }
    }

    /**
     * Rebuilds all client views from one snapshot and returns the boss view. The last BOSS state
     * in the snapshot decides the result, and if that state fails to parse the result is null. In
     * each per-kind builder, a state that throws IllegalArgumentException (NumberFormatException
     * included) is skipped on its own while the rest of the snapshot still hydrates.
     */
    Boss hydrate(DynamicWorldSnapshot snapshot,
                 EntityStore<Enemy> enemies,
                 List<SemanticActionEntity> actionEntities,
                 List<DamagePuddle> hazardPuddles,
                 List<EnemyTelegraph> enemyTelegraphs,
                 List<BossTelegraph> bossTelegraphs,
                 List<MapClutter> clutter,
                 List<WorldPortal> worldPortals,
                 List<MapDrop> mapDrops,
                 List<GearDrop> gearDrops,
                 List<ChromaticNode> chromaticNodes,
                 List<MapTessera> mapTesseras,
                 List<WorldRewardCache> rewardCaches,
                 List<RecipePrism> recipePrisms,
                 List<ShapeFragmentEvent> shapeFragments,
                 List<ColorTrial> colorTrials,
                 List<RuinObstacle> ruinObstacles,
                 List<EnemyRayBeam> enemyRays,
                 List<FloatingText> floatingTexts,
                 List<CombatPulseEffect> combatPulses,
                 List<VenomChainEffect> venomChains,
                 List<SignalHunt> signalHunts,
                 List<MapHistoryEntry> mapHistory,
                 List<OrbitingFacet> orbitingFacets,
                 SharedTechniqueRuntime techniques,
                 List<BossParticle> bossParticles) {
        // A null snapshot changes nothing: the maps, the lists and the break queue keep their
        // contents.
        if (snapshot == null) {
            return null;
        }
        // First pass, which only classifies ids. liveEnemy is tested before semantic, so an ENEMY
        // state that is dead or has no health falls into no set and its view is dropped below.
        Set<EntityId> liveEnemyIds = new HashSet<>();
        Set<EntityId> liveSemanticIds = new HashSet<>();
        Set<EntityId> liveClutterIds = new HashSet<>();
        for (DynamicWorldSnapshot.EntityState state : snapshot.entities()) {
            if (liveEnemy(state)) {
                liveEnemyIds.add(state.entityId());
            } else if (semantic(state)) {
                liveSemanticIds.add(state.entityId());
            } else if (state.kind() == DynamicWorldSnapshot.Kind.CLUTTER) {
                liveClutterIds.add(state.entityId());
            }
        }
        // Must run before the retainAll on clutterViews, which would otherwise discard the
        // vanished views before they could be queued. A clutter id that is still present but
        // broken is not queued here.
        for (Map.Entry<EntityId, MapClutter> disappeared : clutterViews.entrySet()) {
            if (!liveClutterIds.contains(disappeared.getKey())) {
                clutterBreakTransitions.addLast(disappeared.getValue());
            }
        }
        // retainAll on a keySet removes the whole map entry, so views for ids missing from this
        // snapshot are forgotten.
        enemyViews.keySet().retainAll(liveEnemyIds);
        semanticViews.keySet().retainAll(liveSemanticIds);
        clutterViews.keySet().retainAll(liveClutterIds);
        // The caller's store and list are pruned with the same live sets, so the maps and the
        // caller's collections agree before refilling.
        enemies.removeIf(enemy -> !liveEnemyIds.contains(enemy.entityId));
        actionEntities.removeIf(action -> !liveSemanticIds.contains(action.entityId));
        // Re-registers every enemy still in the caller's store by its id, so the computeIfAbsent
        // below reuses those objects instead of creating new ones.
        for (Enemy enemy : enemies) {
            enemyViews.put(enemy.entityId, enemy);
        }
        for (SemanticActionEntity action : actionEntities) {
            semanticViews.put(action.entityId, action);
        }
        // Keeps only clutter objects that are still clutterViews values, so clutter whose id
        // vanished, or that this class did not create, leaves the list.
        clutter.removeIf(candidate -> !clutterViews.containsValue(candidate));
        // These lists hold no identity across snapshots and are refilled from scratch in the pass
        // below.
        hazardPuddles.clear();
        enemyTelegraphs.clear();
        bossTelegraphs.clear();
        worldPortals.clear();
        mapDrops.clear();
        gearDrops.clear();
        // Nodes keep their objects by the node's stable id, so the map's circuits linked to them
        // follow the host's node states.
        Map<Integer, ChromaticNode> nodeViews = new HashMap<>();
        // Indexes the previous node objects by id before the list is cleared. If two nodes share
        // an id, the later one wins.
        for (ChromaticNode node : chromaticNodes) {
            nodeViews.put(node.id, node);
        }
        chromaticNodes.clear();
        mapTesseras.clear();
        rewardCaches.clear();
        recipePrisms.clear();
        shapeFragments.clear();
        colorTrials.clear();
        ruinObstacles.clear();
        enemyRays.clear();
        floatingTexts.clear();
        combatPulses.clear();
        venomChains.clear();
        signalHunts.clear();
        mapHistory.clear();
        orbitingFacets.clear();
        bossParticles.clear();
        // Remnants are gathered here and handed over in one call after both passes.
        List<SharedTechniqueRuntime.Remnant> authoritativeRemnants = new ArrayList<>();
        Boss boss = null;

        // Second pass, building every view. The order of the branches matters only for ENEMY
        // versus semantic kinds, and any kind not listed, including COLOR_TRIAL_MOTE, is ignored
        // here.
        for (DynamicWorldSnapshot.EntityState state : snapshot.entities()) {
            if (liveEnemy(state)) {
                // A new view is created only for an unseen id. hydrateEnemy then overwrites the
                // per-snapshot fields on both new and reused views, using the snapshot tick for
                // attack synchronization.
                Enemy enemy = enemyViews.computeIfAbsent(state.entityId(), ignored -> createEnemy(state));
                hydrateEnemy(enemy, state, snapshot.tick());
                // Adds the enemy to the store only when its id is absent, so a reused view is not
                // added twice.
                if (enemies.find(state.entityId()) == null) {
                    enemies.add(enemy);
                }
            } else if (semantic(state)) {
                SemanticActionEntity action = semanticViews.computeIfAbsent(state.entityId(), ignored -> createSemantic(state));
                hydrateSemantic(action, state);
                // contains avoids a second copy of a reused view that survived the pruning above.
                if (!actionEntities.contains(action)) {
                    actionEntities.add(action);
                }
            } else if (state.kind() == DynamicWorldSnapshot.Kind.HAZARD) {
                hydrateHazard(state, hazardPuddles);
            } else if (state.kind() == DynamicWorldSnapshot.Kind.TELEGRAPH) {
                hydrateTelegraph(state, enemyTelegraphs, bossTelegraphs);
            } else if (state.kind() == DynamicWorldSnapshot.Kind.CLUTTER) {
                hydrateClutter(state, clutter);
            } else if (state.kind() == DynamicWorldSnapshot.Kind.PORTAL) {
                hydratePortal(state, worldPortals);
            } else if (state.kind() == DynamicWorldSnapshot.Kind.MAP_DROP) {
                hydrateMapDrop(state, mapDrops);
            } else if (state.kind() == DynamicWorldSnapshot.Kind.GEAR_DROP) {
                hydrateGearDrop(state, gearDrops);
            } else if (state.kind() == DynamicWorldSnapshot.Kind.CHROMATIC_NODE) {
                hydrateChromaticNode(state, chromaticNodes, nodeViews);
            } else if (state.kind() == DynamicWorldSnapshot.Kind.MAP_TESSERA) {
                hydrateTessera(state, mapTesseras);
            } else if (state.kind() == DynamicWorldSnapshot.Kind.REWARD_CACHE) {
                hydrateRewardCache(state, rewardCaches);
            } else if (state.kind() == DynamicWorldSnapshot.Kind.RECIPE_PRISM) {
                hydrateRecipePrism(state, recipePrisms);
            } else if (state.kind() == DynamicWorldSnapshot.Kind.SHAPE_FRAGMENT) {
                hydrateShapeFragment(state, shapeFragments);
            } else if (state.kind() == DynamicWorldSnapshot.Kind.COLOR_TRIAL) {
                hydrateColorTrial(state, colorTrials);
            } else if (state.kind() == DynamicWorldSnapshot.Kind.RUIN_OBSTACLE) {
                hydrateRuinObstacle(state, ruinObstacles);
            } else if (state.kind() == DynamicWorldSnapshot.Kind.ENEMY_RAY) {
                hydrateEnemyRay(state, enemyRays);
            } else if (state.kind() == DynamicWorldSnapshot.Kind.FLOATING_TEXT) {
                hydrateFloatingText(state, floatingTexts);
            } else if (state.kind() == DynamicWorldSnapshot.Kind.COMBAT_PULSE) {
                hydrateCombatPulse(state, combatPulses);
            } else if (state.kind() == DynamicWorldSnapshot.Kind.VENOM_CHAIN) {
                hydrateVenomChain(state, venomChains);
            } else if (state.kind() == DynamicWorldSnapshot.Kind.SIGNAL_HUNT) {
                hydrateSignalHunt(state, signalHunts);
            } else if (state.kind() == DynamicWorldSnapshot.Kind.MAP_HISTORY) {
                hydrateMapHistory(state, mapHistory);
            } else if (state.kind() == DynamicWorldSnapshot.Kind.ORBITING_FACET) {
                hydrateOrbitingFacet(state, orbitingFacets);
            } else if (state.kind() == DynamicWorldSnapshot.Kind.TECHNIQUE_REMNANT) {
                hydrateTechniqueRemnant(state, authoritativeRemnants);
            } else if (state.kind() == DynamicWorldSnapshot.Kind.BOSS_PARTICLE) {
                hydrateBossParticle(state, bossParticles);
            } else if (state.kind() == DynamicWorldSnapshot.Kind.BOSS) {
                boss = hydrateBoss(state);
            }
        }
        // Motes look up their parent trial by slot, so this pass must follow the one that placed
        // every trial.
        for (DynamicWorldSnapshot.EntityState state : snapshot.entities()) {
            if (state.kind() == DynamicWorldSnapshot.Kind.COLOR_TRIAL_MOTE) {
                hydrateColorTrialMote(state, colorTrials);
            }
        }
        // Drops the null slot padding left by hydrateColorTrial. After this, list indexes no
        // longer match slots, which is why motes were attached first.
        colorTrials.removeIf(Objects::isNull);
        // Replaces the technique runtime's authoritative remnants with this snapshot's set, which
        // is empty when the snapshot has none.
        techniques.replaceAuthoritativeRemnants(authoritativeRemnants);
        return boss;
    }

    /**
     * Builds a fresh particle from position, velocity, radius, max life and an alpha-aware color.
     */
    private static void hydrateBossParticle(DynamicWorldSnapshot.EntityState state, List<BossParticle> particles) {
        try {
            DynamicWorldSnapshot.EntityPresentation presentation = state.presentation();
            BossParticle particle = new BossParticle(state.x(), state.y(),
                    state.velocityX(), state.velocityY(), state.radius(),
                    presentation.visualMaxLife(), new Color(presentation.primaryArgb(), true));
            // The constructor receives the max life, and the current life is then set separately
            // from visualLife.
            particle.life = presentation.visualLife();
            particles.add(particle);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * The ShapeChoice comes from typeId by constant name, and actionId is parsed as a double. A
     * bad value in either skips the facet.
     */
    private static void hydrateOrbitingFacet(DynamicWorldSnapshot.EntityState state, List<OrbitingFacet> facets) {
        try {
            DynamicWorldSnapshot.EntityPresentation presentation = state.presentation();
            OrbitingFacet facet = new OrbitingFacet(state.rotation(), state.radius(),
                    presentation.visualMaxLife(), Double.parseDouble(presentation.actionId()),
                    ShapeChoice.valueOf(state.typeId()));
            facet.ownerPlayerId = state.ownerPlayerId();
            facet.life = presentation.visualLife();
            facet.hitCooldown = presentation.delay();
            // Negative presentation flags clamp to 0. For example, flags -1 gives a
            // retaliationCooldown of 0.
            facet.retaliationCooldown = Math.max(0, presentation.flags());
            facets.add(facet);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Remnant radius is rounded and held at 1 or more. For example, radius 0.4 rounds to 0 and
     * becomes 1.
     */
    private static void hydrateTechniqueRemnant(DynamicWorldSnapshot.EntityState state,
            List<SharedTechniqueRuntime.Remnant> remnants) {
        try {
            DynamicWorldSnapshot.EntityPresentation presentation = state.presentation();
            SharedTechniqueRuntime.Remnant remnant = new SharedTechniqueRuntime.Remnant(state.x(), state.y(),
                    Math.max(1, (int) Math.round(state.radius())), presentation.visualMaxLife(),
                    new Color(presentation.primaryArgb(), true), null);
            remnant.life = presentation.visualLife();
            remnants.add(remnant);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Null-safe test for an ENEMY with the 4 flag clear and positive health. For example, flags 5
     * (1 and 4 set) is excluded, as is health 0.0. The same 4 bit is what hydrateEnemy writes to
     * enemy.dead.
     */
    static boolean liveEnemy(DynamicWorldSnapshot.EntityState state) {
        return state != null
                && state.kind() == DynamicWorldSnapshot.Kind.ENEMY
                && (state.flags() & 4) == 0
                && state.health() > 0.0;
    }

    /**
     * Matches nodes by the node id in the chromatic link rather than by EntityId. The constructor
     * arguments (componentId, actionId, position, channel and the 4 flag) apply only when a node
     * is created, and later snapshots update only the fields set below.
     */
    private static void hydrateChromaticNode(DynamicWorldSnapshot.EntityState state, List<ChromaticNode> nodes,
            Map<Integer, ChromaticNode> nodeViews) {
        try {
            DynamicWorldSnapshot.EntityPresentation presentation = state.presentation();
            int authoritativeId = presentation.chromaticLink().nodeId();
            ChromaticNode node = nodeViews.computeIfAbsent(authoritativeId, ignored -> new ChromaticNode(authoritativeId,
                    Integer.parseInt(presentation.componentId()), Long.parseLong(presentation.actionId()),
                    state.x(), state.y(), ChromaticNode.Channel.valueOf(state.typeId()),
                    (state.flags() & 4) != 0));
            // The low two flag bits index State, clamped to the last constant. For example, flags
            // 0b1011 gives 3, which becomes 2 if State has three constants.
            node.state = ChromaticNode.State.values()[Math.min(
                    ChromaticNode.State.values().length - 1, state.flags() & 3)];
            // The 8 flag bit is read separately from the two state bits.
            node.reversalUsed = (state.flags() & 8) != 0;
            node.pulseTimer = presentation.width();
            node.stabilizedTimer = presentation.depth();
            node.reversalTimer = presentation.visualLife();
            node.storedColor = state.health();
            // The node is added once per state, so two states with the same node id add the same
            // object twice.
            nodes.add(node);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * actionId, typeId and componentId must all parse as ints, or the tessera is skipped.
     */
    private static void hydrateTessera(DynamicWorldSnapshot.EntityState state, List<MapTessera> tesseras) {
        try {
            DynamicWorldSnapshot.EntityPresentation presentation = state.presentation();
            MapTessera tessera = new MapTessera(state.x(), state.y(),
                    Integer.parseInt(presentation.actionId()), Integer.parseInt(state.typeId()),
                    new Color(presentation.primaryArgb(), true), Integer.parseInt(presentation.componentId()));
            tessera.activated = (state.flags() & 1) != 0;
            tesseras.add(tessera);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * The cache is built even when the 1 flag marks it opened, but only unopened caches reach the
     * list.
     */
    private static void hydrateRewardCache(DynamicWorldSnapshot.EntityState state, List<WorldRewardCache> caches) {
        try {
            DynamicWorldSnapshot.EntityPresentation presentation = state.presentation();
            WorldRewardCache cache = new WorldRewardCache(state.x(), state.y(), Long.parseLong(presentation.actionId()),
                    WorldFloorSubstrate.Property.valueOf(state.typeId()),
                    new Color(presentation.primaryArgb(), true));
            cache.opened = (state.flags() & 1) != 0;
            if (!cache.opened) {
                caches.add(cache);
            }
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Collected prisms (1 flag) are left out of the list.
     */
    private static void hydrateRecipePrism(DynamicWorldSnapshot.EntityState state, List<RecipePrism> prisms) {
        try {
            DynamicWorldSnapshot.EntityPresentation presentation = state.presentation();
            RecipePrism prism = new RecipePrism(state.x(), state.y(), state.typeId(),
                    presentation.componentId(), new Color(presentation.primaryArgb(), true));
            prism.collected = (state.flags() & 1) != 0;
            if (!prism.collected) {
                prisms.add(prism);
            }
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * The fragment definition comes from typeId by constant name, and collected fragments (1 flag)
     * are left out of the list.
     */
    private static void hydrateShapeFragment(DynamicWorldSnapshot.EntityState state,
            List<ShapeFragmentEvent> fragments) {
        try {
            DynamicWorldSnapshot.EntityPresentation presentation = state.presentation();
            ShapeFragmentEvent fragment = new ShapeFragmentEvent(state.x(), state.y(),
                    ShapeFragmentDef.valueOf(state.typeId()),
                    new Color(presentation.primaryArgb(), true), Integer.parseInt(presentation.actionId()));
            fragment.collected = (state.flags() & 1) != 0;
            if (!fragment.collected) {
                fragments.add(fragment);
            }
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * typeId is the trial's slot index. The list is padded with nulls up to that slot before
     * anything else is parsed. For example, an empty list with slot 2 gets three nulls and then
     * has index 2 set. If a later parse fails, the null placeholder remains until hydrate removes
     * nulls. A second state for the same slot replaces the first.
     */
    private static void hydrateColorTrial(DynamicWorldSnapshot.EntityState state, List<ColorTrial> trials) {
        try {
            DynamicWorldSnapshot.EntityPresentation presentation = state.presentation();
            int slot = Integer.parseInt(state.typeId());
            while (trials.size() <= slot) {
                trials.add(null);
            }
            ColorTrial trial = new ColorTrial(state.x(), state.y(),
                    new Color(presentation.primaryArgb(), true),
                    Integer.parseInt(presentation.actionId()));
            trial.active = (state.flags() & 1) != 0;
            trial.completed = (state.flags() & 2) != 0;
            trial.collected = Integer.parseInt(presentation.componentId());
            trial.wrongPicks = presentation.width();
            trial.cuePulseTimer = presentation.depth();
            trial.timer = presentation.visualLife();
            trial.maxTimer = presentation.visualMaxLife();
            trial.wrongPickupCooldown = presentation.delay();
            trials.set(slot, trial);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * A mote whose slot is out of range or holds no trial is ignored, and the mote is otherwise
     * appended to that trial's motes.
     */
    private static void hydrateColorTrialMote(DynamicWorldSnapshot.EntityState state, List<ColorTrial> trials) {
        try {
            DynamicWorldSnapshot.EntityPresentation presentation = state.presentation();
            int slot = Integer.parseInt(state.typeId());
            if (slot < 0 || slot >= trials.size() || trials.get(slot) == null) {
                return;
            }
            ColorTrialMote mote = new ColorTrialMote(state.x(), state.y(),
                    new Color(presentation.primaryArgb(), true),
                    Integer.parseInt(presentation.componentId()));
            mote.collected = (state.flags() & 1) != 0;
            trials.get(slot).motes.add(mote);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * The string "none" in actionId means no relic and becomes null.
     */
    private static void hydrateRuinObstacle(DynamicWorldSnapshot.EntityState state, List<RuinObstacle> obstacles) {
        try {
            DynamicWorldSnapshot.EntityPresentation presentation = state.presentation();
            String relicId = "none".equals(presentation.actionId()) ? null : presentation.actionId();
            // Size is twice the radius, rounded and at least 2; for example, radius 0.6 gives 1.2,
            // which rounds to 1 and becomes 2. Health is floored at 0, and max health is held at 1
            // or more.
            RuinObstacle obstacle = RuinObstacle.authoritativeView(state.entityId(), state.x(), state.y(),
                    Math.max(2, (int) Math.round(state.radius() * 2.0)),
                    Math.max(0, (int) Math.round(state.health())), Math.max(1, (int) Math.round(state.maxHealth())),
                    state.rotation(), Integer.parseInt(state.typeId()),
                    new Color(presentation.primaryArgb(), true), (state.flags() & 1) != 0,
                    WorldFloorSubstrate.Property.valueOf(presentation.componentId()),
                    presentation.width(), presentation.depth(), relicId);
            obstacle.sundered = (state.flags() & 2) != 0;
            obstacle.hurtTimer = presentation.delay();
            obstacles.add(obstacle);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Width and max life are held at 1 or more, and the current life is set after construction.
     */
    private static void hydrateEnemyRay(DynamicWorldSnapshot.EntityState state, List<EnemyRayBeam> rays) {
        try {
            DynamicWorldSnapshot.EntityPresentation presentation = state.presentation();
            EnemyRayBeam ray = new EnemyRayBeam(state.x(), state.y(), state.rotation(),
                    presentation.depth(), Math.max(1, presentation.width()),
                    Math.max(1, presentation.visualMaxLife()), new Color(presentation.primaryArgb(), true));
            ray.life = presentation.visualLife();
            rays.add(ray);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * actionId supplies the displayed text, and typeId names the FloatingTextStyle constant.
     */
    private static void hydrateFloatingText(DynamicWorldSnapshot.EntityState state, List<FloatingText> texts) {
        try {
            DynamicWorldSnapshot.EntityPresentation presentation = state.presentation();
            FloatingText text = new FloatingText(state.x(), state.y(), presentation.actionId(),
                    new Color(presentation.primaryArgb(), true), Math.max(1, presentation.visualMaxLife()),
                    state.velocityY(), FloatingTextStyle.valueOf(state.typeId()));
            text.life = presentation.visualLife();
            texts.add(text);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * actionId is parsed as a double and typeId is passed as given.
     */
    private static void hydrateCombatPulse(DynamicWorldSnapshot.EntityState state,
            List<CombatPulseEffect> pulses) {
        try {
            DynamicWorldSnapshot.EntityPresentation presentation = state.presentation();
            CombatPulseEffect pulse = new CombatPulseEffect(state.x(), state.y(), presentation.width(),
                    Math.max(1, presentation.visualMaxLife()), new Color(presentation.primaryArgb(), true),
                    Double.parseDouble(presentation.actionId()), state.typeId());
            pulse.life = presentation.visualLife();
            pulses.add(pulse);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Both actionId and componentId must parse as doubles, or the chain is skipped.
     */
    private static void hydrateVenomChain(DynamicWorldSnapshot.EntityState state,
            List<VenomChainEffect> chains) {
        try {
            DynamicWorldSnapshot.EntityPresentation presentation = state.presentation();
            VenomChainEffect chain = new VenomChainEffect(state.x(), state.y(),
                    Double.parseDouble(presentation.actionId()), Double.parseDouble(presentation.componentId()),
                    new Color(presentation.primaryArgb(), true), Math.max(1, presentation.visualMaxLife()));
            chain.life = presentation.visualLife();
            chains.add(chain);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * The 1 flag marks the hunt discovered and the 2 flag marks it defeated. Both are added to the
     * list regardless.
     */
    private static void hydrateSignalHunt(DynamicWorldSnapshot.EntityState state,
            List<SignalHunt> hunts) {
        try {
            DynamicWorldSnapshot.EntityPresentation presentation = state.presentation();
            SignalHunt hunt = new SignalHunt(state.typeId(), presentation.actionId(),
                    presentation.componentId(), presentation.width(),
                    new Color(presentation.primaryArgb(), true));
            hunt.discovered = (state.flags() & 1) != 0;
            hunt.defeated = (state.flags() & 2) != 0;
            hunts.add(hunt);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * componentId must parse as an int, and the 1 flag becomes the entry's final boolean.
     */
    private static void hydrateMapHistory(DynamicWorldSnapshot.EntityState state,
            List<MapHistoryEntry> history) {
        try {
            DynamicWorldSnapshot.EntityPresentation presentation = state.presentation();
            history.add(new MapHistoryEntry(presentation.actionId(), presentation.width(),
                    presentation.depth(), Integer.parseInt(presentation.componentId()),
                    (state.flags() & 1) != 0));
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * The radius is rounded to an int, and life is set after construction from visualLife.
     */
    private static void hydrateHazard(DynamicWorldSnapshot.EntityState state, List<DamagePuddle> hazards) {
        try {
            DynamicWorldSnapshot.EntityPresentation presentation = state.presentation();
            DamagePuddle hazard = new DamagePuddle(state.x(), state.y(),
                    (int) Math.round(state.radius()), presentation.visualMaxLife(), 0.0,
                    DamagePuddle.Kind.valueOf(state.typeId()));
            hazard.life = presentation.visualLife();
            hazards.add(hazard);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * The telegraph type is parsed before branching, so an unknown type skips both kinds. The 1
     * flag selects a boss telegraph and otherwise an enemy telegraph, which also needs an int
     * componentId. Both store visualLife as the windup.
     */
    private static void hydrateTelegraph(DynamicWorldSnapshot.EntityState state,
                                         List<EnemyTelegraph> enemyTelegraphs,
                                         List<BossTelegraph> bossTelegraphs) {
        try {
            DynamicWorldSnapshot.EntityPresentation presentation = state.presentation();
            BossTelegraphType type = BossTelegraphType.valueOf(state.typeId());
            Color color = new Color(presentation.primaryArgb(), true);
            if ((state.flags() & 1) != 0) {
                BossTelegraph telegraph = new BossTelegraph(type, state.x(), state.y(),
                        state.rotation(), presentation.width(), presentation.depth(),
                        (int) Math.round(state.radius()), presentation.visualMaxLife(), 0.0, color,
                        presentation.actionId());
                telegraph.windup = presentation.visualLife();
                bossTelegraphs.add(telegraph);
            } else {
                EnemyTelegraph telegraph = new EnemyTelegraph(null, type,
                        Integer.parseInt(presentation.componentId()), state.x(), state.y(),
                        state.rotation(), presentation.width(), presentation.depth(),
                        (int) Math.round(state.radius()), presentation.visualMaxLife(), 0.0,
                        color);
                telegraph.windup = presentation.visualLife();
                enemyTelegraphs.add(telegraph);
            }
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * An instance method because it reuses clutterViews. The constructor arguments apply only the
     * first time an id is seen, and later snapshots update only health, hurtTimer and broken.
     */
    private void hydrateClutter(DynamicWorldSnapshot.EntityState state, List<MapClutter> clutter) {
        try {
            DynamicWorldSnapshot.EntityPresentation presentation = state.presentation();
            MapClutter item = clutterViews.computeIfAbsent(state.entityId(), ignored -> MapClutter.authoritativeView(state.entityId(),
                    state.x(), state.y(), Math.max(4, presentation.width()),
                    (int) Math.round(state.health()), (int) Math.round(state.maxHealth()),
                    new Color(presentation.primaryArgb(), true), (state.flags() & 1) != 0,
                    Integer.parseInt(state.typeId())));
            int previousHealth = item.shapeValue;
            // shapeValue holds the rounded authoritative health and is also the previous health
            // for the next snapshot.
            item.shapeValue = (int) Math.round(state.health());
            // A drop in health raises hurtTimer to at least 8, and otherwise the 2 flag raises it
            // to at least 1. For example, health going from 30 to 25 with a hurtTimer of 3 gives
            // 8, while a larger existing timer is kept.
            item.hurtTimer = item.shapeValue < previousHealth ? Math.max(item.hurtTimer, 8)
                    : (state.flags() & 2) != 0 ? Math.max(item.hurtTimer, 1) : item.hurtTimer;
            // The broken flag is stored on the view, and the view stays in clutterViews until the
            // id vanishes from the snapshot.
            item.broken = (state.flags() & 4) != 0;
            // Only unbroken clutter that is not already listed is added, which avoids duplicates
            // of reused views.
            if (!item.broken && !clutter.contains(item)) {
                clutter.add(item);
            }
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * The string "none" as visualRole means no biome. The network settings are derived from the
     * material string via WorldPortal.networkConfig.
     */
    private static void hydratePortal(DynamicWorldSnapshot.EntityState state, List<WorldPortal> portals) {
        try {
            DynamicWorldSnapshot.EntityPresentation presentation = state.presentation();
            MapBiome biome = "none".equals(presentation.visualRole()) ? null : MapBiome.valueOf(presentation.visualRole());
            WorldPortal.NetworkConfig config = WorldPortal.networkConfig(presentation.material());
            portals.add(new WorldPortal(state.x(), state.y(), presentation.actionId(),
                    Integer.parseInt(presentation.componentId()), config.elite(), config.pack(),
                    config.rarity(), config.hazard(), config.size(), config.clutter(),
                    config.tessera(), config.event(), config.environment(), config.miniboss(),
                    config.nodeId(), config.weather(), config.biomeOverride(), biome, 0L,
                    new Color(presentation.primaryArgb(), true), (state.flags() & 1) != 0));
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Rarity comes from visualRole by constant name, width is held at 1 or more, and an actionId
     * of "none" becomes null.
     */
    private static void hydrateMapDrop(DynamicWorldSnapshot.EntityState state, List<MapDrop> drops) {
        try {
            DynamicWorldSnapshot.EntityPresentation presentation = state.presentation();
            drops.add(new MapDrop(state.x(), state.y(), MapItemType.valueOf(state.typeId()),
                    Rarity.valueOf(presentation.visualRole()), Math.max(1, presentation.width()),
                    Integer.parseInt(presentation.componentId()),
                    "none".equals(presentation.actionId()) ? null : presentation.actionId()));
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * The gear item is rebuilt each snapshot, with its dye decoded from the material string, and
     * is wrapped in a drop carrying the owner's PlayerId.
     */
    private static void hydrateGearDrop(DynamicWorldSnapshot.EntityState state, List<GearDrop> drops) {
        try {
            DynamicWorldSnapshot.EntityPresentation presentation = state.presentation();
            GearItem item = GearItem.authoritativePresentationView(presentation.actionId(),
                    GearType.valueOf(state.typeId()), Rarity.valueOf(presentation.componentId()),
                    new Color(presentation.primaryArgb(), true), presentation.width(),
                    (state.flags() & 1) != 0, GearDyeLattice.decode(presentation.material()));
            drops.add(GearDrop.authoritativeView(state.entityId(), state.x(), state.y(), item,
                    new PlayerId(state.ownerPlayerId())));
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Returns null when any part fails to parse, which in hydrate replaces a boss parsed from an
     * earlier BOSS state.
     */
    private static Boss hydrateBoss(DynamicWorldSnapshot.EntityState state) {
        try {
            DynamicWorldSnapshot.EntityPresentation presentation = state.presentation();
            // Size is at least 8 and max health at least 1.0, but shapeValue and maxShape are then
            // set from the raw state values.
            Boss boss = new Boss(BossKind.valueOf(state.typeId()), presentation.actionId(),
                    state.x(), state.y(), Math.max(8, presentation.width()), Math.max(1.0, state.maxHealth()),
                    0.0, new Color(presentation.primaryArgb(), true));
            boss.shapeValue = state.health();
            boss.maxShape = state.maxHealth();
            boss.phase = Math.max(1, presentation.depth());
            // Two 8-bit fields are packed in the flags: bits 9 to 16 hold the remaining transition
            // and bits 17 to 24 its duration. For example, flags (3 << 9) | (10 << 17) gives 3 and
            // 10.
            boss.encounter.transitionRemaining = (state.flags() >>> 9) & 0xFF;
            boss.encounter.transitionDuration = (state.flags() >>> 17) & 0xFF;
            boss.hurtTimer = presentation.visualLife();
            boss.pulseTimer = presentation.delay();
            return boss;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * These three kinds share the SemanticActionEntity view and its identity map.
     */
    private static boolean semantic(DynamicWorldSnapshot.EntityState state) {
        return state.kind() == DynamicWorldSnapshot.Kind.SEMANTIC_ACTION
                || state.kind() == DynamicWorldSnapshot.Kind.GEOMETRY
                || state.kind() == DynamicWorldSnapshot.Kind.PROJECTILE;
    }

    /**
     * An unknown typeId falls back to CIRCLE. The shape is set only here, because hydrateEnemy
     * never changes it.
     */
    private static Enemy createEnemy(DynamicWorldSnapshot.EntityState state) {
        ShapeChoice shape;
        try {
            shape = ShapeChoice.valueOf(state.typeId());
        } catch (IllegalArgumentException ignored) {
            shape = ShapeChoice.CIRCLE;
        }
        // Size is twice the radius, rounded and at least 6. Most of the other fields are
        // overwritten by hydrateEnemy straight after creation.
        Enemy enemy = new Enemy(state.x(), state.y(), Math.max(6, (int) Math.round(state.radius() * 2.0)),
                0.0, Math.max(1.0, state.maxHealth()), 0.0, 1, 0, shape, Affinity.PHYSICAL,
                (state.flags() & 1) != 0, 0.0);
        enemy.entityId = state.entityId();
        return enemy;
    }

    /**
     * Overwrites a view's per-snapshot state. Flag bits 1, 2, 4, 8 and 0x10 map to elite,
     * miniboss, dead, caster and tesseraGuard.
     */
    private static void hydrateEnemy(Enemy enemy, DynamicWorldSnapshot.EntityState state, long tick) {
        enemy.x = state.x();
        enemy.y = state.y();
        enemy.physicsRotation = state.rotation();
        enemy.physicsVelocityX = state.velocityX();
        enemy.physicsVelocityY = state.velocityY();
        enemy.size = Math.max(6, (int) Math.round(state.radius() * 2.0));
        enemy.shapeValue = state.health();
        enemy.maxShape = Math.max(1.0, state.maxHealth());
        enemy.elite = (state.flags() & 1) != 0;
        enemy.miniboss = (state.flags() & 2) != 0;
        enemy.dead = (state.flags() & 4) != 0;
        enemy.caster = (state.flags() & 8) != 0;
        enemy.tesseraGuard = (state.flags() & 0x10) != 0;
        // spawnTimer is always zeroed.
        enemy.spawnTimer = 0;

        DynamicWorldSnapshot.EntityPresentation presentation = state.presentation();
        // Each string field is parsed in its own try, so one bad value keeps only that field's
        // previous value and does not abort the rest.
        try {
            enemy.role = EnemyRole.valueOf(presentation.actionId());
        } catch (IllegalArgumentException ignored) {
        }
        try {
            enemy.visualSides = Integer.parseInt(presentation.componentId());
        } catch (NumberFormatException ignored) {
        }
        try {
            enemy.affinity = Affinity.valueOf(presentation.material());
        } catch (IllegalArgumentException ignored) {
        }
        // The string "none" maps to an empty prefix or suffix, which keeps the summary below free
        // of placeholder words.
        enemy.prefix = "none".equals(presentation.visualRole()) ? "" : presentation.visualRole();
        enemy.suffix = "none".equals(presentation.particleFactory()) ? "" : presentation.particleFactory();
        enemy.chromaticNodeId = presentation.chromaticLink().nodeId();
        // A negative node id means no link and a null channel. Otherwise the link's channel is
        // mapped to ChromaticNode.Channel by its name.
        enemy.chromaticChannel = enemy.chromaticNodeId < 0 ? null
                : ChromaticNode.Channel.valueOf(presentation.chromaticLink().channel().name());
        enemy.skillCooldown = presentation.width();
        enemy.skillWindup = presentation.depth();
        // Synchronization is given the windup just stored and the snapshot tick.
        enemy.attackPresentation.synchronize(presentation.enemyAttack(), enemy.skillWindup, tick);
        enemy.hurtTimer = presentation.visualLife();
        enemy.hitFlashTimer = presentation.delay();
        enemy.viralStatus.stacks = presentation.fillAlpha();
        enemy.platingStacks = presentation.strokeAlpha();
        // primaryArgb packs four 8-bit timers from low to high: sunder, slow, mark, stun. For
        // example, 0x04030201 gives 1, 2, 3 and 4.
        enemy.sunderTimer = presentation.primaryArgb() & 0xFF;
        enemy.slowTimer = (presentation.primaryArgb() >>> 8) & 0xFF;
        enemy.markTimer = (presentation.primaryArgb() >>> 16) & 0xFF;
        enemy.stunTimer = (presentation.primaryArgb() >>> 24) & 0xFF;
        // secondaryArgb packs two 16-bit timers, with plating in the low half and bleed in the
        // high half. For example, 0x00050100 gives plating 256 and bleed 5.
        enemy.platingTimer = presentation.secondaryArgb() & 0xFFFF;
        enemy.bleedTimer = (presentation.secondaryArgb() >>> 16) & 0xFFFF;
        // The 0x40 presentation flag keeps any local tracking count, raising it to at least 1, and
        // a clear flag zeroes it.
        enemy.trackingTimer = (presentation.flags() & 0x40) != 0 ? Math.max(1, enemy.trackingTimer) : 0;
        // Joins prefix, role label, affinity label, lowercase shape name and an optional suffix.
        // trim drops the leading space that appears when the prefix is empty.
        enemy.modifierSummary = (enemy.prefix + " " + enemy.role.label + " " + enemy.affinity.label + " "
                + enemy.shape.name().toLowerCase() + (enemy.suffix.isBlank() ? "" : " " + enemy.suffix)).trim();
    }

    /**
     * Builds a new view with fixed defaults for the many fields hydrateSemantic does not carry.
     */
    private static SemanticActionEntity createSemantic(DynamicWorldSnapshot.EntityState state) {
        DynamicWorldSnapshot.EntityPresentation presentation = state.presentation();
        SemanticActionEntity.Kind[] kinds = SemanticActionEntity.Kind.values();
        // The kind index is bits 8 to 10 of the state flags, and an index past the enum falls back
        // to FIELD. For example, flags 0x300 gives index 3.
        int kindIndex = (state.flags() >>> 8) & 0b111;
        SemanticActionEntity.Kind kind = kindIndex < kinds.length ? kinds[kindIndex] : SemanticActionEntity.Kind.FIELD;
        double magnitude = Math.hypot(state.velocityX(), state.velocityY());
        // Projectiles get a unit direction from their velocity, and other kinds keep the raw
        // velocity. The velocity's magnitude is passed separately below.
        double dx = state.kind() == DynamicWorldSnapshot.Kind.PROJECTILE && magnitude > 0.0 ? state.velocityX() / magnitude : state.velocityX();
        double dy = state.kind() == DynamicWorldSnapshot.Kind.PROJECTILE && magnitude > 0.0 ? state.velocityY() / magnitude : state.velocityY();
        return new SemanticActionEntity(kind, presentation.actionId(), presentation.componentId(),
                presentation.primitive(), presentation.material(), presentation.visualRole(),
                presentation.particleFactory(), (presentation.flags() & 1) != 0,
                presentation.width(), presentation.depth(), presentation.delay(), state.x(), state.y(),
                dx, dy, Math.max(1, (int) Math.round(state.radius())), Math.max(1, presentation.visualMaxLife()),
                0.0, magnitude, 0, 0, 0, 0.0,
                new Color(presentation.primaryArgb(), true), new Color(presentation.secondaryArgb(), true),
                false, false, 0.0, 0.0, 0, false, 0, 0, 0.0, 0.0,
                0.0, (presentation.flags() & 0x400) != 0, 0.0, 0.0, "", "", false, 0.0);
    }

    /**
     * The kind chosen at creation is never revisited, but the fields set here are updated on every
     * snapshot.
     */
    private static void hydrateSemantic(SemanticActionEntity action, DynamicWorldSnapshot.EntityState state) {
        DynamicWorldSnapshot.EntityPresentation presentation = state.presentation();
        action.entityId = state.entityId();
        action.sourcePlayerId = new PlayerId(state.ownerPlayerId());
        action.x = state.x();
        action.y = state.y();
        if (state.kind() == DynamicWorldSnapshot.Kind.PROJECTILE) {
            // Speed and direction are recomputed each snapshot. For example, velocity (3, 4) gives
            // speed 5 and direction (0.6, 0.8), and zero velocity gives speed 0 and direction (0,
            // 0), which advancePresentation skips.
            action.speed = Math.hypot(state.velocityX(), state.velocityY());
            action.dx = action.speed > 0.0 ? state.velocityX() / action.speed : 0.0;
            action.dy = action.speed > 0.0 ? state.velocityY() / action.speed : 0.0;
        } else {
            action.dx = state.velocityX();
            action.dy = state.velocityY();
        }
        action.radius = Math.max(1, (int) Math.round(state.radius()));
        // The 4 presentation flag forces life to 0, which also stops advancePresentation moving
        // the view, and otherwise life is at least 1.
        action.life = (presentation.flags() & 4) != 0 ? 0 : Math.max(1, presentation.visualLife());
        action.maxLife = Math.max(1, presentation.visualMaxLife());
        action.visualLife = presentation.visualLife();
        action.visualMaxLife = presentation.visualMaxLife();
        action.delay = presentation.delay();
        action.width = presentation.width();
        action.depth = presentation.depth();
        action.fillAlpha = presentation.fillAlpha();
        action.strokeAlpha = presentation.strokeAlpha();
        // State flags and presentation flags are separate bit sets. Bit 4 of the state flags marks
        // destructibleSummon, while bit 4 of the presentation flags sets life above.
        action.hostileToPlayer = (state.flags() & 1) != 0;
        action.kineticBody = (state.flags() & 2) != 0;
        action.destructibleSummon = (state.flags() & 4) != 0;
        action.targetTurret = (state.flags() & 8) != 0;
        action.semanticMinion = (state.flags() & 0x10) != 0;
        action.solidBody = (presentation.flags() & 2) != 0;
        action.autonomousPresentation = (presentation.flags() & 8) != 0;
        action.awakenableWorldObject = (presentation.flags() & 0x10) != 0;
        action.worldObjectAwakened = (presentation.flags() & 0x20) != 0;
        action.kineticPressureRelay = (presentation.flags() & 0x40) != 0;
        action.articulatedTurret = (presentation.flags() & 0x80) != 0;
        action.statusAssimilator = (presentation.flags() & 0x100) != 0;
        action.displacementTether = (presentation.flags() & 0x200) != 0;
        action.kineticRotation = state.rotation();
        action.kineticVelocityX = state.velocityX();
        action.kineticVelocityY = state.velocityY();
        action.summonShape = state.health();
        action.summonMaxShape = state.maxHealth();
        // Target turrets are guaranteed non-null arrays, and the count is clamped to the shorter
        // array so later indexing stays in range.
        if (action.targetTurret) {
            if (action.targetTurretX == null) action.targetTurretX = new double[0];
            if (action.targetTurretY == null) action.targetTurretY = new double[0];
            action.targetTurretCount = Math.min(action.targetTurretCount,
                    Math.min(action.targetTurretX.length, action.targetTurretY.length));
        }
        // The material string also drives the world-object lookup.
        hydrateWorldObjectIdentity(action, presentation.material());
    }

    /** Resolves the world object archetype from a "worldObject:"-prefixed material tag. */
    static void hydrateWorldObjectIdentity(SemanticActionEntity action, String archetypeId) {
        // Both fields are cleared first, so a missing prefix or an unknown id leaves an empty id
        // and a null behavior rather than stale values. For example, "worldObject:abc" looks up
        // "abc".
        action.worldObjectArchetypeId = "";
        action.worldObjectBehavior = null;
        if (archetypeId == null || !archetypeId.startsWith("worldObject:")) {
            return;
        }
        WorldObjectArchetypeCatalog.Archetype archetype = WorldObjectArchetypeCatalog.byId(
                archetypeId.substring("worldObject:".length()));
        if (archetype != null) {
            action.worldObjectArchetypeId = archetype.id();
            action.worldObjectBehavior = archetype.behavior();
        }
    }

    /**
     * Lets apply write a buffered transform into either view kind; the current targets ignore
     * rotation.
     */
    private interface TransformTarget {
        void set(double x, double y, double rotation);
    }
}

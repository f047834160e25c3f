/*
 * Keeps the registry of live semantic action entities for one simulation session: an EntityStore
 * of active entities that assigns their identities, plus derived lists for each kind or trait that
 * other systems walk. Entities added between beginUpdate and endUpdate wait in pendingEntities and
 * do not enter the active store or the derived lists until flushPending. Every add first goes
 * through the budget service, which may reject it. Removal must go through remove, with the
 * iterator of the list being walked, so the derived lists, the counters and the budget stay in
 * step.
 */
import dev.branolio.simulation.EntityId;
import dev.branolio.simulation.EntityLifecycleJournal;
import dev.branolio.simulation.EntityStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

final class SemanticEntityRuntime {
    /**
     * Fixed base seed for the store. resetEntitySession XORs the caller's seed with it, so a
     * session seed of 0 leaves this value unchanged.
     */
    private static final long INITIAL_ENTITY_SESSION_SEED = 0x53454d414e544943L;

    /**
     * The identity adapter lets the store read and write each entity's entityId field.
     * replicationFingerprint is handed to the store as the fingerprint function for each entity.
     */
    private final EntityStore<SemanticActionEntity> activeEntities = new EntityStore<>(
            INITIAL_ENTITY_SESSION_SEED,
            new EntityStore.Identity<>() {
                @Override public EntityId id(SemanticActionEntity value) { return value.entityId; }
                @Override public void assign(SemanticActionEntity value, EntityId identity) { value.entityId = identity; }
            },
            SemanticActionEntity::replicationFingerprint
    );
    /**
     * Holds entities admitted while updating. They join the active store and the derived lists
     * only when flushPending runs.
     */
    private final List<SemanticActionEntity> pendingEntities = new ArrayList<>();
    /**
     * The derived views are filled only by addActive and pruned only by unregister, so pending
     * entities never appear in them.
     */
    private final List<SemanticActionEntity> projectiles = new ArrayList<>();
    private final List<SemanticActionEntity> fields = new ArrayList<>();
    private final List<SemanticActionEntity> traps = new ArrayList<>();
    private final List<SemanticActionEntity> absorbingStates = new ArrayList<>();
    private final List<SemanticActionEntity> reactiveGeometries = new ArrayList<>();
    private final List<SemanticActionEntity> kineticBodies = new ArrayList<>();
    private final List<SemanticActionEntity> interactableGeometries = new ArrayList<>();
    private final List<SemanticActionEntity> spatialLinks = new ArrayList<>();
    private final List<SemanticActionEntity> turretNetworkMembers = new ArrayList<>();
    /**
     * Both classifiers are tested on add and again in unregister to decrement the counters, so
     * they must give the same answer for an entity at add time and at removal.
     */
    private final Predicate<SemanticActionEntity> starterKeystoneClassifier;
    private final Predicate<SemanticActionEntity> reactiveGeometryClassifier;
    private final SemanticEntityBudgetService budget = new SemanticEntityBudgetService();
    /**
     * Counts active keystones only. pendingStarterKeystoneCount counts those still pending, and
     * starterKeystoneCount() returns the sum of the two.
     */
    private int starterKeystoneCount;
    private int pendingStarterKeystoneCount;
    private int reactiveGeometryCount;
    /**
     * True between beginUpdate and endUpdate. It sends add to the pending list and is also passed
     * to the budget check.
     */
    private boolean updating;

    SemanticEntityRuntime(Predicate<SemanticActionEntity> starterKeystoneClassifier,
            Predicate<SemanticActionEntity> reactiveGeometryClassifier) {
        this.starterKeystoneClassifier = starterKeystoneClassifier;
        this.reactiveGeometryClassifier = reactiveGeometryClassifier;
    }

    /**
     * Hands out the store itself as a List, so callers iterate it directly. Removals from it
     * should go through remove so the derived lists follow.
     */
    List<SemanticActionEntity> activeEntities() { return activeEntities; }

    /**
     * Clears everything first, then restarts the store's session with the caller's seed XOR the
     * fixed seed.
     */
    void resetEntitySession(long sessionSeed) {
        clear();
        activeEntities.resetSession(sessionSeed ^ INITIAL_ENTITY_SESSION_SEED);
    }

    void beginEntityTick(long simulationFrame) { activeEntities.beginTick(simulationFrame); }
    void captureEntityChanges() { activeEntities.captureChanges(); }
    EntityLifecycleJournal lifecycleJournal() { return activeEntities.journal(); }
    SemanticActionEntity entity(EntityId identity) { return activeEntities.find(identity); }

    /**
     * These accessors return the live lists, not copies. Changes a caller makes through them
     * bypass the counters and the budget.
     */
    List<SemanticActionEntity> pendingEntities() { return pendingEntities; }
    List<SemanticActionEntity> projectiles() { return projectiles; }
    List<SemanticActionEntity> fields() { return fields; }
    List<SemanticActionEntity> traps() { return traps; }
    List<SemanticActionEntity> absorbingStates() { return absorbingStates; }
    List<SemanticActionEntity> reactiveGeometries() { return reactiveGeometries; }
    List<SemanticActionEntity> kineticBodies() { return kineticBodies; }
    List<SemanticActionEntity> interactableGeometries() { return interactableGeometries; }
    List<SemanticActionEntity> spatialLinks() { return spatialLinks; }
    List<SemanticActionEntity> turretNetworkMembers() { return turretNetworkMembers; }

    /**
     * Opens an update window and starts a new budget tick. Adds made before endUpdate are
     * deferred.
     */
    void beginUpdate() {
        updating = true;
        budget.beginTick();
    }
    /**
     * Does not flush. Deferred entities become active only when flushPending is called.
     */
    void endUpdate() { updating = false; }

    /**
     * A rejected entity is dropped silently and is not marked registered. Pending keystones count
     * toward starterKeystoneCount() at once, but reactive geometry is not counted until the flush.
     */
    void add(SemanticActionEntity entity) {
        if (!budget.admit(entity, updating)) return;
        entity.runtimeRegistered = true;
        if (updating) {
            pendingEntities.add(entity);
            if (starterKeystoneClassifier.test(entity)) pendingStarterKeystoneCount++;
            return;
        }
        addActive(entity);
    }

    /**
     * Null or empty input does nothing. Each entity goes through add, so the budget and the update
     * rules apply one entity at a time.
     */
    void addAll(List<SemanticActionEntity> value) {
        if (value == null || value.isEmpty()) return;
        for (SemanticActionEntity entity : value) add(entity);
    }

    /**
     * Activates pending entities in arrival order. The pending keystone count is zeroed because
     * addActive counts those entities again in starterKeystoneCount.
     */
    void flushPending() {
        for (SemanticActionEntity entity : pendingEntities) addActive(entity);
        pendingEntities.clear();
        pendingStarterKeystoneCount = 0;
    }

    /**
     * Passes both the active store and the pending list to clearHazards, so boss hazards still
     * waiting for a flush are covered too.
     */
    void cancelEncounter(Boss boss) {
        BossEncounterState.clearHazards(boss, activeEntities);
        BossEncounterState.clearHazards(boss, pendingEntities);
    }

    /**
     * The iterator must be walking a list that holds entity. iterator.remove takes it out of that
     * list, and unregister then drops it from every derived list and from the budget.
     */
    void remove(Iterator<SemanticActionEntity> iterator, SemanticActionEntity entity) {
        iterator.remove();
        unregister(entity);
    }

    /**
     * Registration flags are reset before the lists are emptied, because afterwards the entities
     * can no longer be reached from here.
     */
    void clear() {
        for (SemanticActionEntity entity : activeEntities) entity.runtimeRegistered = false;
        for (SemanticActionEntity entity : pendingEntities) entity.runtimeRegistered = false;
        activeEntities.clear();
        pendingEntities.clear();
        projectiles.clear(); fields.clear(); traps.clear(); absorbingStates.clear(); reactiveGeometries.clear();
        kineticBodies.clear(); interactableGeometries.clear(); spatialLinks.clear(); turretNetworkMembers.clear();
        starterKeystoneCount = pendingStarterKeystoneCount = reactiveGeometryCount = 0;
        updating = false;
        budget.clear();
    }

    /**
     * Includes pending keystones, so checks made during an update see entities added earlier in
     * the same tick.
     */
    int starterKeystoneCount() {
        return starterKeystoneCount + pendingStarterKeystoneCount;
    }

    int reactiveGeometryCount() { return reactiveGeometryCount; }
    int entityCount(SemanticActionEntity.Kind kind) { return budget.kindCount(kind); }
    int entityCount(SemanticActionEntity.Kind kind, boolean hostile) {
        return budget.kindCount(kind, hostile);
    }
    long rejectedEntityCount() { return budget.rejectedCount(); }

    /**
     * One entity can land in several lists. The three kind lists are mutually exclusive, while the
     * trait lists are independent of each other. A turret member needs a non-blank network id and
     * a positive active limit.
     */
    private void addActive(SemanticActionEntity entity) {
        activeEntities.add(entity);
        if (entity.kind == SemanticActionEntity.Kind.PROJECTILE) projectiles.add(entity);
        if (entity.kind == SemanticActionEntity.Kind.FIELD) fields.add(entity);
        if (entity.kind == SemanticActionEntity.Kind.TRAP) traps.add(entity);
        if (entity.absorbsIncomingHit) absorbingStates.add(entity);
        if (starterKeystoneClassifier.test(entity)) starterKeystoneCount++;
        if (reactiveGeometryClassifier.test(entity)) { reactiveGeometryCount++; reactiveGeometries.add(entity); }
        if (entity.kineticBody) kineticBodies.add(entity);
        if (SemanticGeometryImpactService.isInteractableGeometry(entity)) interactableGeometries.add(entity);
        if (entity.spatialLink) spatialLinks.add(entity);
        if (!entity.turretNetworkId.isBlank() && entity.turretNetworkMaxActive > 0) turretNetworkMembers.add(entity);
    }

    /**
     * Calls remove on every derived list whether or not the entity is in it, since List.remove
     * does nothing when the item is absent. Counters are floored at 0, so an extra removal never
     * drives them negative.
     */
    private void unregister(SemanticActionEntity entity) {
        entity.runtimeRegistered = false;
        budget.unregister(entity);
        projectiles.remove(entity); fields.remove(entity); traps.remove(entity);
        absorbingStates.remove(entity); reactiveGeometries.remove(entity); kineticBodies.remove(entity); interactableGeometries.remove(entity);
        spatialLinks.remove(entity); turretNetworkMembers.remove(entity);
        if (starterKeystoneClassifier.test(entity)) starterKeystoneCount = Math.max(0, starterKeystoneCount - 1);
        if (reactiveGeometryClassifier.test(entity)) reactiveGeometryCount = Math.max(0, reactiveGeometryCount - 1);
    }
}

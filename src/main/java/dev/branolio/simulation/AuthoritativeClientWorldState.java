/*
 * Keeps a networked client's latest full dynamic snapshot and rebuilds it from each delta. A delta
 * is accepted only when its session and world size match and it starts at the current tick, so
 * deltas must be applied in order with none skipped. Entities are rebuilt by removing despawns and
 * then applying upserts that reuse the stored presentation when it is not marked changed. Players
 * are rebuilt from those the delta lists, carrying skills and gear over unless the delta flags
 * them. The result replaces current and becomes the base for the next delta; seed must come first,
 * and clear undoes it.
 */
package dev.branolio.simulation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Applies base-checked dynamic deltas to the checkpoint held by a networked client.
 */
public final class AuthoritativeClientWorldState {
    /**
     * Null until seed; each successful apply replaces it with a new snapshot.
     */
    private DynamicWorldSnapshot current;

    public void seed(DynamicWorldSnapshot checkpoint) {
        if (checkpoint == null) {
            throw new IllegalArgumentException("authoritative checkpoint is required");
        }
        // Replaces any previous checkpoint without comparing sessions or ticks.
        current = checkpoint;
    }

    public DynamicWorldSnapshot apply(DynamicWorldDelta delta) {
        // With current at tick 100, a delta with baseTick 100 is applied; baseTick 99 or 101
        // throws. delta.tick() is not compared with baseTick here.
        if (current == null || delta == null
                || delta.sessionId() != current.sessionId()
                || delta.baseTick() != current.tick()
                || delta.worldWidth() != current.worldWidth()
                || delta.worldHeight() != current.worldHeight()) {
            throw new IllegalArgumentException("dynamic delta does not extend authoritative client checkpoint");
        }
        // Any throw below leaves current untouched, because it is reassigned only at the end.
        Map<EntityId, DynamicWorldSnapshot.EntityState> nextById = new HashMap<>();
        for (DynamicWorldSnapshot.EntityState entity : current.entities()) {
            nextById.put(entity.entityId(), entity);
        }
        // Despawns run before upserts, so an id in both is removed and then re-added; if that
        // upsert is not marked presentation-changed, existing is null and it throws.
        for (EntityId entityId : delta.despawns()) {
            if (nextById.remove(entityId) == null) {
                throw new IllegalArgumentException("dynamic delta despawns unknown entity");
            }
        }
        for (DynamicWorldSnapshot.EntityState entity : delta.upserts()) {
            DynamicWorldSnapshot.EntityState existing = nextById.get(entity.entityId());
            DynamicWorldSnapshot.EntityState materialized = entity;
            // An unmarked upsert keeps the stored presentation, so a new entity must always come
            // with its own.
            if (!delta.presentationChangedEntities().contains(entity.entityId())) {
                if (existing == null) {
                    throw new IllegalArgumentException("dynamic delta omits new entity presentation");
                }
                materialized = withPresentation(entity, existing.presentation());
            }
            nextById.put(entity.entityId(), materialized);
        }
        List<DynamicWorldSnapshot.EntityState> entities = new ArrayList<>(nextById.values());
        // Sorting by EntityId, which Comparator.comparing needs to be Comparable, makes the order
        // independent of HashMap iteration.
        entities.sort(Comparator.comparing(DynamicWorldSnapshot.EntityState::entityId));

        Map<PlayerId, DynamicWorldSnapshot.PlayerState> existingPlayers = new HashMap<>();
        for (DynamicWorldSnapshot.PlayerState player : current.players()) {
            existingPlayers.put(player.playerId(), player);
        }
        // Only the players listed in the delta are built, so any player it omits does not appear
        // in the new snapshot.
        List<DynamicWorldSnapshot.PlayerState> players = new ArrayList<>(delta.players().size());
        for (DynamicWorldSnapshot.PlayerState changedPlayer : delta.players()) {
            DynamicWorldSnapshot.PlayerState existing = existingPlayers.get(changedPlayer.playerId());
            if (existing == null) {
                throw new IllegalArgumentException("dynamic delta introduces an unknown player");
            }
            // Skills and gear come from the delta only for players in the matching changed set;
            // otherwise the previous lists are kept.
            players.add(withCollections(
                    changedPlayer,
                    delta.skillsChangedPlayers().contains(changedPlayer.playerId())
                            ? changedPlayer.skills() : existing.skills(),
                    delta.gearChangedPlayers().contains(changedPlayer.playerId())
                            ? changedPlayer.gear() : existing.gear()));
        }
        // The world size is taken from the delta, which the check above made equal to the current
        // one.
        current = new DynamicWorldSnapshot(
                delta.sessionId(), delta.tick(), delta.worldWidth(), delta.worldHeight(), players, entities);
        return current;
    }

    /**
     * Copies every field of source except skills and gear, which the caller supplies.
     */
    private static DynamicWorldSnapshot.PlayerState withCollections(
            DynamicWorldSnapshot.PlayerState source,
            List<DynamicWorldSnapshot.SkillState> skills,
            List<DynamicWorldSnapshot.GearState> gear) {
        return new DynamicWorldSnapshot.PlayerState(
                source.playerId(), source.form(), source.x(), source.y(), source.facingX(), source.facingY(),
                source.shapeResource(), source.maxShape(), source.colorResource(), source.maxColor(),
                source.level(), skills, gear, source.activity(), source.flags(), source.acknowledgedCommandSequence());
    }

    /**
     * Copies every field of source except presentation, which the caller supplies.
     */
    private static DynamicWorldSnapshot.EntityState withPresentation(
            DynamicWorldSnapshot.EntityState source,
            DynamicWorldSnapshot.EntityPresentation presentation) {
        return new DynamicWorldSnapshot.EntityState(
                source.entityId(), source.kind(), source.typeId(), source.ownerPlayerId(), source.x(), source.y(),
                source.velocityX(), source.velocityY(), source.radius(), source.rotation(), source.health(),
                source.maxHealth(), source.flags(), presentation);
    }

    public DynamicWorldSnapshot current() {
        return current;
    }

    public void clear() {
        // After this, apply throws until seed is called again.
        current = null;
    }
}

/*
 * Describes what changed between two snapshots of one session: all current players, entities that
 * are new or changed, and the ids that vanished. between builds a delta by walking both snapshots,
 * and the compact constructor checks every delta, however it was made, so its identity, count and
 * reference rules apply to computed deltas too. To keep deltas small, unchanged gear, skills and
 * entity presentation are sent empty or as NONE, and the id sets mark which players and entities
 * carry real values.
 */
package dev.branolio.simulation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A bounded world delta from a base dynamic tick to a later one. */
public record DynamicWorldDelta(
        long sessionId,
        long baseTick,
        long tick,
        int worldWidth,
        int worldHeight,
        List<DynamicWorldSnapshot.PlayerState> players,
        Set<PlayerId> gearChangedPlayers,
        Set<PlayerId> skillsChangedPlayers,
        List<DynamicWorldSnapshot.EntityState> upserts,
        Set<EntityId> presentationChangedEntities,
        List<EntityId> despawns
) {
    public DynamicWorldDelta {
        // The base tick must be at least 1 and strictly before tick; the session and world sizes
        // must be positive.
        if (sessionId <= 0L || baseTick < 1L || tick <= baseTick || worldWidth < 1 || worldHeight < 1) {
            throw new IllegalArgumentException("invalid dynamic delta identity");
        }
        // Null collections become empty and all are copied into immutable ones; these copies
        // reject null elements, and the set copies drop duplicates.
        players = players == null ? List.of() : List.copyOf(players);
        gearChangedPlayers = gearChangedPlayers == null ? Set.of() : Set.copyOf(gearChangedPlayers);
        skillsChangedPlayers = skillsChangedPlayers == null ? Set.of() : Set.copyOf(skillsChangedPlayers);
        upserts = upserts == null ? List.of() : List.copyOf(upserts);
        presentationChangedEntities = presentationChangedEntities == null ? Set.of() : Set.copyOf(presentationChangedEntities);
        despawns = despawns == null ? List.of() : List.copyOf(despawns);
        // One to four players are allowed, each change set may be no larger than what it marks,
        // and upserts and despawns together may not exceed 16,384.
        if (players.isEmpty() || players.size() > 4
                || gearChangedPlayers.size() > players.size()
                || skillsChangedPlayers.size() > players.size()
                || presentationChangedEntities.size() > upserts.size()
                || upserts.size() + despawns.size() > 16_384) {
            throw new IllegalArgumentException("invalid dynamic delta count");
        }
        final Set<PlayerId> livePlayers = new HashSet<>();
        for (final DynamicWorldSnapshot.PlayerState player : players) {
            livePlayers.add(player.playerId());
        }
        // Change sets may only name players and entities carried in this delta.
        if (!livePlayers.containsAll(gearChangedPlayers) || !livePlayers.containsAll(skillsChangedPlayers)) {
            throw new IllegalArgumentException("player delta references unknown player");
        }
        final Set<EntityId> upsertIds = new HashSet<>(upserts.stream().map(DynamicWorldSnapshot.EntityState::entityId).toList());
        if (!upsertIds.containsAll(presentationChangedEntities)) {
            throw new IllegalArgumentException("presentation delta references unknown entity");
        }
        // Duplicates are checked on the lists, because the sets built above would hide them.
        requireUnique(upserts.stream().map(DynamicWorldSnapshot.EntityState::entityId).toList(), "upsert");
        requireUnique(despawns, "despawn");
    }

    public static DynamicWorldDelta between(
            final DynamicWorldSnapshot previous,
            final DynamicWorldSnapshot current
    ) {
        if (previous == null || current == null
                || previous.sessionId() != current.sessionId()
                || previous.worldWidth() != current.worldWidth()
                || previous.worldHeight() != current.worldHeight()
                || current.tick() <= previous.tick()) {
            throw new IllegalArgumentException("compatible ordered worlds are required");
        }
        // Previous entities are keyed by id, and each one seen again in current is removed, so
        // whatever is left is a despawn.
        final Map<EntityId, DynamicWorldSnapshot.EntityState> before = new HashMap<>();
        for (final DynamicWorldSnapshot.EntityState entity : previous.entities()) {
            before.put(entity.entityId(), entity);
        }
        final List<DynamicWorldSnapshot.EntityState> entityUpserts = new ArrayList<>();
        final Set<EntityId> presentationChanges = new HashSet<>();
        for (final DynamicWorldSnapshot.EntityState entity : current.entities()) {
            final DynamicWorldSnapshot.EntityState prior = before.remove(entity.entityId());
            // Identical entities are left out; a null prior never equals an entity, so new
            // entities always pass.
            if (entity.equals(prior)) {
                continue;
            }
            // New entities always count as presentation changes. For example, previous A, B, C and
            // current A unchanged, B moved, D new give upserts B with NONE presentation and D in
            // full, presentation set {D} and despawns [C].
            final boolean presentationChanged = prior == null || !entity.presentation().equals(prior.presentation());
            if (presentationChanged) {
                presentationChanges.add(entity.entityId());
            }
            entityUpserts.add(presentationChanged ? entity : withoutPresentation(entity));
        }

        final Map<PlayerId, DynamicWorldSnapshot.PlayerState> previousPlayers = new HashMap<>();
        for (final DynamicWorldSnapshot.PlayerState player : previous.players()) {
            previousPlayers.put(player.playerId(), player);
        }
        final Set<PlayerId> gearChanges = new HashSet<>();
        final Set<PlayerId> skillChanges = new HashSet<>();
        final List<DynamicWorldSnapshot.PlayerState> playerStates = new ArrayList<>();
        // Every current player is sent each time, even if unchanged; players missing from current
        // are not reported.
        for (final DynamicWorldSnapshot.PlayerState player : current.players()) {
            final DynamicWorldSnapshot.PlayerState prior = previousPlayers.get(player.playerId());
            // A player with no prior counts as changed on both, so its first delta carries full
            // gear and skills.
            final boolean gearChanged = prior == null || !player.gear().equals(prior.gear());
            final boolean skillsChanged = prior == null || !player.skills().equals(prior.skills());
            if (gearChanged) {
                gearChanges.add(player.playerId());
            }
            if (skillsChanged) {
                skillChanges.add(player.playerId());
            }
            playerStates.add(withOptionalCollections(player, gearChanged, skillsChanged));
        }
        // The constructor checks this result, so a previous tick of 0, no players, more than four
        // players or more than 16,384 changes throws here.
        return new DynamicWorldDelta(
                current.sessionId(),
                previous.tick(),
                current.tick(),
                current.worldWidth(),
                current.worldHeight(),
                playerStates,
                gearChanges,
                skillChanges,
                entityUpserts,
                presentationChanges,
                List.copyOf(before.keySet()));
    }

    /**
     * Copies every field, swapping in empty lists for skills and gear when they are unchanged.
     */
    private static DynamicWorldSnapshot.PlayerState withOptionalCollections(
            final DynamicWorldSnapshot.PlayerState player,
            final boolean gearChanged,
            final boolean skillsChanged) {
        return new DynamicWorldSnapshot.PlayerState(
                player.playerId(), player.form(), player.x(), player.y(), player.facingX(), player.facingY(),
                player.shapeResource(), player.maxShape(), player.colorResource(), player.maxColor(),
                player.level(),
                skillsChanged ? player.skills() : List.of(),
                gearChanged ? player.gear() : List.of(),
                player.activity(), player.flags(), player.acknowledgedCommandSequence());
    }

    /**
     * Copies every field except presentation, which becomes NONE.
     */
    private static DynamicWorldSnapshot.EntityState withoutPresentation(
            final DynamicWorldSnapshot.EntityState entity) {
        return new DynamicWorldSnapshot.EntityState(
                entity.entityId(), entity.kind(), entity.typeId(), entity.ownerPlayerId(),
                entity.x(), entity.y(), entity.velocityX(), entity.velocityY(), entity.radius(),
                entity.rotation(), entity.health(), entity.maxHealth(), entity.flags(),
                DynamicWorldSnapshot.EntityPresentation.NONE);
    }

    private static void requireUnique(final List<EntityId> ids, final String label) {
        final Set<EntityId> unique = new HashSet<>();
        for (final EntityId id : ids) {
            // An id whose assigned() is false is refused, just like a null or a repeat.
            if (id == null || !id.assigned() || !unique.add(id)) {
                throw new IllegalArgumentException("invalid dynamic delta " + label + " identity");
            }
        }
    }
}

/*
 * Caps how many semantic action entities may be live at once: in total, per side, per kind, and
 * per action/kind/side combination. It also caps how many new ones may spawn in one tick. admit
 * checks every cap and only then increments all matching counters; unregister undoes those
 * increments, and beginTick resets the spawn count. Callers must therefore call beginTick each
 * tick and unregister exactly the entities that were admitted. Limits are read from
 * RuntimeBalanceConfig once, when the class loads.
 */
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

final class SemanticEntityBudgetService {
    private static final int GLOBAL_MAX = limit("globalMax");
    private static final int FRIENDLY_MAX = limit("friendlyMax");
    private static final int HOSTILE_MAX = limit("hostileMax");
    private static final int PER_ACTION_KIND_MAX = limit("perActionKindMax");
    private static final int PER_TICK_SPAWN_MAX = limit("perTickSpawnMax");
    private static final int PROJECTILE_MAX = limit("projectileMax");
    private static final int HITBOX_MAX = limit("hitboxMax");
    private static final int FIELD_MAX = limit("fieldMax");
    private static final int SUMMON_MAX = limit("summonMax");
    private static final int TRAP_MAX = limit("trapMax");

    private final int[] kindCounts = new int[SemanticActionEntity.Kind.values().length];
    private final int[] friendlyKindCounts = new int[SemanticActionEntity.Kind.values().length];
    private final int[] hostileKindCounts = new int[SemanticActionEntity.Kind.values().length];
    private final Map<String, Integer> actionKindCounts = new HashMap<>();
    private int totalCount;
    private int friendlyCount;
    private int hostileCount;
    private int spawnedThisTick;
    private long rejectedCount;

    void beginTick() {
        spawnedThisTick = 0;
    }

    /**
     * Every condition must hold, and a rejection changes only rejectedCount. With newSpawn false
     * the per-tick cap is neither checked nor consumed.
     */
    boolean admit(SemanticActionEntity entity, boolean newSpawn) {
        if (entity == null) {
            return false;
        }
        int ordinal = entity.kind.ordinal();
        String variantKey = actionKindKey(entity);
        boolean ok = totalCount < GLOBAL_MAX
                && kindCounts[ordinal] < kindLimit(entity.kind)
                && (entity.hostileToPlayer ? hostileCount < HOSTILE_MAX : friendlyCount < FRIENDLY_MAX)
                && actionKindCounts.getOrDefault(variantKey, 0) < PER_ACTION_KIND_MAX
                && (!newSpawn || spawnedThisTick < PER_TICK_SPAWN_MAX);
        if (!ok) {
            rejectedCount++;
            return false;
        }
        totalCount++;
        kindCounts[ordinal]++;
        if (entity.hostileToPlayer) {
            hostileCount++;
            hostileKindCounts[ordinal]++;
        } else {
            friendlyCount++;
            friendlyKindCounts[ordinal]++;
        }
        actionKindCounts.merge(variantKey, 1, Integer::sum);
        if (newSpawn) {
            spawnedThisTick++;
        }
        return true;
    }

    /**
     * Side, kind and key are recomputed from the entity's current fields, so hostileToPlayer and
     * kind must still match their values at admission. Otherwise the wrong buckets are
     * decremented. Counts are clamped at 0, and a key whose count reaches 0 is removed from the
     * map.
     */
    void unregister(SemanticActionEntity entity) {
        if (entity == null || totalCount <= 0) {
            return;
        }
        totalCount--;
        int ordinal = entity.kind.ordinal();
        kindCounts[ordinal] = Math.max(0, kindCounts[ordinal] - 1);
        if (entity.hostileToPlayer) {
            hostileCount = Math.max(0, hostileCount - 1);
            hostileKindCounts[ordinal] = Math.max(0, hostileKindCounts[ordinal] - 1);
        } else {
            friendlyCount = Math.max(0, friendlyCount - 1);
            friendlyKindCounts[ordinal] = Math.max(0, friendlyKindCounts[ordinal] - 1);
        }
        String variantKey = actionKindKey(entity);
        int next = actionKindCounts.getOrDefault(variantKey, 0) - 1;
        if (next <= 0) {
            actionKindCounts.remove(variantKey);
        } else {
            actionKindCounts.put(variantKey, next);
        }
    }

    /**
     * Resets all live counts but keeps rejectedCount.
     */
    void clear() {
        Arrays.fill(kindCounts, 0);
        Arrays.fill(friendlyKindCounts, 0);
        Arrays.fill(hostileKindCounts, 0);
        actionKindCounts.clear();
        totalCount = 0;
        friendlyCount = 0;
        hostileCount = 0;
        spawnedThisTick = 0;
    }

    int totalCount() {
        return totalCount;
    }

    int kindCount(SemanticActionEntity.Kind kind) {
        return kind == null ? 0 : kindCounts[kind.ordinal()];
    }

    int kindCount(SemanticActionEntity.Kind kind, boolean hostile) {
        if (kind == null) {
            return 0;
        }
        int[] counts = hostile ? hostileKindCounts : friendlyKindCounts;
        return counts[kind.ordinal()];
    }

    long rejectedCount() {
        return rejectedCount;
    }

    private static String actionKindKey(SemanticActionEntity entity) {
        // NUL separators keep the three parts apart, so a friendly projectile of action "bolt"
        // yields "bolt\0PROJECTILE\0false".
        return entity.actionId + "\0" + entity.kind.name() + "\0" + entity.hostileToPlayer;
    }

    /**
     * A configured value of zero or below still allows one entity.
     */
    private static int limit(String key) {
        return Math.max(1, RuntimeBalanceConfig.intValue("Runtime", "SemanticEntities", key));
    }

    private static int kindLimit(SemanticActionEntity.Kind kind) {
        return switch (kind) {
            case PROJECTILE -> PROJECTILE_MAX;
            case HITBOX -> HITBOX_MAX;
            case FIELD -> FIELD_MAX;
            case SUMMON -> SUMMON_MAX;
            case TRAP -> TRAP_MAX;
        };
    }
}

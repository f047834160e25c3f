/*
 * Reports, per integer key, whether every field tracked under that key has ended and
 * RECOVERY_FRAMES more ticks have passed. track records live, registered fields under a key and
 * ready polls them. tick must be advanced once per frame, or the delay never runs out.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class EnemyFieldCastGate {
    static final int RECOVERY_FRAMES = 20;

    private Map<Integer, Recovery> actions;
    private long tick;

    void tick() {
        tick++;
    }

    void track(int key, SemanticActionEntity entity) {
        if (!entity.runtimeRegistered || entity.kind != SemanticActionEntity.Kind.FIELD
                || entity.life <= 0) return;
        if (actions == null) actions = new HashMap<>();
        Recovery recovery = actions.computeIfAbsent(key, ignored -> new Recovery());
        recovery.fields.add(entity);
        recovery.readyAt = Long.MAX_VALUE;
    }

    boolean ready(int key) {
        if (actions == null) return true;
        Recovery recovery = actions.get(key);
        if (recovery == null) return true;
        for (int i = 0; i < recovery.fields.size(); i++) {
            SemanticActionEntity field = recovery.fields.get(i);
            if (field.runtimeRegistered && field.life > 0) return false;
        }
        if (recovery.readyAt == Long.MAX_VALUE) {
            recovery.fields.clear();
            // The delay starts on the first ready call after the fields end. If they are all gone
            // when checked at tick 100, ready stays false until tick 120.
            recovery.readyAt = tick + RECOVERY_FRAMES;
        }
        if (tick < recovery.readyAt) return false;
        actions.remove(key);
        return true;
    }

    private static final class Recovery {
        final List<SemanticActionEntity> fields = new ArrayList<>();
        long readyAt = Long.MAX_VALUE;
    }
}

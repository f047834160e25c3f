/*
 * Holds the mutable state of one boss: position, shape value and its maximum, phase, timers and
 * statuses, which other code advances over time. multiplayerSnapshot turns that state into one
 * snapshot entry.
 */
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.EntityId;

import java.awt.Color;

class Boss {
    /**
     * One fixed id shared by every Boss, so all bosses report the same entity id in snapshots.
     */
    private static final EntityId MULTIPLAYER_ID = new EntityId(9_000_000_000_000_001L);

    final String name;
    final BossKind kind;
    double x;
    double y;
    int size;
    double shapeValue;
    double maxShape;
    double damage;
    int conservationReductionPercent;
    int phase = 1;
    final BossEncounterState encounter = new BossEncounterState();
    int attackCooldown = 90;
    double attackCooldownProgress;
    int hurtTimer = 0;
    int pulseTimer = 0;
    int movementLockTimer = 0;
    int chargeSoundTimer = 0;
    boolean chargingEmanation = false;
    double wobbleSeed;
    Color color;
    final StackingStatus viralStatus = new StackingStatus();
    final TimedStatusCollection statuses = new TimedStatusCollection();

    Boss(String name, double x, double y, int size, double shapeValue, double damage, Color color) {
        // A boss made without an explicit kind becomes PRISM_WARDEN.
        this(BossKind.PRISM_WARDEN, name, x, y, size, shapeValue, damage, color);
    }

    Boss(BossKind kind, String name, double x, double y, int size, double shapeValue, double damage, Color color) {
        this.name = name;
        this.kind = kind;
        this.x = x;
        this.y = y;
        this.size = size;
        this.shapeValue = shapeValue;
        // maxShape starts at the initial shape value, so shapePercent begins at 1.
        this.maxShape = shapeValue;
        this.damage = damage;
        this.color = color;
        // Position-derived offset kept below 6.28 by the remainder: x 100, y 200 gives 2.1 + 3.4 =
        // 5.5; negative coordinates give a negative value, as Java's % keeps the sign.
        this.wobbleSeed = (x * 0.021 + y * 0.017) % 6.28;
    }

    double shapePercent() {
        // Dividing by at least 1 and clamping to 0..1 keeps a zero maximum or a value above the
        // maximum in range.
        return Math.max(0, Math.min(1, shapeValue / Math.max(1, maxShape)));
    }

    /**
     * The packed word goes into both presentation and state; phase is masked, not clamped, while
     * both transition counters are clamped to 0..255 first. Phase 2, charging, 30 of 60 remaining
     * packs to 2 + 256 + 15360 + 7864320 = 7879938.
     */
    DynamicWorldSnapshot.EntityState multiplayerSnapshot() {
        // Bits 0-7: phase, bit 8: charging, bits 9-16: transition remaining, bits 17-24: transition duration.
        int packedStatus = (phase & 0xff)
            | (chargingEmanation ? 1 << 8 : 0)
            | ((Math.min(255, Math.max(0, encounter.transitionRemaining)) & 0xff) << 9)
            | ((Math.min(255, Math.max(0, encounter.transitionDuration)) & 0xff) << 17);
        DynamicWorldSnapshot.EntityPresentation presentation = new DynamicWorldSnapshot.EntityPresentation(
            name, kind.name(), "BOSS", "native",
            chargingEmanation ? "charging" : "active",
            "boss", color.getRGB(), -1828, size, phase,
            Math.max(0, hurtTimer), 12, Math.max(0, pulseTimer),
            -1, -1, packedStatus
        );
        return new DynamicWorldSnapshot.EntityState(
            MULTIPLAYER_ID, DynamicWorldSnapshot.Kind.BOSS, kind.name(), 0L, x, y, 0, 0,
            size * 0.5, 0, Math.max(0, shapeValue), Math.max(1, maxShape),
            packedStatus, presentation
        );
    }
}

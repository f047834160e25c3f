/*
 * Models a circular ground hazard that deals damage each tick over a tick-counted lifetime and is
 * tagged by kind. A static helper lays a row of RAZOR_WAKE puddles along a dash line.
 * multiplayerSnapshot turns one puddle into the simulation's hazard entity state, with its entity
 * id derived from the index the caller passes in.
 */
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.EntityId;

import java.util.List;

class DamagePuddle {
    /**
     * Puddle entity ids are this base plus the caller's index, so the index-3 puddle gets base +
     * 3.
     */
    private static final long NETWORK_ID_BASE = 9_600_000_000_000_000L;

    enum Kind { WAKE, RAZOR_WAKE, IRON_WAKE, LASH_VENOM }

    double x, y, damagePerTick;
    int radius, life, maxLife;
    Kind kind;

    DamagePuddle(double x, double y, int radius, int life, double damagePerTick) {
        this(x, y, radius, life, damagePerTick, Kind.WAKE);
    }

    DamagePuddle(double x, double y, int radius, int life, double damagePerTick, Kind kind) {
        this.x = x;
        this.y = y;
        this.radius = radius;
        this.life = life;
        // maxLife keeps the starting lifetime, so the snapshot can report remaining life against
        // the original.
        this.maxLife = life;
        this.damagePerTick = damagePerTick;
        this.kind = kind;
    }

    /** Razor Wake: puddles a radius apart along the dash line, both ends included. */
    static void carveRazorWake(List<DamagePuddle> puddles, double fromX, double fromY, double toX, double toY,
            int radius, int life, double damagePerTick) {
        // steps is ceil(distance / radius), at least 1, and the loop is inclusive, giving steps +
        // 1 puddles. A 25-unit dash with radius 10 gives 3 steps and puddles at 0, 8.33, 16.67 and
        // 25; a zero-length dash still yields two puddles at the start point.
        int steps = Math.max(1, (int) Math.ceil(Math.hypot(toX - fromX, toY - fromY) / radius));
        for (int i = 0; i <= steps; i++) {
            puddles.add(new DamagePuddle(fromX + (toX - fromX) * i / steps, fromY + (toY - fromY) * i / steps,
                    radius, life, damagePerTick, Kind.RAZOR_WAKE));
        }
    }

    DynamicWorldSnapshot.EntityState multiplayerSnapshot(int index) {
        // Width and height are the diameter. Life is floored at 0 and the maximum at 1, so an
        // expired puddle reports 0 and the maximum is never zero.
        DynamicWorldSnapshot.EntityPresentation presentation = new DynamicWorldSnapshot.EntityPresentation(
                "hazard",
                kind.name(),
                "CIRCLE",
                "puddle",
                kind.name(),
                "default",
                0xAA9D57D9,
                0xCCF0D8FF,
                radius * 2,
                radius * 2,
                Math.max(0, life),
                Math.max(1, maxLife),
                0,
                -1,
                -1,
                0);
        return new DynamicWorldSnapshot.EntityState(
                new EntityId(NETWORK_ID_BASE + index),
                DynamicWorldSnapshot.Kind.HAZARD,
                kind.name(),
                0L,
                x,
                y,
                0.0,
                0.0,
                radius,
                0.0,
                0.0,
                0.0,
                0,
                presentation);
    }
}

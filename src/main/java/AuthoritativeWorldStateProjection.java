/*
 * Converts map-owned runtime state (floor surfaces, one miniboss chamber and one environment
 * effect) into snapshot entity records, and hydrate reverses the conversion on a replica. The
 * values travel in generic presentation slots: surface row and column, or the chamber room's
 * position, in the two id strings; intensity, rating or room size in the width slots; and a 1/0
 * state in the flags. The slots each snapshot method fills must match what hydrate parses back.
 */
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.EntityId;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/** Snapshot projections of map-owned live state. */
final class AuthoritativeWorldStateProjection {
    /**
     * Fixed id bases keep these synthetic entities apart; the chamber and the environment each use
     * a single fixed id.
     */
    private static final long SURFACE_BASE = 7_100_000_000_000_000L;
    private static final long MINIBOSS_ID = 7_200_000_000_000_000L;
    private static final long ENVIRONMENT_ID = 7_300_000_000_000_000L;

    static Stream<DynamicWorldSnapshot.EntityState> surfaceSnapshots(WorldSurfaceRuntime runtime,
                                                                     int rows,
                                                                     int cols,
                                                                     int cellSize) {
        // A cell size below 1 is raised to 1 so that positions and radius stay positive.
        int size = Math.max(1, cellSize);
        // Presentations outside the rows × cols grid are dropped.
        return runtime.presentations().stream()
                .filter(p -> p.row() >= 0 && p.row() < rows && p.col() >= 0 && p.col() < cols)
                .map(p -> {
                    // The key packs row, column and kind: row 3, column 5 and ordinal 2 give (3 <<
                    // 28) + (5 << 8) + 2 = 805,307,650. Keys stay unique only while the column is
                    // below 2^20 and the ordinal below 256.
                    long key = ((long) p.row() << 28) | ((long) p.col() << 8) | p.kind().ordinal();
                    Color color = p.color() == null ? Color.WHITE : p.color();
                    DynamicWorldSnapshot.EntityPresentation presentation =
                            new DynamicWorldSnapshot.EntityPresentation(
                                    Integer.toString(p.row()), Integer.toString(p.col()),
                                    p.kind().name(), "surface", "floor", "default",
                                    color.getRGB(), color.getRGB(), p.intensity(), 0,
                                    1, 1, 0,
                                    -1, -1, 0);
                    // Position is the cell centre, so column 5 with 32 px cells gives x = 176, and
                    // the radius is half a cell.
                    return new DynamicWorldSnapshot.EntityState(
                            new EntityId(SURFACE_BASE + key), DynamicWorldSnapshot.Kind.WORLD_SURFACE,
                            p.kind().name(), 0L, (p.col() + 0.5) * size, (p.row() + 0.5) * size,
                            0.0, 0.0, size * 0.5, 0.0, 0.0, 0.0, 0,
                            presentation);
                });
    }

    static DynamicWorldSnapshot.EntityState minibossSnapshot(MinibossChamberRuntime runtime) {
        Rectangle room = runtime.room();
        // The open state goes into both the presentation and the entity flags; hydrate reads it
        // from the flags.
        int open = runtime.isOpen() ? 1 : 0;
        DynamicWorldSnapshot.EntityPresentation presentation =
                new DynamicWorldSnapshot.EntityPresentation(
                        room == null ? "none" : Integer.toString(room.x),
                        room == null ? "none" : Integer.toString(room.y),
                        "CHAMBER", "world", "miniboss", "default",
                        Color.WHITE.getRGB(), Color.WHITE.getRGB(), room == null ? 0 : room.width,
                        room == null ? 0 : room.height, 1, 1, 0, -1, -1, open);
        // With no room the type is NONE, which hydrate maps back to a null room without parsing
        // the "none" strings.
        return new DynamicWorldSnapshot.EntityState(
                new EntityId(MINIBOSS_ID), DynamicWorldSnapshot.Kind.MINIBOSS_CHAMBER,
                room == null ? "NONE" : "CHAMBER", 0L, runtime.sealX(), runtime.sealY(),
                0.0, 0.0, 0.0, 0.0, 0.0, 0.0, open, presentation);
    }

    static DynamicWorldSnapshot.EntityState environmentSnapshot(EnvironmentDirector director) {
        EnvironmentDirector.Effect effect = director.effect();
        // The pulse budget travels in the second id string and the rating in the width slot.
        int active = director.active() ? 1 : 0;
        DynamicWorldSnapshot.EntityPresentation presentation =
                new DynamicWorldSnapshot.EntityPresentation(
                        effect == null ? "none" : effect.name(),
                        Integer.toString(director.pulseBudget()), "ENVIRONMENT", "world",
                        "weather", "default", Color.WHITE.getRGB(), Color.WHITE.getRGB(),
                        director.rating(), 0, 1, 1, 0,
                        -1, -1, active);
        return new DynamicWorldSnapshot.EntityState(
                new EntityId(ENVIRONMENT_ID), DynamicWorldSnapshot.Kind.ENVIRONMENT,
                effect == null ? "NONE" : effect.name(), 0L, 0.0, 0.0, 0.0, 0.0, 0.0,
                0.0, 0.0, 0.0, active, presentation);
    }

    /**
     * Rebuilds replica state from a snapshot. Surface entries become presentations, the
     * environment and chamber entries are pushed into their runtimes, and other kinds are ignored.
     */
    static void hydrate(DynamicWorldSnapshot snapshot,
                        WorldSurfaceRuntime surface,
                        EnvironmentDirector environment,
                        MinibossChamberRuntime chamber,
                        MinibossChamberRuntime.MapAccess access) {
        List<WorldSurfaceRuntime.Presentation> surfaces = new ArrayList<>();
        for (DynamicWorldSnapshot.EntityState state : snapshot.entities()) {
            // A failed parse skips only that entry; NumberFormatException and enum valueOf
            // failures are both IllegalArgumentExceptions.
            try {
                DynamicWorldSnapshot.EntityPresentation p = state.presentation();
                if (state.kind() == DynamicWorldSnapshot.Kind.WORLD_SURFACE) {
                    // Row, column, intensity and ARGB color with alpha are read back from the
                    // slots surfaceSnapshots filled.
                    surfaces.add(new WorldSurfaceRuntime.Presentation(
                            Integer.parseInt(p.actionId()), Integer.parseInt(p.componentId()),
                            WorldSurfaceRuntime.Kind.valueOf(state.typeId()),
                            p.width(), new Color(p.primaryArgb(), true)));
                } else if (state.kind() == DynamicWorldSnapshot.Kind.ENVIRONMENT) {
                    environment.hydrateReplica(
                            "NONE".equals(state.typeId()) ? null : EnvironmentDirector.Effect.valueOf(state.typeId()),
                            p.width(), (state.flags() & 1) != 0, Integer.parseInt(p.componentId()));
                } else if (state.kind() == DynamicWorldSnapshot.Kind.MINIBOSS_CHAMBER) {
                    chamber.hydrateReplica("NONE".equals(state.typeId()) ? null
                            : new Rectangle(Integer.parseInt(p.actionId()), Integer.parseInt(p.componentId()),
                            p.width(), p.depth()), (state.flags() & 1) != 0, state.x(), state.y(), access);
                }
            } catch (IllegalArgumentException ignored) {
                // Entries with unknown kinds or malformed numbers are skipped.
            }
        }
        // Surfaces are replaced as a whole after the loop, so a surface missing from this snapshot
        // is removed from the replica.
        surface.replacePresentations(surfaces);
    }
}

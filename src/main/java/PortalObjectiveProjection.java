/*
 * Maps between PortalObjectiveHudModel and the snapshot HUD entity that carries the portal
 * objective. view reads the first HUD_STATE entity typed PORTAL_OBJECTIVE from a list, and
 * multiplayerSnapshot builds such an entity from a model. The remaining static helpers turn spawn
 * credits and clutter modifiers into enemy counts for the objective.
 */
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.EntityId;

import java.awt.Color;
import java.util.List;

/** Converts snapshot objective presentation into the HUD model and back. */
final class PortalObjectiveProjection {
    private PortalObjectiveProjection() {}

    /**
     * Returns null for a null list or when no entity matches; counts are clamped to zero or more,
     * and a material of "none" becomes an empty rank.
     */
    static PortalObjectiveHudModel view(List<DynamicWorldSnapshot.EntityState> states, String continueControl) {
        if (states == null) return null;
        for (DynamicWorldSnapshot.EntityState state : states) {
            if (state.kind() != DynamicWorldSnapshot.Kind.HUD_STATE
                    || !state.typeId().equals("PORTAL_OBJECTIVE")) continue;
            DynamicWorldSnapshot.EntityPresentation text = state.presentation();
            // Flag bit 0 marks the objective as complete.
            return new PortalObjectiveHudModel(text.actionId(), text.componentId(),
                    Math.max(0, text.width()), Math.max(0, text.depth()),
                    Math.max(0, text.visualLife()), (state.flags() & 1) != 0,
                    text.material().equals("none") ? "" : text.material(), continueControl);
        }
        return null;
    }

    static boolean completedEdge(PortalObjectiveHudModel previous,
                                 PortalObjectiveHudModel current) {
        // True only on the transition from incomplete to complete, so checking every update fires
        // once.
        return previous != null && current != null && !previous.complete() && current.complete();
    }

    static int enemyCountForCredits(int credits) {
        // Three credits per enemy, rounded up; e.g. 7 credits give 3, and negative credits give 0.
        return Math.max(0, (int) Math.ceil(Math.max(0, credits) / 3.0));
    }

    static int clutterSpawnCredits(int clutterMods) {
        // e.g. 2 mods give 2 × 0.18 × 6 = 2.16, rounded up to 3 credits.
        return clutterMods <= 0 ? 0 : (int) Math.ceil(clutterMods * 0.18 * 6.0);
    }

    static int estimatedClutterModCredits(int clutterMods) {
        return Math.max(0, clutterMods) * 12;
    }

    /**
     * Adds defeated, live and the enemies still to come from credits; e.g. defeated 4, live 2,
     * credits 5 and clutter 2 give 4 + 2 + ceil(8/3) = 9.
     */
    static int currentObjectiveCount(int defeated, int live, int credits, int clutterMods) {
        return Math.max(Math.max(0, defeated),
                Math.max(0, defeated) + Math.max(0, live)
                        + enemyCountForCredits(Math.max(0, credits)
                        + clutterSpawnCredits(clutterMods)));
    }

    static DynamicWorldSnapshot.EntityState multiplayerSnapshot(PortalObjectiveHudModel model, Color accent) {
        // Completion is stored in flag bit 0, the bit that view tests.
        int flags = model.complete() ? 1 : 0;
        // Blank strings are sent as "none".
        DynamicWorldSnapshot.EntityPresentation text = new DynamicWorldSnapshot.EntityPresentation(
                model.elapsed(), model.target().isBlank() ? "none" : model.target(),
                "PORTAL_OBJECTIVE",
                model.rank().isBlank() ? "none" : model.rank(),
                model.continueControl().isBlank() ? "none" : model.continueControl(), "default",
                accent.getRGB(), accent.getRGB(), Math.max(0, model.defeated()),
                Math.max(0, model.activeEnemies()), Math.max(0, model.pendingEnemies()),
                Math.max(1, model.pendingEnemies() + 1), 0, -1, -1, flags);
        return new DynamicWorldSnapshot.EntityState(new EntityId(9700000000000000L),
                DynamicWorldSnapshot.Kind.HUD_STATE, "PORTAL_OBJECTIVE", 0L,
                0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, flags, text);
    }
}

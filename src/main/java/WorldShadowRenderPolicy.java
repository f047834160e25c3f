/*
 * Decides, from the caster kind and the render budget level, which shadows are drawn live and
 * which fall back to a cached actor shadow. It also decides which kinds receive relief and how
 * many of each kind may be drawn. Where the level matters, it first goes through
 * CombatRenderBudget.clamp.
 */
import dev.branolio.render.CombatRenderBudget;

final class WorldShadowRenderPolicy {
    private WorldShadowRenderPolicy() {
    }

    static boolean projectsShadow(WorldShadowCaster.Kind kind, int budgetLevel) {
        int level = CombatRenderBudget.clamp(budgetLevel);
        return switch (kind) {
            case PLAYER, WORLD_GEOMETRY, BOSS -> true;
            case ENEMY -> level == 0;
            case ELITE -> level <= 1;
            case CHROMATIC_NODE -> false;
        };
    }

    static boolean usesCachedActorShadow(WorldShadowCaster.Kind kind, int budgetLevel) {
        // True exactly for the actors that projectsShadow drops: enemies above level 0 and elites
        // above level 1.
        return (kind == WorldShadowCaster.Kind.ENEMY || kind == WorldShadowCaster.Kind.ELITE)
                && !projectsShadow(kind, budgetLevel);
    }

    static boolean receivesRelief(WorldShadowCaster.Kind kind, int budgetLevel) {
        return switch (kind) {
            case PLAYER, WORLD_GEOMETRY, BOSS -> true;
            case ENEMY, ELITE, CHROMATIC_NODE -> false;
        };
    }

    static int projectedGeometryBudget(int budgetLevel) {
        return switch (CombatRenderBudget.clamp(budgetLevel)) {
            case 1 -> 16;
            case 2 -> 10;
            case 3 -> 6;
            // Caps shrink as the level rises; the default arm serves level 0 and any other clamped
            // value.
            default -> 24;
        };
    }

    static int cachedActorShadowBudget(int budgetLevel) {
        return switch (CombatRenderBudget.clamp(budgetLevel)) {
            case 1 -> 128;
            case 2 -> 96;
            case 3 -> 72;
            default -> 192;
        };
    }
}

/*
 * Bundles the camera offset, animation tick, render-pressure flag, budget tier, selected shape and
 * viewport size that a projectile backend reads for one frame. The fields are final and set only
 * by the constructors.
 */
import dev.branolio.render.CombatRenderBudget;

/** Immutable frame data needed by projectile rendering backends. */
final class ProjectileRenderContext {
    final double cameraX;
    final double cameraY;
    final long animationTick;
    final boolean combatRenderPressure;
    final int renderBudgetTier;
    final ShapeChoice selectedShape;
    final int viewportWidth;
    final int viewportHeight;

    ProjectileRenderContext(double cameraX, double cameraY, long animationTick,
                            boolean combatRenderPressure, ShapeChoice selectedShape,
                            int viewportWidth, int viewportHeight) {
        // The shorter constructor derives the tier from the pressure flag: pressure gives tier 1,
        // otherwise tier 0.
        this(cameraX, cameraY, animationTick, combatRenderPressure,
                combatRenderPressure ? 1 : 0, selectedShape, viewportWidth, viewportHeight);
    }

    ProjectileRenderContext(double cameraX, double cameraY, long animationTick,
                            boolean combatRenderPressure, int renderBudgetTier, ShapeChoice selectedShape,
                            int viewportWidth, int viewportHeight) {
        this.cameraX = cameraX;
        this.cameraY = cameraY;
        this.animationTick = animationTick;
        this.combatRenderPressure = combatRenderPressure;
        // The tier is stored after CombatRenderBudget.clamp, so it can differ from the argument
        // passed in.
        this.renderBudgetTier = CombatRenderBudget.clamp(renderBudgetTier);
        this.selectedShape = selectedShape;
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;
    }
}

/*
 * Includes every entity whose kind is not in the spatial set. Spatial kinds are presented only
 * when at least one observer lies within 3072 units plus the entity's non-negative radius.
 * Distances are compared squared to avoid square roots.
 */
import dev.branolio.simulation.DynamicWorldSnapshot;

import java.util.List;

/** Decides by distance to the players which spatial dynamic-world entities are presented. */
final class MultiplayerReplicationInterest {
	static final double PRESENTATION_RADIUS=3072.0;
	private static final double PRESENTATION_RADIUS_SQUARED=PRESENTATION_RADIUS*PRESENTATION_RADIUS;

	private MultiplayerReplicationInterest() {}

	static boolean includes(DynamicWorldSnapshot.EntityState state,List<PlayerRuntimeState> observers) {
		if(state==null) return false;
		if(!spatiallyScoped(state.kind())) return true;
		double radius=PRESENTATION_RADIUS + Math.max(0,state.radius());
		// The precomputed square is reused when the entity adds no radius.
		double radiusSquared=radius==PRESENTATION_RADIUS ? PRESENTATION_RADIUS_SQUARED : radius*radius;
		// With no observers, every spatial entity is excluded.
		for(PlayerRuntimeState observer:observers) {
			double dx=state.x()-observer.x,dy=state.y()-observer.y;
			if(dx*dx+dy*dy<=radiusSquared) return true;
		}
		return false;
	}

	private static boolean spatiallyScoped(DynamicWorldSnapshot.Kind kind) { return switch(kind) {
		case ENEMY,SEMANTIC_ACTION,GEOMETRY,PROJECTILE,TELEGRAPH,HAZARD,ENEMY_RAY,WORLD_SURFACE,
				FLOATING_TEXT,COMBAT_PULSE,VENOM_CHAIN,ORBITING_FACET,TECHNIQUE_REMNANT,BOSS_PARTICLE -> true;
		// Kinds outside this list are presented regardless of distance.
		default -> false;
	}; }
}

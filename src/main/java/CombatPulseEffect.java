/*
 * Holds one combat pulse effect: its position, maximum radius, colour, seed and shape name, with
 * life counting down from maxLife. multiplayerSnapshot packs the pulse into a COMBAT_PULSE entity
 * state for the shared world snapshot.
 */
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.EntityId;

import java.awt.Color;

class CombatPulseEffect {
	/**
	 * Snapshot ids are this base plus the index the caller passes, so the same pulse gets a
	 * different id if its index changes.
	 */
	private static final long NETWORK_ID_BASE = 6_200_000_000_000_000L;
	final double x;
	final double y;
	final int maxRadius;
	int life;
	final int maxLife;
	final Color color;
	final double seed;
	final String primitive;

	CombatPulseEffect(double x, double y, int maxRadius, int life, Color color, double seed) {
		this(x, y, maxRadius, life, color, seed, "SQUARE");
	}

	CombatPulseEffect(
			double x,
			double y,
			int maxRadius,
			int life,
			Color color,
			double seed,
			String primitive) {
		this.x = x;
		this.y = y;
		this.maxRadius = maxRadius;
		this.life = life;
		this.maxLife = life;
		this.color = color;
		this.seed = seed;
		// A null or blank primitive falls back to SQUARE, the same default the short constructor
		// uses.
		this.primitive = primitive == null || primitive.isBlank() ? "SQUARE" : primitive;
	}

	/**
	 * Life is clamped to zero or more and maxLife to at least 1; the seed is sent as text.
	 */
	DynamicWorldSnapshot.EntityState multiplayerSnapshot(int index) {
		DynamicWorldSnapshot.EntityPresentation presentation =
				new DynamicWorldSnapshot.EntityPresentation(
						Double.toString(seed),
						primitive,
						primitive,
						"energy",
						"pulse",
						"default",
						color.getRGB(),
						color.getRGB(),
						maxRadius,
						0,
						Math.max(0, life),
						Math.max(1, maxLife),
						0,
						-1,
						-1,
						0);
		return new DynamicWorldSnapshot.EntityState(
				new EntityId(NETWORK_ID_BASE + index),
				DynamicWorldSnapshot.Kind.COMBAT_PULSE,
				primitive,
				0L,
				x,
				y,
				0.0,
				0.0,
				maxRadius,
				0.0,
				0.0,
				0.0,
				0,
				presentation);
	}
}

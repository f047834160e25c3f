/*
 * Holds stateless placement rules for map events, including the colour-trial roll, a fixed
 * depth-to-fragment table and a random room order.
 */
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

final class MapEventService {
	private MapEventService() {}

	static boolean shouldPlaceColorTrial(int floor,
			int echoIntensity,
			boolean enhancedMode,
			boolean featuredFloor,
			boolean victoryFloor,
			Random random) {
		if (featuredFloor || victoryFloor) return false;
		// Floor 7 always gets a trial, and enhanced mode adds every fifth floor above 10 (15, 20,
		// ...), with no random draw.
		if (floor == 7 || (enhancedMode && floor > 10 && floor % 5 == 0)) return true;
		if (echoIntensity <= 0) return false;
		// The chance grows by 0.18 per intensity level up to 0.85: intensity 3 gives 0.54, and 5
		// is capped at 0.85.
		return random.nextDouble() < Math.min(0.85d, echoIntensity * 0.18d);
	}

	/**
	 * Only the eight listed even depths yield a fragment. Every other depth returns null.
	 */
	static ShapeFragmentDef fragmentForDepth(int depth) {
		if (depth == 2) return ShapeFragmentDef.RED_VERTEX;
		if (depth == 4) return ShapeFragmentDef.BLUE_VECTOR;
		if (depth == 6) return ShapeFragmentDef.GREEN_ARC;
		if (depth == 8) return ShapeFragmentDef.VIOLET_LATTICE;
		if (depth == 12) return ShapeFragmentDef.GOLDEN_PERIMETER;
		if (depth == 14) return ShapeFragmentDef.SILVER_CHORD;
		if (depth == 16) return ShapeFragmentDef.BLACK_VECTOR;
		if (depth == 18) return ShapeFragmentDef.WHITE_CORE;
		return null;
	}

	static List<Rectangle> shuffledCandidateRooms(List<Rectangle> rooms, Random random) {
		// The shuffle works on a copy, so the caller's room list keeps its order.
		List<Rectangle> candidates = new ArrayList<>(rooms);
		Collections.shuffle(candidates, random);
		return candidates;
	}
}

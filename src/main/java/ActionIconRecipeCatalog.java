/*
 * Maps each active skill id, and a few string keys, to a fixed icon recipe: an ordered list of
 * drawing primitives, each a type tag plus a flat array of numbers. Both tables are filled once
 * during class initialization through the small factory helpers and then frozen with Map.copyOf.
 * After that, forAction and forRecipe only read them and return null for a null, blank or unknown
 * key. The catalog stores the shapes but draws nothing itself.
 */
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ActionIconRecipeCatalog {
	enum PrimitiveType {
		LINE, POLYLINE, POLYGON, OVAL, ARC, RECT, CURVE
	}

	/**
	 * The values array holds the numbers exactly as given to the factory helpers, and its length
	 * depends on the type. In the recipes here every line, oval and rect has four numbers, every
	 * arc six, every curve eight, and polylines and polygons an even count of six or more.
	 */
	record Primitive(PrimitiveType type, double[] values) {
	}

	record Recipe(List<Primitive> primitives) {
		/**
		 * List.copyOf leaves the recipe with an unmodifiable list, so its primitives cannot be
		 * added, removed or reordered later. It throws NullPointerException for a null list or a
		 * null element.
		 */
		Recipe {
			primitives = List.copyOf(primitives);
		}
	}

	/**
	 * Both tables are built by static methods that read neither field, so the order of these two
	 * initializers does not matter.
	 */
	private static final Map<ActiveSkillBalanceConfig.ActiveSkillId, Recipe> RECIPES = buildRecipes();
	private static final Map<String, Recipe> NAMED_RECIPES = buildNamedRecipes();

	private ActionIconRecipeCatalog() {
	}

	/**
	 * The null check is needed because get(null) on a map from Map.copyOf throws
	 * NullPointerException. An id with no entry also yields null, so callers must handle null.
	 */
	static Recipe forAction(ActiveSkillBalanceConfig.ActiveSkillId id) {
		return id == null ? null : RECIPES.get(id);
	}

	/**
	 * A blank key returns null before any lookup. Any other key must match a stored key exactly,
	 * including case.
	 */
	static Recipe forRecipe(String key) {
		return key == null || key.isBlank() ? null : NAMED_RECIPES.get(key);
	}

	private static Map<ActiveSkillBalanceConfig.ActiveSkillId, Recipe> buildRecipes() {
		// The EnumMap is only a scratch builder; a second put for the same id would replace the
		// first recipe.
		Map<ActiveSkillBalanceConfig.ActiveSkillId, Recipe> map = new EnumMap<>(ActiveSkillBalanceConfig.ActiveSkillId.class);
		map.put(ActiveSkillBalanceConfig.ActiveSkillId.SQUARE_BLOCK_RAM,
			recipe(
				line(10, 50, 66, 50),
				polyline(48, 32, 68, 50, 48, 68),
				rect(72, 24, 16, 52),
				line(62, 25, 69, 35),
				line(62, 75, 69, 65)));
		map.put(ActiveSkillBalanceConfig.ActiveSkillId.SQUARE_ANCHOR_BASTION,
			recipe(
				rect(24, 22, 52, 56),
				line(50, 14, 50, 70),
				polyline(16, 54, 28, 72, 50, 84, 72, 72, 84, 54),
				line(35, 38, 65, 38)));
		map.put(ActiveSkillBalanceConfig.ActiveSkillId.SQUARE_PILLAR_VOLLEY,
			recipe(
				rect(18, 30, 18, 50),
				rect(58, 20, 22, 60),
				polyline(10, 48, 24, 34, 10, 20),
				polyline(46, 58, 64, 40, 46, 22),
				line(18, 86, 36, 86),
				line(58, 86, 80, 86)));
		map.put(ActiveSkillBalanceConfig.ActiveSkillId.SQUARE_IRON_REPRISAL,
			recipe(
				polygon(50, 12, 78, 28, 72, 68, 50, 86, 28, 68, 22, 28),
				polyline(32, 36, 50, 26, 68, 36),
				polyline(32, 52, 50, 42, 68, 52),
				polyline(34, 68, 50, 58, 66, 68)));
		map.put(ActiveSkillBalanceConfig.ActiveSkillId.SQUARE_KINETIC_VERDICT,
			recipe(
				rect(40, 10, 20, 12),
				rect(36, 28, 28, 28),
				rect(42, 34, 16, 16),
				line(34, 50, 10, 50),
				polyline(20, 42, 10, 50, 20, 58),
				line(66, 50, 90, 50),
				polyline(80, 42, 90, 50, 80, 58),
				line(38, 58, 20, 78),
				polyline(22, 66, 20, 78, 32, 76),
				line(62, 58, 80, 78),
				polyline(68, 76, 80, 78, 78, 66),
				line(50, 58, 50, 90),
				polyline(42, 80, 50, 90, 58, 80)));
		map.put(ActiveSkillBalanceConfig.ActiveSkillId.SQUARE_NO_EXIT,
			recipe(
				polyline(12, 38, 12, 12, 38, 12),
				polyline(62, 12, 88, 12, 88, 38),
				polyline(88, 62, 88, 88, 62, 88),
				polyline(38, 88, 12, 88, 12, 62),
				polyline(22, 50, 40, 50, 34, 44),
				polyline(78, 50, 60, 50, 66, 56),
				polyline(50, 22, 50, 40, 44, 34),
				polyline(50, 78, 50, 60, 56, 66)));
		map.put(ActiveSkillBalanceConfig.ActiveSkillId.CIRCLE_RIPPLE_PUSH,
			recipe(
				arc(18, 18, 64, 64, 40, 280),
				arc(30, 30, 40, 40, 40, 280),
				line(48, 50, 88, 50),
				polyline(72, 34, 88, 50, 72, 66)));
		map.put(ActiveSkillBalanceConfig.ActiveSkillId.CIRCLE_VIRAL_GYRE,
			recipe(
				curve(76, 24, 30, 8, 18, 56, 48, 68),
				curve(48, 68, 76, 76, 84, 42, 62, 34),
				curve(62, 34, 42, 24, 34, 44, 48, 50),
				oval(18, 18, 9, 9),
				oval(72, 70, 10, 10),
				oval(20, 72, 7, 7)));
		map.put(ActiveSkillBalanceConfig.ActiveSkillId.CIRCLE_CONTAGION_BLOOM,
			recipe(
				oval(38, 38, 24, 24),
				line(50, 38, 50, 12),
				line(40, 43, 20, 25),
				line(60, 43, 80, 25),
				line(40, 57, 18, 76),
				line(60, 57, 82, 76),
				oval(43, 6, 14, 14),
				oval(10, 18, 16, 16),
				oval(74, 18, 16, 16),
				oval(8, 70, 16, 16),
				oval(76, 70, 16, 16)));
		map.put(ActiveSkillBalanceConfig.ActiveSkillId.CIRCLE_VIRAL_RESERVOIR,
			recipe(
				polyline(30, 16, 70, 16, 76, 76, 66, 86, 34, 86, 24, 76, 30, 16),
				arc(30, 46, 40, 30, 180, 180),
				oval(38, 52, 9, 9),
				oval(56, 40, 11, 11),
				oval(50, 66, 7, 7)));
		map.put(ActiveSkillBalanceConfig.ActiveSkillId.CIRCLE_PATIENT_ZERO,
			recipe(
				oval(30, 30, 40, 40),
				oval(42, 42, 16, 16),
				line(34, 34, 16, 16),
				line(66, 34, 84, 16),
				line(66, 66, 84, 84),
				oval(9, 9, 14, 14),
				oval(77, 9, 14, 14),
				oval(77, 77, 14, 14)));
		map.put(ActiveSkillBalanceConfig.ActiveSkillId.CIRCLE_COMMON_ORGANISM,
			recipe(
				oval(12, 28, 40, 44),
				oval(48, 28, 40, 44),
				oval(30, 12, 40, 44),
				oval(30, 48, 40, 40),
				oval(44, 42, 12, 12)));
		map.put(ActiveSkillBalanceConfig.ActiveSkillId.TRIANGLE_APEX_DART,
			recipe(
				line(12, 70, 76, 30),
				polyline(58, 24, 80, 28, 70, 48),
				polygon(28, 52, 46, 58, 32, 72),
				line(16, 84, 34, 66)));
		map.put(ActiveSkillBalanceConfig.ActiveSkillId.TRIANGLE_PRISMATIC_LANCE,
			recipe(
				line(10, 50, 78, 50),
				polygon(76, 32, 94, 50, 76, 68),
				polyline(12, 30, 54, 40, 76, 50),
				polyline(12, 70, 54, 60, 76, 50),
				line(22, 38, 22, 62),
				line(34, 40, 34, 60),
				line(46, 42, 46, 58),
				polygon(50, 44, 58, 50, 50, 56, 42, 50)));
		map.put(ActiveSkillBalanceConfig.ActiveSkillId.TRIANGLE_RIFT_SENTINEL,
			recipe(
				polygon(26, 74, 50, 20, 74, 74),
				polygon(38, 66, 50, 40, 62, 66),
				line(20, 80, 80, 80),
				line(34, 74, 28, 86),
				line(66, 74, 72, 86),
				line(43, 34, 18, 18),
				polygon(12, 12, 24, 16, 16, 24),
				line(57, 34, 82, 18),
				polygon(88, 12, 84, 24, 76, 16),
				oval(46, 52, 8, 8)));
		map.put(ActiveSkillBalanceConfig.ActiveSkillId.TRIANGLE_VOID_CONSTELLATION,
			recipe(
				polygon(50, 12, 84, 76, 16, 76),
				oval(46, 8, 8, 8),
				oval(80, 72, 8, 8),
				oval(12, 72, 8, 8),
				oval(46, 48, 8, 8),
				line(20, 76, 50, 52),
				line(50, 52, 80, 76)));
		map.put(ActiveSkillBalanceConfig.ActiveSkillId.TRIANGLE_REFRACTION_RAIL,
			recipe(
				polygon(8, 50, 34, 28, 90, 50, 34, 72),
				line(16, 50, 82, 50),
				line(34, 30, 50, 70),
				line(50, 30, 66, 70)));
		map.put(ActiveSkillBalanceConfig.ActiveSkillId.TRIANGLE_CONSTELLATION_ROUTING,
			recipe(
				oval(12, 18, 8, 8),
				oval(46, 8, 8, 8),
				oval(80, 24, 8, 8),
				oval(26, 66, 8, 8),
				oval(68, 78, 8, 8),
				polyline(20, 22, 50, 12, 84, 28, 30, 70, 72, 82),
				polyline(64, 68, 72, 82, 58, 80),
				polyline(62, 34, 84, 28, 74, 42)));
		// The unmodifiable copy does not keep the EnumMap's ordinal order, so iterating RECIPES
		// follows no particular order.
		return Map.copyOf(map);
	}

	private static Map<String, Recipe> buildNamedRecipes() {
		// As with RECIPES, the LinkedHashMap's insertion order is lost in the Map.copyOf below.
		// Only the lookup by key is kept.
		Map<String, Recipe> map = new LinkedHashMap<>();
		map.put("shared.concordantPulse.v1",
			recipe(
				polygon(50, 38, 62, 50, 50, 62, 38, 50),
				arc(28, 28, 44, 44, 36, 288),
				arc(16, 16, 68, 68, 36, 288),
				line(50, 8, 50, 24),
				line(50, 76, 50, 92),
				line(8, 50, 24, 50),
				line(76, 50, 92, 50)));
		map.put("shared.reserveLattice.v1",
			recipe(
				polygon(50, 10, 80, 28, 76, 66, 50, 90, 24, 66, 20, 28),
				line(20, 28, 76, 66),
				line(80, 28, 24, 66),
				line(24, 66, 76, 66),
				line(50, 10, 50, 82),
				oval(31, 41, 12, 12),
				oval(57, 41, 12, 12)));
		map.put("shared.lastingGeometry.v1",
			recipe(
				polygon(68, 18, 88, 42, 68, 66, 48, 42),
				polygon(43, 30, 58, 48, 43, 66, 28, 48),
				polygon(22, 42, 32, 54, 22, 66, 12, 54),
				curve(12, 78, 34, 68, 58, 84, 90, 72),
				line(68, 66, 68, 82)));
		return Map.copyOf(map);
	}

	/**
	 * The primitives keep the order in which they are written in each recipe call, since List.of
	 * follows the varargs order.
	 */
	private static Recipe recipe(Primitive... primitives) {
		return new Recipe(List.of(primitives));
	}

	/**
	 * Each factory helper stores the varargs array itself as the primitive's values and does not
	 * check its length.
	 */
	private static Primitive line(double... values) {
		return new Primitive(PrimitiveType.LINE, values);
	}

	private static Primitive polyline(double... values) {
		return new Primitive(PrimitiveType.POLYLINE, values);
	}

	private static Primitive polygon(double... values) {
		return new Primitive(PrimitiveType.POLYGON, values);
	}

	private static Primitive oval(double... values) {
		return new Primitive(PrimitiveType.OVAL, values);
	}

	private static Primitive arc(double... values) {
		return new Primitive(PrimitiveType.ARC, values);
	}

	private static Primitive rect(double... values) {
		return new Primitive(PrimitiveType.RECT, values);
	}

	private static Primitive curve(double... values) {
		return new Primitive(PrimitiveType.CURVE, values);
	}
}

/*
 * Describes one crafting recipe whose output is a gear mod, a map item or a lattice tab unlock.
 * Each constructor fills one output kind and leaves the others null or false. color and
 * outputLabel decide by checking gearModType first, then latticeUnlock, and only then fall through
 * to mapItemType.
 */
import java.awt.Color;

/** Crafting recipe metadata. */
class NexusCraftRecipe {
	final String name;
	final GearModType gearModType;
	final MapItemType mapItemType;
	final Rarity rarity;
	/**
	 * Kept as the array reference passed in. The crafting service hands it straight to
	 * spendCraftingMaterials.
	 */
	final int[] costs;
	final String description;
	final String recipeId;
	final boolean latticeUnlock;

	NexusCraftRecipe(String name, GearModType gearModType, Rarity rarity, int[] costs, String description) {
		this(name, gearModType, rarity, costs, description, null);
	}

	NexusCraftRecipe(String name, GearModType gearModType, Rarity rarity, int[] costs,
		String description, String recipeId) {
		this.name = name;
		this.gearModType = gearModType;
		this.mapItemType = null;
		this.rarity = rarity;
		this.costs = costs;
		this.description = description;
		this.recipeId = recipeId;
		this.latticeUnlock = false;
	}

	NexusCraftRecipe(String name, MapItemType mapItemType, Rarity rarity, int[] costs, String description) {
		this(name, mapItemType, rarity, costs, description, null);
	}

	NexusCraftRecipe(String name, MapItemType mapItemType, Rarity rarity, int[] costs,
		String description, String recipeId) {
		this.name = name;
		this.gearModType = null;
		this.mapItemType = mapItemType;
		this.rarity = rarity;
		this.costs = costs;
		this.description = description;
		this.recipeId = recipeId;
		this.latticeUnlock = false;
	}

	/**
	 * Reached only through lattice, which sets latticeUnlock to true. Both item types stay null,
	 * so color and outputLabel take their lattice branch.
	 */
	private NexusCraftRecipe(String name, Rarity rarity, int[] costs,
			String description, String recipeId, boolean latticeUnlock) {
		this.name = name;
		this.gearModType = null;
		this.mapItemType = null;
		this.rarity = rarity;
		this.costs = costs;
		this.description = description;
		this.recipeId = recipeId;
		this.latticeUnlock = latticeUnlock;
	}

	static NexusCraftRecipe lattice(String name, Rarity rarity, int[] costs,
			String description, String recipeId) {
		return new NexusCraftRecipe(name, rarity, costs, description, recipeId, true);
	}

	/**
	 * Gear mods use their type's colour. Lattice unlocks and map items each get a fixed colour of
	 * their own.
	 */
	Color color() {
		return gearModType != null ? gearModType.color
			: latticeUnlock ? new Color(132, 231, 188) : new Color(174, 138, 255);
	}

	/**
	 * The lattice check comes before mapItemType, which is null for lattice recipes, so
	 * mapItemType.label() is reached only for map-item recipes.
	 */
	String outputLabel() {
		return gearModType != null ? gearModType.label()
			: latticeUnlock ? Text.t("lattice.echo.output") : mapItemType.label();
	}
}

/** Performs one Nexus crafting attempt. */
final class NexusCraftingActionService {
	interface Source {
		NexusCraftRecipe[] filteredRecipes();
		int selectedRecipeIndex();
		boolean canCraft(NexusCraftRecipe recipe);
		boolean outputAvailable(NexusCraftRecipe recipe);
		void showDevMessage(String message);
		void spendCraftingMaterials(int[] costs);
		int inventoryLatticeTabs();
		int maxInventoryLatticeTabs();
		void setInventoryLatticeTabs(int tabs);
		void showTutorial(String title, String description);
		void addGearModItem(GearModType type, Rarity rarity, int count);
		void addMapItem(MapItemType type, Rarity rarity, int count);
		void setOutputTab(int tab);
		double playerX();
		double playerY();
		void addFloatingText(FloatingText text);
		void playPickupSound(Rarity rarity);
		void saveGame();
	}

	/**
	 * Crafts the selected entry of the filtered list. An out-of-range index does nothing, and an
	 * uncraftable recipe only shows a message. Otherwise materials are spent before the output is
	 * granted, followed by the floating text, the message, the sound and a save.
	 */
	void craftSelected(Source source) {
		NexusCraftRecipe[] recipes = source.filteredRecipes();
		int selectedIndex = source.selectedRecipeIndex();
		if (selectedIndex < 0 || selectedIndex >= recipes.length) return;
		NexusCraftRecipe recipe = recipes[selectedIndex];
		if (!source.canCraft(recipe)) {
			// outputAvailable picks the reason shown: true gives the cannot-craft text, and false
			// gives the full text.
			source.showDevMessage(source.outputAvailable(recipe)
				? Text.t("crafting.cannot") : Text.t("crafting.full"));
			return;
		}

		source.spendCraftingMaterials(recipe.costs);
		if (recipe.latticeUnlock) {
			// The tab count is capped at the maximum. For example, with 1 tab and a maximum of 3,
			// the count becomes 2 and the unlock message receives 3.
			int tabs = Math.min(source.maxInventoryLatticeTabs(), source.inventoryLatticeTabs() + 1);
			source.setInventoryLatticeTabs(tabs);
			source.showTutorial(Text.t("lattice.echo.name"), Text.f("lattice.echo.unlocked", tabs + 1));
		} else if (recipe.gearModType != null) {
			source.addGearModItem(recipe.gearModType, recipe.rarity, 1);
			// Switches the output view to the tab holding the new item: 0 for gear mods and 1 for
			// map items.
			source.setOutputTab(0);
		} else {
			source.addMapItem(recipe.mapItemType, recipe.rarity, 1);
			source.setOutputTab(1);
		}
		String created = craftedNotification(recipe);
		// The floating text starts 112 px above the player and uses the recipe's colour.
		source.addFloatingText(new FloatingText(source.playerX(), source.playerY() - 112.0,
			created, recipe.color(), 100, -0.2));
		source.showDevMessage(created);
		source.playPickupSound(recipe.rarity);
		source.saveGame();
	}

	/**
	 * Concatenates the localised prefix, the rarity label, a space and the output label.
	 */
	String craftedNotification(NexusCraftRecipe recipe) {
		return Text.t("crafting.createdPrefix") + recipe.rarity.label + " " + recipe.outputLabel();
	}
}

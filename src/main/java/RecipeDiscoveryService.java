/*
 * Tracks discovered recipe ids in the Source's set, with Source supplying state and UI hooks.
 * restore rebuilds the set from a comma-separated string. discover adds one id and, only when it
 * is new, refreshes filters, shows floating text and a tutorial, checks achievements and saves.
 */
import java.awt.Color;
import java.util.Set;

final class RecipeDiscoveryService {
	interface Source {
		Set<String> discoveredRecipes();

		double playerX();

		double playerY();

		void invalidateFilteredRecipes();

		void addFloatingText(FloatingText text);

		void showTutorial(String title, String body);

		String formatLocalized(String key, Object... args);

		void checkRecipeAchievements();

		void saveGame();
	}

	boolean isDiscovered(String recipeId, Source source) {
		return source.discoveredRecipes().contains(recipeId);
	}

	void restore(String value, Source source) {
		Set<String> discovered = source.discoveredRecipes();
		// The set is cleared even when value is null or blank, leaving nothing discovered.
		discovered.clear();
		source.invalidateFilteredRecipes();
		if (value != null && !value.isBlank()) {
			// "a, b,,c" yields a, b and c: blank pieces are skipped and ids are trimmed.
			for (String recipeId : value.split(",")) {
				if (!recipeId.isBlank()) {
					discovered.add(recipeId.trim());
				}
			}
		}
		source.invalidateFilteredRecipes();
		source.checkRecipeAchievements();
	}

	void discover(String recipeId, String recipeName, Source source) {
		if (recipeId == null || recipeId.isBlank()) {
			return;
		}
		// add returns false for an id already present, so a repeat discovery shows nothing and
		// does not save.
		if (!source.discoveredRecipes().add(recipeId)) {
			return;
		}
		source.invalidateFilteredRecipes();
		// Placed 118 units above the player.
		source.addFloatingText(new FloatingText(source.playerX(), source.playerY() - 118, Text.t("recipe.unlocked") + recipeName,
				new Color(255, 232, 142), 130, -0.24));
		source.showTutorial(Text.t("recipe.unlocked.title"), source.formatLocalized("recipe.unlocked.body", recipeName));
		source.checkRecipeAchievements();
		source.saveGame();
	}
}

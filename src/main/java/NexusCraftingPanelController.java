/*
 * Routes mouse clicks and wheel events on the crafting panel to the Source callback and returns
 * whether the panel consumed the event. Clicks are tested in a fixed priority: main tabs, output
 * tabs, sort button, recipe rows, then craft button; the first hit wins.
 */
import java.awt.Rectangle;

final class NexusCraftingPanelController {
    /**
     * While the panel is open, a click is reported as consumed even when it lands on none of the
     * targets. When the panel is closed, the click is declined.
     */
    boolean handleClick(Source source, int mouseX, int mouseY) {
        if (!source.isOpen()) {
            return false;
        }
        int tab = source.tabAt(mouseX, mouseY);
        if (tab >= 0) {
            source.setTab(tab);
            return true;
        }
        int outputTab = source.outputTabAt(mouseX, mouseY);
        if (outputTab >= 0) {
            source.setOutputTab(outputTab);
            return true;
        }
        // The sort matches the current output tab. The scroll is clamped afterwards so it is back
        // in range for the reordered list.
        if (source.outputSortBounds().contains(mouseX, mouseY)) {
            if (source.outputTab() == NexusCraftingRules.TAB_GEAR) {
                source.sortGearOutput();
            } else {
                source.sortMapOutput();
            }
            source.clampOutputScroll();
            return true;
        }
        int recipeIndex = source.recipeIndexAt(mouseX, mouseY);
        if (recipeIndex >= 0) {
            source.setSelectedRecipeIndex(recipeIndex);
            return true;
        }
        if (source.craftButtonBounds().contains(mouseX, mouseY)) {
            source.craftSelectedRecipe();
            return true;
        }
        return true;
    }

    /**
     * One wheel notch scrolls 46 px over the output and 42 px over the recipes, rounded. For
     * example, a rotation of 1.5 gives 69 px over the output. The output viewport is tested first,
     * so it wins if the two overlap. Outside both viewports the event is declined.
     */
    boolean handleWheel(Source source, int mouseX, int mouseY, double wheelRotation) {
        if (!source.isOpen()) {
            return false;
        }
        if (source.outputViewportBounds().contains(mouseX, mouseY)) {
            source.scrollOutput((int) Math.round(wheelRotation * 46.0));
            return true;
        }
        if (source.recipeViewportBounds().contains(mouseX, mouseY)) {
            source.scrollRecipes((int) Math.round(wheelRotation * 42.0));
            return true;
        }
        return false;
    }

    interface Source {
        boolean isOpen();

        int tabAt(int mouseX, int mouseY);

        void setTab(int tab);

        int outputTabAt(int mouseX, int mouseY);

        void setOutputTab(int tab);

        Rectangle outputSortBounds();

        int outputTab();

        void sortGearOutput();

        void sortMapOutput();

        void clampOutputScroll();

        int recipeIndexAt(int mouseX, int mouseY);

        int selectedRecipeIndex();

        void setSelectedRecipeIndex(int index);

        Rectangle craftButtonBounds();

        void craftSelectedRecipe();

        Rectangle outputViewportBounds();

        Rectangle recipeViewportBounds();

        void scrollOutput(int amount);

        void scrollRecipes(int amount);
    }
}

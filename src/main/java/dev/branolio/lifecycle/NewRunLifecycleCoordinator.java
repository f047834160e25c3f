/*
 * Starts a fresh run by calling the Source's nine steps in one fixed order. Shape selection comes
 * first, followed by the save, map, progression, skill, inventory and combat resets. Only after
 * all state is reset is the first map prepared and the intro transition entered.
 */
package dev.branolio.lifecycle;

/** Centralizes fresh-run state reset and first-map entry ordering. */
public final class NewRunLifecycleCoordinator
{
    public interface Source
    {
        void selectShape();
        void resetSaveState();
        void resetMapState();
        void resetProgression();
        void initializeSkills();
        void resetInventory();
        void resetCombatRuntime();
        void prepareInitialMap();
        void enterIntroTransition();
    }

    public void start(final Source source)
    {
        source.selectShape();
        source.resetSaveState();
        source.resetMapState();
        source.resetProgression();
        source.initializeSkills();
        source.resetInventory();
        source.resetCombatRuntime();
        source.prepareInitialMap();
        source.enterIntroTransition();
    }
}

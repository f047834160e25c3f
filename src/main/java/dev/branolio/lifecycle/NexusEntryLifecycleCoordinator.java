/*
 * Enters the Nexus by calling the Source's steps in a fixed order. Nexus and portal flags are
 * cleared before the Nexus is generated. The player is positioned and the geometry prepared before
 * resources, camera and playing state are restored. The tutorial and station tour come after that.
 */
package dev.branolio.lifecycle;

/** Orders the state and rendering handover for entering the Nexus. */
public final class NexusEntryLifecycleCoordinator
{
    public interface Source
    {
        void markInNexus();
        void disableBuildMode();
        void clearPortalModifiers();
        void generateNexus();
        void randomizeMusic();
        void positionPlayer();
        void clearTransientCombat();
        void prepareNexusGeometry();
        void trimCombatCachesIfNeeded();
        void restorePlayerResources();
        void resetCamera();
        void enterPlayingState();
        void clearPressedKeys();
        void showTutorial(String title, String message);
        void beginStationTour();
        void saveGame();
    }

    public void enter(final Source source, final String tutorialTitle, final String tutorialMessage,
                      final boolean saveAfterEntry)
    {
        source.markInNexus();
        source.disableBuildMode();
        source.clearPortalModifiers();
        source.generateNexus();
        source.randomizeMusic();
        source.positionPlayer();
        source.clearTransientCombat();
        source.prepareNexusGeometry();
        source.trimCombatCachesIfNeeded();
        source.restorePlayerResources();
        source.resetCamera();
        source.enterPlayingState();
        source.clearPressedKeys();
        source.showTutorial(tutorialTitle, tutorialMessage);
        source.beginStationTour();
        // Saving is the only optional step, and it runs last, after every other entry step has
        // been applied.
        if(saveAfterEntry)
            source.saveGame();
    }
}

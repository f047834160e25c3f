/*
 * Groups one PanelCache per menu panel or confirmation dialog so callers reach each one by field
 * name. invalidateAll invalidates all fourteen caches in one call, so a full UI refresh doesn't
 * have to list them.
 */
import dev.branolio.ui.PanelCache;

final class UiPanelCacheRegistry {
    final PanelCache options = new PanelCache();
    final PanelCache keyBindings = new PanelCache();
    final PanelCache stash = new PanelCache();
    final PanelCache nexusCrafting = new PanelCache();
    final PanelCache echoArchive = new PanelCache();
    final PanelCache nexusPortalStation = new PanelCache();
    final PanelCache achievements = new PanelCache();
    final PanelCache loadGame = new PanelCache();
    final PanelCache nameSave = new PanelCache();
    final PanelCache confirmAbandon = new PanelCache();
    final PanelCache confirmExit = new PanelCache();
    final PanelCache confirmPortal = new PanelCache();
    final PanelCache confirmScrap = new PanelCache();
    final PanelCache confirmPermanentEtch = new PanelCache();

    /**
     * Each field is listed here; a cache added as a field but left out of this method would keep
     * its contents through a full invalidation.
     */
    void invalidateAll() {
        options.invalidate();
        keyBindings.invalidate();
        stash.invalidate();
        nexusCrafting.invalidate();
        echoArchive.invalidate();
        nexusPortalStation.invalidate();
        achievements.invalidate();
        loadGame.invalidate();
        nameSave.invalidate();
        confirmAbandon.invalidate();
        confirmExit.invalidate();
        confirmPortal.invalidate();
        confirmScrap.invalidate();
        confirmPermanentEtch.invalidate();
    }
}

import dev.branolio.ui.PanelCache;

final class CharacterWorkspaceState {
    int tab;
    int effectIndex;
    int effectScroll;
    String effectSearchText = "";
    boolean effectSearchFocused;
    int floorIndex;
    int floorScroll;
    /**
     * Both arrays hold one slot for each of four sections.
     */
    final String[] sectionDetails = new String[4];
    final int[] sectionScroll = new int[4];
    int buildFocusColumn;
    int buildFocusRow;
    final PanelCache panelCache = new PanelCache();
}

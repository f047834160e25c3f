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

    /** The section under the Build grid's keyboard focus (two columns, two rows). */
    int focusedSection() {
        return buildFocusRow * 2 + buildFocusColumn;
    }

    void focusSection(int section) {
        buildFocusColumn = section % 2;
        buildFocusRow = section / 2;
    }

    void moveBuildFocus(int dx, int dy) {
        buildFocusColumn = Math.max(0, Math.min(1, buildFocusColumn + dx));
        buildFocusRow = Math.max(0, Math.min(1, buildFocusRow + dy));
    }

    /** Opens the section's details with the given text, or closes them; either way its scroll starts at the top. */
    void toggleSectionDetails(int section, String details) {
        sectionDetails[section] = sectionDetails[section] == null ? details : null;
        sectionScroll[section] = 0;
    }

    /** Scrolls a section by delta, within the part of its content taller than its viewport. */
    void scrollSection(int section, int delta, int contentHeight, int viewportHeight) {
        sectionScroll[section] = Math.max(0, Math.min(Math.max(0, contentHeight - viewportHeight),
                sectionScroll[section] + delta));
    }
}

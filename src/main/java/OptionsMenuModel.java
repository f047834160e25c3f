/**
 * Maps options-menu rows, identified by fixed integer indices, onto four tabs and answers
 * navigation questions about them. Index numbers do not follow tab order, so TAB_INDICES gives
 * each tab's rows in display order. tabForIndex, controlKind and isVolume classify an index with
 * hand-written tests that must stay consistent with that table. The Back row belongs to no tab
 * list, yet it counts as visible in every tab and sits between the last row and the first when
 * moving up or down. A null tab is treated as DISPLAY throughout.
 */
final class OptionsMenuModel {
    /**
     * Rows 0 to 16 have no named constants. Each of 0 to 59 appears in exactly one tab list.
     * BACK_INDEX reuses ROW_COUNT (60), and ITEM_COUNT, 61, includes Back.
     */
    static final int RENDER_BACKEND_INDEX=30, MASTER_VOLUME_INDEX=31, PLAYER_FEEDBACK_VOLUME_INDEX=32,
            ENEMY_WARNING_VOLUME_INDEX=33, COMBAT_VOLUME_INDEX=34, AMBIENT_VOLUME_INDEX=35,
            UI_VOLUME_INDEX=36, MONO_AUDIO_INDEX=37, STEREO_WIDTH_INDEX=38, DYNAMIC_RANGE_INDEX=39,
            MUTE_UNFOCUSED_INDEX=40, WORLD_EFFECT_DENSITY_INDEX=41, CURSOR_SIZE_INDEX=42,
            CURSOR_COLOR_INDEX=43, CURSOR_TRAIL_INDEX=44, COMBAT_CONTRAST_INDEX=45,
            PAUSE_UNFOCUSED_INDEX=46, HOLD_REPEAT_INDEX=47, NOTIFICATION_DURATION_INDEX=48,
            MINIMAP_ZOOM_INDEX=49, MINIMAP_PIP_SCALE_INDEX=50, INPUT_PROMPTS_INDEX=51,
            WORLD_RESOURCE_BARS_INDEX=52, JVM_MEMORY_LIMIT_INDEX=53, RENDER_CACHE_QUALITY_INDEX=54,
            SOFTWARE_FRAME_QUALITY_INDEX=55, CONTROLLER_DEADZONE_INDEX=56,
            CONTROLLER_SWAP_INDEX=57, CONTROLLER_INVERT_INDEX=58, COLOR_SCHEME_INDEX=59,
            ROW_COUNT=60,
            TEXT_SCALE_INDEX=17, REDUCED_MOTION_INDEX=18, HIGH_CONTRAST_INDEX=19,
            REDUNDANT_CUES_INDEX=20, COLOR_VISION_INDEX=21, REDUCED_FLASHES_INDEX=22,
            SCREEN_SHAKE_INDEX=23, AUDIO_CAPTIONS_INDEX=24, ENEMY_TELEGRAPH_OPACITY_INDEX=25,
            FRIENDLY_EFFECT_OPACITY_INDEX=26, DAMAGE_WARNING_INTENSITY_INDEX=27,
            STATUS_ANIMATION_INTENSITY_INDEX=28, COMBAT_TEXT_DETAIL_INDEX=29, BACK_INDEX=ROW_COUNT,
            ITEM_COUNT=BACK_INDEX+1;

    /**
     * Declaration order sets the tab cycle and selects the row of TAB_INDICES through ordinal.
     */
    enum Tab {
        DISPLAY("options.category.display"), AUDIO("options.category.audio"),
        GAMEPLAY("options.category.gameplay"), ACCESSIBILITY("options.category.accessibility");
        final String labelKey;
        Tab(String labelKey){this.labelKey=labelKey;}
    }
    /**
     * ACTION is returned only for the Back row.
     */
    enum ControlKind { CHOICE, TOGGLE, ACTION }
    /**
     * Outer rows follow Tab ordinal order, and inner order is on-screen order. The four lists hold
     * 10, 13, 17 and 20 rows, which covers all 60 settings.
     */
    private static final int[][] TAB_INDICES={
            {0,1,2,3,COLOR_SCHEME_INDEX,RENDER_BACKEND_INDEX,SOFTWARE_FRAME_QUALITY_INDEX,
                    JVM_MEMORY_LIMIT_INDEX,RENDER_CACHE_QUALITY_INDEX,WORLD_EFFECT_DENSITY_INDEX},
            {MASTER_VOLUME_INDEX,4,5,PLAYER_FEEDBACK_VOLUME_INDEX,
                    ENEMY_WARNING_VOLUME_INDEX,COMBAT_VOLUME_INDEX,AMBIENT_VOLUME_INDEX,UI_VOLUME_INDEX,
                    6,MONO_AUDIO_INDEX,STEREO_WIDTH_INDEX,DYNAMIC_RANGE_INDEX,
                    MUTE_UNFOCUSED_INDEX},
            {7,8,9,10,11,12,13,14,15,16,PAUSE_UNFOCUSED_INDEX,HOLD_REPEAT_INDEX,
                    NOTIFICATION_DURATION_INDEX,MINIMAP_ZOOM_INDEX,MINIMAP_PIP_SCALE_INDEX,
                    INPUT_PROMPTS_INDEX,WORLD_RESOURCE_BARS_INDEX},
            {TEXT_SCALE_INDEX,REDUCED_MOTION_INDEX,HIGH_CONTRAST_INDEX,REDUNDANT_CUES_INDEX,
                    COLOR_VISION_INDEX,REDUCED_FLASHES_INDEX,SCREEN_SHAKE_INDEX,AUDIO_CAPTIONS_INDEX,
                    ENEMY_TELEGRAPH_OPACITY_INDEX,FRIENDLY_EFFECT_OPACITY_INDEX,
                    DAMAGE_WARNING_INTENSITY_INDEX,STATUS_ANIMATION_INTENSITY_INDEX,
                    COMBAT_TEXT_DETAIL_INDEX,CURSOR_SIZE_INDEX,CURSOR_COLOR_INDEX,
                    CURSOR_TRAIL_INDEX,COMBAT_CONTRAST_INDEX,CONTROLLER_DEADZONE_INDEX,
                    CONTROLLER_SWAP_INDEX,CONTROLLER_INVERT_INDEX}
    };

    private OptionsMenuModel(){}

    /**
     * Returns the table's own array, so a caller writing into it would change the menu for every
     * later call.
     */
    static int[] indices(Tab tab){return TAB_INDICES[safeTab(tab).ordinal()];}

    /**
     * Tests run in tab order, and anything unmatched falls through to ACCESSIBILITY. For example,
     * 44 fails the display, audio and gameplay tests and lands there. BACK_INDEX also lands there,
     * and negative numbers pass the <=3 test and map to DISPLAY.
     */
    static Tab tabForIndex(int index){
        if(index==COLOR_SCHEME_INDEX||index==RENDER_BACKEND_INDEX||index==SOFTWARE_FRAME_QUALITY_INDEX||
                index==JVM_MEMORY_LIMIT_INDEX||index==RENDER_CACHE_QUALITY_INDEX||index<=3||
                index==WORLD_EFFECT_DENSITY_INDEX)return Tab.DISPLAY;
        if(index==MASTER_VOLUME_INDEX||index==4||index==5||index==6||
                (index>=PLAYER_FEEDBACK_VOLUME_INDEX&&index<=UI_VOLUME_INDEX)||index==MONO_AUDIO_INDEX||
                index==STEREO_WIDTH_INDEX||index==DYNAMIC_RANGE_INDEX||index==MUTE_UNFOCUSED_INDEX)return Tab.AUDIO;
        if(index<=16||(index>=PAUSE_UNFOCUSED_INDEX&&index<=WORLD_RESOURCE_BARS_INDEX))
            return Tab.GAMEPLAY;
        return Tab.ACCESSIBILITY;
    }

    /**
     * Returns the first listed row, which is not always the smallest: for AUDIO it is 31, not 4.
     */
    static int firstIndex(Tab tab){return indices(tab)[0];}
    static int previousIndex(Tab tab,int selected){return adjacentIndex(tab,selected,-1);}
    static int nextIndex(Tab tab,int selected){return adjacentIndex(tab,selected,1);}
    /**
     * floorMod keeps negative steps in range, so stepping -1 from DISPLAY gives ACCESSIBILITY.
     */
    static Tab adjacentTab(Tab tab,int direction){
        Tab[] tabs=Tab.values();
        return tabs[Math.floorMod(safeTab(tab).ordinal()+direction,tabs.length)];
    }
    static boolean visible(Tab tab,int selected){
        if(selected==BACK_INDEX)return true;
        for(int index:indices(tab))if(index==selected)return true;
        return false;
    }
    /**
     * Returns -1 for Back and for rows that belong to another tab.
     */
    static int localRow(Tab tab,int selected){
        int[] rows=indices(tab);
        for(int row=0;row<rows.length;row++)if(rows[row]==selected)return row;
        return -1;
    }
    /**
     * Toggles are rows 7 to 16, 19, 20, 22 to 24, 37, 40, 46, 47, 52, 57 and 58. Every other
     * number, including out-of-range ones, is a CHOICE.
     */
    static ControlKind controlKind(int index){
        if(index==BACK_INDEX)return ControlKind.ACTION;
        if((index>=7&&index<=16)||index==HIGH_CONTRAST_INDEX||
                index==REDUNDANT_CUES_INDEX||(index>=REDUCED_FLASHES_INDEX&&index<=AUDIO_CAPTIONS_INDEX)||
                index==MONO_AUDIO_INDEX||index==MUTE_UNFOCUSED_INDEX||index==PAUSE_UNFOCUSED_INDEX||
                index==HOLD_REPEAT_INDEX||index==WORLD_RESOURCE_BARS_INDEX||index==CONTROLLER_SWAP_INDEX||
                index==CONTROLLER_INVERT_INDEX)return ControlKind.TOGGLE;
        return ControlKind.CHOICE;
    }
    /**
     * Matches rows 4 and 5 and the range 31 to 36.
     */
    static boolean isVolume(int index){
        return index==4||index==5||
                (index>=MASTER_VOLUME_INDEX&&index<=UI_VOLUME_INDEX);
    }

    /**
     * From the last row, +1 moves to Back; from Back, +1 moves to the first row, for example 52
     * goes to Back and then to 7 in GAMEPLAY. A selection outside the tab jumps to the tab's first
     * row.
     */
    private static int adjacentIndex(Tab tab,int selected,int direction){
        int[] rows=indices(tab);
        if(selected==BACK_INDEX)return direction>0?rows[0]:rows[rows.length-1];
        int row=localRow(tab,selected);
        if(row<0)return rows[0];
        int target=row+direction;
        return target>=0&&target<rows.length?rows[target]:BACK_INDEX;
    }
    /**
     * Lets every public method accept a null tab without throwing.
     */
    private static Tab safeTab(Tab tab){return tab==null?Tab.DISPLAY:tab;}
}

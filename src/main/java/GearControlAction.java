/** Semantic identity for Gear workspace controls. */
enum GearControlAction {
    APPLY_FORGE_MOD,
    SCRAP_SELECTED,
    SCRAP_COMMON,
    SCRAP_UNCOMMON,
    SCRAP_RARE,
    SCRAP_LEGENDARY,
    TOGGLE_RECOMMENDATIONS,
    TOGGLE_SHAPE_FORGE,
    SORT_MODS,
    PREVIOUS_PAGE,
    NEXT_PAGE,
    SORT_GEAR
}

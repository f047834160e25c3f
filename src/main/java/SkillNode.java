/**
 * Holds one skill-tree node: fixed identity, text, stat grant, effect and passive placement, plus
 * a mutable position, prerequisite list, purchase flag and optional attuned stat. The shorter
 * constructors chain into the full one, filling defaults.
 */
class SkillNode {
    final String id;
    final String name;
    final String description;
    int x;

    int y;
    final PrimaryStat stat;
    final int statAmount;
    final String effect;
    int[] prerequisites;
    final boolean large;
    final PassiveNodeRole passiveRole;
    final String passiveRegionId;
    final String passiveModuleId;
    boolean purchased;

    /**
     * Null means no attunement; clearAttunement returns the node to that state.
     */
    private PrimaryStat attunedStat;

    /**
     * Delegates with an empty id.
     */
    SkillNode(String name, String description, int x, int y, PrimaryStat stat, int statAmount,
            String effect, boolean large, int... prerequisites) {
        this("", name, description, x, y, stat, statAmount, effect, large, prerequisites);
    }

    /**
     * Supplies the GRAPH role and empty region and module ids.
     */
    SkillNode(String id, String name, String description, int x, int y, PrimaryStat stat,
            int statAmount, String effect, boolean large, int... prerequisites) {
        this(id, name, description, x, y, stat, statAmount, effect, large,
                PassiveNodeRole.GRAPH, "", "", prerequisites);
    }

    SkillNode(String id, String name, String description, int x, int y, PrimaryStat stat,
            int statAmount, String effect, boolean large, PassiveNodeRole passiveRole,
            String passiveRegionId, String passiveModuleId, int... prerequisites) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.x = x;
        this.y = y;
        this.stat = stat;
        this.statAmount = statAmount;
        this.effect = effect;
        this.large = large;
        this.passiveRole = passiveRole;
        // Null region and module ids become empty strings so readers never see null there; the
        // other strings are stored as given.
        this.passiveRegionId = passiveRegionId == null ? "" : passiveRegionId;
        this.passiveModuleId = passiveModuleId == null ? "" : passiveModuleId;
        // The varargs array is kept by reference, so a caller passing an explicit array shares it
        // with this node.
        this.prerequisites = prerequisites;
    }

    PrimaryStat attunedStat() {
        return attunedStat;
    }

    void setAttunedStat(PrimaryStat attunedStat) {
        this.attunedStat = attunedStat;
    }

    void clearAttunement() {
        attunedStat = null;
    }
}

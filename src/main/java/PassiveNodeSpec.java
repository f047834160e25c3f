/**
 * Immutable description of one passive tree node: identity text, effect text, two coordinate
 * pairs, a stat with its amount, and its role, region and module. The shorter constructor makes an
 * ordinary graph node with role GRAPH and empty region and module ids. The full constructor turns
 * a null region or module id into an empty string, so those two fields are never null. Other
 * fields are stored exactly as given.
 */
class PassiveNodeSpec {
    final String id;
    final String name;
    final String description;
    final String effect;
    final int x;
    final int y;
    final int gridX;
    final int gridY;
    final PrimaryStat stat;
    final int statAmount;
    final boolean large;
    final PassiveNodeRole passiveRole;
    final String passiveRegionId;
    final String passiveModuleId;

    PassiveNodeSpec(String id, String name, String description, String effect, int x, int y, int gridX, int gridY,
                    PrimaryStat stat, int statAmount, boolean large) {
        this(id, name, description, effect, x, y, gridX, gridY, stat, statAmount, large,
                PassiveNodeRole.GRAPH, "", "");
    }

    PassiveNodeSpec(String id, String name, String description, String effect, int x, int y, int gridX, int gridY,
                    PrimaryStat stat, int statAmount, boolean large, PassiveNodeRole passiveRole,
                    String passiveRegionId, String passiveModuleId) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.effect = effect;
        this.x = x;
        this.y = y;
        this.gridX = gridX;
        this.gridY = gridY;
        this.stat = stat;
        this.statAmount = statAmount;
        this.large = large;
        this.passiveRole = passiveRole;
        this.passiveRegionId = passiveRegionId == null ? "" : passiveRegionId;
        this.passiveModuleId = passiveModuleId == null ? "" : passiveModuleId;
    }
}

/**
 * Immutable record of one passive tree node: its identity and text, its grid position, the primary
 * stat it grants with an amount, a size flag, and its role with region and module ids. Every field
 * is stored as given, with no null checks.
 */
class PassiveTreeCustomNode {
    final String id;
    final String name;
    final String description;
    final String effect;
    final int x;
    final int y;
    final PrimaryStat stat;
    final int statAmount;
    final boolean large;
    final PassiveNodeRole passiveRole;
    final String passiveRegionId;
    final String passiveModuleId;

    /**
     * Defaults the role to GRAPH and both the region and module ids to empty strings.
     */
    PassiveTreeCustomNode(String id, String name, String description, String effect, int x, int y, PrimaryStat stat, int statAmount, boolean large) {
        this(
                id,
                name,
                description,
                effect,
                x,
                y,
                stat,
                statAmount,
                large,
                PassiveNodeRole.GRAPH,
                "",
                ""
        );
    }

    PassiveTreeCustomNode(String id,
                          String name,
                          String description,
                          String effect,
                          int x,
                          int y,
                          PrimaryStat stat,
                          int statAmount,
                          boolean large,
                          PassiveNodeRole passiveRole,
                          String passiveRegionId,
                          String passiveModuleId) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.effect = effect;
        this.x = x;
        this.y = y;
        this.stat = stat;
        this.statAmount = statAmount;
        this.large = large;
        this.passiveRole = passiveRole;
        this.passiveRegionId = passiveRegionId;
        this.passiveModuleId = passiveModuleId;
    }
}

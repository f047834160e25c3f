/**
 * Plan goals; the coordinator reads several to tune anchors and pulls.
 */
enum EnemyPackGoal {
    MONOCULTURE,
    PURSUIT,
    PROTECTION,
    CROSSFIRE,
    SIEGE,
    CONTAINMENT,
    ATTRITION
}

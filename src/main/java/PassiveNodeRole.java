/**
 * Kinds of passive node, from plain graph nodes to module parts.
 */
enum PassiveNodeRole {
    GRAPH,
    REGION_ROOT,
    MODULE_MAJOR,
    MODULE_SOCKET
}

/**
 * The eight shape fragments, in depth order; saves iterate values() in this order.
 */
enum ShapeFragmentDef {
    /**
     * Names are sent in multiplayer snapshots, so renaming changes what is sent.
     */
    RED_VERTEX,
    BLUE_VECTOR,
    GREEN_ARC,
    VIOLET_LATTICE,
    GOLDEN_PERIMETER,
    SILVER_CHORD,
    BLACK_VECTOR,
    WHITE_CORE
}

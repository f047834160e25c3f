/**
 * Telegraph kinds; LINE and RAY render as oriented strips, the rest as centred shapes.
 */
enum BossTelegraphType {
    LINE,
    CIRCLE,
    RING,
    RAY,
    TRIANGLE,
    STAR,
    SPIN
}

/**
 * Miniboss kinds; NONE means no miniboss and is rejected as a reward key.
 */
enum MinibossKind {
    NONE,
    HEPTICON,
    HEXAGONE,
    TRAP_A_ZOID
}

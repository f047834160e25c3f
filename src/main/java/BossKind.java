/**
 * The two boss types; depth selection and defeat rewards branch on which one.
 */
enum BossKind {
    PRISM_WARDEN,
    STAR_REAVER
}

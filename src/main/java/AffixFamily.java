/**
 * Five affix families: NONE and four color-named values, with no data or behavior attached.
 */
enum AffixFamily {
    NONE,
    RED,
    GREEN,
    BLUE,
    YELLOW
}

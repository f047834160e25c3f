/**
 * Floating text styles; the name is also used as the snapshot type.
 */
enum FloatingTextStyle { NORMAL, KEYWORD }

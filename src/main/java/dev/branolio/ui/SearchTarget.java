/*
 * Keys that select which query SearchInputHandler's callbacks read and write.
 */
package dev.branolio.ui;

public enum SearchTarget {
    GEAR_MOD,
    PORTAL_MOD,
    INVENTORY,
    STASH,
    CRAFTING,
    MAP,
    ECHO_ARCHIVE,
    STATUS_EFFECT,
    GLYPH,
    FIELD_GUIDE
}

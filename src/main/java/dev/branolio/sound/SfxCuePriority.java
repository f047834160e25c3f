package dev.branolio.sound;

/** Relative priority of a cue instance. */
public enum SfxCuePriority { NORMAL, IMPORTANT, ENEMY_ATTACK }

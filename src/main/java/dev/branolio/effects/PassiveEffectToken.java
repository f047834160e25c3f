/*
 * Pairs a registry phrase with whether validation requires a digit.
 */
package dev.branolio.effects;

record PassiveEffectToken(String phrase, boolean requiresNumericValue) {
}

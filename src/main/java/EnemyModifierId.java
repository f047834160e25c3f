/**
 * Lists the enemy modifiers, each with its display text. fromDisplayName scans every constant for
 * an exact, case-sensitive match on that text, including any leading "of", and throws
 * IllegalArgumentException when no constant matches.
 */
enum EnemyModifierId {
    TESSERA("Tessera"),
    SMALL("Small"),
    SOVEREIGN("Sovereign"),
    DENSE("Dense"),
    SWIFT("Swift"),
    VOLATILE("Volatile"),
    HUNGRY("Hungry"),
    SPARKS("of Sparks"),
    REFRACTION("of Refraction"),
    LESSONS("of Lessons"),
    HOARDING("of Hoarding"),
    RUIN("of Ruin");

    final String displayName;

    EnemyModifierId(String displayName) {
        this.displayName = displayName;
    }

    static EnemyModifierId fromDisplayName(String displayName) {
        for (EnemyModifierId modifier : values()) {
            if (modifier.displayName.equals(displayName)) {
                return modifier;
            }
        }
        throw new IllegalArgumentException("Unknown enemy modifier " + displayName);
    }
}

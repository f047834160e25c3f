/**
 * Three enemy roles, each carrying a display label.
 */
enum EnemyRole {
    CHARGER("Charger"),
    BLOCKER("Blocker"),
    CASTER("Caster");

    final String label;

    EnemyRole(String label) {
        this.label = label;
    }
}

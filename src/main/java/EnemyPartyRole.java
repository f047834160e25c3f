/**
 * Formation roles in a pack, each with its own anchor offset and pull.
 */
enum EnemyPartyRole {
    FRONTLINE,
    STRIKER,
    SUPPORT,
    ARTILLERY
}

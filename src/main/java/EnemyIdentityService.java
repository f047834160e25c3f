/**
 * Builds an enemy's damage-source label by joining an optional Elite tag, the prefix, the
 * title-cased role name and the suffix with single spaces, and returns Enemy for null; a role
 * named BRUTE reads Brute.
 */
final class EnemyIdentityService {
    private EnemyIdentityService() {}

    static String damageSource(Enemy enemy) {
        if (enemy == null) return "Enemy";
        String identity = (enemy.elite ? "Elite " : "")
                + (enemy.prefix.isBlank() ? "" : enemy.prefix + " ")
                + titleCase(enemy.role.name())
                + (enemy.suffix.isBlank() ? "" : " " + enemy.suffix);
        return identity.isBlank() ? titleCase(enemy.role.name()) : identity.trim();
    }

    private static String titleCase(String text) { return text.charAt(0) + text.substring(1).toLowerCase(); }
}

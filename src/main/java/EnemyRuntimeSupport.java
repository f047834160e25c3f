/*
 * Static helpers that answer per-enemy questions for the runtime: strafe rates, target and hover
 * radii, modifier checks, damage adjustment, names, colours, badges, prewarm profile strings and
 * defeat events. Most of them only read the Enemy passed in. Plating updates, ability kits, size
 * clamping and Tessera empowerment change it, and empowerment finishes by re-clamping the size.
 */
import dev.branolio.simulation.NativePresentationEvent;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class EnemyRuntimeSupport {
    private EnemyRuntimeSupport() {}

    /**
     * Blockers, and any other role including null, fall to the lowest rate.
     */
    static double baseRoleStrafeRate(Enemy enemy) {
        if (enemy.role == EnemyRole.CASTER) return 0.024;
        if (enemy.role == EnemyRole.CHARGER) return 0.038;
        return 0.018;
    }

    /**
     * Same ordering as the base rates but higher throughout; chargers, for example, get 0.06
     * instead of 0.038.
     */
    static double lessonStrafeRate(Enemy enemy) {
        if (enemy.role == EnemyRole.CASTER) return 0.038;
        if (enemy.role == EnemyRole.CHARGER) return 0.06;
        return 0.03;
    }

    static double enemyTargetRadius(Enemy enemy) {
        // A null enemy falls back to a radius of 18.
        if (enemy == null) return 18;
        return EnemyCollisionPose.radius(enemy);
    }

    static NativePresentationEvent enemyDefeatedPresentationEvent(Enemy enemy, boolean flagged) {
        // 1 marks an elite, 2 marks an elite or any enemy with a non-blank signal id, and 4 is the
        // caller's flag. An elite gives 3, and a flagged non-elite with a signal gives 6.
        int flags = (enemy.elite ? 1 : 0)
            | ((enemy.elite || (enemy.signalId != null && !enemy.signalId.isBlank())) ? 2 : 0)
            | (flagged ? 4 : 0);
        // The role ordinal is -1 for a null role. The enemy, its entityId and its shape must be
        // non-null here.
        return new NativePresentationEvent(NativePresentationEvent.Type.ENTITY_DEFEATED, enemy.entityId.value(),
            enemy.x, enemy.y, enemy.size, enemy.shape.ordinal(), enemy.role == null ? -1 : enemy.role.ordinal(),
            enemy.visualSides, flags);
    }

    static void updateEnemyPlating(Enemy e) {
        // The feedback timer stops at zero, and once platingTimer is at zero or below, every call
        // drops all stacks.
        e.platingFeedbackTimer = Math.max(0, e.platingFeedbackTimer - 1);
        if (e.platingTimer > 0) e.platingTimer--;
        if (e.platingTimer <= 0) e.platingStacks = 0;
    }

    static boolean enemyHasDense(Enemy e) {
        // A HEXAGONE miniboss counts as dense even without the DENSE modifier.
        return e != null && (e.hasModifier(EnemyModifierId.DENSE) || e.minibossKind == MinibossKind.HEXAGONE);
    }

    static boolean enemyHasLessons(Enemy e) {
        return e != null && e.hasModifier(EnemyModifierId.LESSONS);
    }

    static boolean enemyHasRuin(Enemy e) {
        return e != null && e.hasModifier(EnemyModifierId.RUIN);
    }

    static boolean enemyHasRefraction(Enemy e) {
        return e != null && e.hasModifier(EnemyModifierId.REFRACTION);
    }

    static boolean enemyHasHoarding(Enemy e) {
        return e != null && e.hasModifier(EnemyModifierId.HOARDING);
    }

    static boolean isBossPressureDamage(String damageType, String sourceName) {
        // Only the two localized boss names combined with one of these three damage type strings
        // return true; any other source or type returns false.
        boolean boss = Text.t("boss.prismWarden").equals(sourceName) || Text.t("boss.starReaver").equals(sourceName);
        return boss
            && ("Boss Attack".equals(damageType) || "Boss Physical".equals(damageType) || "Contact".equals(damageType));
    }

    static double adjustedEnemyIncomingDamage(Enemy attacker, double incoming) {
        if (attacker.role != EnemyRole.BLOCKER) return incoming;
        // Blockers cut incoming damage by 22%, or by 34% if elite, never below 1: 10 becomes 7.8
        // for a normal blocker and 6.6 for an elite, and 1 stays 1. Other roles pass through
        // unchanged.
        return Math.max(1, incoming * (1.0 - (attacker.elite ? 0.34 : 0.22)));
    }

    static String enemyPrewarmSizeProfile(Enemy enemy) {
        // Checks run in order, so minibosses and elites are classified before size; otherwise size
        // up to 38 is a minion, 39 to 68 is normal and anything larger is large.
        if (enemy.minibossKind != MinibossKind.NONE) return "miniboss";
        if (enemy.elite) return "elite";
        if (enemy.size <= 38) return "minion";
        if (enemy.size <= 68) return "normal";
        return "large";
    }

    static String enemyPrewarmRoleProfile(Enemy enemy) {
        // Non-elite, non-miniboss enemies of size 38 or less share one minion key whatever their
        // role. Others use the role name, so their role must be non-null.
        return !enemy.elite && enemy.minibossKind == MinibossKind.NONE && enemy.size <= 38
            ? "minion" : enemy.role.name();
    }

    static String enemyPrewarmColorProfile(Enemy enemy) {
        // A chromatic channel overrides the affinity. Otherwise the affinity maps to a fixed
        // colour name and must be non-null for the switch.
        if (enemy.chromaticChannel != null) return enemy.chromaticChannel.name().toLowerCase(Locale.ROOT);
        return switch (enemy.affinity) {
            case PHYSICAL -> "red";
            case MAGIC -> "blue";
            case VITAL -> "green";
            case HYBRID -> "yellow";
        };
    }

    static void applyEnemyAbilityKit(Enemy enemy) {
        // Casters get their preferred ranged skill as both their ranged and main skill. Non-caster
        // chargers and blockers get it only as the main skill, and other non-casters keep theirs.
        if (enemy.caster) {
            enemy.rangedSkillType = EnemyAbilityKit.preferredRangedSkill(enemy);
            enemy.skillType = enemy.rangedSkillType;
        }
        if (!enemy.caster && (enemy.role == EnemyRole.CHARGER || enemy.role == EnemyRole.BLOCKER))
            enemy.skillType = EnemyAbilityKit.preferredRangedSkill(enemy);
    }

    static void clampEnemyVisualSize(Enemy enemy, boolean boss) {
        // The cap takes the first match: boss 100, Tessera guard 88, elite 82, else 68, and
        // blockers get a few extra. The result is always at least 20; an elite blocker of size 95
        // becomes 86.
        int limit = boss ? 100 : enemy.tesseraGuard ? 88 : enemy.elite ? 82 : 68;
        if (enemy.role == EnemyRole.BLOCKER) limit += boss ? 6 : enemy.elite ? 4 : 3;
        enemy.size = Math.max(20, Math.min(enemy.size, limit));
    }

    static int enemyAffixCount(Enemy enemy) {
        return enemy == null ? 0 : enemy.modifiers.size();
    }

    static double minibossShapeMultiplier(int modCount) {
        MinibossBalanceConfig.Balance balance = MinibossBalanceConfig.balance();
        // Base value plus a step per modifier, with a negative count treated as zero.
        return balance.shapeMultiplierBase + Math.max(0, modCount) * balance.shapeMultiplierPerMod;
    }

    static EnemyRole signalRole(SignalHunt hunt) {
        // Hunt ids containing green or blue map to CASTER, and every other id gives BLOCKER.
        return hunt.id.contains("green") ? EnemyRole.CASTER
            : hunt.id.contains("blue") ? EnemyRole.CASTER : EnemyRole.BLOCKER;
    }

    static Color enemyDisplayColor(Enemy enemy) {
        // The channel colour wins, then the affinity colour. A null enemy or a null affinity falls
        // back to HYBRID's colour.
        return enemy != null && enemy.chromaticChannel != null ? enemy.chromaticChannel.color
            : enemy != null && enemy.affinity != null ? enemy.affinity.color : Affinity.HYBRID.color;
    }

    static int minibossComponentRewardFor(PortalRunRecord record) {
        // Only runs ranked at S_PLUS tier or higher pay out. The reward is 1, plus one per 12
        // depth, plus one per 160 risk, plus one more at S_PLUS_PLUS: depth 25 and risk 330 at
        // S_PLUS give 1+2+2 = 5.
        if (record == null || record.rank.tier < PortalRunRank.S_PLUS.tier) return 0;
        return 1 + Math.max(0, record.depth / 12) + Math.max(0, record.risk / 160)
            + (record.rank == PortalRunRank.S_PLUS_PLUS ? 1 : 0);
    }

    static String minibossDisplayName(Enemy enemy) {
        if (enemy == null) return Text.t("miniboss.state");
        // A null enemy or a blank suffix shows the localized miniboss label.
        return enemy.suffix != null && !enemy.suffix.isBlank() ? enemy.suffix : Text.t("miniboss.state");
    }

    static int enemyIdentity(Enemy enemy) {
        // Uses the identity hash, not equals, and maps null to 0.
        return enemy == null ? 0 : System.identityHashCode(enemy);
    }

    static double enemyHoverRadius(Enemy enemy, boolean boss) {
        // The base is half the size plus 24, at least 34, and the elite, Tessera and blocker
        // bonuses stack: a size-40 non-boss elite blocker gets 44 + 24 + 6 = 74.
        double radius = Math.max(34, enemy.size / 2.0 + 24);
        if (enemy.elite) radius += boss ? 18 : 24;
        if (enemy.tesseraGuard) radius += 8;
        if (enemy.role == EnemyRole.BLOCKER) radius += 6;
        return radius;
    }

    static void maybeIntroduceHostileAction(EnemyActionThreatProfile profile, EnemyTelegraph telegraph) {
        // Intentionally does nothing.
    }

    static double eliteStatusResistChance(Enemy enemy) {
        // Starts at 28%, adds 14% for SOVEREIGN and 10% for a Tessera guard, and is capped at 58%;
        // with both bonuses the result is 52%.
        double chance = 0.28;
        if (enemy.hasModifier(EnemyModifierId.SOVEREIGN)) chance += 0.14;
        if (enemy.tesseraGuard) chance += 0.10;
        return Math.min(0.58, chance);
    }

    static void empowerTesseraGuard(Enemy enemy) {
        enemy.tesseraGuard = true;
        // The stat multipliers apply on every call, while the TESSERA modifier, prefix and summary
        // are added only the first time.
        enemy.shapeValue *= enemy.elite ? 1.72 : 1.46;
        enemy.maxShape *= enemy.elite ? 1.72 : 1.46;
        enemy.damage *= enemy.elite ? 1.42 : 1.30;
        enemy.speed *= enemy.elite ? 1.10 : 1.07;
        enemy.affinity = Affinity.MAGIC;
        // Stun immunity is raised to at least 75 and never lowered.
        enemy.stunImmuneTimer = Math.max(enemy.stunImmuneTimer, 75);
        if (!enemy.hasModifier(EnemyModifierId.TESSERA)) {
            enemy.addModifier(EnemyModifierId.TESSERA);
            enemy.prefix = enemy.prefix.isBlank() ? "Tessera" : "Tessera " + enemy.prefix;
            // The summary is built after the affinity is set to MAGIC, so it names the new
            // affinity. The prefix and suffix must be non-null.
            enemy.modifierSummary = (enemy.prefix + " " + enemy.role.label + " " + enemy.affinity.label + " "
                + enemy.shape.name().toLowerCase() + (enemy.suffix.isBlank() ? "" : " " + enemy.suffix)).trim();
        }
        // Re-clamps the size using the higher Tessera cap, always as a non-boss.
        clampEnemyVisualSize(enemy, false);
    }

    static String eliteDisplayName(Enemy enemy) {
        // Joins the prefix, role label and suffix with single spaces and skips blank parts.
        String name = enemy.prefix.isBlank() ? enemy.role.label : enemy.prefix + " " + enemy.role.label;
        if (!enemy.suffix.isBlank()) name += " " + enemy.suffix;
        return name;
    }

    static List<String> eliteModifierBadges(Enemy enemy) {
        // Badges come in this fixed order. Refraction goes through the null-safe helper, and the
        // rest query the enemy directly.
        List<String> badges = new ArrayList<>();
        if (enemy.hasModifier(EnemyModifierId.DENSE)) badges.add("Dense");
        if (enemy.hasModifier(EnemyModifierId.SWIFT)) badges.add("Swift");
        if (enemy.hasModifier(EnemyModifierId.VOLATILE)) badges.add("Vol");
        if (enemy.hasModifier(EnemyModifierId.HUNGRY)) badges.add("Hungry");
        if (enemy.hasModifier(EnemyModifierId.SPARKS)) badges.add("Spark");
        if (enemy.hasModifier(EnemyModifierId.HOARDING)) badges.add("Hoard");
        if (enemy.hasModifier(EnemyModifierId.LESSONS)) badges.add("Learn");
        if (enemy.hasModifier(EnemyModifierId.RUIN)) badges.add("Ruin");
        if (enemyHasRefraction(enemy)) badges.add("Ray");
        if (enemy.tesseraGuard) badges.add("Tess");
        return badges;
    }
}

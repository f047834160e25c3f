/*
 * Runs semantic state commands when a hit or a kill happens. For a hit, each command passes a set
 * of filters: it must not be its own component, it must meet any critical requirement, it must
 * pass a chance roll, it must be under a per-tick trigger cap, and it may act on each enemy only
 * once per tick. The command then goes by its effect to a triggered hitbox or to a reservoir
 * spend. Kills of enemies carrying viral stacks add reservoir stacks. The two per-tick collections
 * keep growing until resetTick clears them, so the caps count across every hit handled between
 * resets. All game changes go through the Source callbacks.
 */
import java.awt.Color;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class SemanticStateTriggerRuntime {
    /**
     * Colour of the floating keyword text shown when reservoir stacks are gained or spent.
     */
    private static final Color STORED_STATUS_COLOR = new Color(126, 232, 118);

    /**
     * Successful triggers per componentId since the last reset. This map is checked against
     * maxTriggersPerTick.
     */
    private final Map<String, Integer> triggersThisTick = new LinkedHashMap<>();
    /**
     * Keys are "componentId:identityHash" pairs, which record which commands have already hit
     * which enemy this tick.
     */
    private final Set<String> targetsThisTick = new HashSet<>();

    void resetTick(){
        triggersThisTick.clear();
        targetsThisTick.clear();
    }

    void trigger(List<ActionRuntimeCommand> commands,
                 SemanticActionEntity source,
                 Enemy enemy,
                 double damage,
                 List<SemanticActionEntity> entities,
                 Source context){
        // Null or empty input does nothing. The entities list may be null here, in which case
        // triggerHitbox later declines to spawn.
        if (commands == null || commands.isEmpty() || source == null || enemy == null || context == null) {
            return;
        }
        for (ActionRuntimeCommand command : commands) {
            trigger(command, source, enemy, damage, entities, context);
        }
    }

    void triggerKill(List<ActionRuntimeCommand> commands, Enemy enemy, Source context){
        if (commands == null || commands.isEmpty() || enemy == null || context == null) {
            return;
        }
        for (ActionRuntimeCommand command : commands) {
            triggerKill(command, enemy, context);
        }
    }

    private void trigger(ActionRuntimeCommand command,
                         SemanticActionEntity source,
                         Enemy enemy,
                         double damage,
                         List<SemanticActionEntity> entities,
                         Source context){
        // A hit from an entity of the same component never triggers that component's command.
        if (command == null || command.componentId.equals(source.componentId)) return;
        // Commands on the "criticalDirectDamage" trigger fire only for critical hits.
        if ("criticalDirectDamage".equals(command.trigger) && !source.critical) return;
        double chance = doubleParameter(command, "chance", 1.0D);
        // The chance roll runs only below 1.0. For a chance of 0.3, a roll of 0.5 skips, while a
        // roll of exactly 0.3 passes.
        if (chance < 1.0D && context.randomUnit() > chance) {
            return;
        }
        // The limit is never below 1, and it defaults to 24 triggers per tick.
        int limit = Math.max(1, intParameter(command, "maxTriggersPerTick", 24));
        int current = triggersThisTick.getOrDefault(command.componentId, 0);
        if (current >= limit) return;
        // Each command hits a given enemy at most once per tick unless disabled.
        if (booleanParameter(command, "uniqueTargetPerTick", true)
                && !targetsThisTick.add(command.componentId + ":" + System.identityHashCode(enemy))) {
            return;
        }
        boolean triggered = switch (command.parameters().getOrDefault("effect", "")) {
            case "triggeredHitbox" -> triggerHitbox(command, source, enemy, damage, entities, context);
            case "reservoir" -> spendStoredStatus(command, enemy, damage, context);
            default -> false;
        };
        // Only effects that actually fired count toward the per-tick limit.
        if (triggered) {
            triggersThisTick.put(command.componentId, current + 1);
        }
    }

    private boolean spendStoredStatus(ActionRuntimeCommand command,
                                      Enemy enemy,
                                      double damage,
                                      Source context){
        // Spends stored reservoir stacks to apply viral to the enemy. For example, with 7
        // available and maxSpend 3, 3 stacks are spent. A hit of 200 at the default 0.025 scale
        // gives a viral strength of 5, with a floor of 1. Payloads are applied next, then the
        // stacks are removed, then a "Reservoir +3" keyword appears.
        String key = PlayerSemanticStateService.stateKey(command);
        int available = context.stateCount(key);
        if (available <= 0) return false;
        // maxSpend defaults to everything available, and a configured value of zero or less
        // becomes 1.
        int maximum = Math.max(1, intParameter(command, "maxSpend", available));
        int spent = Math.min(available, maximum);
        double damagePerStack = doubleParameter(command, "damagePerStackScale", 0.025D);
        context.applyViral(enemy,
                Math.max(1.0D, damage * damagePerStack),
                spent,
                12,
                intParameter(command, "statusDuration", intParameter(command, "duration", 120)));
        applyPayloads(command, enemy, damage, context);
        context.spendState(key, spent, 1);
        context.spawnKeyword(enemy,
                command.parameters().getOrDefault("keyword", "Reservoir") + " +" + spent,
                STORED_STATUS_COLOR);
        return true;
    }

    private boolean triggerHitbox(ActionRuntimeCommand command,
                                  SemanticActionEntity source,
                                  Enemy enemy,
                                  double damage,
                                  List<SemanticActionEntity> entities,
                                  Source context){
        // The hitbox is not spawned when there is no damage or no entity list, and then nothing
        // counts as triggered.
        double total = triggeredDamage(command, damage, context);
        if (total <= 0.0D || entities == null) return false;
        SemanticActionEntity hitbox = SemanticTriggeredEntityFactory.hitbox(
                command,
                source,
                enemy.x,
                enemy.y,
                total,
                context::scaleDotDamage);
        if ("triggerEnemy".equals(command.parameters().getOrDefault("targetMode", ""))) {
            // The "triggerEnemy" target mode sets the spawned hitbox's singleTargetEnemy to the
            // enemy that was hit.
            hitbox.singleTargetEnemy = enemy;
        }
        entities.add(hitbox);
        return true;
    }

    private double triggeredDamage(ActionRuntimeCommand command,
                                   double spentDamage,
                                   Source context){
        // The total is the sum of three terms. For example, base 40 × damage 0.5 gives 20, 40 ×
        // 0.25 per guard × 2 guard adds 20, and 0.1 × 150 dealt adds 15, for a total of 55.
        double total = context.activeSkillBaseDamage() * doubleParameter(command, "damage", 0.0D);
        if (command.parameters().containsKey("damagePerGuardStack")) {
            total += context.activeSkillBaseDamage()
                    * doubleParameter(command, "damagePerGuardStack", 0.0D)
                    * context.stateCount("guard");
        }
        if (command.parameters().containsKey("damagePerDealt")) {
            // Negative dealt damage counts as 0.
            total += Math.max(0.0D, spentDamage) * doubleParameter(command, "damagePerDealt", 0.0D);
        }
        return total;
    }

    private void applyPayloads(ActionRuntimeCommand command,
                               Enemy enemy,
                               double damage,
                               Source context){
        // Used only on the reservoir path. The shared statusDuration, default 120, is the fallback
        // duration for slow, viral, sunder and mark.
        int duration = intParameter(command, "statusDuration", 120);
        if (doubleParameter(command, "slowStrength", 0.0D) > 0.0D) {
            // slowStrength only turns the slow on. Its value is not passed on, and the duration is
            // at least 30 frames.
            context.applySlow(enemy, Math.max(30, duration));
        }
        if (booleanParameter(command, "appliesViral", false)) {
            // Viral strength is 35% of the hit, at least 1. Stacks come from statusStacks, then
            // stacks, then 1.
            int stacks = intParameter(command, "statusStacks", intParameter(command, "stacks", 1));
            context.applyViral(enemy,
                    Math.max(1.0D, damage * 0.35D),
                    stacks,
                    intParameter(command, "maxStacks", 12),
                    duration);
        }
        if (booleanParameter(command, "grantsGuard", false)) {
            // Each guard value looks up its guard-prefixed key first, then the generic key, then
            // the default.
            context.grantGuard(
                    intParameter(command, "guardStacks", intParameter(command, "stacks", 1)),
                    intParameter(command, "guardInitialStacks", intParameter(command, "initialStacks", 1)),
                    intParameter(command, "guardMaxStacks", intParameter(command, "maxStacks", 4)),
                    intParameter(command, "guardDuration", intParameter(command, "duration", 240)),
                    doubleParameter(command, "guardMitigation", doubleParameter(command, "mitigation", 0.12D)));
        }
        if (booleanParameter(command, "grantsDamageShield", false)) {
            context.grantDamageShield(
                    damage,
                    doubleParameter(command, "shieldPercent", 0.08D));
        }
        double healPercent = doubleParameter(command, "healPercent", 0.0D);
        if (healPercent > 0.0D) {
            context.restoreShape(Math.max(1.0D, damage * healPercent));
        }
        double pullStrength = doubleParameter(command, "pullStrength", 0.0D);
        if (pullStrength > 0.0D) {
            double deltaX = enemy.x - context.playerX();
            double deltaY = enemy.y - context.playerY();
            // The distance floor of 1 avoids dividing by zero when the enemy is on the player.
            double distance = Math.max(1.0D, Math.sqrt(deltaX * deltaX + deltaY * deltaY));
            // The negated unit vector from player to enemy moves the enemy toward the player. For
            // example, an offset of (30, 40) with strength 0.5 moves it by (-18, -24).
            context.moveEnemy(
                    enemy,
                    -(deltaX / distance) * pullStrength * 60.0D,
                    -(deltaY / distance) * pullStrength * 60.0D);
        }
        if (booleanParameter(command, "appliesSunder", false)) {
            context.applySunder(enemy, intParameter(command, "sunderDuration", duration));
        }
        if (booleanParameter(command, "appliesMark", false)) {
            int markDuration = intParameter(command, "markDuration", duration);
            context.applyMark(enemy, markDuration);
        }
        if (booleanParameter(command, "appliesStun", false)) {
            // stunDuration defaults to 0 frames.
            context.applyStun(enemy, intParameter(command, "stunDuration", 0));
        }
        double leechPercent = doubleParameter(command, "leechPercent", 0.0D);
        if (leechPercent > 0.0D) {
            context.queueShapeLeech(Math.max(1.0D, damage * leechPercent));
        }
        double bleedDamage = doubleParameter(command, "bleedDamage", 0.0D);
        if (bleedDamage > 0.0D) {
            // Bleed damage per tick goes through the same dot scaling as triggered hitboxes, and
            // bleedDuration defaults to 180.
            context.applyBleed(enemy,
                    context.scaleDotDamage(Math.max(1.0D, damage * bleedDamage)),
                    intParameter(command, "bleedDuration", 180));
        }
    }

    private void triggerKill(ActionRuntimeCommand command, Enemy enemy, Source context){
        // Only reservoir commands react to kills, and only when the dead enemy still carried viral
        // stacks.
        if (command == null
                || !"reservoir".equals(command.parameters().getOrDefault("effect", ""))
                || enemy.viralStatus.stacks <= 0) {
            return;
        }
        int maximum = intParameter(command, "maxStacks", 10);
        int gain = intParameter(command, "stacksPerKill", 1);
        String key = PlayerSemanticStateService.stateKey(command);
        int before = context.stateCount(key);
        // The gain is at least 1 per kill, the maximum defaults to 10, and the initial count is 0.
        context.addStateStacks(key, Math.max(1, gain), maximum, 0);
        int after = context.stateCount(key);
        // The keyword showing the new total appears only when stateCount actually rose.
        if (after > before) {
            context.spawnKeyword(enemy,
                    command.parameters().getOrDefault("keyword", "Reservoir") + " " + after,
                    STORED_STATUS_COLOR);
        }
    }

    private static int intParameter(ActionRuntimeCommand command, String key, int fallback){
        try {
            // A missing key parses the fallback's text, and any parse failure returns the
            // fallback.
            return Integer.parseInt(command.parameters().getOrDefault(key, String.valueOf(fallback)).trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static double doubleParameter(ActionRuntimeCommand command, String key, double fallback){
        try {
            // An unparseable text returns the fallback.
            return Double.parseDouble(command.parameters().getOrDefault(key, String.valueOf(fallback)).trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static boolean booleanParameter(ActionRuntimeCommand command, String key, boolean fallback){
        String value = command.parameters().get(key);
        // A missing or blank value gives the fallback. Otherwise only "true", in any case, counts
        // as true.
        return value == null || value.isBlank() ? fallback : Boolean.parseBoolean(value.trim());
    }

    /**
     * Callbacks into game state that every trigger uses to read counts and damage, roll chances,
     * and change the player, enemies and visuals.
     */
    interface Source {
        double randomUnit();
        double activeSkillBaseDamage();
        int stateCount(String stateKey);
        int stateMaxStacks(String stateKey);
        void addStateStacks(String stateKey, int amount, int maximum, int initial);
        boolean spendState(String stateKey, int amount, int removedStacks);
        double scaleDotDamage(double damage);
        void applySlow(Enemy enemy, int duration);
        void applyViral(Enemy enemy, double strength, int stacks, int maximum, int duration);
        void grantGuard(int stacks, int initial, int maximum, int duration, double mitigation);
        void grantDamageShield(double damage, double percent);
        void restoreShape(double amount);
        double playerX();
        double playerY();
        void moveEnemy(Enemy enemy, double distanceX, double distanceY);
        void applySunder(Enemy enemy, int duration);
        void applyMark(Enemy enemy, int duration);
        void applyStun(Enemy enemy, int duration);
        void queueShapeLeech(double amount);
        void applyBleed(Enemy enemy, double damagePerTick, int duration);
        void spawnKeyword(Enemy enemy, String text, Color color);
    }
}

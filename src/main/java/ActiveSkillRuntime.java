/**
 * Computes per-slot active skill numbers (cooldown frames, color cost and area radius) and unlock
 * checks. Scale constants are read once from RuntimeBalanceConfig when the class initializes, and
 * per-skill tuning comes from ActiveSkillBalanceConfig. Overloads that take a SkillSlot array look
 * up tuning by the slot's action id, while the others look up by shape and slot index.
 */
final class ActiveSkillRuntime {
    /**
     * Each scale multiplies one cooldown source before the sources are summed into a single
     * reduction fraction.
     */
    private static final double COOLDOWN_GEAR_SCALE = RuntimeBalanceConfig.doubleValue("ActiveSkillRuntime", "CooldownReduction", "gearScale");
    private static final double COOLDOWN_BLUE_SCALE = RuntimeBalanceConfig.doubleValue("ActiveSkillRuntime", "CooldownReduction", "blueScale");
    private static final double COOLDOWN_EFFECT_COUNT_SCALE = RuntimeBalanceConfig.doubleValue("ActiveSkillRuntime", "CooldownReduction", "effectCountScale");

    private static final double MINIMUM_COLOR_COST = RuntimeBalanceConfig.doubleValue("ActiveSkillRuntime", "ColorCost", "minimum");

    private static final double RADIUS_BASE = RuntimeBalanceConfig.doubleValue("ActiveSkillRuntime", "Radius", "base");
    private static final double RADIUS_PER_SLOT = RuntimeBalanceConfig.doubleValue("ActiveSkillRuntime", "Radius", "perSlot");
    private ActiveSkillRuntime() {
    }

    /**
     * Sums the scaled gear, blue-shape and effect-count terms plus the raw on-activation
     * reduction, then caps the total at the skill's cooldownReductionCap. For example, 120 base
     * frames with a reduction of 0.25 gives round(90) = 90, which is then raised to cooldownFloor
     * if lower.
     */
    static int cooldown(SkillSlot[] slots, int slot, ShapeChoice choice, double gearFlatCooldown, int blueShapeLevel, double effectProfileEffectCount, double onActivationCooldownReduction, double combatPowerCooldownBonus) {
        SkillSlot skillSlot = slots[slot];
        ActiveSkillBalanceConfig.SkillTuning tuning = ActiveSkillBalanceConfig.skill(skillSlot.actionId);
        double reduction = Math.min(tuning.cooldownReductionCap,
                gearFlatCooldown * COOLDOWN_GEAR_SCALE
                        + blueShapeLevel * COOLDOWN_BLUE_SCALE
                        + effectProfileEffectCount * COOLDOWN_EFFECT_COUNT_SCALE
                        + onActivationCooldownReduction);
        return Math.max(tuning.cooldownFloor, (int) Math.round(skillSlot.cooldownFrames * (1.0 - reduction)));
    }

    static double colorCost(SkillSlot[] slots, int slot) {
        SkillSlot skillSlot = slots[slot];
        // A zero or negative cost means the skill is free; any positive cost is raised to at least
        // MINIMUM_COLOR_COST.
        if (skillSlot.colorCost <= 0.0) {
            return 0.0;
        }
        return Math.max(MINIMUM_COLOR_COST, skillSlot.colorCost);
    }

    static int radius(int slot, double shapeScale) {
        // Radius grows linearly with the slot index before shape scaling; for example base 40,
        // perSlot 8, slot 2 and scale 0.5 give round(28) = 28. The result is never below 1.
        return Math.max(1, (int) Math.round((RADIUS_BASE + slot * RADIUS_PER_SLOT) * shapeScale));
    }

    static boolean hasModifier(ActiveSkill[] skills, int skillIndex, int modifier) {
        // Both indices are bounds-checked, so an unknown skill or modifier reports false instead
        // of throwing.
        return skillIndex >= 0 && skillIndex < skills.length && modifier >= 0
                && modifier < skills[skillIndex].unlockedModifiers.length
                && skills[skillIndex].unlockedModifiers[modifier];
    }

    static boolean isUnlocked(int level, int slot) {
        return level >= unlockLevel(slot);
    }

    static boolean isUnlocked(int level, ShapeChoice choice, int slot) {
        return level >= unlockLevel(choice, slot);
    }

    static boolean isUnlocked(int level, SkillSlot[] slots, int slot) {
        // An out-of-range slot counts as locked.
        return slot >= 0 && slot < slots.length && level >= ActiveSkillBalanceConfig.skill(slots[slot].actionId).unlockLevel;
    }

    static int unlockLevel(int slot) {
        // Negative slots are clamped to 0 and looked up in the SQUARE shape table.
        return ActiveSkillBalanceConfig.skill(ShapeChoice.SQUARE, Math.max(0, slot)).unlockLevel;
    }

    static int unlockLevel(ShapeChoice choice, int slot) {
        return ActiveSkillBalanceConfig.skill(choice, Math.max(0, slot)).unlockLevel;
    }

    static int unlockLevel(SkillSlot[] slots, int slot) {
        // In range, the level comes from the slot's own action; out of range, it falls back to the
        // SQUARE table with a negative index clamped to 0.
        return slot >= 0 && slot < slots.length
                ? ActiveSkillBalanceConfig.skill(slots[slot].actionId).unlockLevel
                : ActiveSkillBalanceConfig.skill(ShapeChoice.SQUARE, Math.max(0, slot)).unlockLevel;
    }

    private static int scaledDuration(int frames, double scale) {
        return Math.max(1, (int) Math.round(frames * scale));
    }
}

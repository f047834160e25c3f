/** Applies periodic passive recovery for the player's life and Color resources. */
final class PlayerResourceRecoverySystem {

    /**
     * The host supplies current values and accepts writes. The per-tick regen amounts are added
     * once per regen cycle, not once per call.
     */
    interface Source {
        int regenTickFrames();
        int healingSuppressionTimer();
        double shapeValue();
        void setShapeValue(double value);
        double maxShape();
        double colorValue();
        void setColorValue(double value);
        double maxColor();
        double shapeRegenPerTick();
        double colorRegenPerTick();
        boolean showShapeRegenNumbers();
        boolean showColorRegenNumbers();
        double playerX();
        double playerY();
        void addFloatingText(FloatingText text);
    }

    /**
     * Counts calls since the last regen cycle.
     */
    private int regenFloatTimer = 0;
    /**
     * Holds fractional regen, so amounts below one point still add up across cycles.
     */
    private double shapeRegenCarry = 0;
    private double colorRegenCarry = 0;

    void apply(Source source) {
        regenFloatTimer++;
        // Only every regenTickFrames-th call does work. Example: with 60, calls 1–59 return early
        // and call 60 applies regen and resets the count.
        if (regenFloatTimer < source.regenTickFrames()) return;
        regenFloatTimer = 0;

        // Only whole points are applied, so the floating numbers always show integers and appear
        // only when something was gained.
        int shapeWhole = applyWholeShapeRegen(source);
        int colorWhole = applyWholeColorRegen(source);

        if (source.showShapeRegenNumbers() && shapeWhole > 0) {
            source.addFloatingText(CombatFeedback.shapeRegen(
                    source.playerX() - 18, source.playerY() - 46, shapeWhole));
        }
        if (source.showColorRegenNumbers() && colorWhole > 0) {
            source.addFloatingText(CombatFeedback.colorRegen(
                    source.playerX() + 18, source.playerY() - 30, colorWhole));
        }
    }

    void reset() {
        regenFloatTimer = 0;
        shapeRegenCarry = 0;
        colorRegenCarry = 0;
    }

    private int applyWholeShapeRegen(Source source) {
        // While healing is suppressed the carry is discarded, so no fractions are banked for
        // afterwards.
        if (source.healingSuppressionTimer() > 0) {
            shapeRegenCarry = 0;
            return 0;
        }
        // Counts whole missing points only. Example: max 100 and value 97.6 give 2.
        int missingWhole = Math.max(0, (int) Math.floor(source.maxShape() - source.shapeValue()));
        if (missingWhole <= 0) {
            // With less than one point missing, the value is clamped to max and the carry is
            // cleared.
            source.setShapeValue(Math.min(source.shapeValue(), source.maxShape()));
            shapeRegenCarry = 0;
            return 0;
        }
        shapeRegenCarry += Math.max(0, source.shapeRegenPerTick());
        // Example: carry 0.4 plus regen 1.5 is 1.9, which floors to 1; with 2 missing, 1 is added
        // and 0.9 carries over.
        int amount = Math.min(Math.max(0, (int) Math.floor(shapeRegenCarry)), missingWhole);
        if (amount <= 0) return 0;
        double newShape = source.shapeValue() + amount;
        source.setShapeValue(newShape);
        // Reaching max drops the leftover carry, so it doesn't add up while the resource is full.
        shapeRegenCarry = newShape >= source.maxShape() ? 0 : Math.max(0, shapeRegenCarry - amount);
        return amount;
    }

    /**
     * Follows the same steps as shape regen, but healing suppression does not affect it.
     */
    private int applyWholeColorRegen(Source source) {
        int missingWhole = Math.max(0, (int) Math.floor(source.maxColor() - source.colorValue()));
        if (missingWhole <= 0) {
            source.setColorValue(Math.min(source.colorValue(), source.maxColor()));
            colorRegenCarry = 0;
            return 0;
        }
        colorRegenCarry += Math.max(0, source.colorRegenPerTick());
        int amount = Math.min(Math.max(0, (int) Math.floor(colorRegenCarry)), missingWhole);
        if (amount <= 0) return 0;
        double newColor = source.colorValue() + amount;
        source.setColorValue(newColor);
        colorRegenCarry = newColor >= source.maxColor() ? 0 : Math.max(0, colorRegenCarry - amount);
        return amount;
    }

}

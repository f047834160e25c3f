/** Run-local numbers summarizing the current outcome. */
record RunOutcomeSnapshot(int depth, String elapsed, int enemiesDefeated, int damageDealt,
        int damageTaken, boolean bossActive) {
    /**
     * An active boss takes precedence, then a run with no damage taken; otherwise the ratio of
     * damage dealt to damage taken picks the label.
     */
    String pressureLabel() {
        if (bossActive) {
            return Text.t("outcome.pressure.boss");
        }
        if (damageTaken <= 0) {
            return Text.t("outcome.pressure.clean");
        }
        double ratio = (double) damageDealt / Math.max(1, damageTaken);
        // 400 dealt and 50 taken gives 8.0, which is controlled; 120 dealt and 50 taken gives 2.4,
        // which is overwhelmed.
        return ratio >= 8.0 ? Text.t("outcome.pressure.controlled")
                : ratio >= 3.0 ? Text.t("outcome.pressure.contested")
                : Text.t("outcome.pressure.overwhelmed");
    }
}

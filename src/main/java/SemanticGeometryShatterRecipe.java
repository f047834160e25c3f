/*
 * Works out how breaking geometry should shatter. It merges the geometry's own shatter settings
 * with those of an optional receipt entity, and a fallback damage value, into one Resolved record.
 * available tells the caller whether there are commands to run and a non-blank trigger for them.
 */
import java.util.List;

final class SemanticGeometryShatterRecipe {
    record Resolved(
            String actionId,
            List<ActionRuntimeCommand> commands,
            String trigger,
            String payloadId,
            double damage) {
        /**
         * False whenever commands are null or empty, or the trigger is null or blank.
         */
        boolean available() {
            return commands != null && !commands.isEmpty() && trigger != null && !trigger.isBlank();
        }
    }

    private SemanticGeometryShatterRecipe() {
    }

    static Resolved resolve(
            SemanticActionEntity geometry,
            SemanticActionEntity receipt,
            double fallbackDamage) {
        // Null geometry yields an unavailable result carrying only the fallback damage.
        if (geometry == null) {
            return new Resolved("", List.of(), "", "", fallbackDamage);
        }
        // The geometry's own shatter commands win; otherwise the receipt supplies them when present.
        boolean geometryOwnsRecipe = geometry.shatterCommands != null && !geometry.shatterCommands.isEmpty();
        // The receipt is used only when the geometry has no commands of its own and a receipt
        // exists.
        SemanticActionEntity source = geometryOwnsRecipe || receipt == null
                ? geometry
                : receipt;
        List<ActionRuntimeCommand> commands = source.shatterCommands == null
                ? List.of()
                : source.shatterCommands;
        // Trigger and payload id still prefer the geometry's non-blank text, even when commands
        // come from the receipt. Damage checks geometry, then the source, then the fallback:
        // geometry 0, receipt shatter 0, fallback 5 and receipt damage 8 give 8.
        return new Resolved(
                geometryOwnsRecipe ? geometry.actionId : firstText(source.actionId, geometry.actionId),
                commands,
                firstText(geometry.shatterTrigger, source.shatterTrigger),
                firstText(geometry.shatterPayloadId, source.shatterPayloadId),
                geometry.shatterDamage > 0.0
                        ? geometry.shatterDamage
                        : source.shatterDamage > 0.0
                        ? source.shatterDamage
                        : Math.max(fallbackDamage, receipt == null ? 0.0 : receipt.damage));
    }

    /**
     * Null or blank first text falls back, and a null fallback becomes "".
     */
    private static String firstText(String first, String fallback) {
        return first != null && !first.isBlank() ? first : fallback == null ? "" : fallback;
    }
}

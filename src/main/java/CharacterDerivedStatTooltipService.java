/*
 * Formats a capped percentage tooltip: the title, the total, then "before limit" and "maximum"
 * lines only when the uncapped value passed the limit. It ends with one "+x%" line per non-null
 * source. A null list adds no source lines.
 */
import java.util.List;

final class CharacterDerivedStatTooltipService {
    private CharacterDerivedStatTooltipService() { }

    static String cappedPercent(String title, double total, double beforeLimit, double limit, List<Source> contributions) {
        StringBuilder text = new StringBuilder(title).append('\n')
                .append(Text.t("character.tooltip.total")).append(": ").append(CharacterCombatTooltipService.formatPercent(total)).append('%');
        // The 1e-6 margin stops tiny floating-point excess from showing the limit lines when the
        // value merely equals the cap.
        if (beforeLimit > limit + 1e-6) {
            text.append('\n').append(Text.t("character.tooltip.beforeLimit")).append(": ")
                    .append(CharacterCombatTooltipService.formatPercent(beforeLimit)).append('%')
                    .append('\n').append(Text.t("character.tooltip.maximum")).append(": ")
                    .append(CharacterCombatTooltipService.formatPercent(limit)).append('%');
        }
        if (contributions != null) {
            for (Source contribution : contributions) {
                if (contribution == null) continue;
                text.append('\n').append(contribution.label()).append(": +")
                        .append(CharacterCombatTooltipService.formatPercent(contribution.percent())).append('%');
            }
        }
        return text.toString();
    }

    record Source(String label, double percent) { }
}

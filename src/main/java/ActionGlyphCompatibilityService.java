/*
 * Checks whether etching a glyph onto an active skill would complete a combination listed in
 * RULES, and if so returns a localised warning. The selected set holds the names already attached
 * plus the target. The first rule that contains the target and is fully covered by that set
 * produces the warning. appendWarning adds that warning's text to a description.
 */
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class ActionGlyphCompatibilityService {
   private static final List<ActionGlyphCompatibilityService.Rule> RULES = List.of(
      new ActionGlyphCompatibilityService.Rule(
         Set.of("Sunder", "Autonomy"),
         "active.glyph.warning.sunderAutonomy.title",
         "active.glyph.warning.sunderAutonomy.detail"
      )
   );

   private ActionGlyphCompatibilityService() {
   }

   static ActionGlyphCompatibilityService.Warning warningForEtch(ActiveSkill skill, String targetGlyphName) {
      if (skill != null && targetGlyphName != null && !targetGlyphName.isBlank()) {
         Set<String> selected = new LinkedHashSet<>();

         for (ActionGlyphAttachment attachment : ActionGlyphAttachment.fromActiveSkill(skill)) {
            selected.add(attachment.name);
         }

         selected.add(targetGlyphName);

         for (ActionGlyphCompatibilityService.Rule rule : RULES) {
            // The target must itself be in the rule. Example: Autonomy attached with Sunder as
            // target gives a warning, but with both already attached, etching some other glyph
            // returns null.
            if (rule.glyphNames().contains(targetGlyphName) && selected.containsAll(rule.glyphNames())) {
               return new ActionGlyphCompatibilityService.Warning(Text.t(rule.titleKey()), Text.t(rule.detailKey()));
            }
         }

         return null;
      } else {
         return null;
      }
   }

   static String appendWarning(String description, ActionGlyphCompatibilityService.Warning warning) {
      if (warning == null) {
         return description;
      } else {
         String base = description == null ? "" : description;
         // With a null description the result starts with the two blank lines and then "Warning: "
         // followed by the title.
         return base + "\n\nWarning: " + warning.title() + "\n" + warning.detail();
      }
   }

   private record Rule(Set<String> glyphNames, String titleKey, String detailKey) {
      Rule(Set<String> glyphNames, String titleKey, String detailKey) {
         // Set.copyOf makes an unmodifiable copy and throws on null names, so rules can't be
         // changed after construction.
         this.glyphNames = Set.copyOf(glyphNames);
         this.titleKey = titleKey;
         this.detailKey = detailKey;
      }
   }

   static record Warning(String title, String detail) {
   }
}

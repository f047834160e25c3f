/*
 * Records a glyph set in one socket of an active skill: the socket and glyph indices, a non-null
 * name, and tag and semantic lists frozen as unmodifiable copies when it is built. fromActiveSkill
 * walks the skill's sockets in order and makes one attachment for each usable glyph. The summary
 * methods turn these fields into text.
 */
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class ActionGlyphAttachment {
   final int socketIndex;
   final int glyphIndex;
   final String name;
   private final List<String> tags;
   private final List<String> semantics;

   ActionGlyphAttachment(int socketIndex, int glyphIndex, String name, List<String> tags) {
      this.socketIndex = socketIndex;
      this.glyphIndex = glyphIndex;
      this.name = name == null ? "" : name;
      this.tags = Collections.unmodifiableList(new ArrayList<>(tags == null ? List.of() : tags));
      this.semantics = Collections.unmodifiableList(new ArrayList<>(ActionGlyphSemanticCatalog.semanticSummaries(this.name)));
   }

   static List<ActionGlyphAttachment> fromActiveSkill(ActiveSkill skill) {
      if (skill == null) {
         return List.of();
      } else {
         List<ActionGlyphAttachment> out = new ArrayList<>();
         int socketCount = ActiveGlyphController.socketCount(skill);

         for (int socket = 0; socket < socketCount; socket++) {
            int glyph = skill.modifierAtSocket(socket);
            // A socket is skipped when its index is negative, falls outside either array, or
            // points to a locked glyph. The list can therefore be shorter than socketCount, with
            // gaps in socketIndex.
            if (glyph >= 0 && glyph < skill.modifiers.length && glyph < skill.unlockedModifiers.length && skill.unlockedModifiers[glyph]) {
               String name = skill.modifiers[glyph];
               out.add(new ActionGlyphAttachment(socket, glyph, name, ActiveSkillMetadataService.modifierTags(name)));
            }
         }

         return out;
      }
   }

   List<String> tags() {
      return this.tags;
   }

   List<String> semantics() {
      return this.semantics;
   }

   String semanticSummary() {
      return String.join("; ", this.semantics);
   }

   /**
    * Tags follow the name with no space. Example: socket 2, glyph 5, name Sunder, tags [fire] and
    * no semantics give "#2:5:Sunder[fire]".
    */
   String summary() {
      String tagText = this.tags.isEmpty() ? "" : this.tags.toString();
      String semanticText = this.semantics.isEmpty() ? "" : " " + this.semantics.toString();
      return "#" + this.socketIndex + ":" + this.glyphIndex + ":" + this.name + tagText + semanticText;
   }
}

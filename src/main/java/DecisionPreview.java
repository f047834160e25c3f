/*
 * An unchangeable preview of a decision, with its title, detail, lines of changes and tone; null
 * arguments become empty text, an empty list or NEUTRAL.
 */
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class DecisionPreview {
    enum Tone { POSITIVE, WARNING, NEUTRAL, BLOCKED }

    final String title;
    final String detail;
    final List<String> changes;
    final Tone tone;

    DecisionPreview(String title, String detail, List<String> changes, Tone tone) {
        this.title = title == null ? "" : title;
        this.detail = detail == null ? "" : detail;
        // The changes are copied before being wrapped, so later edits to the caller's list do not
        // show through.
        this.changes = Collections.unmodifiableList(new ArrayList<>(changes == null ? List.of() : changes));
        this.tone = tone == null ? Tone.NEUTRAL : tone;
    }
}

/*
 * Reports the bot's build and glyph decisions to an optional observer, and records nothing until a
 * non-null observer is set. build sends a BuildReview straight away. A glyph decision is gathered
 * over begin, then candidate calls, then finish, which packs the collected candidates into a
 * Review. Both kinds of review are skipped when they equal the last one of their kind, so a
 * repeated identical decision reaches the observer once, while applied forwards the replaced glyph
 * each time.
 */
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

final class BotBuildDecisionTrace {
    private BuildReview previousBuild;
    private Consumer<Object> observer;

    enum Mode { ADAPTIVE, FROZEN_LEARNING, FIXED_GLYPHS }

    record Score(int authored, int coverage, int compatibility, int pressure, int performance,
                 int equipment, int learned, int duplicates, int total) {}

    record Candidate(int slot, String action, String glyph, int socket, String status, Score score) {}

    record Review(Mode mode, String policy, Map<String, Double> learnedWeights, List<Candidate> candidates,
                  int selectedSlot, int selectedModifier, int selectedSocket, int selectedScore, int currentScore,
                  int replacementMargin) {}

    record BuildCandidate(int index, String name, double score) {}

    record BuildReview(String category, List<BuildCandidate> candidates, int selected,
                       double threshold) {}

    void build(String category, List<BuildCandidate> candidates, int selected, double threshold) {
        if (!enabled()) return;
        BuildReview review = new BuildReview(category, List.copyOf(candidates), selected, threshold);
        // Records compare by value and a new review never equals null, so the first build review
        // is always sent.
        if (!review.equals(previousBuild)) observer.accept(review);
        previousBuild = review;
    }
    private final List<Candidate> candidates = new ArrayList<>();
    private Review previous;

    void observer(Consumer<Object> observer) {
        this.observer = observer;
        // Changing the observer drops the remembered glyph review and any pending candidates, so
        // the next finish is always delivered; previousBuild is not reset here.
        previous = null;
        candidates.clear();
    }

    boolean enabled() {
        return observer != null;
    }

    void begin() {
        // begin clears the candidate list even when disabled.
        candidates.clear();
    }

    void candidate(Candidate candidate) {
        if (enabled()) candidates.add(candidate);
    }

    void finish(Mode mode, String policy, Map<String, Double> learnedWeights, int selectedSlot,
                int selectedModifier, int selectedSocket, int selectedScore, int currentScore) {
        if (!enabled()) return;
        // The weights and candidates are copied, so later changes to the caller's map or to this
        // list do not alter a review already sent; replacementMargin is always 4.
        Review review = new Review(mode, policy, Map.copyOf(learnedWeights), List.copyOf(candidates),
                selectedSlot, selectedModifier, selectedSocket, selectedScore, currentScore, 4);
        if (!review.equals(previous)) observer.accept(review);
        previous = review;
    }

    void applied(String previousGlyph) {
        if (enabled()) observer.accept(previousGlyph);
    }
}

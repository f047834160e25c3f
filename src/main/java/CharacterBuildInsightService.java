/*
 * Runs the build evaluator on a semantic descriptor and the current color investment. Each color
 * assessment becomes one CharacterBuildInsight, in the same order. A set opportunity flag maps to
 * UNDERWEIGHTED and a clear one to SUPPORTED.
 */
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Converts {@link BuildEvaluationService} results into the inspector summary.
 * Results preserve evaluator order and are not capped here.
 */
final class CharacterBuildInsightService {
    private CharacterBuildInsightService() {
    }

    static List<CharacterBuildInsight> analyze(SemanticDescriptor descriptor,
                                               Map<PrimaryStat, Integer> currentInvestment) {
        BuildEvaluationService.Evaluation evaluation =
                BuildEvaluationService.evaluate(descriptor, currentInvestment);
        List<CharacterBuildInsight> out = new ArrayList<>();
        for (BuildEvaluationService.ColorAssessment color : evaluation.colors()) {
            out.add(new CharacterBuildInsight(
                    color.stat(), color.relevance(), color.currentValue(),
                    color.opportunity() ? CharacterBuildInsight.State.UNDERWEIGHTED
                            : CharacterBuildInsight.State.SUPPORTED,
                    color.signals(), color.marginalWeight(), color.capped()));
        }
        // The returned list is unmodifiable, so callers cannot add, remove or reorder entries.
        return List.copyOf(out);
    }
}

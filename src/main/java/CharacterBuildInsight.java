import java.util.List;

final class CharacterBuildInsight {
    enum State {
        SUPPORTED,
        UNDERWEIGHTED
    }

    enum Signal {
        DAMAGE,
        SUNDER,
        DEFENSE,
        REGEN,
        LEECH,
        COLOR_FLOW,
        COOLDOWN,
        MAGIC,
        CRITICAL,
        MARK,
        BRANCHING,
        PROJECTILE
    }

    final PrimaryStat stat;
    final int relevance;
    final int currentValue;
    final State state;
    final List<Signal> signals;
    /**
     * Value of the next point in this color axis. Defaults to the relevance
     * when no separate weight is supplied.
     */
    final double marginalWeight;
    /**
     * True when this color axis is at its current ceiling.
     */
    final boolean capped;

    CharacterBuildInsight(PrimaryStat stat, int relevance, int currentValue,
                          State state, List<Signal> signals) {
        // Without an explicit weight, the marginal weight equals the relevance and the axis counts
        // as uncapped.
        this(stat, relevance, currentValue, state, signals, relevance, false);
    }

    CharacterBuildInsight(PrimaryStat stat, int relevance, int currentValue,
                          State state, List<Signal> signals,
                          double marginalWeight, boolean capped) {
        this.stat = stat;
        this.relevance = relevance;
        this.currentValue = currentValue;
        this.state = state;
        // Copies the signals so later changes to the caller's list are not visible here; null
        // elements or a null list are rejected by List.copyOf.
        this.signals = List.copyOf(signals);
        this.marginalWeight = marginalWeight;
        this.capped = capped;
    }
}

/**
 * Per-enemy silhouette phase data: the placed points, a ring buffer of recent player positions,
 * and the counters that drive phase timing. recordPlayer overwrites the oldest slot. Tell targets
 * read the player position some number of entries back: the true point lags by a fixed amount, and
 * each decoy lags by an amount that shifts every 18 ticks and is moved off the true lag.
 */
final class EnemySilhouetteState {
    final double[] x;
    final double[] y;
    final double[] playerHistoryX;
    final double[] playerHistoryY;
    int historyCursor;
    int historyCount;
    int trueIndex;
    int nextThresholdIndex;
    int phaseTimer;
    int rearmTimer;
    int phaseSerial;
    int trueTellLag;
    int decoyLagSpan;
    boolean active;

    EnemySilhouetteState(int count, int historyLength) {
        // There are at least 2 points and 3 history slots, whatever sizes are requested.
        x = new double[Math.max(2, count)];
        y = new double[Math.max(2, count)];
        playerHistoryX = new double[Math.max(3, historyLength)];
        playerHistoryY = new double[Math.max(3, historyLength)];
    }

    void recordPlayer(double playerX, double playerY) {
        playerHistoryX[historyCursor] = playerX;
        playerHistoryY[historyCursor] = playerY;
        historyCursor = (historyCursor + 1) % playerHistoryX.length;
        historyCount = Math.min(playerHistoryX.length, historyCount + 1);
    }

    double tellTargetX(int index, long tick) {
        return historyValue(playerHistoryX, tellLag(index, tick));
    }

    double tellTargetY(int index, long tick) {
        return historyValue(playerHistoryY, tellLag(index, tick));
    }

    private int tellLag(int index, long tick) {
        if (index == trueIndex) return trueTellLag;
        // The decoy lag runs from 1 to decoyLagSpan, which must be positive because it is the
        // modulus. Index 1, serial 2, tick 36 and span 8 give 5 + 6 + 2 = 13, then 13 mod 8 = 5,
        // so the lag is 6; if the true lag is also 6, the decoy uses 4.
        int lag = 1 + Math.floorMod(index * 5 + phaseSerial * 3 + (int) (tick / 18L), decoyLagSpan);
        return lag == trueTellLag ? Math.max(1, lag - 2) : lag;
    }

    private double historyValue(double[] history, int lag) {
        if (historyCount <= 0) return 0;
        // The lag is clamped to what has been recorded, so lag 0 reads the newest entry and a lag
        // past the count reads the oldest; with no history the method returns 0.
        int min = Math.min(Math.max(0, lag), historyCount - 1);
        return history[Math.floorMod(historyCursor - 1 - min, history.length)];
    }
}

/*
 * Turns successive server status snapshots into a bounded, rate-limited history of network samples
 * and derives display metrics from it. Each record call keeps at most one sample per interval,
 * computes receive and transmit rates from the previous sample, and drops the oldest samples
 * beyond the cap. A new session id or any drop in a byte counter clears the history and restarts
 * the monitor baseline. Metrics then reads the newest sample and combines it with the previous
 * sample, a one-minute anchor and the monitor start totals.
 */
import dev.branolio.multiplayer.HostPacketTelemetry;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class DedicatedServerTelemetryHistory {
    /**
     * With the defaults of one sample per second and 300 samples, the history spans about five
     * minutes.
     */
    static final long DEFAULT_SAMPLE_INTERVAL_NANOS = 1_000_000_000L;
    static final int DEFAULT_MAX_SAMPLES = 300;

    private static final long ONE_MINUTE_NANOS = 60_000_000_000L;

    record Sample(
            long recordedAtNanos,
            long totalRxBytes,
            long totalTxBytes,
            double rxBytesPerSecond,
            double txBytesPerSecond,
            Map<Long, Long> pingMillis,
            Map<Long, String> playerNames,
            Map<HostPacketTelemetry.Family, Long> familyTxBytes,
            HostPacketTelemetry.Snapshot packetTelemetry
    ) {
        /**
         * Copies each map into an insertion-ordered unmodifiable map so the sample cannot change
         * later; a null map here throws NullPointerException.
         */
        Sample {
            pingMillis = Collections.unmodifiableMap(new LinkedHashMap<>(pingMillis));
            playerNames = Collections.unmodifiableMap(new LinkedHashMap<>(playerNames));
            familyTxBytes = Collections.unmodifiableMap(new LinkedHashMap<>(familyTxBytes));
            packetTelemetry = packetTelemetry == null
                    ? HostPacketTelemetry.Snapshot.empty() : packetTelemetry;
        }
    }

    record Metrics(
            long totalRxBytes,
            long totalTxBytes,
            double currentRxBytesPerSecond,
            double currentTxBytesPerSecond,
            long lastMinuteRxBytes,
            long lastMinuteTxBytes,
            double averageRxBytesPerMinute,
            double averageTxBytesPerMinute,
            Map<HostPacketTelemetry.Family, Double> currentFamilyTxBytesPerSecond,
            HostPacketTelemetry.Snapshot packetTelemetry
    ) {
        Metrics {
            currentFamilyTxBytesPerSecond = Collections.unmodifiableMap(
                    new LinkedHashMap<>(currentFamilyTxBytesPerSecond));
            packetTelemetry = packetTelemetry == null
                    ? HostPacketTelemetry.Snapshot.empty() : packetTelemetry;
        }
    }

    private final ArrayDeque<Sample> samples = new ArrayDeque<>();
    private final long sampleIntervalNanos;
    private final int maxSamples;
    /**
     * Sentinel value, so the first status with any other session id triggers a reset and sets the
     * monitor baseline.
     */
    private long sessionId = Long.MIN_VALUE;
    private long monitorStartedAtNanos;
    private long monitorStartRxBytes;
    private long monitorStartTxBytes;

    DedicatedServerTelemetryHistory() {
        this(DEFAULT_SAMPLE_INTERVAL_NANOS, DEFAULT_MAX_SAMPLES);
    }

    DedicatedServerTelemetryHistory(long sampleIntervalNanos, int maxSamples) {
        // At least two samples must be kept so metrics can still pair the newest sample with the
        // one before it after trimming.
        if (sampleIntervalNanos <= 0L || maxSamples < 2)
            throw new IllegalArgumentException("telemetry history bounds are invalid");
        this.sampleIntervalNanos = sampleIntervalNanos;
        this.maxSamples = maxSamples;
    }

    boolean record(DedicatedServerStatus status, long nowNanos) {
        if (status == null) return false;

        DedicatedServerStatus.Network network = status.network();
        Sample previous = samples.peekLast();
        // Cumulative counters that go backwards mean the source restarted, so deltas against the
        // old samples would be meaningless.
        boolean counterReset = previous != null && (
                network.totalRxBytes() < previous.totalRxBytes()
                        || network.totalTxBytes() < previous.totalTxBytes());
        if (status.sessionId() != sessionId || counterReset) {
            reset(status.sessionId(), network, nowNanos);
            // After a reset the incoming status becomes the first sample, with zero rates and no
            // interval throttling.
            previous = null;
        }
        // Calls closer together than the interval are ignored and report false, so callers may
        // poll faster than samples are kept.
        if (previous != null && nowNanos - previous.recordedAtNanos() < sampleIntervalNanos)
            return false;

        // Clamping to at least one nanosecond avoids dividing by zero; samples 2 s apart with
        // receive totals 10000 and 15000 give 2500 bytes per second.
        double intervalSeconds = previous == null
                ? 0.0
                : Math.max(1L, nowNanos - previous.recordedAtNanos()) / 1_000_000_000.0;
        double rxRate = previous == null
                ? 0.0
                : Math.max(0L, network.totalRxBytes() - previous.totalRxBytes()) / intervalSeconds;
        double txRate = previous == null
                ? 0.0
                : Math.max(0L, network.totalTxBytes() - previous.totalTxBytes()) / intervalSeconds;

        LinkedHashMap<Long, Long> pingMillis = new LinkedHashMap<>();
        LinkedHashMap<Long, String> playerNames = new LinkedHashMap<>();
        Map<HostPacketTelemetry.Family, Long> familyTxBytes = new LinkedHashMap<>();
        // Stores each family's cumulative estimated wire bytes; metrics turns these into
        // per-second rates.
        for (HostPacketTelemetry.FamilySnapshot family : network.packets().families())
            familyTxBytes.put(family.family(), family.estimatedWireBytes());
        // Only the first four connected players in list order are kept; a player with a negative
        // round trip gets a name but no ping entry.
        status.players().stream()
                .filter(DedicatedServerStatus.Player::connected)
                .limit(4L)
                .forEach(player -> {
                    playerNames.put(player.id(), player.displayName());
                    if (player.roundTripMillis() >= 0L)
                        pingMillis.put(player.id(), player.roundTripMillis());
                });

        samples.addLast(new Sample(nowNanos, network.totalRxBytes(),
                network.totalTxBytes(), rxRate, txRate, pingMillis, playerNames, familyTxBytes,
                network.packets()));
        while (samples.size() > maxSamples) samples.removeFirst();
        return true;
    }

    List<Sample> samples() {
        // Returns an unmodifiable copy, oldest first, that is unaffected by later records.
        return List.copyOf(samples);
    }

    Metrics metrics() {
        Sample current = samples.peekLast();
        if (current == null) {
            return new Metrics(0L, 0L, 0.0, 0.0, 0L, 0L, 0.0, 0.0,
                    Map.of(), HostPacketTelemetry.Snapshot.empty());
        }

        // The anchor is the newest sample at or before one minute ago, or the oldest sample if
        // none is that old. With samples at 0, 30, 61 and 90 s, the cutoff is 30 s, so the anchor
        // is the 30 s sample.
        long cutoff = current.recordedAtNanos() - ONE_MINUTE_NANOS;
        Sample anchor = samples.peekFirst();
        for (Sample sample : samples) {
            if (sample.recordedAtNanos() > cutoff) break;
            anchor = sample;
        }
        long lastMinuteRx = Math.max(0L, current.totalRxBytes() - anchor.totalRxBytes());
        long lastMinuteTx = Math.max(0L, current.totalTxBytes() - anchor.totalTxBytes());
        // Averages use the totals saved at reset; 6000 transmitted bytes over 120 s gives 3000
        // bytes per minute.
        double elapsedMinutes = Math.max(1L, current.recordedAtNanos() - monitorStartedAtNanos)
                / 60_000_000_000.0;

        Map<HostPacketTelemetry.Family, Double> familyRates = new LinkedHashMap<>();
        // Family rates use only the two newest samples. A family missing from the previous sample
        // counts from zero, and a family missing from the current sample is left out.
        Sample previous = previousSample();
        if (previous != null) {
            double elapsedSeconds = Math.max(1L, current.recordedAtNanos() - previous.recordedAtNanos())
                    / 1_000_000_000.0;
            for (Map.Entry<HostPacketTelemetry.Family, Long> family : current.familyTxBytes().entrySet()) {
                long oldValue = previous.familyTxBytes().getOrDefault(family.getKey(), 0L);
                familyRates.put(family.getKey(),
                        Math.max(0L, family.getValue() - oldValue) / elapsedSeconds);
            }
        }
        return new Metrics(current.totalRxBytes(), current.totalTxBytes(),
                current.rxBytesPerSecond(), current.txBytesPerSecond(),
                lastMinuteRx, lastMinuteTx,
                Math.max(0L, current.totalRxBytes() - monitorStartRxBytes) / elapsedMinutes,
                Math.max(0L, current.totalTxBytes() - monitorStartTxBytes) / elapsedMinutes,
                familyRates, current.packetTelemetry());
    }

    private Sample previousSample() {
        // A single sample has no predecessor, so family rates stay empty.
        if (samples.size() < 2) return null;
        // Descending order starts at the newest sample; the second call to next returns the sample
        // just before it.
        var iterator = samples.descendingIterator();
        iterator.next();
        return iterator.next();
    }

    private void reset(long sessionId, DedicatedServerStatus.Network network, long nowNanos) {
        // Clears the whole history and takes the incoming totals as the baseline for later
        // per-minute averages.
        samples.clear();
        this.sessionId = sessionId;
        monitorStartedAtNanos = nowNanos;
        monitorStartRxBytes = network.totalRxBytes();
        monitorStartTxBytes = network.totalTxBytes();
    }
}

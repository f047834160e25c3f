/*
 * Shows server traffic telemetry in a Swing panel. Each status passed to accept is recorded into
 * one shared history, and only when record reports success are the text labels rebuilt and both
 * charts repainted. The labels read a Metrics snapshot from the history: totals, current rates,
 * last-minute bytes, averages, the top transmit families, the worst tick and a packet audit. Each
 * Chart reads the history's sample list while painting, scales its y axis to a rounded ceiling,
 * and places points by time elapsed between the first and last sample. All byte figures go through
 * formatBytes, which uses decimal units.
 */
import dev.branolio.multiplayer.HostPacketTelemetry;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/// Swing graphics for dedicated-server monitor status.
final class DedicatedServerTelemetryPanel extends JPanel {
    /**
     * RX and TX colors are shared by the traffic lines and their legend swatches.
     */
    private static final Color RX = new Color(75, 210, 155);
    private static final Color TX = new Color(95, 165, 255);
    /**
     * Ping lines and ping legend entries take these colors in playerNames iteration order, so at
     * most four players are drawn and any further players are skipped.
     */
    private static final Color[] PLAYER_COLORS = {
            new Color(255, 105, 125), new Color(255, 196, 80),
            new Color(110, 220, 255), new Color(190, 125, 255)
    };

    /**
     * The single piece of shared state: accept writes to it, and both refreshLabels and Chart
     * painting read from it.
     */
    private final DedicatedServerTelemetryHistory history = new DedicatedServerTelemetryHistory();
    private final JLabel totals = new JLabel();
    private final JLabel current = new JLabel();
    private final JLabel minute = new JLabel();
    private final JLabel average = new JLabel();
    private final JLabel offenders = new JLabel();
    private final JLabel worstTick = new JLabel();
    private final JLabel packetAudit = new JLabel();
    /**
     * True makes the chart plot per-player ping; false makes it plot RX/TX byte rates.
     */
    private final Chart pingChart = new Chart(true);
    private final Chart trafficChart = new Chart(false);

    DedicatedServerTelemetryPanel() {
        super(new BorderLayout(6, 6));
        setBorder(BorderFactory.createTitledBorder("Server telemetry — rolling 5 minutes"));

        JPanel totalsGrid = new JPanel(new GridLayout(2, 2, 12, 2));
        totalsGrid.add(totals);
        totalsGrid.add(current);
        totalsGrid.add(minute);
        totalsGrid.add(average);
        JPanel auditBox = new JPanel(new GridLayout(3, 1, 0, 2));
        auditBox.setBorder(BorderFactory.createEmptyBorder(5, 0, 2, 0));
        auditBox.add(offenders);
        auditBox.add(worstTick);
        auditBox.add(packetAudit);
        JPanel headerPanel = new JPanel(new BorderLayout());
        headerPanel.add(totalsGrid, BorderLayout.NORTH);
        headerPanel.add(auditBox, BorderLayout.SOUTH);
        add(headerPanel, BorderLayout.NORTH);

        JPanel chartsPanel = new JPanel(new GridLayout(2, 1, 0, 8));
        chartsPanel.add(pingChart);
        chartsPanel.add(trafficChart);
        add(chartsPanel, BorderLayout.CENTER);
        JLabel disclaimer = new JLabel("TCP-framed encrypted game traffic; IP/Ethernet overhead is not included.");
        disclaimer.setForeground(new Color(95, 95, 95));
        add(disclaimer, BorderLayout.SOUTH);
        setPreferredSize(new Dimension(880, 440));
        // Fills the labels at construction so they have text before the first accepted status.
        refreshLabels();
    }

    void accept(DedicatedServerStatus status) {
        // When record returns false, the labels and charts are left as they are.
        if (!history.record(status, System.nanoTime())) {
            return;
        }
        refreshLabels();
        pingChart.repaint();
        trafficChart.repaint();
    }

    private void refreshLabels() {
        DedicatedServerTelemetryHistory.Metrics metrics = history.metrics();
        totals.setText("Total  RX " + formatBytes(metrics.totalRxBytes()) + "   TX "
                + formatBytes(metrics.totalTxBytes()));
        current.setText("Now  RX " + formatRate(metrics.currentRxBytesPerSecond())
                + "   TX " + formatRate(metrics.currentTxBytesPerSecond()));
        minute.setText("Last minute  RX " + formatBytes(metrics.lastMinuteRxBytes())
                + "   TX " + formatBytes(metrics.lastMinuteTxBytes()));
        average.setText("Monitor average  RX " + formatPerMinute(metrics.averageRxBytesPerMinute())
                + "   TX " + formatPerMinute(metrics.averageTxBytesPerMinute()));

        offenders.setText("TX sources now  " + currentOffenders(metrics));
        worstTick.setText(worstTick(metrics.packetTelemetry().peakTick()));
        packetAudit.setText(packetAudit(metrics));
    }

    /**
     * Lists up to three packet families with a nonzero current TX rate, highest first. For
     * example, rates of 500, 0 and 2500 B/s for families X, Y and Z give "Z 2.50 kB/s  ·  X 500
     * B/s", and Y is dropped. An empty result shows a waiting message instead.
     */
    private static String currentOffenders(DedicatedServerTelemetryHistory.Metrics metrics) {
        List<Map.Entry<HostPacketTelemetry.Family, Double>> list = metrics.currentFamilyTxBytesPerSecond().entrySet().stream()
                .filter(entry -> entry.getValue() > 0.0)
                .sorted(Map.Entry.<HostPacketTelemetry.Family, Double>comparingByValue().reversed())
                .limit(3)
                .toList();
        if (list.isEmpty()) {
            return "waiting for packet traffic";
        }
        return list.stream()
                .map(entry -> entry.getKey().label() + ' '
                        + formatRate(entry.getValue()))
                .collect(Collectors.joining("  ·  "));
    }

    /**
     * A null peak or a negative tick number means no peak is recorded yet. Otherwise the text
     * gives the tick's total estimated wire bytes and send count, followed by up to three families
     * with the most bytes in that tick.
     */
    private static String worstTick(HostPacketTelemetry.PeakTick tick) {
        if (tick == null || tick.tick() < 0) {
            return "Worst authority tick  waiting for packet traffic";
        }
        String top = tick.families().stream()
                .filter(snapshot -> snapshot.estimatedWireBytes() > 0)
                .sorted(Comparator.comparingLong(HostPacketTelemetry.FamilySnapshot::estimatedWireBytes).reversed())
                .limit(3)
                .map(snapshot -> snapshot.family().label() + ' '
                        + formatBytes(snapshot.estimatedWireBytes()))
                .collect(Collectors.joining("  ·  "));
        return "Worst authority tick " + tick.tick()
                + "  " + formatBytes(tick.estimatedWireBytes()) + " TX across " + tick.transmissions()
                + " sends  —  " + top;
    }

    private static String packetAudit(DedicatedServerTelemetryHistory.Metrics metrics) {
        HostPacketTelemetry.Snapshot snapshot = metrics.packetTelemetry();
        // Transmit bytes not attributed to any family are shown as transport/handshake, clamped at
        // zero. For example, a total of 10 000 with 9 000 classified shows 1.00 kB.
        long unclassifiedBytes = Math.max(0, metrics.totalTxBytes() - snapshot.classifiedWireBytes());
        // Sends beyond the logical packet count are shown as fan-out copies, clamped at zero. For
        // example, 40 transmissions of 10 logical packets gives 30.
        long fanOutCopies = Math.max(0, snapshot.transmissions() - snapshot.logicalPackets());
        return "Packet audit  " + formatBytes(snapshot.classifiedWireBytes()) + " classified  ·  "
                + formatBytes(unclassifiedBytes) + " transport/handshake  ·  "
                + fanOutCopies + " expected fan-out copies  ·  "
                + snapshot.suspectedDuplicateDynamicPackets() + " suspected duplicate dynamic publishes";
    }

    /**
     * Uses powers of 1000, so 1 234 567 becomes "1.23 MB" through format. Values under 1000 are
     * rounded to whole bytes, and negative values show as "0 B".
     */
    static String formatBytes(double bytes) {
        if (bytes >= 1_000_000_000.0) return format(bytes / 1_000_000_000.0) + " GB";
        if (bytes >= 1_000_000.0) return format(bytes / 1_000_000.0) + " MB";
        if (bytes >= 1_000.0) return format(bytes / 1_000.0) + " kB";
        return Math.round(Math.max(0.0, bytes)) + " B";
    }

    private static String formatRate(double bytesPerSecond) {
        return formatBytes(bytesPerSecond) + "/s";
    }

    private static String formatPerMinute(double bytesPerMinute) {
        return formatBytes(bytesPerMinute) + "/min";
    }

    /**
     * Keeps about three significant digits: 123.4 gives "123", 12.34 gives "12.3" and 1.234 gives
     * "1.23". Locale.ROOT keeps the decimal separator as '.'.
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, value >= 100.0 ? "%.0f" : value >= 10.0 ? "%.1f" : "%.2f", value);
    }

    /**
     * A non-static inner class, so each paint reads the enclosing panel's history and the
     * RX/TX/player colors.
     */
    private final class Chart extends JPanel {
        private final boolean ping;

        Chart(boolean ping) {
            this.ping = ping;
            setOpaque(true);
            setBackground(new Color(18, 22, 29));
            setPreferredSize(new Dimension(860, 155));
        }

        @Override protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            // Paints on a copy of the Graphics so the antialiasing hint and stroke changes stay
            // local; the copy is disposed in finally.
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                paintChart(g, history.samples());
            } finally { g.dispose(); }
        }

        private void paintChart(Graphics2D g, List<DedicatedServerTelemetryHistory.Sample> samples) {
            // Pixel margins around the plot; the wide left margin holds the y labels. Plot sizes
            // are clamped to at least 1 pixel so the scaling below never works with zero or
            // negative sizes.
            int left = 58, right = 14, top = 25, bottom = 22;
            int plotWidth = Math.max(1, getWidth() - left - right);
            int plotHeight = Math.max(1, getHeight() - top - bottom);
            g.setColor(new Color(225, 230, 238));
            g.drawString(ping ? "Round-trip ping" : "Traffic rate", 10, 17);

            // The y range starts at 100 ms for ping or 1 kB/s for traffic. It is then raised to
            // the largest value in all samples: every player's ping, or the larger of RX and TX.
            double maxValue = ping ? 100.0 : 1_000.0;
            for (var sample : samples) {
                if (ping) {
                    for (long value : sample.pingMillis().values()) maxValue = Math.max(maxValue, value);
                } else {
                    maxValue = Math.max(maxValue,
                            Math.max(sample.rxBytesPerSecond(), sample.txBytesPerSecond()));
                }
            }
            double niceCeiling = niceCeiling(maxValue);
            g.setColor(new Color(52, 61, 73));
            // Draws five gridlines from top to bottom, labelled with the ceiling, 3/4, 1/2, 1/4
            // and 0. A 200 ms ceiling gives 200, 150, 100, 50 and 0 ms. Labels are right-aligned 7
            // px left of the plot but never start left of x = 2.
            for (int tick = 0; tick <= 4; tick++) {
                int y = top + tick * plotHeight / 4;
                g.drawLine(left, y, left + plotWidth, y);
                double value = niceCeiling * (4 - tick) / 4.0;
                String label = ping ? Math.round(value) + " ms"
                        : DedicatedServerTelemetryPanel.formatRate(value);
                g.setColor(new Color(145, 153, 166));
                g.drawString(label, Math.max(2, left - 7 - g.getFontMetrics().stringWidth(label)), y + 4);
                g.setColor(new Color(52, 61, 73));
            }
            // Gridlines are drawn even with no samples; the early return comes before getFirst and
            // getLast, which would throw on an empty list.
            if (samples.isEmpty()) {
                g.setColor(new Color(145, 153, 166));
                g.drawString("Waiting for samples…", left + 12, top + plotHeight / 2);
                return;
            }
            long start = samples.getFirst().recordedAtNanos();
            // The span is at least 1 ns so the x division is never by zero; with a single sample,
            // every point lands on the left edge.
            long span = Math.max(1L, samples.getLast().recordedAtNanos() - start);
            if (ping) {
                paintPingLines(g, samples, start, span, left, top, plotWidth, plotHeight, niceCeiling);
            } else {
                paintRateLine(g, samples, true, RX, start, span, left, top, plotWidth, plotHeight, niceCeiling);
                paintRateLine(g, samples, false, TX, start, span, left, top, plotWidth, plotHeight, niceCeiling);
            }
            g.setColor(new Color(145, 153, 166));
            // Shows the span in whole truncated seconds, at least 1. For example, 299.6 s of
            // samples shows "-299s".
            String spanLabel = Math.max(1L, span / 1_000_000_000L) + "s";
            g.drawString("-" + spanLabel, left, getHeight() - 5);
            g.drawString("now", left + plotWidth - g.getFontMetrics().stringWidth("now"), getHeight() - 5);
            paintLegend(g, samples);
        }

        private void paintPingLines(Graphics2D g,
                                    List<DedicatedServerTelemetryHistory.Sample> samples,
                                    long start,
                                    long span,
                                    int left,
                                    int top,
                                    int width,
                                    int height,
                                    double max) {
            // Players come from the newest sample only, in the same order paintLegend uses, so
            // line colors match the legend. A player absent from some samples gets a gap, because
            // the path restarts with moveTo after a missing ping.
            java.util.Map<Long, String> players = samples.getLast().playerNames();
            int index = 0;
            for (var entry : players.entrySet()) {
                if (index >= PLAYER_COLORS.length) break;
                Path2D path = new Path2D.Double();
                boolean open = false;
                for (var sample : samples) {
                    Long ms = sample.pingMillis().get(entry.getKey());
                    if (ms == null) { open = false; continue; }
                    double x = left + ((double) (sample.recordedAtNanos() - start) * width) / span;
                    // Screen y grows downward, so 0 ms sits on the bottom edge and the ceiling on
                    // the top; values are capped at the ceiling.
                    double y = top + height - (Math.min(max, ms) * height / max);
                    if (!open) { path.moveTo(x, y); open = true; }
                    else path.lineTo(x, y);
                }
                g.setColor(PLAYER_COLORS[index++]);
                g.setStroke(new BasicStroke(2.0f));
                g.draw(path);
            }
        }

        private void paintRateLine(Graphics2D g,
                                   List<DedicatedServerTelemetryHistory.Sample> samples,
                                   boolean rx,
                                   Color color,
                                   long start,
                                   long span,
                                   int left,
                                   int top,
                                   int width,
                                   int height,
                                   double max) {
            // Unlike ping lines, rate lines have no gaps; every sample adds a point.
            Path2D path = new Path2D.Double();
            boolean open = false;
            for (var sample : samples) {
                double value = rx ? sample.rxBytesPerSecond() : sample.txBytesPerSecond();
                double x = left + ((double) (sample.recordedAtNanos() - start) * width) / span;
                double y = top + height - (Math.min(max, value) * height / max);
                if (!open) { path.moveTo(x, y); open = true; }
                else path.lineTo(x, y);
            }
            g.setColor(color);
            g.setStroke(new BasicStroke(2.0f));
            g.draw(path);
        }

        /**
         * Builds legend labels ("P" + player id + name for ping, RX/TX for traffic) and
         * right-aligns them along the top. Entries are placed from last to first, so they still
         * read in order from left to right. Each entry takes its text width plus 22 px for the 11
         * px swatch and spacing.
         */
        private void paintLegend(Graphics2D g, List<DedicatedServerTelemetryHistory.Sample> samples) {
            List<java.util.Map.Entry<String, Color>> entries = new ArrayList<>();
            if (ping) {
                int index = 0;
                for (var entry : samples.getLast().playerNames().entrySet()) {
                    if (index >= PLAYER_COLORS.length) break;
                    entries.add(java.util.Map.entry("P" + entry.getKey() + ' ' + entry.getValue(),
                            PLAYER_COLORS[index++]));
                }
            } else {
                entries.add(java.util.Map.entry("RX", RX));
                entries.add(java.util.Map.entry("TX", TX));
            }
            FontMetrics fontMetrics = g.getFontMetrics();
            int x = getWidth() - 14;
            for (int index = entries.size() - 1; index >= 0; index--) {
                var entry = entries.get(index);
                x -= fontMetrics.stringWidth(entry.getKey()) + 22;
                g.setColor(entry.getValue());
                g.fillRect(x, 9, 11, 3);
                g.setColor(new Color(210, 216, 225));
                g.drawString(entry.getKey(), x + 15, 14);
            }
        }

        /**
         * Rounds up to 1, 2, 5 or 10 times the power of ten at or below the value. For example,
         * 340 gives pow 100 and mantissa 3.4, so 500; 1000 gives mantissa 1, so 1000. Values below
         * 1 use pow 1.
         */
        private double niceCeiling(double value) {
            double pow = Math.pow(10.0, Math.floor(Math.log10(Math.max(1.0, value))));
            double mantissa = value / pow;
            return (mantissa <= 1 ? 1 : mantissa <= 2 ? 2 : mantissa <= 5 ? 5 : 10) * pow;
        }
    }
}

/*
 * Draws a portal node's preservation state: a dashed trace along a path tinted by channel, a
 * four-part ring showing saved versus capacity per channel, charge pips below the node, and a
 * one-line text summary. The trace and ring change the caller's Graphics directly, then put back
 * its stroke and antialiasing hint. Colors are looked up by channel ordinal, and a null channel
 * falls back to grey.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Path2D;

final class RecursionBoardPreservationRenderer {
    /**
     * Indexed by channel ordinal, so this order must match the enum's declaration order, which is
     * RED, GREEN, BLUE, YELLOW.
     */
    private static final Color[] CHANNEL_COLORS = {
            new Color(232, 105, 100),
            new Color(101, 218, 151),
            new Color(102, 181, 238),
            new Color(237, 201, 102)
    };

    void drawTransmissionTrace(Graphics2D g2d, Path2D path, PortalPreservationResult result,
            boolean active, int trunkWidth, ChromaticNode.Channel activeChannel) {
        // Nothing is drawn without recorded capacity or with zero integrity.
        if (g2d == null || path == null || result == null || result.totalCapacityPermille() <= 0) return;
        int integrity = result.integrityPermille();
        if (integrity <= 0) return;
        // An active trace with a known active channel uses that channel's color; otherwise the
        // result's dominant channel is used.
        ChromaticNode.Channel color = active && activeChannel != null
                ? activeChannel
                : result.dominantChannel();
        Color tone = channelColor(color);
        // Alpha runs from 45 to 160 with integrity in permille; integrity 500 gives 102. Active
        // traces add 12 per trunk width, with the width capped at 4 and the total capped at 205,
        // so width 3 gives 138.
        int alpha = 45 + integrity * 115 / 1000;
        if (active) alpha = Math.min(205, alpha + Math.min(4, trunkWidth) * 12);

        Stroke previousStroke = g2d.getStroke();
        Object previousAntialiasing =
                g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        // Active and idle traces use different widths and dash patterns so they can be told apart.
        g2d.setStroke(new BasicStroke(
                active ? 1.7f : 1.25f,
                BasicStroke.CAP_ROUND,
                BasicStroke.JOIN_ROUND,
                10f,
                active ? new float[] {4f, 5f} : new float[] {7f, 4f},
                0f));
        g2d.setColor(new Color(tone.getRed(), tone.getGreen(), tone.getBlue(), alpha));
        g2d.draw(path);
        g2d.setStroke(previousStroke);
        // A missing previous hint is replaced with the default value instead of being passed back
        // as null.
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                previousAntialiasing == null
                        ? RenderingHints.VALUE_ANTIALIAS_DEFAULT : previousAntialiasing);
    }

    void drawNodeReservoir(Graphics2D g2d, Point center, int radius,
            PortalPreservationResult result, boolean selected, int unresolvedCharges,
            ChromaticNode.Channel objectiveChannel) {
        // Without capacity, only the charge pips are drawn.
        if (g2d == null || center == null || result == null
                || result.totalCapacityPermille() <= 0) {
            drawChargePips(g2d, center, radius, unresolvedCharges, selected, objectiveChannel);
            return;
        }

        Stroke previousStroke = g2d.getStroke();
        Object previousAntialiasing =
                g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        // The ring's bounding square is 2r + 10 across, centred on the node.
        int segment = radius * 2 + 10;
        int x = center.x - segment / 2;
        int y = center.y - segment / 2;

        ChromaticNode.Channel[] channels = ChromaticNode.Channel.values();
        for (int index = 0; index < channels.length; index++) {
            // Each channel owns a 68° arc starting at 48° + 90° × index, leaving 22° gaps; index 1
            // spans 138° to 206°. A dim track is drawn first, then a fill of 68 × saved / capacity
            // degrees with a minimum of 2. For example, 3 saved of 4 fills 51°.
            int arcStart = 48 + index * 90;
            g2d.setStroke(new BasicStroke(2.7f, BasicStroke.CAP_ROUND,
                    BasicStroke.JOIN_ROUND));
            g2d.setColor(new Color(76, 91, 105, selected ? 88 : 48));
            g2d.drawArc(x, y, segment, segment, arcStart, 68);
            int capacity = result.capacityFor(channels[index]);
            int saved = result.savedFor(channels[index]);
            if (capacity > 0 && saved > 0) {
                int sweep = Math.max(2, (int) Math.round(68.0 * saved / capacity));
                Color color = channelColor(channels[index]);
                int alpha = selected ? 225 : 120;
                g2d.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
                g2d.drawArc(x, y, segment, segment, arcStart, sweep);
            }
        }
        g2d.setStroke(previousStroke);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                previousAntialiasing == null
                        ? RenderingHints.VALUE_ANTIALIAS_DEFAULT : previousAntialiasing);
        drawChargePips(g2d, center, radius, unresolvedCharges, selected, objectiveChannel);
    }

    String channelSummary(PortalPreservationResult result) {
        if (result == null || result.totalCapacityPermille() <= 0) {
            return "No chromatic objectives recorded";
        }
        StringBuilder summary = new StringBuilder(48);
        for (ChromaticNode.Channel channel : ChromaticNode.Channel.values()) {
            if (result.capacityFor(channel) <= 0) continue;
            // The separator goes only between entries, never before the first.
            if (summary.length() > 0) summary.append("  ·  ");
            summary.append(shortLabel(channel)).append(' ')
                    .append(result.integrityPercentFor(channel)).append('%');
        }
        // Capacity can exist overall with no channel holding any, and then this fallback text is
        // returned.
        if (summary.length() == 0) summary.append("Legacy clear · channel balance unavailable");
        return summary.toString();
    }

    private void drawChargePips(Graphics2D g2d, Point center, int radius,
            int unresolvedCharges, boolean selected, ChromaticNode.Channel objectiveChannel) {
        // Shows at most four pips, 5 pixels apart, centred under the node. With three charges the
        // first pip sits 5 pixels left of centre.
        if (g2d == null || center == null || unresolvedCharges <= 0) return;
        int charges = Math.min(4, unresolvedCharges);
        int spacing = 5;
        int left = center.x - (charges - 1) * spacing / 2;
        for (int index = 0; index < charges; index++) {
            Color color = channelColor(objectiveChannel);
            g2d.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(),
                    selected ? 220 : 110));
            g2d.fillOval(left + index * spacing - 2, center.y + radius + 3, 4, 4);
        }
    }

    static Color channelColor(ChromaticNode.Channel channel) {
        return channel == null
                ? new Color(170, 180, 190)
                : CHANNEL_COLORS[channel.ordinal()];
    }

    /**
     * The switch expression has no default, so it compiles only while these four cases cover every
     * channel.
     */
    private static String shortLabel(ChromaticNode.Channel channel) {
        return switch (channel) {
            case RED -> "R";
            case GREEN -> "G";
            case BLUE -> "B";
            case YELLOW -> "Y";
        };
    }
}

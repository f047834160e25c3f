/*
 * Places at most one Chromatic Node per eligible room, attunes enemies to nearby nodes, and
 * advances each node every tick. generate derives a per-room seed from the map seed, room index,
 * position and width, so the same inputs reproduce the same nodes. attune tags an enemy with the
 * nearest node within 560 units and scales its stats by channel. tick moves nodes from DORMANT to
 * SIPHONING to STABILIZED and fires RuntimeContext callbacks after each change. reverse lets the
 * player suspend a node's pulses once. Nodes and enemies are changed in place, and the service
 * keeps no per-run state.
 */
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

final class ChromaticEncounterService {
    interface RuntimeContext {
        void onEngaged(ChromaticNode node);
        void onSiphonPulse(ChromaticNode node, Enemy enemy);
        void onReversed(ChromaticNode node);
        void onStabilized(ChromaticNode node);
    }

    private static final long NODE_SEED_SALT = 0x4348524F4D414E4FL;
    /**
     * A linked enemy must stay within this distance of its node to count as connected for
     * engagement and pulses.
     */
    private static final double SIPHON_LINK_RADIUS = 620.0;
    static final int REVERSAL_DURATION_FRAMES = 360;
    static final double INTERACTION_RADIUS = 112.0;

    List<ChromaticNode> generate(List<Rectangle> rooms, long seed, int width,
                                 MapBiome biome, int startX, int startY, int tileSize) {
        List<ChromaticNode> nodes = new ArrayList<>();
        if (rooms == null || rooms.isEmpty() || tileSize <= 0) return nodes;
        int index = 0;
        for (Rectangle room : rooms) {
            // Skipped rooms still advance index, so each node's seed and roomIndex stay tied to
            // its room's position in the list.
            if (room == null || room.width < 6 || room.height < 6
                    || WorldMapGenerator.isStartRoom(room, startX, startY)) {
                index++;
                continue;
            }
            long nodeSeed = mix(seed, index, room.x, room.y, width);
            Random random = new Random(nodeSeed);
            ChromaticNode.Channel channel = chooseChannel(biome, random);
            // Rooms of 180 tiles or more, such as 12×15, are always major, and smaller rooms are
            // major with an 18% chance. Because || short-circuits, nextDouble is drawn only for
            // smaller rooms, which shifts the later placement draws.
            boolean major = room.width * room.height >= 180 || random.nextDouble() < 0.18;
            // The inset is a quarter of the side, clamped to 1..3. For a room 10 wide at x, the
            // inset is 2 and nextInt(6) places the tile from x+2 to x+7.
            int insetX = Math.max(1, Math.min(room.width / 4, 3));
            int insetY = Math.max(1, Math.min(room.height / 4, 3));
            int tileX = room.x + insetX + random.nextInt(Math.max(1, room.width - insetX * 2));
            int tileY = room.y + insetY + random.nextInt(Math.max(1, room.height - insetY * 2));
            // The node sits at the centre of its tile, in world units.
            nodes.add(new ChromaticNode(stableId(nodeSeed, index), index, nodeSeed,
                    (tileX + 0.5) * tileSize, (tileY + 0.5) * tileSize, channel, major));
            index++;
        }
        return nodes;
    }

    /**
     * A node exactly at the radius still counts. Because equal distances replace the current best,
     * the later node in the list wins ties.
     */
    ChromaticNode nearest(List<ChromaticNode> nodes, double x, double y, double radius) {
        if (nodes == null || nodes.isEmpty() || radius <= 0.0) return null;
        ChromaticNode best = null;
        double bestDistance = radius * radius;
        for (ChromaticNode node : nodes) {
            double dx = node.x - x;
            double dy = node.y - y;
            double distance = dx * dx + dy * dy;
            if (distance > bestDistance) continue;
            best = node;
            bestDistance = distance;
        }
        return best;
    }

    /**
     * Only a SIPHONING node within INTERACTION_RADIUS is offered. Once its reversal has been used
     * and its timer has run out, it stops being interactive, but it stays available while a
     * reversal is still running.
     */
    ChromaticNode nearestInteractive(List<ChromaticNode> nodes, double x, double y) {
        ChromaticNode node = nearest(nodes, x, y, INTERACTION_RADIUS);
        if (node == null || node.state != ChromaticNode.State.SIPHONING) return null;
        if (node.reversalUsed && node.reversalTimer <= 0) return null;
        return node;
    }

    /**
     * Refuses when the reversal was already spent or its timer is still running. Otherwise it
     * delays the next pulse by at least 30 ticks and adds 0.14 to the reserve, capped at 1.
     */
    boolean reverse(ChromaticNode node, RuntimeContext context) {
        if (node == null || context == null || node.state != ChromaticNode.State.SIPHONING
                || node.reversalUsed || node.reversalTimer > 0) return false;
        node.reversalUsed = true;
        node.reversalTimer = REVERSAL_DURATION_FRAMES;
        node.pulseTimer = Math.max(node.pulseTimer, 30);
        node.storedColor = Math.min(1.0, node.storedColor + 0.14);
        context.onReversed(node);
        return true;
    }

    /**
     * Minibosses are never attuned. The channel factors multiply the current stats, so attuning
     * the same enemy twice compounds them. shapeValue is then refilled to the new maxShape.
     */
    ChromaticNode attune(Enemy enemy, List<ChromaticNode> nodes, double x, double y) {
        if (enemy == null || enemy.miniboss) return null;
        ChromaticNode node = nearest(nodes, x, y, 560.0);
        if (node == null) return null;
        enemy.chromaticNodeId = node.id;
        enemy.chromaticChannel = node.channel;
        enemy.affinity = node.channel.affinity;
        switch (node.channel) {
            case RED -> { enemy.damage *= 1.10; enemy.speed *= 1.02; }
            case GREEN -> { enemy.maxShape *= 1.12; enemy.damage *= 0.98; }
            case BLUE -> { enemy.maxShape *= 1.04; enemy.damage *= 1.04; enemy.speed *= 0.97; }
            case YELLOW -> { enemy.maxShape *= 0.96; enemy.damage *= 1.03; enemy.speed *= 1.10; }
        }
        enemy.shapeValue = enemy.maxShape;
        return node;
    }

    void tick(List<ChromaticNode> nodes, List<Enemy> enemies,
              double playerX, double playerY, RuntimeContext context) {
        if (nodes == null || nodes.isEmpty() || context == null) return;
        for (ChromaticNode node : nodes) {
            if (node.state == ChromaticNode.State.STABILIZED) {
                node.stabilizedTimer++;
                continue;
            }
            Enemy linked = firstLivingLinkedEnemy(enemies, node.id);
            Enemy connectedLinked = firstConnectedLinkedEnemy(enemies, node);
            if (node.state == ChromaticNode.State.DORMANT) {
                // A dormant node needs a connected linked enemy and the player within 900 units.
                // Until then it skips every check below, including stabilization.
                if (connectedLinked == null || distanceSquared(node.x, node.y, playerX, playerY)
                        > 900.0 * 900.0) continue;
                node.state = ChromaticNode.State.SIPHONING;
                // Caps the remaining wait at 24 so the first pulse comes soon after engagement.
                node.pulseTimer = Math.min(node.pulseTimer, 24);
                context.onEngaged(node);
            }
            // Stabilizes as soon as no living enemy anywhere carries this node's id. This also
            // clears any running reversal and lifts the reserve to at least 0.35.
            if (linked == null) {
                node.state = ChromaticNode.State.STABILIZED;
                node.reversalTimer = 0;
                node.storedColor = Math.max(0.35, node.storedColor);
                context.onStabilized(node);
                continue;
            }
            // While a reversal runs, pulses are held by keeping pulseTimer at 24 or more, and the
            // reserve rises 0.0015 per tick. The full 360 ticks add at most 0.54.
            if (node.reversalTimer > 0) {
                node.reversalTimer--;
                node.pulseTimer = Math.max(node.pulseTimer, 24);
                node.storedColor = Math.min(1.0, node.storedColor + 0.0015);
                continue;
            }
            // While every linked enemy is out of link range, the reserve refills by 0.0025 per
            // tick instead of pulsing.
            if (connectedLinked == null) {
                node.storedColor = Math.min(1.0, node.storedColor + 0.0025);
                continue;
            }
            node.pulseTimer--;
            if (node.pulseTimer > 0) continue;
            // Major nodes pulse every 62 ticks and drain 0.035, and minor nodes every 78 ticks and
            // drain 0.025. Pulses never push the reserve below 0.28, so a minor node starting at
            // 1.0 reaches that floor after 29 pulses.
            node.pulseTimer = node.major ? 62 : 78;
            node.storedColor = Math.max(0.28, node.storedColor - (node.major ? 0.035 : 0.025));
            applySiphonPulse(node, connectedLinked);
            context.onSiphonPulse(node, connectedLinked);
        }
    }

    /**
     * Ignores distance, so an enemy far from its node still keeps the node from stabilizing.
     */
    private Enemy firstLivingLinkedEnemy(List<Enemy> enemies, int nodeId) {
        if (enemies == null) return null;
        for (Enemy enemy : enemies) {
            if (enemy != null && !enemy.dead && enemy.shapeValue > 0
                    && enemy.chromaticNodeId == nodeId) return enemy;
        }
        return null;
    }

    private Enemy firstConnectedLinkedEnemy(List<Enemy> enemies, ChromaticNode node) {
        if (enemies == null) return null;
        double maxDistanceSq = SIPHON_LINK_RADIUS * SIPHON_LINK_RADIUS;
        for (Enemy enemy : enemies) {
            if (enemy == null || enemy.dead || enemy.shapeValue <= 0
                    || enemy.chromaticNodeId != node.id) continue;
            if (distanceSquared(node.x, node.y, enemy.x, enemy.y) <= maxDistanceSq) return enemy;
        }
        return null;
    }

    /**
     * Every reduction is floored at 0. GREEN heals 4.5% of maxShape, at least 1 point, and never
     * above maxShape.
     */
    private void applySiphonPulse(ChromaticNode node, Enemy enemy) {
        switch (node.channel) {
            case RED -> enemy.hurtTimer = Math.max(0, enemy.hurtTimer - 2);
            case GREEN -> enemy.shapeValue = Math.min(enemy.maxShape,
                    enemy.shapeValue + Math.max(1.0, enemy.maxShape * 0.045));
            case BLUE -> enemy.skillCooldown = Math.max(0, enemy.skillCooldown - 12);
            case YELLOW -> {
                enemy.slowTimer = Math.max(0, enemy.slowTimer - 18);
                enemy.skillCooldown = Math.max(0, enemy.skillCooldown - 5);
            }
        }
    }

    private double distanceSquared(double ax, double ay, double bx, double by) {
        double dx = ax - bx;
        double dy = ay - by;
        return dx * dx + dy * dy;
    }

    /**
     * The first two entries of each biome list repeat its favoured channel, which gives it a
     * 2-in-5 chance and each other channel 1 in 5. PRISM_GALLERY, ECHO_NEXUS and a null biome pick
     * uniformly from all channels.
     */
    private ChromaticNode.Channel chooseChannel(MapBiome biome, Random random) {
        ChromaticNode.Channel[] weighted = switch (biome == null ? MapBiome.PRISM_GALLERY : biome) {
            case ASHEN_VECTOR -> new ChromaticNode.Channel[] {
                    ChromaticNode.Channel.RED, ChromaticNode.Channel.RED,
                    ChromaticNode.Channel.YELLOW, ChromaticNode.Channel.BLUE, ChromaticNode.Channel.GREEN };
            case VERDANT_MOSAIC -> new ChromaticNode.Channel[] {
                    ChromaticNode.Channel.GREEN, ChromaticNode.Channel.GREEN,
                    ChromaticNode.Channel.BLUE, ChromaticNode.Channel.YELLOW, ChromaticNode.Channel.RED };
            case VIOLET_DEPTHS -> new ChromaticNode.Channel[] {
                    ChromaticNode.Channel.BLUE, ChromaticNode.Channel.BLUE,
                    ChromaticNode.Channel.YELLOW, ChromaticNode.Channel.GREEN, ChromaticNode.Channel.RED };
            case GILDED_FRACTAL -> new ChromaticNode.Channel[] {
                    ChromaticNode.Channel.YELLOW, ChromaticNode.Channel.YELLOW,
                    ChromaticNode.Channel.RED, ChromaticNode.Channel.BLUE, ChromaticNode.Channel.GREEN };
            case PRISM_GALLERY, ECHO_NEXUS -> ChromaticNode.Channel.values();
        };
        return weighted[random.nextInt(weighted.length)];
    }

    /**
     * Each int input is promoted to long, multiplied by a fixed constant and XORed in. Two
     * xor-shift steps around one multiply then spread the bits, so nearby rooms get unrelated
     * seeds.
     */
    private long mix(long seed, int index, int x, int y, int width) {
        long value = seed ^ NODE_SEED_SALT;
        value ^= index * -7046029254386353131L;
        value ^= x * -4417276706812531889L;
        value ^= y * 1609587929392839161L;
        value ^= width * -8796714831421723037L;
        value = (value ^ (value >>> 33)) * -49064778989728563L;
        return value ^ (value >>> 33);
    }

    /**
     * Folds the 64-bit seed into an int. Math.abs cannot make Integer.MIN_VALUE positive, so index
     * + 1 is used in that case, which keeps ids non-negative. Distinct nodes can still share an
     * id.
     */
    private int stableId(long generatedSeed, int index) {
        int id = (int)(generatedSeed ^ (generatedSeed >>> 32));
        return Math.abs(id == Integer.MIN_VALUE ? index + 1 : id);
    }
}

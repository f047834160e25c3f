import dev.branolio.simulation.PlayerId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

final class MinionHudModel {
    record Host(String label, double shapeRatio, double durationRatio,
                double cooldownRatio, boolean aggregate) {
        Host(String label, double shapeRatio, double durationRatio) {
            this(label, shapeRatio, durationRatio, -1.0, true);
        }
    }
    record Group(String label, int count, double shapeRatio,
                 double durationRatio, double cooldownRatio) {}

    record Snapshot(int totalHosts, List<Group> groups) {
        static final Snapshot EMPTY = new Snapshot(0, List.of());
        int visibleRows() { return groups.isEmpty() ? 0 : Math.min(4, groups.size()); }
        int hiddenHosts() {
            if (groups.size() <= 4) return 0;
            int collapsed = 0;
            for (int i = 0; i < 3; i++) collapsed += groups.get(i).count();
            return Math.max(0, totalHosts - collapsed);
        }
    }

    private MinionHudModel() {}

    static Snapshot snapshot(List<SemanticActionEntity> entities,
                             Function<SemanticActionEntity, String> labels) {
        return snapshot(entities, null, labels);
    }

    static Snapshot snapshot(List<SemanticActionEntity> entities, PlayerId owner,
                             Function<SemanticActionEntity, String> labels) {
        if (entities == null || entities.isEmpty()) return Snapshot.EMPTY;
        final Function<SemanticActionEntity, String> resolve = labels == null
                ? MinionHudModel::defaultLabel : labels;
        final List<Host> hosts = new ArrayList<>();
        for (SemanticActionEntity e : entities) {
            if (e == null || e.hostileToPlayer || e.life <= 0
                    || (owner != null && !owner.equals(e.sourcePlayerId))) continue;
            final boolean minion = (e.semanticMinion || e.companionHud) && e.summonMaxShape > 0.0;
            if (!minion && !e.companionHud) continue;
            final String label = e.companionHud ? e.companionLabel : resolve.apply(e);
            hosts.add(new Host(label == null || label.isBlank() ? "Host" : label,
                    minion ? e.summonShape / Math.max(1.0, e.summonMaxShape) : -1.0,
                    e.worldObjectAwakened
                            ? e.worldObjectAwakenRemaining / (double) Math.max(1, e.worldObjectAwakenMax)
                            : e.life / (double) Math.max(1, e.maxLife),
                    e.targetTurret && e.tickInterval > 0
                            ? 1.0 - (double) e.tickTimer / e.tickInterval : -1.0,
                    !e.companionHud));
        }
        return snapshotHosts(hosts);
    }

    static Snapshot snapshotHosts(List<Host> hosts) {
        if (hosts == null || hosts.isEmpty()) return Snapshot.EMPTY;
        final Map<String, MutableGroup> grouped = new LinkedHashMap<>();
        int total = 0, ordinal = 0;
        for (Host host : hosts) {
            if (host == null) continue;
            final String key = host.label() == null || host.label().isBlank()
                    ? "Host" : host.label();
            grouped.computeIfAbsent(
                    host.aggregate() ? key : key + "\u0000" + ordinal,
                    ignored -> new MutableGroup(key)).add(host);
            total++;
            ordinal++;
        }
        if (total == 0) return Snapshot.EMPTY;
        final List<Group> groups = new ArrayList<>(grouped.size());
        for (MutableGroup group : grouped.values()) groups.add(group.freeze());
        groups.sort(Comparator.comparingDouble(Group::durationRatio)
                .thenComparing(Group::label));
        return new Snapshot(total, List.copyOf(groups));
    }

    static String tooltip(Snapshot snapshot) {
        if (snapshot == null || snapshot.totalHosts() <= 0) return null;
        final StringBuilder text = new StringBuilder("Active Hosts: ").append(snapshot.totalHosts());
        for (Group group : snapshot.groups()) {
            text.append('\n').append(group.label());
            if (group.count() > 1) text.append(" x").append(group.count());
            if (group.shapeRatio() >= 0.0)
                text.append(" \u00b7 Shape ").append(percent(group.shapeRatio()));
            text.append(" \u00b7 Duration ").append(percent(group.durationRatio()));
            if (group.cooldownRatio() >= 0.0)
                text.append(" \u00b7 Charge ").append(percent(group.cooldownRatio()));
        }
        return text.toString();
    }

    private static String defaultLabel(SemanticActionEntity entity) {
        return entity == null ? "Host" : entity.minionLabel;
    }

    private static int percent(double ratio) {
        return (int) Math.round(Math.max(0.0, Math.min(1.0, ratio)) * 100.0);
    }

    private static final class MutableGroup {
        private final String label;
        private int count;
        private double minimumShapeRatio = Double.NaN;
        private double minimumDurationRatio = 1.0;
        private double minimumCooldownRatio = Double.NaN;
        MutableGroup(String label) { this.label = label; }
        void add(Host host) {
            count++;
            if (host.shapeRatio() >= 0.0) {
                minimumShapeRatio = Double.isNaN(minimumShapeRatio)
                        ? host.shapeRatio()
                        : Math.min(minimumShapeRatio, host.shapeRatio());
            }
            minimumDurationRatio = Math.min(minimumDurationRatio, host.durationRatio());
            if (host.cooldownRatio() >= 0.0) {
                minimumCooldownRatio = Double.isNaN(minimumCooldownRatio)
                        ? host.cooldownRatio()
                        : Math.min(minimumCooldownRatio, host.cooldownRatio());
            }
        }
        Group freeze() {
            return new Group(label, count,
                    Double.isNaN(minimumShapeRatio) ? -1.0 : minimumShapeRatio,
                    minimumDurationRatio,
                    Double.isNaN(minimumCooldownRatio) ? -1.0 : minimumCooldownRatio);
        }
    }
}

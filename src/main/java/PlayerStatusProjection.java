/*
 * Turns player buffs and debuffs into HUD_STATE entries of a world snapshot, and rebuilds them
 * from those entries. buff and debuff both go through snapshot, which builds a fixed entity id
 * from the owner and a slot index and packs the frame counts, colour, effect ordinal and intensity
 * into presentation fields. buffs, debuffs and partyStatuses keep only entries of type
 * "PLAYER_STATUS" and then read the same fields back. The readers take the effect ordinal from
 * width and the intensity from depth, so a change on the writing side must be matched on both
 * reading paths.
 */
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.EntityId;
import dev.branolio.simulation.PlayerId;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PlayerStatusProjection {
    /**
     * Entity ids are ENTITY_BASE + player * 256 + index. For example, player 3 at buff index 2
     * gets ENTITY_BASE + 770. Buff indexes must stay below 128, or they collide with debuff slots.
     */
    private static final long ENTITY_BASE = 9_720_000_000_000_000L;

    /**
     * Per-player status lists produced by partyStatuses; a player appears only if at least one
     * matching entry was found.
     */
    record PartyStatuses(Map<PlayerId, List<HudBuffIcon>> buffs,
                         Map<PlayerId, List<PlayerStatusEffectService.ActiveEffect>> debuffs) {}

    private PlayerStatusProjection() {}

    /**
     * Intensity is scaled by 1000 and rounded to fit an integer field. For example, 0.7504 becomes
     * 750, and the readers turn it back into 0.75.
     */
    static DynamicWorldSnapshot.EntityState buff(PlayerRuntimeState state, int index, HudBuffIcon icon) {
        return snapshot(state.id, index, icon.id, icon.sourceId, icon.label, "BUFF", icon.fill,
                icon.remainingFrames, icon.maxFrames, icon.worldEffect.ordinal(),
                (int) Math.round(icon.worldIntensity * 1000.0));
    }

    /**
     * Debuffs are offset by 128 so they never share an entity id with a buff at the same index.
     * Intensity is always 0 for debuffs.
     */
    static DynamicWorldSnapshot.EntityState debuff(
            PlayerRuntimeState state, int index, PlayerStatusEffectService.ActiveEffect effect) {
        PlayerStatusEffectService.Descriptor descriptor = effect.descriptor();
        // The icon id fills both the icon and source fields, and debuffs later try it first to
        // find the descriptor.
        String iconId = PlayerStatusEffectService.iconId(descriptor.effect());
        return snapshot(state.id, 128 + index, iconId, iconId, descriptor.hudLabel(), "DEBUFF",
                descriptor.color(), effect.remainingFrames(), effect.maxFrames(),
                descriptor.effect().ordinal(), 0);
    }

    private static DynamicWorldSnapshot.EntityState snapshot(
            PlayerId id, int index, String iconId, String sourceId, String label, String role,
            java.awt.Color color, int remaining, int maximum, int effectOrdinal, int intensity) {
        // Negative remaining becomes 0. maxLife is never below 1 or below life: remaining 50 with
        // maximum 0 gives 50/50, and remaining -5 with maximum 0 gives 0/1.
        int life = Math.max(0, remaining);
        int maxLife = Math.max(1, Math.max(life, maximum));
        // Text fields pass through safe, so blank or oversized strings never reach the snapshot.
        // One colour is stored as both the primary and the secondary ARGB.
        DynamicWorldSnapshot.EntityPresentation presentation =
                new DynamicWorldSnapshot.EntityPresentation(safe(iconId, "status.unknown"),
                        safe(label, "?"), "STATUS_ICON", safe(sourceId, "status.unknown"), role,
                        "default", color.getRGB(), color.getRGB(), effectOrdinal, intensity,
                        life, maxLife, 0, -1, -1, 0);
        // Position and motion values are all zero because the entry only carries HUD data. The
        // owner id is stored so the readers can filter by player.
        return new DynamicWorldSnapshot.EntityState(new EntityId(
                ENTITY_BASE + id.value() * 256L + index), DynamicWorldSnapshot.Kind.HUD_STATE,
                "PLAYER_STATUS", id.value(), 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0,
                presentation);
    }

    /**
     * Returns an immutable list of one player's buffs in snapshot order. A null list or id gives
     * an empty list.
     */
    static List<HudBuffIcon> buffs(List<DynamicWorldSnapshot.EntityState> entities, PlayerId id) {
        if (entities == null || id == null) {
            return List.of();
        }
        List<HudBuffIcon> result = new ArrayList<>();
        for (DynamicWorldSnapshot.EntityState state : entities) {
            if (!status(state, id, "BUFF")) {
                continue;
            }
            DynamicWorldSnapshot.EntityPresentation presentation = state.presentation();
            // The stored ordinal is clamped into the WorldEffect range, so a negative value maps
            // to the first effect and an oversized one to the last, rather than throwing.
            int max = Math.max(0, Math.min(
                    HudBuffIcon.WorldEffect.values().length - 1, presentation.width()));
            result.add(new HudBuffIcon(presentation.actionId(), presentation.material(),
                    presentation.componentId(), new java.awt.Color(presentation.primaryArgb(), true),
                    presentation.visualLife(), presentation.visualMaxLife(),
                    HudBuffIcon.WorldEffect.values()[max], presentation.depth() / 1000.0));
        }
        return List.copyOf(result);
    }

    static List<PlayerStatusEffectService.ActiveEffect> debuffs(
            List<DynamicWorldSnapshot.EntityState> entities, PlayerId id) {
        if (entities == null || id == null) {
            return List.of();
        }
        List<PlayerStatusEffectService.ActiveEffect> result = new ArrayList<>();
        for (DynamicWorldSnapshot.EntityState state : entities) {
            if (!status(state, id, "DEBUFF")) {
                continue;
            }
            DynamicWorldSnapshot.EntityPresentation presentation = state.presentation();
            // The icon id is tried first. The ordinal stored in width is used only when that
            // lookup fails and the ordinal lies inside the Effect range. An entry that matches
            // neither is dropped without error.
            PlayerStatusEffectService.Descriptor descriptor =
                    PlayerStatusEffectService.descriptorForIconId(presentation.actionId());
            if (descriptor == null && presentation.width() >= 0
                    && presentation.width() < PlayerStatusEffectService.Effect.values().length) {
                descriptor = PlayerStatusEffectService.descriptor(
                        PlayerStatusEffectService.Effect.values()[presentation.width()]);
            }
            if (descriptor != null) {
                result.add(new PlayerStatusEffectService.ActiveEffect(
                        descriptor, presentation.visualLife(), presentation.visualMaxLife()));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Groups the buffs and debuffs of every player in one pass, using the same decoding as buffs
     * and debuffs. Entries with an owner id of 0 or below, or with any other role, are skipped.
     */
    static PartyStatuses partyStatuses(List<DynamicWorldSnapshot.EntityState> entities) {
        if (entities == null || entities.isEmpty()) {
            return new PartyStatuses(Map.of(), Map.of());
        }
        Map<PlayerId, List<HudBuffIcon>> buffsByPlayer = new LinkedHashMap<>();
        Map<PlayerId, List<PlayerStatusEffectService.ActiveEffect>> debuffsByPlayer = new LinkedHashMap<>();
        for (DynamicWorldSnapshot.EntityState state : entities) {
            if (state.kind() != DynamicWorldSnapshot.Kind.HUD_STATE
                    || !"PLAYER_STATUS".equals(state.typeId())
                    || state.ownerPlayerId() <= 0L) {
                continue;
            }
            PlayerId id = new PlayerId(state.ownerPlayerId());
            DynamicWorldSnapshot.EntityPresentation presentation = state.presentation();
            if ("BUFF".equals(presentation.visualRole())) {
                int max = Math.max(0, Math.min(HudBuffIcon.WorldEffect.values().length - 1,
                        presentation.width()));
                buffsByPlayer.computeIfAbsent(id, ignored -> new ArrayList<>()).add(new HudBuffIcon(
                        presentation.actionId(), presentation.material(), presentation.componentId(),
                        new java.awt.Color(presentation.primaryArgb(), true),
                        presentation.visualLife(), presentation.visualMaxLife(),
                        HudBuffIcon.WorldEffect.values()[max], presentation.depth() / 1000.0));
            } else if ("DEBUFF".equals(presentation.visualRole())) {
                PlayerStatusEffectService.Descriptor descriptor =
                        PlayerStatusEffectService.descriptorForIconId(presentation.actionId());
                if (descriptor == null && presentation.width() >= 0
                        && presentation.width() < PlayerStatusEffectService.Effect.values().length) {
                    descriptor = PlayerStatusEffectService.descriptor(
                            PlayerStatusEffectService.Effect.values()[presentation.width()]);
                }
                if (descriptor != null) {
                    debuffsByPlayer.computeIfAbsent(id, ignored -> new ArrayList<>()).add(
                            new PlayerStatusEffectService.ActiveEffect(descriptor,
                                    presentation.visualLife(), presentation.visualMaxLife()));
                }
            }
        }
        // The lists are replaced with immutable copies, so neither the maps nor the lists in the
        // returned record can be changed.
        buffsByPlayer.replaceAll((ignored, entries) -> List.copyOf(entries));
        debuffsByPlayer.replaceAll((ignored, entries) -> List.copyOf(entries));
        return new PartyStatuses(Map.copyOf(buffsByPlayer), Map.copyOf(debuffsByPlayer));
    }

    /**
     * Checks kind, type, exact owner and role; an entry must pass all four to count.
     */
    private static boolean status(DynamicWorldSnapshot.EntityState state, PlayerId id, String visualRole) {
        return state.kind() == DynamicWorldSnapshot.Kind.HUD_STATE
                && "PLAYER_STATUS".equals(state.typeId())
                && state.ownerPlayerId() == id.value()
                && visualRole.equals(state.presentation().visualRole());
    }

    /**
     * Null or blank values become the fallback, and anything longer than 96 characters is cut to
     * its first 96.
     */
    private static String safe(String value, String fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        return value.length() <= 96 ? value : value.substring(0, 96);
    }
}

/*
 * An immutable, validated picture of one player's build in a session: bag and stash items, the
 * five equipment slots, actions with socket modifiers, passives, discoveries and up to 32 recent
 * pickup receipts. The canonical constructor turns nulls into empty lists or strings and copies
 * lists into unmodifiable ones. It then rejects bad counts, blank or oversized entries and
 * out-of-order receipts with IllegalArgumentException. Item and text limits are measured in UTF-8
 * bytes, while id limits are measured in characters.
 */
package dev.branolio.simulation;

import java.nio.charset.StandardCharsets;
import java.util.List;

public record PlayerBuildSnapshot(
        long sessionId,
        PlayerId playerId,
        long revision,
        List<String> inventoryItems,
        List<String> stashItems,
        String mapItems,
        List<String> equippedItems,
        String gearMods,
        String craftingMaterials,
        List<ActionState> actions,
        List<String> purchasedPassiveIds,
        String passiveAttunements,
        List<String> discoveredRecipeIds,
        List<String> recoveredShapeFragmentIds,
        List<PickupReceipt> pickups
) {
    public static final int MAX_INVENTORY_ITEMS = 512;
    /**
     * The equipped list must hold exactly this many entries, not at most.
     */
    public static final int EQUIPPED_SLOTS = 5;
    public static final int MAX_ACTIONS = 6;
    public static final int MAX_ACTION_MODIFIERS = 64;
    public static final int MAX_PASSIVES = 1024;
    public static final int MAX_DISCOVERIES = 1024;
    public static final int MAX_ITEM_BYTES = 16 * 1024;
    public static final int MAX_TEXT_BYTES = 256 * 1024;

    /**
     * The same snapshot with no pickup receipts.
     */
    public PlayerBuildSnapshot(
            long sessionId,
            PlayerId playerId,
            long revision,
            List<String> inventoryItems,
            List<String> stashItems,
            String mapItems,
            List<String> equippedItems,
            String gearMods,
            String craftingMaterials,
            List<ActionState> actions,
            List<String> purchasedPassiveIds,
            String passiveAttunements,
            List<String> discoveredRecipeIds,
            List<String> recoveredShapeFragmentIds) {
        this(sessionId, playerId, revision, inventoryItems, stashItems, mapItems, equippedItems, gearMods,
                craftingMaterials, actions, purchasedPassiveIds, passiveAttunements, discoveredRecipeIds,
                recoveredShapeFragmentIds, List.of());
    }

    /**
     * Copies the modifier list, turning null into empty. The action id must be non-blank and at
     * most 64 chars. Opened sockets must be 0 to 64. There may be at most 64 modifiers, each
     * between -1 and 255.
     */
    public record ActionState(String actionId, int openedSockets, List<Integer> socketModifiers) {
        public ActionState {
            socketModifiers = socketModifiers == null ? List.of() : List.copyOf(socketModifiers);
            if (actionId == null || actionId.isBlank() || actionId.length() > 64 || openedSockets < 0
                    || openedSockets > 64 || socketModifiers.size() > 64
                    || socketModifiers.stream().anyMatch(id -> id == null
                    || id.intValue() < -1 || id.intValue() > 255)) {
                throw new IllegalArgumentException("invalid owner action state");
            }
        }
    }

    /**
     * A receipt needs a positive sequence, a non-blank label of at most 512 chars, and a positive
     * count.
     */
    public record PickupReceipt(long sequence, String label, int count) {
        public PickupReceipt {
            if (sequence <= 0 || label == null || label.isBlank() || label.length() > 512 || count <= 0) {
                throw new IllegalArgumentException("invalid pickup receipt");
            }
        }
    }

    public PlayerBuildSnapshot {
        // Receipts are checked first. There may be at most 32, and their sequences must strictly
        // increase. For example, 3, 5, 5 fails at the second 5, and 7, 4 fails at 4.
        pickups = pickups == null ? List.of() : List.copyOf(pickups);
        if (pickups.size() > 32) throw new IllegalArgumentException("too many pickup receipts");
        long previous = 0;
        for (var receipt : pickups) {
            if (receipt.sequence() <= previous) throw new IllegalArgumentException("unordered pickup receipts");
            previous = receipt.sequence();
        }
        // Each list is copied, so later changes to the caller's list do not reach the snapshot.
        inventoryItems = inventoryItems == null ? List.of() : List.copyOf(inventoryItems);
        stashItems = stashItems == null ? List.of() : List.copyOf(stashItems);
        mapItems = mapItems == null ? "" : mapItems;
        equippedItems = equippedItems == null ? List.of() : List.copyOf(equippedItems);
        actions = actions == null ? List.of() : List.copyOf(actions);
        purchasedPassiveIds = purchasedPassiveIds == null ? List.of() : List.copyOf(purchasedPassiveIds);
        gearMods = gearMods == null ? "" : gearMods;
        craftingMaterials = craftingMaterials == null ? "" : craftingMaterials;
        passiveAttunements = passiveAttunements == null ? "" : passiveAttunements;
        discoveredRecipeIds = discoveredRecipeIds == null ? List.of() : List.copyOf(discoveredRecipeIds);
        recoveredShapeFragmentIds = recoveredShapeFragmentIds == null
                ? List.of() : List.copyOf(recoveredShapeFragmentIds);
        // After normalization every field is non-null, so these checks can call size and stream
        // safely. Any single failure rejects the whole snapshot.
        if (sessionId <= 0 || playerId == null || revision < 0
                || inventoryItems.size() > MAX_INVENTORY_ITEMS
                || stashItems.size() > MAX_INVENTORY_ITEMS
                || equippedItems.size() != EQUIPPED_SLOTS
                || actions.size() > MAX_ACTIONS
                || purchasedPassiveIds.size() > MAX_PASSIVES
                || discoveredRecipeIds.size() > MAX_DISCOVERIES
                || recoveredShapeFragmentIds.size() > MAX_DISCOVERIES
                || inventoryItems.stream().anyMatch(PlayerBuildSnapshot::invalidItem)
                || stashItems.stream().anyMatch(PlayerBuildSnapshot::invalidItem)
                || equippedItems.stream().anyMatch(PlayerBuildSnapshot::invalidEquipped)
                || utf8Length(mapItems) > MAX_TEXT_BYTES
                || utf8Length(gearMods) > MAX_TEXT_BYTES
                || utf8Length(craftingMaterials) > MAX_TEXT_BYTES
                || utf8Length(passiveAttunements) > MAX_TEXT_BYTES
                || purchasedPassiveIds.stream().anyMatch(PlayerBuildSnapshot::invalidId)
                || discoveredRecipeIds.stream().anyMatch(PlayerBuildSnapshot::invalidId)
                || recoveredShapeFragmentIds.stream().anyMatch(PlayerBuildSnapshot::invalidId)) {
            throw new IllegalArgumentException("invalid player build snapshot");
        }
    }

    /**
     * Bag and stash items must be non-blank and at most 16 KiB when encoded as UTF-8.
     */
    private static boolean invalidItem(String value) {
        return value == null || value.isBlank() || utf8Length(value) > MAX_ITEM_BYTES;
    }

    private static boolean invalidEquipped(String value) {
        // Unlike bag items, blank entries are accepted here; only size is bounded.
        return value == null || utf8Length(value) > MAX_ITEM_BYTES;
    }

    /**
     * Ids are limited to 96 UTF-16 chars, not bytes.
     */
    private static boolean invalidId(String value) {
        return value == null || value.isBlank() || value.length() > 96;
    }

    /**
     * Counts encoded bytes, not chars. For example, "é" is one char but two bytes, so multi-byte
     * text reaches the byte limits before the char count would suggest.
     */
    private static int utf8Length(String value) {
        return value.getBytes(StandardCharsets.UTF_8).length;
    }
}

/*
 * Converts save-game state to and from delimited text and back: gear items, gear mod stacks, map
 * item stacks, int arrays, string sets, shape fragment sets and signal hunt flags. Lists put ';'
 * between entries, put '|' between fields within an entry, and use ',' in the simpler collections.
 * Free text goes through URL-safe Base64, whose alphabet contains none of these separators.
 * Readers are lenient: entries that fail to parse are dropped, bad numbers fall back to defaults,
 * and shorter older layouts are accepted, with missing gear data defaulted or migrated. Gear
 * fields are purely positional, so serializeGear and deserializeGear must be changed together.
 */
import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;

final class SaveGameCodec {
    /**
     * Private constructor, because every member is static and the class is never instantiated.
     */
    private SaveGameCodec() {
    }

    /**
     * Integer.parseInt throws NumberFormatException for null, empty or non-numeric text, so each
     * of those yields the fallback.
     */
    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * A null item becomes "", which deserializeGear reads back as null, so an empty slot survives
     * a round trip.
     */
    static String serializeGearItem(GearItem item) {
        return item == null ? "" : serializeGear(item);
    }

    /**
     * Entries are joined with ';'. The list must hold no null elements, because serializeGear
     * dereferences the item. An empty list gives "".
     */
    static String serializeGearList(List<GearItem> items) {
        StringBuilder builder = new StringBuilder();
        for (GearItem item : items) {
            if (builder.length() > 0) {
                builder.append(";");
            }
            builder.append(serializeGear(item));
        }
        return builder.toString();
    }

    /**
     * Entries that deserializeGear rejects come back as null and are skipped, so the result can be
     * shorter than the number of entries. split drops trailing empty strings, so a trailing ';'
     * adds nothing.
     */
    static List<GearItem> deserializeGearList(String text) {
        List<GearItem> items = new ArrayList<>();
        if (text == null || text.isBlank()) {
            return items;
        }
        for (String entry : text.split(";")) {
            GearItem item = deserializeGear(entry);
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Same mapping as serializeGearItem: a null item becomes the empty string.
     */
    static String serializeNullableGear(GearItem item) {
        return item == null ? "" : serializeGear(item);
    }

    /**
     * Reads the positional layout written by serializeGear. Fields 0–48 are required, and anything
     * past them is optional with defaults. The full layout has 79 fields: 49 is the peripheral
     * slot, 50–51 the sealed flags, 52–71 colour channels, 72 the core shape, 73–76 runtime
     * metadata, 77 the dye lattice and 78 the lattice slot.
     */
    static GearItem deserializeGear(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        // The -1 limit keeps trailing empty fields, so an empty final field still counts toward
        // the length. Without it, a record ending in an empty field would look shorter and could
        // fall below the 49-field minimum.
        String[] parts = text.split("\\|", -1);
        // Fewer than 49 fields means the required indices 0–48 cannot all be read, so the record
        // is rejected rather than throwing ArrayIndexOutOfBounds.
        if (parts.length < 49) {
            return null;
        }
        try {
            // An unknown type name makes valueOf throw IllegalArgumentException, which the catch
            // at the end turns into a null result.
            GearType type = GearType.valueOf(parts[1]);
            // Each optional trailing field is read only when the split produced it; otherwise ""
            // selects the default (no slot, not sealed).
            PeripheralSlot peripheralSlot = deserializePeripheralSlot(type, parts.length > 49 ? parts[49] : "");
            boolean prefixSealed = parseBoolean(parts.length > 50 ? parts[50] : "", false);
            boolean suffixSealed = parseBoolean(parts.length > 51 ? parts[51] : "", false);
            // Start of the fields appended after the original 52-field layout.
            int extendedOffset = 52;
            // Index 72 (52 + 20) holds the core shape and follows the twenty colour-channel fields
            // at 52–71.
            CoreShape coreShape = deserializeCoreShape(type, parts.length > extendedOffset + 20 ? parts[extendedOffset + 20] : "");
            // Arguments come in five stat groups: total, base, prefix, suffix and etched. Each
            // group takes four colour channels (red, green, blue, yellow) from the extended
            // region, then its stats from the original region. For example, the base group takes
            // channels 56–59 and stats 19–26. The etched group has six stats (43–48) instead of
            // eight, because it has no skill-point fields. Field 9 is decoded twice: once as the
            // etched affix, and once together with 10 to build the normalized etched effect.
            GearItem item = new GearItem(
                    dec(parts[0]),
                    type,
                    coreShape,
                    peripheralSlot,
                    Rarity.valueOf(parts[2]),
                    new Color(Integer.parseInt(parts[3]), true),
                    dec(parts[4]),
                    dec(parts[5]),
                    dec(parts[6]),
                    dec(parts[7]),
                    prefixSealed,
                    suffixSealed,
                    parseInt(parts[8], 1),
                    decNullable(parts[9]),
                    GearAffixService.normalizedEtchedEffect(decNullable(parts[9]), decNullable(parts[10])),
                    parseInt(parts, extendedOffset, 0),
                    parseInt(parts, extendedOffset + 1, 0),
                    parseInt(parts, extendedOffset + 2, 0),
                    parseInt(parts, extendedOffset + 3, 0),
                    parseInt(parts[11], 0),
                    parseInt(parts[12], 0),
                    parseInt(parts[13], 0),
                    parseInt(parts[14], 0),
                    parseInt(parts[15], 0),
                    parseInt(parts[16], 0),
                    parseDouble(parts[17], 0),
                    parseDouble(parts[18], 0),
                    parseInt(parts, extendedOffset + 4, 0),
                    parseInt(parts, extendedOffset + 5, 0),
                    parseInt(parts, extendedOffset + 6, 0),
                    parseInt(parts, extendedOffset + 7, 0),
                    parseInt(parts[19], 0),
                    parseInt(parts[20], 0),
                    parseInt(parts[21], 0),
                    parseInt(parts[22], 0),
                    parseInt(parts[23], 0),
                    parseInt(parts[24], 0),
                    parseDouble(parts[25], 0),
                    parseDouble(parts[26], 0),
                    parseInt(parts, extendedOffset + 8, 0),
                    parseInt(parts, extendedOffset + 9, 0),
                    parseInt(parts, extendedOffset + 10, 0),
                    parseInt(parts, extendedOffset + 11, 0),
                    parseInt(parts[27], 0),
                    parseInt(parts[28], 0),
                    parseInt(parts[29], 0),
                    parseInt(parts[30], 0),
                    parseInt(parts[31], 0),
                    parseInt(parts[32], 0),
                    parseDouble(parts[33], 0),
                    parseDouble(parts[34], 0),
                    parseInt(parts, extendedOffset + 12, 0),
                    parseInt(parts, extendedOffset + 13, 0),
                    parseInt(parts, extendedOffset + 14, 0),
                    parseInt(parts, extendedOffset + 15, 0),
                    parseInt(parts[35], 0),
                    parseInt(parts[36], 0),
                    parseInt(parts[37], 0),
                    parseInt(parts[38], 0),
                    parseInt(parts[39], 0),
                    parseInt(parts[40], 0),
                    parseDouble(parts[41], 0),
                    parseDouble(parts[42], 0),
                    parseInt(parts, extendedOffset + 16, 0),
                    parseInt(parts, extendedOffset + 17, 0),
                    parseInt(parts, extendedOffset + 18, 0),
                    parseInt(parts, extendedOffset + 19, 0),
                    parseInt(parts[43], 0),
                    parseInt(parts[44], 0),
                    parseInt(parts[45], 0),
                    parseInt(parts[46], 0),
                    parseDouble(parts[47], 0),
                    parseDouble(parts[48], 0)
            );
            // Metadata is restored only when all four fields (73–76) exist. Otherwise base gets
            // EMPTY, and prefix, suffix and etched metadata are migrated from the legacy effect
            // text in fields 6, 7 and the normalized etched effect.
            boolean hasRuntimeMetadata = parts.length > extendedOffset + 24;
            item.initializeRuntimeMetadata(
                    hasRuntimeMetadata
                            ? GearRuntimeMetadata.decode(dec(parts[extendedOffset + 21]))
                            : GearRuntimeMetadata.EMPTY,
                    hasRuntimeMetadata
                            ? GearRuntimeMetadata.decode(dec(parts[extendedOffset + 22]))
                            : GearRuntimeMetadata.migrateLegacyText(dec(parts[6])),
                    hasRuntimeMetadata
                            ? GearRuntimeMetadata.decode(dec(parts[extendedOffset + 23]))
                            : GearRuntimeMetadata.migrateLegacyText(dec(parts[7])),
                    hasRuntimeMetadata
                            ? GearRuntimeMetadata.decode(dec(parts[extendedOffset + 24]))
                            : GearRuntimeMetadata.migrateLegacyText(GearAffixService.normalizedEtchedEffect(decNullable(parts[9]), decNullable(parts[10])))
            );
            // The dye lattice sits at index 77 and defaults to EMPTY for records that predate it.
            item.initializeDyeLattice(parts.length > extendedOffset + 25
                    ? GearDyeLattice.decode(dec(parts[extendedOffset + 25]))
                    : GearDyeLattice.EMPTY);
            // The lattice slot at index 78 defaults to -1 when absent or unparsable.
            item.setLatticeSlot(parseInt(parts, extendedOffset + 26, -1));
            return item;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Each stack is written as type|rarity|count, with stacks joined by ';'.
     */
    static String serializeGearModList(List<GearModStack> mods) {
        StringBuilder builder = new StringBuilder();
        for (GearModStack mod : mods) {
            if (builder.length() > 0) {
                builder.append(";");
            }
            builder.append(mod.type.name()).append("|")
                    .append(mod.rarity.name()).append("|")
                    .append(mod.count);
        }
        return builder.toString();
    }

    /**
     * Only entries with exactly three fields are accepted. The stored rarity in field 1 is ignored
     * and replaced with GearModStack.CANONICAL_RARITY, and the count is raised to at least 1. For
     * example, "RED_ETCHING|X|0" becomes RED_DYE with count 1.
     */
    static List<GearModStack> deserializeGearMods(String text) {
        List<GearModStack> mods = new ArrayList<>();
        if (text == null || text.isBlank()) {
            return mods;
        }
        for (String entry : text.split(";")) {
            String[] parts = entry.split("\\|", -1);
            if (parts.length != 3) {
                continue;
            }
            try {
                // Legacy type names are remapped; a null result means the type was retired, and
                // the entry is skipped.
                GearModType type = deserializeGearModType(parts[0]);
                if (type == null) {
                    continue;
                }
                GearInventoryService.addMod(mods, type, GearModStack.CANONICAL_RARITY, Math.max(1, parseInt(parts[2], 1)));
            } catch (IllegalArgumentException ignored) {
                // Skip entries that no longer parse.
            }
        }
        return mods;
    }

    /**
     * Writes 19 fields per stack. Index 7 is always 0 and sizeMods goes to index 8, because the
     * reader adds fields 7 and 8 together. For example, sizeMods 3 is written as "0|3" and read
     * back as 0 + 3 = 3. A null biome override is written as "".
     */
    static String serializeMapItemList(List<MapItemStack> items) {
        StringBuilder builder = new StringBuilder();
        for (MapItemStack map : items) {
            if (builder.length() > 0) {
                builder.append(";");
            }
            builder.append(map.type.name()).append("|")
                    .append(map.rarity.name()).append("|")
                    .append(map.count).append("|")
                    .append(map.eliteMods).append("|")
                    .append(map.packMods).append("|")
                    .append(map.rarityMods).append("|")
                    .append(map.hazardMods).append("|")
                    .append(0).append("|")
                    .append(map.sizeMods).append("|")
                    .append(map.clutterMods).append("|")
                    .append(map.tesseraMods).append("|")
                    .append(map.eventMods).append("|")
                    .append(map.minibossMods).append("|")
                    .append(map.baseDepth).append("|")
                    .append(enc(map.destinationName)).append("|")
                    .append(map.biomeOverride == null ? "" : map.biomeOverride.name()).append("|")
                    .append(map.environmentMods).append("|")
                    .append(map.portalTier).append("|")
                    .append(map.freeNodeAttempt ? 1 : 0);
        }
        return builder.toString();
    }

    /**
     * Accepts every layout from 10 to 19 fields and picks a branch by field count. All counts are
     * clamped to zero or more. currentPortalDepth supplies the depth for portals saved without
     * one.
     */
    static List<MapItemStack> deserializeMapItems(String text, int currentPortalDepth) {
        List<MapItemStack> items = new ArrayList<>();
        if (text == null || text.isBlank()) {
            return items;
        }
        for (String entry : text.split(";")) {
            String[] parts = entry.split("\\|", -1);
            // Ten fields is the oldest layout handled; anything shorter is skipped.
            if (parts.length < 10) {
                continue;
            }
            try {
                // Count is at least 1. An unknown rarity or type name throws, and the catch below
                // drops the stack.
                MapItemStack item = new MapItemStack(parseMapItemType(parts[0]), Rarity.valueOf(parts[1]), Math.max(1, parseInt(parts[2], 1)));
                item.eliteMods = Math.max(0, parseInt(parts[3], 0));
                item.packMods = Math.max(0, parseInt(parts[4], 0));
                item.rarityMods = Math.max(0, parseInt(parts[5], 0));
                item.hazardMods = Math.max(0, parseInt(parts[6], 0));
                // 15 or more fields is the current layout. Fields 15–18 (biome, environment,
                // portal tier, free-node flag) are read only when present, so 15-field records
                // keep their defaults.
                if (parts.length >= 15) {
                    item.sizeMods = Math.max(0, parseInt(parts[7], 0)) + Math.max(0, parseInt(parts[8], 0));
                    item.clutterMods = Math.max(0, parseInt(parts[9], 0));
                    item.tesseraMods = Math.max(0, parseInt(parts[10], 0));
                    item.eventMods = Math.max(0, parseInt(parts[11], 0));
                    item.minibossMods = Math.max(0, parseInt(parts[12], 0));
                    item.baseDepth = Math.max(0, parseInt(parts[13], 0));
                    item.destinationName = decNullable(parts[14]);
                    // A blank biome field leaves the override unset, but an unknown biome name
                    // throws and the whole stack is dropped.
                    if (parts.length >= 16 && !parts[15].isBlank()) {
                        item.biomeOverride = MapBiome.valueOf(parts[15]);
                    }
                    if (parts.length >= 17) {
                        item.environmentMods = Math.max(0, parseInt(parts[16], 0));
                    }
                    if (parts.length >= 18) {
                        item.portalTier = Math.max(0, parseInt(parts[17], 0));
                    }
                    if (parts.length >= 19) {
                        item.freeNodeAttempt = parseInt(parts[18], 0) != 0;
                    }
                } else if (parts.length >= 14) {
                    item.sizeMods = Math.max(0, parseInt(parts[7], 0)) + Math.max(0, parseInt(parts[8], 0));
                    item.clutterMods = Math.max(0, parseInt(parts[9], 0));
                    item.tesseraMods = Math.max(0, parseInt(parts[10], 0));
                    item.eventMods = Math.max(0, parseInt(parts[11], 0));
                    item.baseDepth = Math.max(0, parseInt(parts[12], 0));
                    item.destinationName = decNullable(parts[13]);
                } else if (parts.length >= 13) {
                    item.sizeMods = Math.max(0, parseInt(parts[7], 0)) + Math.max(0, parseInt(parts[8], 0));
                    item.clutterMods = Math.max(0, parseInt(parts[9], 0));
                    item.tesseraMods = Math.max(0, parseInt(parts[10], 0));
                    item.baseDepth = Math.max(0, parseInt(parts[11], 0));
                    item.destinationName = decNullable(parts[12]);
                } else if (parts.length >= 12) {
                    item.sizeMods = Math.max(0, parseInt(parts[7], 0)) + Math.max(0, parseInt(parts[8], 0));
                    item.clutterMods = Math.max(0, parseInt(parts[9], 0));
                    item.tesseraMods = Math.max(0, parseInt(parts[10], 0));
                    item.destinationName = decNullable(parts[11]);
                } else if (parts.length >= 11) {
                    item.sizeMods = Math.max(0, parseInt(parts[7], 0)) + Math.max(0, parseInt(parts[8], 0));
                    item.clutterMods = Math.max(0, parseInt(parts[9], 0));
                    item.destinationName = decNullable(parts[10]);
                } else {
                    item.sizeMods = Math.max(0, parseInt(parts[7], 0));
                    item.clutterMods = Math.max(0, parseInt(parts[8], 0));
                    item.destinationName = decNullable(parts[9]);
                }
                // A portal saved without a depth inherits currentPortalDepth.
                if (item.type == MapItemType.PORTAL && item.baseDepth <= 0) {
                    item.baseDepth = currentPortalDepth;
                }
                // A missing tier is derived from the depth that was just resolved, so this step
                // must come after the depth fallback above.
                if (item.type == MapItemType.PORTAL && item.portalTier <= 0) {
                    item.portalTier = PortalService.tierForDepth(item.baseDepth);
                }
                // This runs after the tier is derived. For example, a portal with no destination,
                // depth 0 and currentPortalDepth 5 gets baseDepth 5, tier tierForDepth(5), and
                // then baseDepth 0 with the tier kept.
                if (item.type == MapItemType.PORTAL && item.destinationName == null) {
                    item.baseDepth = 0;
                    item.freeNodeAttempt = false;
                }
                // A modifier stack is merged into the first earlier stack of the same type: only
                // its count is added, and its other fields are discarded. Non-modifier stacks are
                // always appended separately.
                if (PortalService.isModifier(item.type)) {
                    MapItemStack merged = null;
                    for (MapItemStack existing : items) {
                        if (existing.type == item.type && PortalService.isModifier(existing.type)) {
                            merged = existing;
                            break;
                        }
                    }
                    if (merged == null) {
                        items.add(item);
                    } else {
                        merged.count += item.count;
                    }
                    continue;
                }
                items.add(item);
            } catch (IllegalArgumentException ignored) {
                // Skip stacks that no longer parse.
            }
        }
        return items;
    }

    /**
     * Maps two legacy names to their current types. Any other unknown name throws
     * IllegalArgumentException, which the caller catches to drop the stack.
     */
    private static MapItemType parseMapItemType(String text) {
        if ("BASE_PORTAL".equals(text)) {
            return MapItemType.PORTAL;
        }
        if ("DEPTH_MOD".equals(text)) {
            return MapItemType.SIZE_MOD;
        }
        return MapItemType.valueOf(text);
    }

    /**
     * Comma-separated values in index order; an empty array gives "".
     */
    static String serializeIntArray(int[] values) {
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < values.length; index++) {
            if (index > 0) {
                builder.append(",");
            }
            builder.append(values[index]);
        }
        return builder.toString();
    }

    /**
     * Fills the caller's array in place, writing only the first min(target.length, parts.length)
     * slots and leaving the rest unchanged. Values are clamped to zero or more. For example,
     * "4,-2,x" into a length-5 array sets [4, 0, 0] and keeps slots 3 and 4. Null or blank text
     * changes nothing.
     */
    static void restoreIntArray(String text, int[] target) {
        if (text == null || text.isBlank()) {
            return;
        }
        String[] parts = text.split(",");
        for (int index = 0; index < target.length && index < parts.length; index++) {
            target[index] = Math.max(0, parseInt(parts[index], 0));
        }
    }

    /**
     * Null and blank values are skipped and the rest are trimmed. Output order follows the set's
     * own iteration order.
     */
    static String serializeStringSet(Set<String> values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (value == null || value.isBlank()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append(value.trim());
        }
        return builder.toString();
    }

    /**
     * Walks the enum in declaration order rather than the set's order, so the same fragments
     * always produce the same text.
     */
    static String serializeShapeFragments(Set<ShapeFragmentDef> shapeFragments) {
        StringBuilder builder = new StringBuilder();
        for (ShapeFragmentDef fragment : ShapeFragmentDef.values()) {
            if (!shapeFragments.contains(fragment)) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append(fragment.name());
        }
        return builder.toString();
    }

    /**
     * The target is cleared first, so it ends up holding only the fragments named in the text.
     * Unknown names are skipped. Returns true only if at least one known fragment was restored,
     * and false for null or blank text.
     */
    static boolean restoreShapeFragments(String text, Set<ShapeFragmentDef> target) {
        target.clear();
        if (text == null || text.isBlank()) {
            return false;
        }
        for (String entry : text.split(",")) {
            try {
                target.add(ShapeFragmentDef.valueOf(entry.trim()));
            } catch (IllegalArgumentException ignored) {
                // Ignore unknown fragment names.
            }
        }
        return !target.isEmpty();
    }

    /**
     * Only hunts that are discovered or defeated are written, each as id:flags. The flags are 'd'
     * or '-' followed by 'x' or '-', so "h1:-x" is defeated but not discovered.
     */
    static String serializeSignalHunts(List<SignalHunt> hunts) {
        StringBuilder builder = new StringBuilder();
        for (SignalHunt hunt : hunts) {
            if (!hunt.discovered && !hunt.defeated) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append(hunt.id)
                    .append(":")
                    .append(hunt.discovered ? "d" : "-")
                    .append(hunt.defeated ? "x" : "-");
        }
        return builder.toString();
    }

    /**
     * Every hunt is reset first, so hunts missing from the text end up with both flags false.
     */
    static void restoreSignalHunts(String text, List<SignalHunt> hunts) {
        for (SignalHunt hunt : hunts) {
            hunt.discovered = false;
            hunt.defeated = false;
        }
        if (text == null || text.isBlank()) {
            return;
        }
        for (String entry : text.split(",")) {
            // Entries without exactly one ':' are skipped.
            String[] parts = entry.split(":");
            if (parts.length != 2) {
                continue;
            }
            // There is no break, so every hunt with a matching id gets the flags. Ids that match
            // no hunt are ignored.
            for (SignalHunt hunt : hunts) {
                if (!hunt.id.equals(parts[0])) {
                    continue;
                }
                hunt.discovered = parts[1].contains("d");
                hunt.defeated = parts[1].contains("x");
            }
        }
    }

    /**
     * Writes 79 fields in exactly the order deserializeGear reads them. The item must be non-null.
     * Nullable enums (peripheral slot, core shape) become "", and text and metadata go through enc
     * so they cannot contain '|' or ';'.
     */
    private static String serializeGear(GearItem item) {
        return String.join("|",
                enc(item.name),
                item.type.name(),
                item.rarity.name(),
                String.valueOf(item.color.getRGB()),
                enc(item.prefix),
                enc(item.suffix),
                enc(item.prefixEffect),
                enc(item.suffixEffect),
                String.valueOf(item.itemLevel),
                enc(item.etchedAffix),
                enc(GearAffixService.normalizedEtchedEffect(item.etchedAffix, item.etchedEffect)),
                String.valueOf(item.maxShape),
                String.valueOf(item.maxColor),
                String.valueOf(item.physical),
                String.valueOf(item.magic),
                String.valueOf(item.skillPoints),
                String.valueOf(item.activeSkillPoints),
                String.valueOf(item.cooldownReduction),
                String.valueOf(item.movementSpeed),
                String.valueOf(item.baseMaxShape),
                String.valueOf(item.baseMaxColor),
                String.valueOf(item.basePhysical),
                String.valueOf(item.baseMagic),
                String.valueOf(item.baseSkillPoints),
                String.valueOf(item.baseActiveSkillPoints),
                String.valueOf(item.baseCooldownReduction),
                String.valueOf(item.baseMovementSpeed),
                String.valueOf(item.prefixMaxShape),
                String.valueOf(item.prefixMaxColor),
                String.valueOf(item.prefixPhysical),
                String.valueOf(item.prefixMagic),
                String.valueOf(item.prefixSkillPoints),
                String.valueOf(item.prefixActiveSkillPoints),
                String.valueOf(item.prefixCooldownReduction),
                String.valueOf(item.prefixMovementSpeed),
                String.valueOf(item.suffixMaxShape),
                String.valueOf(item.suffixMaxColor),
                String.valueOf(item.suffixPhysical),
                String.valueOf(item.suffixMagic),
                String.valueOf(item.suffixSkillPoints),
                String.valueOf(item.suffixActiveSkillPoints),
                String.valueOf(item.suffixCooldownReduction),
                String.valueOf(item.suffixMovementSpeed),
                String.valueOf(item.etchedMaxShape),
                String.valueOf(item.etchedMaxColor),
                String.valueOf(item.etchedPhysical),
                String.valueOf(item.etchedMagic),
                String.valueOf(item.etchedCooldownReduction),
                String.valueOf(item.etchedMovementSpeed),
                item.peripheralSlot == null ? "" : item.peripheralSlot.name(),
                String.valueOf(item.prefixSealed),
                String.valueOf(item.suffixSealed),
                String.valueOf(item.red),
                String.valueOf(item.green),
                String.valueOf(item.blue),
                String.valueOf(item.yellow),
                String.valueOf(item.baseRed),
                String.valueOf(item.baseGreen),
                String.valueOf(item.baseBlue),
                String.valueOf(item.baseYellow),
                String.valueOf(item.prefixRed),
                String.valueOf(item.prefixGreen),
                String.valueOf(item.prefixBlue),
                String.valueOf(item.prefixYellow),
                String.valueOf(item.suffixRed),
                String.valueOf(item.suffixGreen),
                String.valueOf(item.suffixBlue),
                String.valueOf(item.suffixYellow),
                String.valueOf(item.etchedRed),
                String.valueOf(item.etchedGreen),
                String.valueOf(item.etchedBlue),
                String.valueOf(item.etchedYellow),
                item.coreShape == null ? "" : item.coreShape.name(),
                enc(item.baseRuntimeMetadata().encode()),
                enc(item.prefixRuntimeMetadata().encode()),
                enc(item.suffixRuntimeMetadata().encode()),
                enc(item.etchedRuntimeMetadata().encode()),
                enc(item.dyeLattice().encode()),
                String.valueOf(item.latticeSlot())
        );
    }

    /**
     * Non-core gear always gets null. Core gear with a blank or unknown shape falls back to CIRCLE
     * instead of failing the item.
     */
    private static CoreShape deserializeCoreShape(GearType type, String raw) {
        if (type != GearType.CORE || raw == null || raw.isBlank()) {
            return type == GearType.CORE ? CoreShape.CIRCLE : null;
        }
        try {
            return CoreShape.valueOf(raw);
        } catch (IllegalArgumentException ignored) {
            return CoreShape.CIRCLE;
        }
    }

    /**
     * A bounds-checked overload used for optional trailing fields: an index outside the array
     * gives the fallback.
     */
    private static int parseInt(String[] parts, int index, int fallback) {
        return index < 0 || index >= parts.length ? fallback : parseInt(parts[index], fallback);
    }

    /**
     * Renames legacy mod names to current types. BINDING_PRISM maps to null, so the caller drops
     * it, and any other unknown name throws.
     */
    private static GearModType deserializeGearModType(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        if ("RED_ETCHING".equals(raw)) {
            return GearModType.RED_DYE;
        }
        if ("GREEN_SEAL".equals(raw)) {
            return GearModType.GREEN_DYE;
        }
        if ("BLUE_LENS".equals(raw)) {
            return GearModType.BLUE_DYE;
        }
        if ("YELLOW_THREAD".equals(raw)) {
            return GearModType.YELLOW_DYE;
        }
        if ("AFFIX_ALEMBIC".equals(raw)) {
            return GearModType.PRISMATIC_SOLVENT;
        }
        if ("PERMANENT_ETCH".equals(raw)) {
            return GearModType.TANGENT_ETCH;
        }
        if ("BINDING_PRISM".equals(raw)) {
            return null;
        }
        return GearModType.valueOf(raw);
    }

    /**
     * Only peripheral gear keeps a slot. A blank or unknown slot name yields null rather than
     * rejecting the item.
     */
    private static PeripheralSlot deserializePeripheralSlot(GearType type, String raw) {
        if (type != GearType.PERIPHERAL || raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return PeripheralSlot.valueOf(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Null becomes "", the same as an empty string, so the two cannot be told apart after
     * decoding. The URL-safe alphabet without padding never produces '|', ';' or ','.
     */
    private static String enc(String value) {
        if (value == null) {
            return "";
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Text that is not valid Base64 throws IllegalArgumentException, which the deserializers catch
     * to drop the entry.
     */
    private static String dec(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
    }

    /**
     * Null, empty and whitespace-only text all decode to null.
     */
    private static String decNullable(String value) {
        String decoded = dec(value);
        return decoded.isBlank() ? null : decoded;
    }

    /**
     * Unparsable text yields the fallback. "NaN" and "Infinity", which String.valueOf can write,
     * parse back to the same values.
     */
    private static double parseDouble(String value, double fallback) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * A blank field gives the fallback. Otherwise the result is true only for "true" in any letter
     * case, and any other text is false.
     */
    private static boolean parseBoolean(String value, boolean fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        return Boolean.parseBoolean(value);
    }
}

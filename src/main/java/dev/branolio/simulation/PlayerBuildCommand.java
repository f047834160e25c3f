/*
 * An immutable build-change request from one player, stamped with a tick and a sequence number. It
 * is written as one pipe-separated text line and parsed back from one. The two free-text ids are
 * Base64url-encoded, so their content can never add or split fields. encode and decode must agree
 * on the same eleven fields in the same order, starting with the version tag. The constructor
 * enforces the basic rules, so a decoded command passes the same checks as one built directly.
 */
package dev.branolio.simulation;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public record PlayerBuildCommand(
        PlayerId playerId,
        long tick,
        long sequence,
        Kind kind,
        String targetId,
        String secondaryId,
        int primaryIndex,
        int secondaryIndex,
        int tertiaryIndex,
        boolean confirmed
) {
    public enum Kind {
        PASSIVE_PURCHASE,
        PASSIVE_REFUND_BRANCH,
        PASSIVE_REFUND_ALL,
        PASSIVE_PORT_ROUTE,
        ACTION_GLYPH_SOCKET_OPEN,
        ACTION_GLYPH_ETCH,
        ACTION_GLYPH_REMOVE,
        GEAR_EQUIP,
        GEAR_MODIFY_BAG,
        GEAR_MODIFY_EQUIPPED,
        GEAR_UNEQUIP,
        GEAR_MOVE,
        PORTAL_ROUTE_SELECT,
        PORTAL_MODIFIER_APPLY,
        PORTAL_OPEN,
        ACTION_SWAP
    }

    private static final String VERSION = "1";

    /**
     * Sequence must be at least 1 and tick at least 0. Null text ids become empty strings, so
     * encode never reaches a null.
     */
    public PlayerBuildCommand {
        if (playerId == null) throw new IllegalArgumentException("build command player is required");
        if (tick < 0) throw new IllegalArgumentException("build command tick must not be negative");
        if (sequence <= 0) throw new IllegalArgumentException("build command sequence must be positive");
        if (kind == null) throw new IllegalArgumentException("build command kind is required");
        targetId = targetId == null ? "" : targetId;
        secondaryId = secondaryId == null ? "" : secondaryId;
    }

    /**
     * Builds a command with no text ids and tertiaryIndex fixed at -1.
     */
    public static PlayerBuildCommand indexed(
            PlayerId playerId,
            long tick,
            long sequence,
            Kind kind,
            int primaryIndex,
            int secondaryIndex,
            boolean confirmed
    ) {
        return new PlayerBuildCommand(playerId, tick, sequence, kind, "", "", primaryIndex, secondaryIndex, -1, confirmed);
    }

    /**
     * The field order here must match the parts indices read by decode. An empty id encodes to an
     * empty field between two pipes.
     */
    public String encode() {
        return String.join("|",
                VERSION,
                Long.toString(playerId.value()),
                Long.toString(tick),
                Long.toString(sequence),
                kind.name(),
                encodeText(targetId),
                encodeText(secondaryId),
                Integer.toString(primaryIndex),
                Integer.toString(secondaryIndex),
                Integer.toString(tertiaryIndex),
                confirmed ? "1" : "0");
    }

    public static PlayerBuildCommand decode(String encoded) {
        if (encoded == null) throw new IllegalArgumentException("encoded build command is required");
        // A limit of -1 keeps trailing empty fields. A payload ending in a pipe therefore still
        // counts all its parts, and an empty last field is then rejected by the flag check.
        var parts = encoded.split("\\|", -1);
        if (parts.length != 11 || !VERSION.equals(parts[0])) {
            throw new IllegalArgumentException("unsupported build command payload");
        }
        // NumberFormatException, a failed Kind.valueOf, Base64 errors and constructor checks are
        // all IllegalArgumentException. The catch rewraps them under one message and keeps the
        // cause.
        try {
            return new PlayerBuildCommand(
                    new PlayerId(Long.parseLong(parts[1])),
                    Long.parseLong(parts[2]),
                    Long.parseLong(parts[3]),
                    Kind.valueOf(parts[4]),
                    decodeText(parts[5]),
                    decodeText(parts[6]),
                    Integer.parseInt(parts[7]),
                    Integer.parseInt(parts[8]),
                    Integer.parseInt(parts[9]),
                    switch (parts[10]) {
                        case "1" -> true;
                        case "0" -> false;
                        default -> throw new IllegalArgumentException("invalid build confirmation flag");
                    });
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException("invalid build command payload", ex);
        }
    }

    private static String encodeText(String value) {
        // The URL-safe alphabet without padding produces only letters, digits, '-' and '_', never
        // the '|' separator.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    private static String decodeText(String value) {
        return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
    }
}

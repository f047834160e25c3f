/*
 * Keeps the authoritative player roster for one session, keyed by transport connection id in
 * insertion order. The admit method is gated by a shared admission proof, compared by its SHA-256
 * digest. It gives each new player the lowest free player id or, after start, a slot reserved by
 * authorizeReplacement. Each admission issues a fresh 64-hex-digit reconnect token and stores only
 * its digest, so reconnect can later rebind that player to a new connection. The phase moves from
 * OPEN to STARTED through start once every member is ready, and players admitted after that stay
 * staged until activateReadyStagedPlayers promotes them. Methods that read or change the roster or
 * phase synchronize on the lobby instance.
 */
package dev.branolio.simulation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Deterministic authoritative roster with per-connection identity and reconnect proof. */
public final class MultiplayerLobby {
    /**
     * Must be positive; it is echoed in every Admission and must match in a ReconnectHello.
     */
    private final long sessionId;
    /**
     * Must equal the hello's build identity exactly, both on first admission and on reconnect.
     */
    private final String buildIdentity;
    private final String contentIdentity;
    /**
     * Between 1 and 4; it caps the roster size and bounds the ids nextPlayerId hands out.
     */
    private final int maxPlayers;
    /**
     * Lowercase hex SHA-256 of the 16 bytes in the 32-digit admission token; setAdmissionProof
     * replaces it, and the plaintext token is never kept.
     */
    private String admissionTokenDigest;

    /**
     * The start method moves OPEN to STARTED; while CLOSED, validateAdmission refuses every
     * client.
     */
    public enum Phase { OPEN, STARTED, CLOSED }

    /**
     * Public view of a member, without its connection id, profile or token digest.
     */
    public record Participant(
        PlayerId playerId, String displayName, String shapeId, boolean ready, boolean connected) { }

    /**
     * The reconnectToken is plaintext and appears only here; the lobby keeps just its digest. The
     * resumed flag is false on first admission and, on reconnect, true unless the player is still
     * staged.
     */
    public record Admission(
        long sessionId, PlayerId playerId, int maxPlayers, String reconnectToken, boolean resumed) { }

    /**
     * Immutable, so every change to a member replaces its map entry; shapeId stays empty until
     * selectShape succeeds.
     */
    private record Member(
        String connectionId, PlayerId playerId, String profileId, String displayName, String shapeId,
        boolean ready, boolean connected, String tokenDigest
    ) { }

    /**
     * Insertion order is the order participants() reports; reconnect removes and re-inserts an
     * entry, so a reconnected player moves to the end.
     */
    private final Map<String, Member> members = new LinkedHashMap<>();
    /**
     * Ids whose old member entry is kept but disconnected until admit hands the id to a new
     * connection; authorizeReplacement refuses a second distinct id while one is pending.
     */
    private final Set<PlayerId> replacementSlots = new LinkedHashSet<>();
    /** Admitted after the started simulation; present in transport snapshots but not rules. */
    private final Set<PlayerId> stagedPlayers = new LinkedHashSet<>();
    private Phase phase = Phase.OPEN;

    /**
     * Generates a 64-digit token and keeps only its first 32 digits.
     */
    public MultiplayerLobby(long sessionId, String buildIdentity, String contentIdentity, int maxPlayers) {
        // The default proof is 32 random lowercase hex digits, so it passes the same format check
        // as a supplied token; clients are admitted only after setAdmissionProof shares a known proof.
        this(sessionId, buildIdentity, contentIdentity, maxPlayers, issueToken().substring(0, 32));
    }

    /**
     * Throws IllegalArgumentException for a non-positive session id, a blank build or content
     * identity, or a maxPlayers outside 1 to 4, and SecurityException if the admission token is
     * not exactly 32 lowercase hex digits.
     */
    public MultiplayerLobby(
        long sessionId, String buildIdentity, String contentIdentity, int maxPlayers, String admissionToken
    ) {
        if (sessionId <= 0) throw new IllegalArgumentException("session id must be positive");
        this.sessionId = sessionId;
        this.buildIdentity = requireIdentity(buildIdentity, "build");
        this.contentIdentity = requireIdentity(contentIdentity, "content");
        if (maxPlayers < 1 || maxPlayers > 4) throw new IllegalArgumentException("max players must be between 1 and 4");
        this.maxPlayers = maxPlayers;
        this.admissionTokenDigest = digestAdmissionToken(admissionToken);
    }

    /**
     * Only later validateAdmission calls see the new digest; admitted members and their reconnect
     * tokens stay as they are.
     */
    public synchronized void setAdmissionProof(String admissionToken) {
        this.admissionTokenDigest = digestAdmissionToken(admissionToken);
    }

    /**
     * Runs every validateAdmission check first, so a rejected hello leaves the roster untouched.
     * After start with a reserved slot, the new connection inherits that player id; otherwise it
     * gets the lowest free id, e.g. with ids 1 and 3 held and maxPlayers 3 it gets 2.
     */
    public synchronized Admission admit(
        String connection, MultiplayerSessionPacketCodec.ClientHello hello
    ) {
        validateAdmission(hello);
        boolean started = phase == Phase.STARTED;
        // Same condition validateAdmission used, so the full-lobby check and the branch taken here
        // agree.
        boolean replacement = started && !replacementSlots.isEmpty();
        String connectionId = requireIdentity(connection, "connection");
        // One connection id maps to at most one member; a second hello on the same connection
        // fails instead of overwriting.
        if (members.containsKey(connectionId)) {
            throw new IllegalArgumentException("connection is already admitted");
        }
        PlayerId playerId;
        if (replacement) {
            // Takes the earliest reserved id in the set's insertion order.
            playerId = replacementSlots.iterator().next();
            Map.Entry<String, Member> previous = memberEntry(playerId);
            // Dropping the old entry keeps one member per player id and keeps the roster size
            // unchanged, which is why validateAdmission skips the full check for replacements.
            members.remove(previous.getKey());
            replacementSlots.remove(playerId);
        } else {
            playerId = nextPlayerId();
        }
        // The plaintext goes back to the client once; only its digest is stored in the member.
        String token = issueToken();
        // A new member starts with no shape, not ready and connected.
        members.put(connectionId, new Member(connectionId, playerId, hello.profileId(),
            hello.displayName(), "", false, true, digest(token)));
        // Anyone admitted after start, replacements included, is staged and so excluded from
        // isActive until promoted.
        if (started) stagedPlayers.add(playerId);
        return new Admission(sessionId, playerId, maxPlayers, token, false);
    }

    /** Verifies canonical profile ownership and state compatibility without consuming identity. */
    public synchronized void validateAdmission(MultiplayerSessionPacketCodec.ClientHello hello) {
        if (hello == null) throw new IllegalArgumentException("client hello is required");
        boolean replacement = phase == Phase.STARTED && !replacementSlots.isEmpty();
        if (phase == Phase.CLOSED) throw new IllegalStateException("lobby is not accepting players");
        if (!replacement && members.size() >= maxPlayers) throw new IllegalStateException("lobby is full");
        if (!buildIdentity.equals(hello.buildIdentity())) throw new IllegalArgumentException("incompatible build identity");
        if (!contentIdentity.equals(hello.contentIdentity())) {
            throw new IllegalArgumentException("incompatible content identity");
        }
        // Both sides are 64-character digests, so the constant-time comparison covers equal-length
        // inputs.
        if (!constantEquals(admissionTokenDigest, digestAdmissionToken(hello.admissionToken()))) {
            throw new SecurityException("lobby admission proof rejected");
        }
        if (!PlayerIdentityProof.verify(hello.profileId(), hello.publicKey(),
            hello.identityTranscript(), hello.identityProof())) {
            throw new SecurityException("profile identity proof rejected");
        }
        // A profile already on the roster, even a disconnected one, cannot be admitted again;
        // returning players must use reconnect.
        if (members.values().stream().anyMatch(member -> member.profileId().equals(hello.profileId()))) {
            throw new SecurityException("profile is already admitted");
        }
    }

    /**
     * Only a STARTED session accepts reconnects, and only for a known, disconnected player with
     * the same profile and a reconnect token whose digest matches. On success a new token is
     * issued and its digest replaces the old one, so each token works for at most one reconnect.
     */
    public synchronized Admission reconnect(
        String connection, MultiplayerSessionPacketCodec.ReconnectHello hello
    ) {
        if (phase != Phase.STARTED || hello.sessionId() != sessionId) {
            throw new SecurityException("session is not reconnectable");
        }
        if (!buildIdentity.equals(hello.buildIdentity()) || !contentIdentity.equals(hello.contentIdentity())) {
            throw new SecurityException("incompatible reconnect identity");
        }
        // A reserved id cannot be reclaimed even with a valid token, so the pending replacement
        // keeps the slot.
        if (replacementSlots.contains(hello.playerId())) {
            throw new SecurityException("reconnect identity was replaced");
        }
        Map.Entry<String, Member> entry = members.entrySet().stream()
            .filter(candidate -> candidate.getValue().playerId().equals(hello.playerId()))
            .findFirst()
            .orElseThrow(() -> new SecurityException("unknown reconnect player"));
        Member member = entry.getValue();
        // A still-connected player is refused, so a token cannot open a second live connection; a
        // token that is not valid hex becomes a SecurityException inside digest.
        if (member.connected() || !member.profileId().equals(hello.profileId())
            || !constantEquals(member.tokenDigest(), digest(hello.reconnectToken()))) {
            throw new SecurityException("reconnect proof rejected");
        }
        String newConnectionId = requireIdentity(connection, "connection");
        String token = issueToken();
        // Removes the old key first so the previous connection id no longer resolves to this
        // player.
        members.remove(entry.getKey());
        members.put(newConnectionId, new Member(newConnectionId, member.playerId(), member.profileId(),
            member.displayName(), member.shapeId(),
            member.ready(), true, digest(token)));
        return new Admission(sessionId, member.playerId(), maxPlayers, token,
            !stagedPlayers.contains(member.playerId()));
    }

    public synchronized void setReady(
        String connection, PlayerId playerId, boolean ready
    ) {
        // In OPEN any member may change readiness; after start only staged members may, as part of
        // activation.
        Member member = requireMember(connection);
        if (phase != Phase.OPEN && !stagedPlayers.contains(member.playerId())) {
            throw new IllegalStateException("lobby readiness is closed");
        }
        if (!member.playerId().equals(playerId)) {
            throw new SecurityException("player identity is not bound to this connection");
        }
        // Clearing readiness is allowed without a shape; only setting it needs one.
        if (ready && member.shapeId().isBlank()) {
            throw new IllegalStateException("select a shape before readying");
        }
        members.put(member.connectionId(), new Member(member.connectionId(), member.playerId(),
            member.profileId(), member.displayName(), member.shapeId(), ready,
            member.connected(), member.tokenDigest()));
    }

    /**
     * Shape names are case-insensitive and stored uppercase, e.g. "circle" becomes "CIRCLE"; any
     * other name is rejected.
     */
    public synchronized void selectShape(
        String connection, PlayerId playerId, String shapeId
    ) {
        Member member = requireMember(connection);
        if (phase != Phase.OPEN && !stagedPlayers.contains(member.playerId())) {
            throw new IllegalStateException("lobby selection is closed");
        }
        if (!member.playerId().equals(playerId)) {
            throw new SecurityException("player identity is not bound to this connection");
        }
        String shape = requireIdentity(shapeId, "shape").toUpperCase(Locale.ROOT);
        if (!shape.equals("SQUARE") && !shape.equals("CIRCLE") && !shape.equals("TRIANGLE")) {
            throw new IllegalArgumentException("unknown player shape");
        }
        // A new shape clears readiness, so the player must ready again after changing it.
        members.put(member.connectionId(), new Member(member.connectionId(), member.playerId(), member.profileId(),
            member.displayName(), shape, false, member.connected(), member.tokenDigest()));
    }

    /**
     * In OPEN, disconnect removes members, so this checks only players still present; an empty
     * roster cannot start.
     */
    public synchronized boolean canStart() {
        return phase == Phase.OPEN && !members.isEmpty()
            && members.values().stream().allMatch(Member::ready);
    }

    public synchronized void start() {
        // Also refuses a second start, because canStart requires OPEN.
        if (!canStart()) throw new IllegalStateException("every admitted player must be ready");
        phase = Phase.STARTED;
    }

    /** Disconnections before start remove the roster slot; gameplay disconnects remain reclaimable. */
    public synchronized void disconnect(String connection) {
        // A blank id throws, but an unknown connection is ignored in both phases.
        String connectionId = requireIdentity(connection, "connection");
        if (phase == Phase.OPEN) {
            members.remove(connectionId);
        } else {
            Member member = members.get(connectionId);
            if (member != null) {
                // The token digest is kept so the player can later prove ownership through
                // reconnect.
                members.put(connectionId, new Member(connectionId, member.playerId(),
                    member.profileId(), member.displayName(), member.shapeId(),
                    member.ready(), false, member.tokenDigest()));
            }
        }
    }

    /** Permanently removes a disconnected identity from the started roster. */
    public synchronized Participant retireDisconnected(PlayerId playerId) {
        // The removed id becomes free again for nextPlayerId, and any staging or reservation for
        // it is dropped.
        if (phase != Phase.STARTED) throw new IllegalStateException("roster retirement requires a started session");
        Map.Entry<String, Member> entry = members.entrySet().stream()
            .filter(candidate -> candidate.getValue().playerId().equals(playerId))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("unknown roster player"));
        Member member = entry.getValue();
        // Only a disconnected player can be retired; disconnect or authorizeReplacement must come
        // first.
        if (member.connected()) throw new IllegalStateException("connected players cannot be retired");
        members.remove(entry.getKey());
        replacementSlots.remove(playerId);
        stagedPlayers.remove(playerId);
        return new Participant(member.playerId(), member.displayName(), member.shapeId(), member.ready(), false);
    }

    /** Marks an identity disconnected and reserves it for the next admitted replacement. */
    public synchronized Participant authorizeReplacement(PlayerId playerId) {
        // Calling again for the id already reserved passes the check and changes nothing further.
        if (phase != Phase.STARTED) throw new IllegalStateException("player replacement requires a started session");
        Map.Entry<String, Member> entry = memberEntry(playerId);
        Member member = entry.getValue();
        if (!replacementSlots.isEmpty() && !replacementSlots.contains(playerId)) {
            throw new IllegalStateException("another player replacement is already awaiting admission");
        }
        // A connected member is marked disconnected but keeps its connection entry until admit
        // removes it.
        if (member.connected()) {
            members.put(entry.getKey(), new Member(member.connectionId(), member.playerId(), member.profileId(),
                member.displayName(), member.shapeId(), member.ready(), false, member.tokenDigest()));
        }
        // Unstaged here, but admit stages the replacement player again.
        stagedPlayers.remove(playerId);
        replacementSlots.add(playerId);
        return new Participant(member.playerId(), member.displayName(), member.shapeId(), member.ready(), false);
    }

    /**
     * Throws IllegalArgumentException for a null or unknown player id.
     */
    public synchronized String profileId(PlayerId playerId) { return memberEntry(playerId).getValue().profileId(); }

    /**
     * Snapshot in roster insertion order, returned as an unmodifiable list so later roster changes
     * do not show through.
     */
    public synchronized List<Participant> participants() {
        List<Participant> snapshot = new ArrayList<>(members.size());
        for (Member member : members.values()) {
            snapshot.add(new Participant(member.playerId(), member.displayName(), member.shapeId(),
                member.ready(), member.connected()));
        }
        return List.copyOf(snapshot);
    }

    /** The rules roster: participants that are neither staged nor awaiting replacement. */
    public synchronized List<Participant> activeParticipants() {
        return participants().stream().filter(participant -> isActive(participant.playerId())).toList();
    }

    /**
     * A null id is reported inactive instead of throwing.
     */
    public synchronized boolean isActive(PlayerId playerId) {
        return playerId != null && !stagedPlayers.contains(playerId) && !replacementSlots.contains(playerId)
            && members.values().stream().anyMatch(member -> member.playerId().equals(playerId));
    }

    /** Promotes every connected staged player that is ready with a selected shape. */
    public synchronized List<Participant> activateReadyStagedPlayers() {
        if (phase != Phase.STARTED) return List.of();
        List<Participant> ready = participants().stream()
            .filter(participant -> stagedPlayers.contains(participant.playerId())
                && participant.connected() && participant.ready() && !participant.shapeId().isBlank())
            .toList();
        ready.forEach(participant -> stagedPlayers.remove(participant.playerId()));
        return ready;
    }

    public synchronized Phase phase() { return phase; }
    public long sessionId() { return sessionId; }

    /**
     * An unknown connection is reported as SecurityException, since its requests carry no admitted
     * identity.
     */
    private Member requireMember(String connectionId) {
        Member member = members.get(connectionId);
        if (member == null) throw new SecurityException("connection has no admitted player");
        return member;
    }

    /**
     * A linear scan, bounded by at most four members.
     */
    private Map.Entry<String, Member> memberEntry(PlayerId playerId) {
        if (playerId == null) throw new IllegalArgumentException("player identity is required");
        return members.entrySet().stream()
            .filter(entry -> entry.getValue().playerId().equals(playerId))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("unknown roster player"));
    }

    /**
     * Tries ids 1 to maxPlayers in order and returns the first not held by any member; it throws
     * only when all of them are held.
     */
    private PlayerId nextPlayerId() {
        for (long candidate = 1; candidate <= maxPlayers; candidate++) {
            PlayerId playerId = new PlayerId(candidate);
            boolean used = members.values().stream().anyMatch(member -> member.playerId().equals(playerId));
            if (!used) return playerId;
        }
        throw new IllegalStateException("lobby has no free player identity");
    }

    /**
     * Returns the value unchanged; null or whitespace-only values throw with the given name in the
     * message.
     */
    private static String requireIdentity(String value, String name) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(name + " identity is required");
        }
        return value;
    }

    /**
     * 32 random bytes formatted as 64 lowercase hex characters.
     */
    private static String issueToken() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    /**
     * Hashes the bytes the hex decodes to, not its characters; hex that does not parse becomes
     * SecurityException, so a bad reconnect token is rejected like a wrong one.
     */
    private static String digest(String token) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(HexFormat.of().parseHex(token)));
        }
        catch (NoSuchAlgorithmException | IllegalArgumentException e) {
            throw new SecurityException("invalid reconnect proof");
        }
    }

    /**
     * MessageDigest.isEqual compares without stopping at the first differing byte; both arguments
     * here are hex digests of equal length.
     */
    private static boolean constantEquals(String expected, String actual) {
        return MessageDigest.isEqual(
            expected.getBytes(StandardCharsets.US_ASCII),
            actual.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Accepts exactly 32 lowercase hex digits (16 bytes), so uppercase or other lengths fail
     * before hashing.
     */
    private static String digestAdmissionToken(String token) {
        if (token == null || !token.matches("[0-9a-f]{32}")) {
            throw new SecurityException("invalid lobby admission proof");
        }
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(HexFormat.of().parseHex(token)));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 unavailable", exception);
        }
    }
}

/*
 * Converts the party-session messages to and from checksummed binary frames, and defines those
 * messages as immutable records. Each record's compact constructor validates its fields, so a
 * message built locally for encode and one rebuilt by decode pass the same checks. encode writes a
 * one-byte type tag and then the fields in a fixed order into an in-memory payload, and frame
 * wraps that payload with a header and a CRC32. decode runs unframe to check the frame, switches
 * on the tag to read the fields back in the same order, and rejects leftover bytes. Decoding
 * failures are reported as IllegalArgumentException, and the codec keeps no state between calls.
 */
package dev.branolio.simulation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Compact versioned protocol for the party session.
 *
 * <p>Each message is framed with a magic number, the protocol version, the payload length and a
 * CRC32 checksum. Reordering or changing any field requires bumping {@link #PROTOCOL_VERSION}.
 */
public final class MultiplayerSessionPacketCodec {
    /**
     * Written into every frame and compared exactly by unframe, so peers with different values
     * reject each other's packets instead of misreading fields.
     */
    public static final int PROTOCOL_VERSION = 19;
    /**
     * First four bytes of every frame; recognizes and unframe both compare against it.
     */
    private static final int MAGIC = 0x454F4353; // EOCS
    /**
     * Cap on a whole frame, including the 16 bytes of header and checksum that frame adds, so a
     * payload can be at most 4080 bytes.
     */
    private static final int MAX_PACKET_BYTES = 4096;

    /**
     * Closed set of wire messages; each one has its own tag byte in encode and its own case in
     * decode, and a new type needs all three places with matching field order.
     */
    public sealed interface Message
            permits ClientHello, ReconnectHello, ServerWelcome, SelectShape, Ready, LobbySnapshot,
                    RunBootstrap, StartRunRequest, PauseRequest, PauseState, SessionEnded, FacingUpdate,
                    SnapshotResyncRequest, ConnectionRejected, Heartbeat,
                    RosterRemovalVote, RosterVoteState, ProgressionSavePoint, ProgressionSaveComplete,
                    WorldTransitionState {}

    /**
     * The ordinal is the wire value, so reordering or inserting constants changes what existing
     * bytes mean; decode rejects ordinals past the last constant.
     */
    public enum RejectReason {
        INCOMPATIBLE_BUILD,
        INCOMPATIBLE_CONTENT,
        WRONG_PASSWORD,
        LOBBY_FULL,
        LOBBY_CLOSED,
        RECONNECT_REJECTED,
        PROTOCOL_ERROR
    }

    /**
     * Sent as its ordinal in one byte, so the same ordering rule as RejectReason applies.
     */
    public enum EndReason {
        HOST_RETURNED_TO_MENU,
        HOST_SHUTDOWN,
        KICKED
    }

    /**
     * Join request carrying build and content identities, a display name, a profile id, an
     * admission token, a public key and a proof signed over those fields; the length limits here
     * equal the read limits used by decode case 1.
     */
    public record ClientHello(String buildIdentity, String contentIdentity, String displayName,
                              String profileId, String admissionToken, String publicKey,
                              String identityProof) implements Message {
        /**
         * Validates and normalizes every field; the identity proof is only checked for length
         * here, not verified against the public key.
         */
        public ClientHello {
            buildIdentity = requireText(buildIdentity, "build identity", 128);
            contentIdentity = requireText(contentIdentity, "content identity", 128);
            displayName = requireText(displayName, "display name", 48);
            // requireUuid returns the canonical lowercase 36-character form, so an uppercase
            // profile id is stored and encoded in lowercase.
            profileId = requireUuid(profileId);
            admissionToken = requireAdmissionToken(admissionToken);
            publicKey = requireText(publicKey, "profile public key", 96);
            identityProof = requireText(identityProof, "profile identity proof", 128);
        }

        /**
         * Computes identityProof by signing the transcript with the identity's private key; the
         * transcript uses identity.profileId() as given, before the canonical constructor
         * normalizes it.
         */
        private ClientHello(String buildIdentity, String contentIdentity, String displayName,
                            String admissionToken, PlayerIdentityProof.Identity identity) {
            this(buildIdentity, contentIdentity, displayName, identity.profileId(), admissionToken,
                    identity.publicKey(), PlayerIdentityProof.sign(identity.privateKey(),
                            MultiplayerSessionPacketCodec.identityTranscript(buildIdentity, contentIdentity,
                                    displayName, identity.profileId(), admissionToken, identity.publicKey())));
        }

        /** Builds a hello signed by a freshly issued identity with an all-zero admission token. */
        public ClientHello(String buildIdentity, String contentIdentity, String displayName) {
            this(buildIdentity, contentIdentity, displayName, "0".repeat(32),
                    PlayerIdentityProof.issue());
        }

        /**
         * Rebuilds the signed text from the stored fields, so a receiver can check identityProof
         * against publicKey; it uses the normalized profileId.
         */
        public String identityTranscript() {
            return MultiplayerSessionPacketCodec.identityTranscript(buildIdentity, contentIdentity,
                    displayName, profileId, admissionToken, publicKey);
        }
    }

    /** Request to reclaim an existing seat in a running session. */
    public record ReconnectHello(String buildIdentity, String contentIdentity, String profileId,
                                 long sessionId, PlayerId playerId, String reconnectToken)
            implements Message {
        /**
         * Session id must be positive and the player id present, and the token must be exactly 64
         * lowercase hex digits, the same format ServerWelcome issues.
         */
        public ReconnectHello {
            buildIdentity = requireText(buildIdentity, "build identity", 128);
            contentIdentity = requireText(contentIdentity, "content identity", 128);
            profileId = requireUuid(profileId);
            if (sessionId <= 0L || playerId == null) {
                throw new IllegalArgumentException("reconnect identity is required");
            }
            reconnectToken = requireToken(reconnectToken);
        }
    }

    /**
     * Reply to a joining player carrying session id, assigned player id, lobby capacity from 1 to
     * 4, a 64-hex-digit reconnect token and whether the seat was resumed.
     */
    public record ServerWelcome(long sessionId, PlayerId playerId, int maxPlayers,
                                String reconnectToken, boolean resumed) implements Message {
        public ServerWelcome {
            if (sessionId <= 0L) {
                throw new IllegalArgumentException("session id must be positive");
            }
            if (playerId == null) {
                throw new IllegalArgumentException("player id is required");
            }
            if (maxPlayers < 1 || maxPlayers > 4) {
                throw new IllegalArgumentException("invalid lobby capacity");
            }
            reconnectToken = requireToken(reconnectToken);
        }

        /**
         * Delegates with resumed set to false and a 64-character token that requireToken accepts.
         */
        public ServerWelcome(long sessionId, PlayerId playerId, int maxPlayers) {
            this(sessionId, playerId, maxPlayers, "0".repeat(64), false);
        }
    }

    public record Ready(PlayerId playerId, boolean ready) implements Message {
        public Ready {
            if (playerId == null) {
                throw new IllegalArgumentException("player id is required");
            }
        }
    }

    /** A player's shape choice in the lobby. */
    public record SelectShape(PlayerId playerId, String shapeId) implements Message {
        public SelectShape {
            if (playerId == null) {
                throw new IllegalArgumentException("player id is required");
            }
            shapeId = requireText(shapeId, "shape id", 16);
        }
    }

    /**
     * Not a message by itself; it is embedded in LobbySnapshot and RunBootstrap with one shared
     * wire layout, and the four-argument constructor marks the member as connected.
     */
    public record LobbyMember(PlayerId playerId, String displayName, String shapeId, boolean ready,
                              boolean connected) {
        public LobbyMember {
            if (playerId == null) {
                throw new IllegalArgumentException("player id is required");
            }
            displayName = requireText(displayName, "display name", 48);
            // Null becomes an empty string, so encode can pass shapeId straight to
            // writeOptionalText, and a zero-length field on the wire decodes back to the same
            // empty string.
            shapeId = shapeId == null ? "" : shapeId;
            if (shapeId.length() > 16) {
                throw new IllegalArgumentException("shape id is too long");
            }
        }

        public LobbyMember(PlayerId playerId, String displayName, String shapeId, boolean ready) {
            this(playerId, displayName, shapeId, ready, true);
        }
    }

    /**
     * Member list is copied and limited to four; countdown must be 0 to 5 and minimumPlayers 1 to
     * 4, ranges that fit the single bytes encode writes for them.
     */
    public record LobbySnapshot(long sessionId, List<LobbyMember> members, boolean started,
                                int countdown, int minimumPlayers) implements Message {
        public LobbySnapshot {
            if (sessionId <= 0L) {
                throw new IllegalArgumentException("session id must be positive");
            }
            // List.copyOf makes the stored list immutable and detached from the caller's list, and
            // it throws NullPointerException on a null element.
            members = members == null ? List.of() : List.copyOf(members);
            if (members.size() > 4) {
                throw new IllegalArgumentException("lobby snapshot exceeds party capacity");
            }
            if (countdown < 0 || countdown > 5) {
                throw new IllegalArgumentException("invalid lobby countdown");
            }
            if (minimumPlayers < 1 || minimumPlayers > 4) {
                throw new IllegalArgumentException("invalid lobby minimum players");
            }
        }

        /**
         * Defaults minimumPlayers to 1.
         */
        public LobbySnapshot(long sessionId, List<LobbyMember> members, boolean started, int countdown) {
            this(sessionId, members, started, countdown, 1);
        }

        /**
         * Defaults countdown to 0 and minimumPlayers to 1.
         */
        public LobbySnapshot(long sessionId, List<LobbyMember> members, boolean started) {
            this(sessionId, members, started, 0, 1);
        }
    }

    /**
     * Requires one to four members, each with a non-blank shape and marked ready; decoded
     * bootstraps are held to the same rule.
     */
    public record RunBootstrap(long sessionId, long runSeed,
                                List<LobbyMember> members) implements Message {
        public RunBootstrap {
            if (sessionId <= 0L) {
                throw new IllegalArgumentException("session id must be positive");
            }
            members = members == null ? List.of() : List.copyOf(members);
            if (members.isEmpty() || members.size() > 4) {
                throw new IllegalArgumentException("run bootstrap requires 1-4 players");
            }
            // shapeId is never null here because LobbyMember replaces null with an empty string,
            // which isBlank treats as unselected.
            if (members.stream().anyMatch(member -> member.shapeId().isBlank() || !member.ready())) {
                throw new IllegalArgumentException("run bootstrap requires selected and ready players");
            }
        }
    }

    /** A player's request to start the run; it carries no seed or loadout. */
    public record StartRunRequest(PlayerId playerId) implements Message {
        public StartRunRequest {
            if (playerId == null) {
                throw new IllegalArgumentException("start requester is required");
            }
        }
    }

    /** A player's request to pause the shared session. */
    public record PauseRequest(PlayerId playerId) implements Message {
        public PauseRequest {
            if (playerId == null) {
                throw new IllegalArgumentException("player id is required");
            }
        }
    }

    /**
     * requestedBy may be null only while unpaused; encode writes a null requester as 0 and decode
     * turns 0 back into null.
     */
    public record PauseState(boolean paused, PlayerId requestedBy) implements Message {
        public PauseState {
            if (paused && requestedBy == null) {
                throw new IllegalArgumentException("paused state requires a requester");
            }
        }
    }

    public record SessionEnded(EndReason reason) implements Message {
        public SessionEnded {
            if (reason == null) {
                throw new IllegalArgumentException("session end reason is required");
            }
        }
    }

    /** Coarse facing update; a full turn is quantized into 128 buckets. */
    public record FacingUpdate(PlayerId playerId, int bucket, long sequence) implements Message {
        public static final int BUCKETS = 128;

        public FacingUpdate {
            // Bucket 0 to 127 fits in the one unsigned byte encode writes; sequence numbering
            // starts at 1.
            if (playerId == null || bucket < 0 || bucket >= BUCKETS || sequence < 1L) {
                throw new IllegalArgumentException("invalid player facing update");
            }
        }

        /**
         * Maps a bucket to radians: bucket 32 gives 2π·32/128 = π/2, bucket 0 gives 0, and bucket
         * 127 stays just below 2π.
         */
        public double angle() {
            return Math.PI * 2.0 * bucket / BUCKETS;
        }
    }

    /** Client request for a fresh snapshot after the last accepted tick. */
    public record SnapshotResyncRequest(PlayerId playerId, long lastAcceptedTick, long sequence)
            implements Message {
        /**
         * Both the tick and the sequence start at 1, so 0 is never a valid value for either.
         */
        public SnapshotResyncRequest {
            if (playerId == null || lastAcceptedTick < 1L || sequence < 1L) {
                throw new IllegalArgumentException("invalid snapshot resynchronization request");
            }
        }
    }

    /**
     * Detail is optional: null becomes empty, surrounding whitespace is stripped, and text is cut
     * to its first 160 characters, so an encoded detail never exceeds the 160-character limit that
     * decode reads with.
     */
    public record ConnectionRejected(RejectReason reason, String detail) implements Message {
        public ConnectionRejected {
            if (reason == null) {
                throw new IllegalArgumentException("rejection reason is required");
            }
            detail = detail == null ? "" : detail.strip();
            if (detail.length() > 160) {
                detail = detail.substring(0, 160);
            }
        }
    }

    /** Liveness probe; {@code reply} marks the answering frame. */
    public record Heartbeat(long nonce, boolean reply) implements Message {
        /**
         * Nonce must be at least 1.
         */
        public Heartbeat {
            if (nonce < 1L) {
                throw new IllegalArgumentException("heartbeat nonce must be positive");
            }
        }
    }

    /** One player's vote on removing another player from the roster. */
    public record RosterRemovalVote(PlayerId voterId, PlayerId targetId, boolean approve)
            implements Message {
        public RosterRemovalVote {
            // A player cannot vote on themselves; the check uses PlayerId.equals.
            if (voterId == null || targetId == null || voterId.equals(targetId)) {
                throw new IllegalArgumentException("valid roster vote identities are required");
            }
        }
    }

    /** Current tally of a roster-removal vote. */
    public record RosterVoteState(PlayerId targetId, List<PlayerId> approvals, int required,
                                  boolean removed) implements Message {
        /**
         * required must be 1 to 4, and approvals may not outnumber it or repeat an id: with
         * required 3, approvals [a, a] fail the distinct check and [a, b, c, d] fail the size
         * check. The removed flag is not checked against the count.
         */
        public RosterVoteState {
            if (targetId == null || approvals == null || required < 1 || required > 4) {
                throw new IllegalArgumentException("valid roster vote state is required");
            }
            approvals = List.copyOf(approvals);
            if (approvals.size() > required || approvals.stream().distinct().count() != approvals.size()) {
                throw new IllegalArgumentException("invalid roster vote approvals");
            }
        }
    }

    /** Request to save progression at the given checkpoint. */
    public record ProgressionSavePoint(long checkpointId) implements Message {
        public ProgressionSavePoint {
            if (checkpointId < 1L) {
                throw new IllegalArgumentException("save checkpoint id must be positive");
            }
        }
    }

    /** A player's acknowledgement that the given checkpoint was saved. */
    public record ProgressionSaveComplete(PlayerId playerId, long checkpointId) implements Message {
        public ProgressionSaveComplete {
            if (playerId == null || checkpointId < 1L) {
                throw new IllegalArgumentException("valid save completion identity is required");
            }
        }
    }

    /**
     * Stage is sent as its ordinal in one byte and targetDepth as a non-negative int; sequence
     * starts at 1.
     */
    public record WorldTransitionState(long sequence, Stage stage, int targetDepth) implements Message {
        public enum Stage {
            STARTED,
            READY,
            COMPLETE
        }

        public WorldTransitionState {
            if (sequence < 1L || stage == null || targetDepth < 0) {
                throw new IllegalArgumentException("valid world transition state is required");
            }
        }
    }

    /**
     * Only tests the first four bytes against MAGIC; version, length and checksum are not checked,
     * so true does not mean decode will succeed. Null or arrays shorter than four bytes return
     * false without throwing.
     */
    public boolean recognizes(byte[] bytes) {
        return bytes != null && bytes.length >= 4
                && ByteBuffer.wrap(bytes, 0, 4).getInt() == MAGIC;
    }

    /**
     * The tag written first in each branch must equal the case number in decode, and the fields
     * after it must follow the order decode reads them.
     */
    public byte[] encode(Message message) {
        if (message == null) {
            throw new IllegalArgumentException("session message is required");
        }
        try {
            // The payload is built in memory first so its length and CRC are known before frame
            // writes the header.
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(payload);
            if (message instanceof ClientHello hello) {
                out.writeByte(1);
                writeText(out, hello.buildIdentity());
                writeText(out, hello.contentIdentity());
                writeText(out, hello.displayName());
                writeText(out, hello.profileId());
                writeText(out, hello.admissionToken());
                writeText(out, hello.publicKey());
                writeText(out, hello.identityProof());
            } else if (message instanceof ReconnectHello reconnect) {
                out.writeByte(7);
                writeText(out, reconnect.buildIdentity());
                writeText(out, reconnect.contentIdentity());
                writeText(out, reconnect.profileId());
                out.writeLong(reconnect.sessionId());
                out.writeLong(reconnect.playerId().value());
                writeText(out, reconnect.reconnectToken());
            } else if (message instanceof ServerWelcome welcome) {
                out.writeByte(2);
                out.writeLong(welcome.sessionId());
                out.writeLong(welcome.playerId().value());
                out.writeInt(welcome.maxPlayers());
                writeText(out, welcome.reconnectToken());
                out.writeBoolean(welcome.resumed());
            } else if (message instanceof Ready ready) {
                out.writeByte(3);
                out.writeLong(ready.playerId().value());
                out.writeBoolean(ready.ready());
            } else if (message instanceof LobbySnapshot snapshot) {
                // Writes the same member layout as writeLobbyMembers, which is why
                // decodeLobbySnapshot can reuse readLobbyMembers; both must change together.
                out.writeByte(4);
                out.writeLong(snapshot.sessionId());
                // Member count goes out as one byte; LobbySnapshot already limits it to four.
                out.writeByte(snapshot.members().size());
                for (LobbyMember member : snapshot.members()) {
                    out.writeLong(member.playerId().value());
                    writeText(out, member.displayName());
                    writeOptionalText(out, member.shapeId());
                    out.writeBoolean(member.ready());
                    out.writeBoolean(member.connected());
                }
                out.writeBoolean(snapshot.started());
                // writeByte keeps the low eight bits; countdown 0 to 5 and minimumPlayers 1 to 4
                // fit, and decode reads them as unsigned bytes.
                out.writeByte(snapshot.countdown());
                out.writeByte(snapshot.minimumPlayers());
            } else if (message instanceof SelectShape shape) {
                out.writeByte(5);
                out.writeLong(shape.playerId().value());
                writeText(out, shape.shapeId());
            } else if (message instanceof RunBootstrap bootstrap) {
                out.writeByte(6);
                out.writeLong(bootstrap.sessionId());
                out.writeLong(bootstrap.runSeed());
                writeLobbyMembers(out, bootstrap.members());
            } else if (message instanceof PauseRequest pauseRequest) {
                out.writeByte(8);
                out.writeLong(pauseRequest.playerId().value());
            } else if (message instanceof PauseState pauseState) {
                out.writeByte(9);
                out.writeBoolean(pauseState.paused());
                // A null requester is written as 0, the value decode maps back to null.
                out.writeLong(pauseState.requestedBy() == null ? 0L : pauseState.requestedBy().value());
            } else if (message instanceof SessionEnded ended) {
                out.writeByte(10);
                // The enum ordinal is the wire value; decode bounds it against EndReason.values().
                out.writeByte(ended.reason().ordinal());
            } else if (message instanceof FacingUpdate update) {
                out.writeByte(11);
                out.writeLong(update.playerId().value());
                out.writeByte(update.bucket());
                out.writeLong(update.sequence());
            } else if (message instanceof SnapshotResyncRequest resyncRequest) {
                out.writeByte(12);
                out.writeLong(resyncRequest.playerId().value());
                out.writeLong(resyncRequest.lastAcceptedTick());
                out.writeLong(resyncRequest.sequence());
            } else if (message instanceof ConnectionRejected rejected) {
                out.writeByte(13);
                out.writeByte(rejected.reason().ordinal());
                writeOptionalText(out, rejected.detail());
            } else if (message instanceof Heartbeat heartbeat) {
                out.writeByte(14);
                out.writeLong(heartbeat.nonce());
                out.writeBoolean(heartbeat.reply());
            } else if (message instanceof RosterRemovalVote vote) {
                out.writeByte(15);
                out.writeLong(vote.voterId().value());
                out.writeLong(vote.targetId().value());
                out.writeBoolean(vote.approve());
            } else if (message instanceof RosterVoteState rosterState) {
                out.writeByte(16);
                out.writeLong(rosterState.targetId().value());
                // Approval count as one byte, then each id, then required; decodeRosterVoteState
                // reads in this order.
                out.writeByte(rosterState.approvals().size());
                for (PlayerId id : rosterState.approvals()) {
                    out.writeLong(id.value());
                }
                out.writeByte(rosterState.required());
                out.writeBoolean(rosterState.removed());
            } else if (message instanceof ProgressionSavePoint point) {
                out.writeByte(17);
                out.writeLong(point.checkpointId());
            } else if (message instanceof ProgressionSaveComplete complete) {
                out.writeByte(18);
                out.writeLong(complete.playerId().value());
                out.writeLong(complete.checkpointId());
            } else if (message instanceof WorldTransitionState transition) {
                out.writeByte(19);
                out.writeLong(transition.sequence());
                out.writeByte(transition.stage().ordinal());
                out.writeInt(transition.targetDepth());
            } else if (message instanceof StartRunRequest startRequest) {
                out.writeByte(20);
                out.writeLong(startRequest.playerId().value());
            }
            // Flushing pushes everything written through the DataOutputStream into the byte array
            // before it is copied.
            out.flush();
            return frame(payload.toByteArray());
        } catch (IOException ex) {
            // ByteArrayOutputStream does not fail on writes, so the checked exception is rethrown
            // unchecked rather than declared.
            throw new IllegalStateException("in-memory session encoding failed", ex);
        }
    }

    /**
     * unframe checks size, magic, version, length and checksum before any field is parsed, so the
     * switch below only sees a payload with a matching CRC.
     */
    public Message decode(byte[] frame) {
        byte[] payloadBytes = unframe(frame);
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(payloadBytes));
            // Java evaluates constructor arguments left to right, so the read calls in each case
            // consume fields in the order encode wrote them; reordering the arguments would
            // misread the wire.
            Message message = switch (in.readUnsignedByte()) {
                // Read limits equal the record limits: 36 is the length of a canonical UUID and 32
                // the admission token length.
                case 1 -> new ClientHello(readText(in, 128), readText(in, 128),
                        readText(in, 48), readText(in, 36), readText(in, 32),
                        readText(in, 96), readText(in, 128));
                case 2 -> new ServerWelcome(in.readLong(), new PlayerId(in.readLong()), in.readInt(),
                        readText(in, 64), in.readBoolean());
                case 3 -> new Ready(new PlayerId(in.readLong()), in.readBoolean());
                case 4 -> decodeLobbySnapshot(in);
                case 5 -> new SelectShape(new PlayerId(in.readLong()), readText(in, 16));
                case 6 -> new RunBootstrap(in.readLong(), in.readLong(), readLobbyMembers(in));
                case 7 -> new ReconnectHello(readText(in, 128), readText(in, 128),
                        readText(in, 36), in.readLong(), new PlayerId(in.readLong()), readText(in, 64));
                case 8 -> new PauseRequest(new PlayerId(in.readLong()));
                case 9 -> {
                    boolean paused = in.readBoolean();
                    long requester = in.readLong();
                    yield new PauseState(paused, requester == 0L ? null : new PlayerId(requester));
                }
                case 10 -> {
                    // The unsigned byte is checked against the number of constants, so with three
                    // EndReason values an ordinal of 3 or more is rejected.
                    int ordinal = in.readUnsignedByte();
                    if (ordinal >= EndReason.values().length) {
                        throw new IllegalArgumentException("unknown session end reason");
                    }
                    yield new SessionEnded(EndReason.values()[ordinal]);
                }
                case 11 -> new FacingUpdate(new PlayerId(in.readLong()), in.readUnsignedByte(), in.readLong());
                case 12 -> new SnapshotResyncRequest(
                        new PlayerId(in.readLong()), in.readLong(), in.readLong());
                case 13 -> {
                    int ordinal = in.readUnsignedByte();
                    if (ordinal >= RejectReason.values().length) {
                        throw new IllegalArgumentException("unknown rejection reason");
                    }
                    yield new ConnectionRejected(RejectReason.values()[ordinal], readOptionalText(in, 160));
                }
                case 14 -> new Heartbeat(in.readLong(), in.readBoolean());
                case 15 -> new RosterRemovalVote(
                        new PlayerId(in.readLong()), new PlayerId(in.readLong()), in.readBoolean());
                case 16 -> decodeRosterVoteState(in);
                case 17 -> new ProgressionSavePoint(in.readLong());
                case 18 -> new ProgressionSaveComplete(new PlayerId(in.readLong()), in.readLong());
                case 19 -> decodeWorldTransition(in);
                case 20 -> new StartRunRequest(new PlayerId(in.readLong()));
                default -> throw new IllegalArgumentException("unknown session message type");
            };
            // For a ByteArrayInputStream, available() is the exact count of unread bytes, so any
            // byte left after the message's fields rejects the payload.
            if (in.available() != 0) {
                throw new IllegalArgumentException("trailing session message data");
            }
            return message;
        } catch (IOException ex) {
            throw new IllegalArgumentException("malformed session message", ex);
        }
    }

    /**
     * Reads sessionId and the member list first because they precede the started flag, countdown
     * and minimum on the wire.
     */
    private static LobbySnapshot decodeLobbySnapshot(DataInputStream in) throws IOException {
        long sessionId = in.readLong();
        List<LobbyMember> members = readLobbyMembers(in);
        return new LobbySnapshot(sessionId, members, in.readBoolean(),
                in.readUnsignedByte(), in.readUnsignedByte());
    }

    private static RosterVoteState decodeRosterVoteState(DataInputStream in) throws IOException {
        PlayerId id = new PlayerId(in.readLong());
        // The count is capped before the loop, so a byte up to 255 cannot drive more than four
        // reads; the record constructor then checks it against required.
        int approvalCount = in.readUnsignedByte();
        if (approvalCount > 4) {
            throw new IllegalArgumentException("roster vote has too many approvals");
        }
        List<PlayerId> approvals = new ArrayList<>(approvalCount);
        for (int i = 0; i < approvalCount; i++) {
            approvals.add(new PlayerId(in.readLong()));
        }
        return new RosterVoteState(id, approvals, in.readUnsignedByte(), in.readBoolean());
    }

    private static WorldTransitionState decodeWorldTransition(DataInputStream in)
            throws IOException {
        long sequence = in.readLong();
        // Same bounds rule as the other enum ordinals: an index past the last Stage constant is
        // rejected.
        int stageIndex = in.readUnsignedByte();
        if (stageIndex >= WorldTransitionState.Stage.values().length) {
            throw new IllegalArgumentException("unknown world transition stage");
        }
        return new WorldTransitionState(
                sequence, WorldTransitionState.Stage.values()[stageIndex], in.readInt());
    }

    /**
     * Shared by LobbySnapshot and RunBootstrap decoding; the count is capped at four before any
     * member is read.
     */
    private static List<LobbyMember> readLobbyMembers(DataInputStream in) throws IOException {
        int count = in.readUnsignedByte();
        if (count > 4) {
            throw new IllegalArgumentException("lobby snapshot exceeds party capacity");
        }
        List<LobbyMember> members = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            members.add(new LobbyMember(new PlayerId(in.readLong()), readText(in, 48),
                    readOptionalText(in, 16), in.readBoolean(), in.readBoolean()));
        }
        return members;
    }

    /**
     * Counterpart of readLobbyMembers: count byte, then per member id, name, optional shape and
     * the two flags.
     */
    private static void writeLobbyMembers(DataOutputStream out, List<LobbyMember> members)
            throws IOException {
        out.writeByte(members.size());
        for (LobbyMember member : members) {
            out.writeLong(member.playerId().value());
            writeText(out, member.displayName());
            writeOptionalText(out, member.shapeId());
            out.writeBoolean(member.ready());
            out.writeBoolean(member.connected());
        }
    }

    /**
     * Layout is magic, version, length, payload, then CRC32, each integer four bytes, so framing
     * adds 16 bytes: a Heartbeat payload of 10 bytes becomes a 26-byte frame. The CRC covers only
     * the payload.
     */
    private static byte[] frame(byte[] payload) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(payload);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(payload.length + 16);
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(MAGIC);
        out.writeInt(PROTOCOL_VERSION);
        out.writeInt(payload.length);
        out.write(payload);
        // getValue returns the unsigned 32-bit CRC in a long; the int cast keeps the same bits,
        // and unframe compares with the same cast.
        out.writeInt((int) crc.getValue());
        out.flush();
        return bytes.toByteArray();
    }

    /**
     * 17 is the 16 bytes of framing plus at least the tag byte; the upper bound is checked before
     * anything is read.
     */
    private static byte[] unframe(byte[] frame) {
        if (frame == null || frame.length < 17 || frame.length > MAX_PACKET_BYTES) {
            throw new IllegalArgumentException("invalid session packet size");
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame));
            if (in.readInt() != MAGIC) {
                throw new IllegalArgumentException("invalid session packet magic");
            }
            int version = in.readInt();
            if (version != PROTOCOL_VERSION) {
                throw new IllegalArgumentException("unsupported session protocol version " + version);
            }
            int length = in.readInt();
            // 4080 is the largest payload that still fits MAX_PACKET_BYTES after the 16 framing
            // bytes.
            if (length < 1 || length > MAX_PACKET_BYTES - 16) {
                throw new IllegalArgumentException("invalid session payload length");
            }
            // readNBytes returns a shorter array at end of stream instead of throwing, so the
            // length has to be compared explicitly.
            byte[] payload = in.readNBytes(length);
            if (payload.length != length) {
                throw new IllegalArgumentException("truncated session payload");
            }
            // A frame that ends before the checksum makes readInt throw EOFException, reported
            // below as malformed.
            int checksum = in.readInt();
            // Together with the length check this makes a valid frame exactly length plus 16 bytes
            // long.
            if (in.available() != 0) {
                throw new IllegalArgumentException("trailing session packet data");
            }
            CRC32 crc = new CRC32();
            crc.update(payload);
            // Both sides are the int form of the CRC, so this compares the same 32 bits frame
            // wrote.
            if ((int) crc.getValue() != checksum) {
                throw new IllegalArgumentException("session packet checksum mismatch");
            }
            return payload;
        } catch (IOException ex) {
            throw new IllegalArgumentException("malformed session packet", ex);
        }
    }

    /**
     * The 16-bit prefix counts UTF-8 bytes, not characters: "café" writes a prefix of 5. The field
     * limits keep these lengths far below what a short can hold.
     */
    private static void writeText(DataOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeShort(bytes.length);
        out.write(bytes);
    }

    /**
     * Same layout as writeText; an empty string writes a prefix of 0, which readOptionalText
     * accepts and readText rejects.
     */
    private static void writeOptionalText(DataOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeShort(bytes.length);
        out.write(bytes);
    }

    /**
     * Rejects a zero length and any length above four bytes per allowed character before reading,
     * then checks the decoded string: with maxCharacters 48, up to 192 bytes are read but the
     * result must still be non-blank and at most 48 UTF-16 characters.
     */
    private static String readText(DataInputStream in, int maxCharacters) throws IOException {
        int length = in.readUnsignedShort();
        if (length == 0 || length > maxCharacters * 4) {
            throw new IllegalArgumentException("invalid session text length");
        }
        byte[] bytes = in.readNBytes(length);
        if (bytes.length != length) {
            throw new IllegalArgumentException("truncated session text");
        }
        // The String constructor replaces malformed UTF-8 sequences instead of throwing, and
        // requireText then applies the character limit to the result.
        return requireText(new String(bytes, StandardCharsets.UTF_8), "session text", maxCharacters);
    }

    /**
     * Zero length means empty; unlike readText, whitespace-only text is accepted.
     */
    private static String readOptionalText(DataInputStream in, int maxCharacters) throws IOException {
        int length = in.readUnsignedShort();
        if (length == 0) {
            return "";
        }
        if (length > maxCharacters * 4) {
            throw new IllegalArgumentException("invalid optional text length");
        }
        byte[] bytes = in.readNBytes(length);
        if (bytes.length != length) {
            throw new IllegalArgumentException("truncated optional text");
        }
        String value = new String(bytes, StandardCharsets.UTF_8);
        if (value.length() > maxCharacters) {
            throw new IllegalArgumentException("optional text is too long");
        }
        return value;
    }

    /**
     * The length is counted in UTF-16 characters; the value is returned unchanged, without
     * trimming.
     */
    private static String requireText(String value, String name, int maxCharacters) {
        if (value == null || value.isBlank() || value.length() > maxCharacters) {
            throw new IllegalArgumentException(name + " must contain 1-" + maxCharacters + " characters");
        }
        return value;
    }

    /**
     * UUID.fromString throws for null or malformed input and both are reported as one error;
     * toString returns the canonical lowercase 36-character form.
     */
    private static String requireUuid(String value) {
        try {
            return UUID.fromString(value).toString();
        } catch (RuntimeException ex) {
            throw new IllegalArgumentException("valid profile id is required");
        }
    }

    /**
     * Exactly 64 lowercase hex digits; uppercase digits are rejected.
     */
    private static String requireToken(String value) {
        if (value == null || !value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("valid reconnect token is required");
        }
        return value;
    }

    /**
     * Exactly 32 lowercase hex digits, the same character rule as requireToken.
     */
    private static String requireAdmissionToken(String value) {
        if (value == null || !value.matches("[0-9a-f]{32}")) {
            throw new IllegalArgumentException("valid admission token is required");
        }
        return value;
    }

    /** Text signed as the identity proof: the hello fields joined by unit separators. */
    public static String identityTranscript(String buildIdentity, String contentIdentity,
                                            String displayName, String profileId,
                                            String admissionToken, String publicKey) {
        // Both the signing constructor and ClientHello.identityTranscript build the text here, so
        // the field order and separator must stay identical for a proof to verify on the other
        // side.
        return String.join("\u001F", buildIdentity, contentIdentity, displayName, profileId,
                admissionToken, publicKey);
    }
}

/*
 * Encrypts and authenticates every packet that passes through a wrapped PacketTransport, after a
 * nonce exchange authenticated with HMAC-SHA256 and keyed by a shared 32-hex-digit admission
 * token. The constructor sends this side's handshake at once. The peer's handshake arrives through
 * pump, which derives one AES-128 key per direction and then flushes reliable packets queued
 * before that point. From then on, send encrypts each packet under the next sequence number. pump
 * decrypts envelopes whose sequence is exactly one past the last one and hands the plaintext to
 * the consumer outside the lock.
 */
package dev.branolio.simulation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Wraps a packet transport with authenticated encryption.
 * AES-GCM provides confidentiality and integrity; the envelope header (magic, version, sequence and length) is
 * authenticated as associated data. Exact sequence matching rejects replay, tampering and reordering.
 */
public final class EncryptedPacketTransport implements PacketTransport {
    /**
     * TAG_BITS gives a 16-byte GCM tag. A handshake envelope is 6 header bytes, a 32-byte nonce
     * and a 32-byte HMAC-SHA256 tag, so the tag length equals HANDSHAKE_NONCE_BYTES.
     */
    private static final int MAGIC = 0x454F4345, HANDSHAKE_MAGIC = 0x454F4348, VERSION = 1, TAG_BITS = 128,
            HANDSHAKE_NONCE_BYTES = 32, MAX_PRE_HANDSHAKE_PACKETS = 16;
    /**
     * Caps the total plaintext bytes queued before the handshake completes, alongside the
     * 16-packet cap.
     */
    private static final int MAX_PRE_HANDSHAKE_BYTES = 64 * 1024;
    public enum Role {HOST, CLIENT}

    private final PacketTransport delegate;
    /**
     * Null until acceptHandshake derives them; encrypt and decrypt run only after
     * handshakeComplete is set, so they never see null keys.
     */
    private SecretKeySpec sendKey, receiveKey;
    /**
     * Per-direction prefixes for the GCM nonce; each side's send value is the peer's receive
     * value, so both ends compute the same nonce for one packet.
     */
    private final int sendDirection, receiveDirection;
    private final Role role;
    private final byte[] admissionKey;
    private final byte[] localHandshakeNonce = new byte[HANDSHAKE_NONCE_BYTES];
    private final AtomicLong sendSequence = new AtomicLong();
    private final AtomicLong sentPlaintext = new AtomicLong(), deliveredPlaintext = new AtomicLong();
    /**
     * Last sequence accepted from the peer; it starts at 0, so the first envelope must carry 1. It
     * is only touched under this object's lock.
     */
    private long receiveSequence;
    private final Queue<byte[]> receivedPlaintext = new ArrayDeque<>(), pendingReliablePlaintext = new ArrayDeque<>();
    /**
     * Single slot for the newest LATEST_SEQUENCED packet; a later one replaces it, and the
     * replaced one is never sent.
     */
    private byte[] pendingLatestPlaintext;
    private int pendingReliableBytes;
    private boolean handshakeComplete;
    /**
     * Outbound failure caught in pump after packets were already delivered; it is rethrown at the
     * start of the next pump call.
     */
    private RuntimeException deferredSendFailure;

    public EncryptedPacketTransport(PacketTransport delegate, String admissionToken, Role role) {
        if (delegate == null || role == null)
            throw new IllegalArgumentException("encrypted transport identity is required");
        // Requires exactly 32 lowercase hex digits, which parseHex turns into the 16-byte key used
        // for the HMAC and for key derivation.
        if (admissionToken == null || !admissionToken.matches("[0-9a-f]{32}"))
            throw new IllegalArgumentException("valid admission token is required");
        this.delegate = delegate;
        this.role = role;
        admissionKey = HexFormat.of().parseHex(admissionToken);
        // A fresh random nonce per instance makes the derived keys differ between sessions, even
        // with the same token.
        new SecureRandom().nextBytes(localHandshakeNonce);
        boolean host = role == Role.HOST;
        sendDirection = host ? 0x48324331 : 0x43324831;
        receiveDirection = host ? 0x43324831 : 0x48324331;
        delegate.send(0, handshakeEnvelope());
    }

    @Override
    public synchronized void send(long now, byte[] packet) {
        send(now, packet, Delivery.RELIABLE_ORDERED);
    }

    @Override
    public synchronized void send(long now, byte[] packet, Delivery delivery) {
        if (packet == null || packet.length == 0)
            throw new IllegalArgumentException("packet is required");
        // Latest-sequenced packets skip the handshake check and the queue limits; they only fill
        // the slot, and flushLatest sends them.
        if (delivery == Delivery.LATEST_SEQUENCED) {
            pendingLatestPlaintext = packet.clone();
            return;
        }
        if (!handshakeComplete) {
            // Equivalent to queued bytes plus this packet exceeding 64 KiB, without forming the
            // sum. With 60000 bytes queued, a 6000-byte packet fails because 60000 > 59536.
            if (pendingReliablePlaintext.size() >= MAX_PRE_HANDSHAKE_PACKETS
                    || pendingReliableBytes > MAX_PRE_HANDSHAKE_BYTES - packet.length)
                throw new IllegalStateException("encrypted pre-handshake queue limit exceeded");
            byte[] queued = packet.clone();
            pendingReliablePlaintext.add(queued);
            pendingReliableBytes += queued.length;
            return;
        }
        // The held latest packet goes first, so it takes the lower sequence number and the
        // receiver sees it before this reliable packet.
        flushLatest(now);
        delegate.send(now, encrypt(packet, sendSequence.incrementAndGet()));
        sentPlaintext.incrementAndGet();
    }

    private void flushLatest(long now) {
        byte[] packet = pendingLatestPlaintext;
        pendingLatestPlaintext = null;
        // Before the handshake the packet is put back in the slot, so a later flush can still send
        // it.
        if (packet != null && handshakeComplete) {
            delegate.send(now, encrypt(packet, sendSequence.incrementAndGet()));
            sentPlaintext.incrementAndGet();
        } else if (packet != null)
            pendingLatestPlaintext = packet;
    }

    @Override
    public int pump(long now, Consumer<byte[]> receivedPacket) {
        return pump(now, Integer.MAX_VALUE, receivedPacket);
    }

    @Override
    public int pump(long now, int receiveLimit, Consumer<byte[]> receivedPacket) {
        if (deferredSendFailure != null) throw deferredSendFailure;
        synchronized (this) {
            // acceptEnvelope runs under the lock for each raw packet; a SecurityException from a
            // bad handshake or envelope is thrown from inside this callback.
            delegate.pump(now, receiveLimit, encrypted -> acceptEnvelope(now, encrypted));
        }
        int accepted = 0;
        // Delivers up to receiveLimit queued plaintexts; the lock is held only around each poll,
        // so the consumer is called without holding it.
        while (accepted < receiveLimit) {
            byte[] packet;
            synchronized (this) {
                packet = receivedPlaintext.poll();
            }
            if (packet == null) break;
            receivedPacket.accept(packet);
            deliveredPlaintext.incrementAndGet();
            accepted++;
        }
        try {
            synchronized (this) {
                if (handshakeComplete) {
                    // Reliable packets queued before the handshake go out before the latest slot,
                    // keeping their order and taking the lower sequence numbers.
                    flushPendingReliable(now);
                    flushLatest(now);
                }
            }
        } catch (IllegalStateException exception) {
            // Received plaintext is already authenticated and must reach the protocol consumer before surfacing the
            // outbound resource failure.
            if (accepted == 0) throw exception;
            deferredSendFailure = exception;
        }
        return accepted;
    }

    @Override
    public synchronized int pendingCount() {
        // Counts decrypted packets awaiting delivery plus raw packets still held by the wrapped
        // transport.
        return receivedPlaintext.size() + delegate.pendingCount();
    }

    @Override
    public long sentCount() {
        // Counts only plaintext packets actually encrypted and sent; queued packets and the
        // handshake are not included.
        return sentPlaintext.get();
    }

    @Override
    public long droppedCount() {
        return delegate.droppedCount();
    }

    @Override
    public long deliveredCount() {
        return deliveredPlaintext.get();
    }

    @Override
    public long sentBytes() {
        return delegate.sentBytes();
    }

    @Override
    public long receivedBytes() {
        return delegate.receivedBytes();
    }

    @Override
    public synchronized void closeAfterFlush() {
        // Sends the held latest packet only if the handshake is done; otherwise it stays in the
        // slot.
        flushLatest(0);
        delegate.closeAfterFlush();
    }

    @Override
    public void close() {
        delegate.close();
    }

    /**
     * Whether the authenticated nonce exchange has completed and the traffic keys are derived. Until then reliable
     * traffic is queued rather than sent.
     */
    public synchronized boolean handshakeComplete() {
        return handshakeComplete;
    }

    private void acceptEnvelope(long now, byte[] envelope) {
        if (isHandshake(envelope)) {
            acceptHandshake(envelope);
            return;
        }
        // A data envelope that arrives before the keys exist is rejected rather than buffered.
        if (!handshakeComplete)
            throw new SecurityException("encrypted packet arrived before key agreement");
        receivedPlaintext.add(decrypt(envelope));
    }

    private void acceptHandshake(byte[] packet) {
        // Only one peer handshake per instance is accepted; a second one is treated as a replay.
        if (handshakeComplete)
            throw new SecurityException("encrypted handshake replay rejected");
        // Expects exactly 70 bytes: 4 magic, 1 version and 1 role byte, a 32-byte nonce and a
        // 32-byte tag.
        if (packet.length != 6 + HANDSHAKE_NONCE_BYTES * 2)
            throw new SecurityException("encrypted handshake is malformed");
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet));
            if (in.readInt() != HANDSHAKE_MAGIC || in.readUnsignedByte() != VERSION)
                throw new SecurityException("encrypted handshake identity mismatch");
            // The peer must claim the opposite role, so two hosts or two clients that share a
            // token fail here.
            if (in.readUnsignedByte() != oppositeRoleOrdinal())
                throw new SecurityException("encrypted handshake role mismatch");
            byte[] peerNonce = in.readNBytes(HANDSHAKE_NONCE_BYTES);
            byte[] tag = in.readNBytes(HANDSHAKE_NONCE_BYTES);
            // The tag covers every byte before it, including magic, version and role;
            // MessageDigest.isEqual compares the whole arrays without stopping at the first
            // difference.
            if (!MessageDigest.isEqual(tag, hmac(Arrays.copyOf(packet, packet.length - tag.length))))
                throw new SecurityException("encrypted handshake authentication failed");
            // Both sides feed the client nonce first and the host nonce second, so the host's send
            // key equals the client's receive key and vice versa.
            byte[] clientNonce = role == Role.CLIENT ? localHandshakeNonce : peerNonce;
            byte[] hostNonce = role == Role.HOST ? localHandshakeNonce : peerNonce;
            sendKey = derive(clientNonce, hostNonce, role == Role.HOST ? "host-to-client" : "client-to-host");
            receiveKey = derive(clientNonce, hostNonce, role == Role.HOST ? "client-to-host" : "host-to-client");
            handshakeComplete = true;
        } catch (SecurityException invalid) {
            throw invalid;
        } catch (Exception invalid) {
            throw new SecurityException("encrypted handshake rejected", invalid);
        }
    }

    private byte[] handshakeEnvelope() {
        try {
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(packet);
            out.writeInt(HANDSHAKE_MAGIC);
            out.writeByte(VERSION);
            out.writeByte(role.ordinal());
            out.write(localHandshakeNonce);
            // Flushes before reading the buffer so the HMAC covers the header and nonce; the tag
            // is then appended after them.
            out.flush();
            out.write(hmac(packet.toByteArray()));
            out.flush();
            return packet.toByteArray();
        } catch (Exception caused) {
            throw new IllegalStateException("encrypted handshake creation failed", caused);
        }
    }

    private void flushPendingReliable(long now) {
        byte[] packet;
        while ((packet = pendingReliablePlaintext.poll()) != null) {
            pendingReliableBytes -= packet.length;
            delegate.send(now, encrypt(packet, sendSequence.incrementAndGet()));
            sentPlaintext.incrementAndGet();
        }
    }

    private boolean isHandshake(byte[] packet) {
        // Only the first four bytes are checked; anything else, including a short packet, is
        // handled as a data envelope.
        return packet != null && packet.length >= 4
                && ByteBuffer.wrap(packet, 0, 4).getInt() == HANDSHAKE_MAGIC;
    }

    private int oppositeRoleOrdinal() {
        return role == Role.HOST ? Role.CLIENT.ordinal() : Role.HOST.ordinal();
    }

    private byte[] hmac(byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(admissionKey, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (Exception caused) {
            throw new IllegalStateException("encrypted handshake authentication failed", caused);
        }
    }

    /**
     * The output is the 17-byte header followed by the ciphertext and its 16-byte tag; a 5-byte
     * plaintext yields 17 + 5 + 16 = 38 bytes. The header is bound as associated data, so changing
     * its sequence or length breaks authentication.
     */
    private byte[] encrypt(byte[] plaintext, long sequence) {
        try {
            byte[] aad = header(sequence, plaintext.length);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, sendKey, new GCMParameterSpec(TAG_BITS, nonce(sendDirection, sequence)));
            cipher.updateAAD(aad);
            byte[] ciphertext = cipher.doFinal(plaintext);
            ByteArrayOutputStream packet = new ByteArrayOutputStream(aad.length + ciphertext.length);
            packet.write(aad);
            packet.write(ciphertext);
            return packet.toByteArray();
        } catch (Exception caused) {
            throw new IllegalStateException("packet encryption failed", caused);
        }
    }

    private byte[] decrypt(byte[] packet) {
        // 33 bytes is the 17-byte header plus a 16-byte tag with no plaintext.
        if (packet == null || packet.length < Integer.BYTES + 1 + Long.BYTES + Integer.BYTES + TAG_BITS / 8)
            throw new SecurityException("encrypted packet is truncated");
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet));
            if (in.readInt() != MAGIC || in.readUnsignedByte() != VERSION)
                throw new SecurityException("encrypted packet identity mismatch");
            long sequence = in.readLong();
            int plaintextLength = in.readInt();
            // Only the next sequence is accepted, and the declared length must equal the remaining
            // bytes minus the tag; with receiveSequence 4, only sequence 5 passes.
            if (sequence != receiveSequence + 1 || plaintextLength < 1
                    || plaintextLength != in.available() - TAG_BITS / 8)
                throw new SecurityException("encrypted packet sequence or length rejected");
            byte[] header = Arrays.copyOf(packet, Integer.BYTES + 1 + Long.BYTES + Integer.BYTES);
            byte[] ciphertext = in.readAllBytes();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, receiveKey, new GCMParameterSpec(TAG_BITS, nonce(receiveDirection, sequence)));
            cipher.updateAAD(header);
            byte[] plaintext = cipher.doFinal(ciphertext);
            // Advanced only after the tag verifies, so a rejected envelope leaves the expected
            // sequence unchanged.
            receiveSequence = sequence;
            return plaintext;
        } catch (SecurityException invalid) {
            throw invalid;
        } catch (Exception caused) {
            throw new SecurityException("encrypted packet authentication failed", caused);
        }
    }

    private static byte[] header(long sequence, int length) {
        ByteBuffer header = ByteBuffer.allocate(Integer.BYTES + 1 + Long.BYTES + Integer.BYTES);
        header.putInt(MAGIC).put((byte) VERSION).putLong(sequence).putInt(length);
        return header.array();
    }

    private static byte[] nonce(int direction, long sequence) {
        // The 12-byte GCM nonce is a 4-byte direction followed by an 8-byte sequence, so it
        // differs for every sequence number within one direction.
        return ByteBuffer.allocate(Integer.BYTES + Long.BYTES).putInt(direction).putLong(sequence).array();
    }

    /**
     * Hashes a fixed label, the direction name, a 0x1F separator, the admission key and both
     * nonces with SHA-256, then keeps the first 16 bytes as an AES-128 key.
     */
    private SecretKeySpec derive(byte[] clientNonce, byte[] hostNonce, String direction) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update("echoes-of-color-transport-v2\u001f".getBytes(StandardCharsets.UTF_8));
            digest.update(direction.getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0x1F);
            digest.update(admissionKey);
            digest.update(clientNonce);
            digest.update(hostNonce);
            return new SecretKeySpec(Arrays.copyOf(digest.digest(), 16), "AES");
        } catch (Exception caused) {
            throw new IllegalStateException("encrypted transport key derivation failed", caused);
        }
    }
}

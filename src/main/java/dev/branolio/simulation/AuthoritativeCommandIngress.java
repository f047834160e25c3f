/*
 * Builds one player command frame for the next session tick, hands it onward, then lets the bot
 * controller capture for the same campaign tick. The two shorter overloads fill in a null proxy
 * and PlayerId.LOCAL and delegate to the full form. The full form checks its dependencies, derives
 * the tick, captures a frame or builds an idle one, and optionally resets the adapter. It then
 * submits the frame directly or through the proxy and returns the new session tick for the caller
 * to pass back on the next call.
 */
package dev.branolio.simulation;

/** Captures one local frame and submits it to a command path. */
public final class AuthoritativeCommandIngress {
    private AuthoritativeCommandIngress() {
    }

    /**
     * Uses no command proxy and the local player identity.
     */
    public static long capture(boolean captureLocal, boolean resetAfterCapture,
            LocalPlayerCommandAdapter adapter, LocalPlayerCommandAdapter.Source source,
            AuthoritativeCommandSink sink, AuthoritativeBotController bots,
            long campaignTick, long previousSessionTick, long controlMask) {
        return capture(captureLocal, resetAfterCapture, adapter, source, sink, bots, null,
                PlayerId.LOCAL, campaignTick, previousSessionTick, controlMask);
    }

    public static long capture(boolean captureLocal, boolean resetAfterCapture,
            LocalPlayerCommandAdapter adapter, LocalPlayerCommandAdapter.Source source,
            AuthoritativeCommandSink sink, AuthoritativeBotController bots,
            PlayerCommandProxy commandProxy, long campaignTick, long previousSessionTick,
            long controlMask) {
        return capture(captureLocal, resetAfterCapture, adapter, source, sink, bots, commandProxy,
                PlayerId.LOCAL, campaignTick, previousSessionTick, controlMask);
    }

    public static long capture(boolean captureLocal, boolean resetAfterCapture,
            LocalPlayerCommandAdapter adapter, LocalPlayerCommandAdapter.Source source,
            AuthoritativeCommandSink sink, AuthoritativeBotController bots,
            PlayerCommandProxy commandProxy, PlayerId localPlayerId, long campaignTick,
            long previousSessionTick, long controlMask) {
        if (adapter == null || source == null || sink == null || bots == null) {
            throw new IllegalArgumentException("authoritative command ingress dependencies are required");
        }
        if (localPlayerId == null) {
            throw new IllegalArgumentException("local player identity is required");
        }
        // The caller feeds the returned value back as previousSessionTick, so ticks climb by one
        // per call; 41 becomes 42.
        long sessionTick = previousSessionTick + 1L;
        PlayerCommandFrame command = captureLocal
                ? adapter.capture(source, localPlayerId, campaignTick, sessionTick, controlMask)
                : PlayerCommandFrame.idle(localPlayerId, campaignTick, sessionTick);
        // The reset runs whether or not a local frame was captured, and only after capture, so the
        // adapter's state is read before it is cleared.
        if (resetAfterCapture) {
            adapter.reset();
        }
        // With a proxy, the proxy receives the sink's submit method as its onward target; on
        // either path, this method does not return the sink's Submission.
        if (commandProxy == null) {
            sink.submit(command);
        } else {
            commandProxy.submit(command, campaignTick, sink::submit);
        }
        // Bots capture only after the local command has been handed on, and they are keyed by
        // campaign tick rather than session tick.
        bots.capture(campaignTick);
        return sessionTick;
    }
}

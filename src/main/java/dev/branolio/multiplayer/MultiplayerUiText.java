package dev.branolio.multiplayer;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * English text for every {@code network.*} key the multiplayer menus, lobby, connection card and
 * administration overlay name. {@code Text} merges {@link #ENGLISH} into its own table; the
 * multiplayer classes look keys up through {@link #text(String)} until a caller installs another
 * lookup. Templates use plain {@code {0}}, {@code {1}} placeholders that the callers replace.
 */
public final class MultiplayerUiText {
    /** Key-to-text table, filled once and read-only afterwards. */
    public static final Map<String, String> ENGLISH;

    static {
        // Insertion order is kept, so iterating ENGLISH follows the order of this listing.
        Map<String, String> en = new LinkedHashMap<>();
        // Connection progress shown while joining, reclaiming or loading.
        en.put("network.connecting", "Connecting to host...");
        en.put("network.verifying", "Verifying profile and lobby access...");
        en.put("network.reclaiming", "Reclaiming your saved seat...");
        en.put("network.reconnecting", "Reconnecting to host...");
        en.put("network.recovering", "Recovering world state from host...");
        en.put("network.loadingPlayers", "Loading players...");
        en.put("network.loadingWorld", "Loading shared world...");
        en.put("network.ready", "World synchronized.");
        en.put("network.canceled", "Connection canceled.");
        en.put("network.disconnected.title", "Host connection lost");
        en.put("network.disconnected.body", "Your run is kept. Reconnect to reclaim your seat.");
        en.put("network.reconnect.action", "Reconnect");

        // Status lines of the multiplayer menus; {0} is a port, player id, count or name.
        en.put("network.feedback.mainLabel", "Multiplayer");
        en.put("network.feedback.profileLabel", "No profile");
        en.put("network.feedback.profileFirst", "Create or select a profile first.");
        en.put("network.feedback.profileFailure", "Could not create the profile. Use a name of 1-24 characters.");
        en.put("network.feedback.profilesSave", "Could not save profiles.");
        en.put("network.feedback.settingsLoad", "Could not load multiplayer settings.");
        // In both hosting lines {0} is the bound port.
        en.put("network.feedback.lanReady", "Hosting on your local network, port {0}. Share the join code.");
        en.put("network.feedback.internetReady", "Hosting on port {0}. Share the join code; the port must be reachable.");
        en.put("network.feedback.dedicatedListening", "Dedicated server listening on port {0}.");
        // The leading space is part of the text. Trimming it would run this line into whatever
        // precedes it.
        en.put("network.feedback.protected", " Password protected.");
        en.put("network.feedback.hostFailure", "Could not host. Check the port and network.");
        en.put("network.feedback.joinFailure", "Could not join. Check the join code or address.");
        en.put("network.feedback.reconnectFailure", "Could not reconnect to the host.");
        en.put("network.feedback.connectionFailure", "Connection failed.");
        en.put("network.feedback.disconnected", "Disconnected from host.");
        // Here {0} is a player id, shown while the seat is being reclaimed.
        en.put("network.feedback.savedSession", "Saved session found. Reclaiming player {0}...");
        en.put("network.feedback.welcome", "Joined the lobby as player {0}.");
        en.put("network.feedback.welcomeBack", "Welcome back, player {0}.");
        en.put("network.feedback.leaseExpired", "Your saved seat expired. Join again for a new one.");
        en.put("network.feedback.codeCopied", "Join code copied.");
        en.put("network.feedback.codeRevealed", "Join code shown. Share it only with your party.");
        en.put("network.feedback.codeHidden", "Join code hidden.");
        en.put("network.feedback.inputCode", "Paste a join code.");
        // This uses the same host:port#token form as network.menu.endpointHint, so keep the two in
        // step.
        en.put("network.feedback.inputAddress", "Enter host:port#token.");
        en.put("network.feedback.startRequested", "Start requested. Waiting for the host...");
        // network.menu.countdown carries the same countdown without the trailing dots. Both take
        // seconds in {0}.
        en.put("network.feedback.starting", "Starting in {0}...");
        en.put("network.feedback.startByPlayer", "Player {0} started the countdown.");
        en.put("network.feedback.countdownCanceled", "Countdown canceled.");
        en.put("network.feedback.paused", "Session paused.");
        en.put("network.feedback.pauseRequested", "Pause requested. Waiting for the party...");
        // Here {0} is a name, not a number.
        en.put("network.feedback.pauseOther", "{0} requested a pause.");
        en.put("network.feedback.player", "Player");
        en.put("network.feedback.endedRun", "The host returned to the menu.");
        en.put("network.feedback.endedSession", "The host ended the session.");
        en.put("network.feedback.kicked", "You were removed from the session.");
        // Rejection reasons sent by the host.
        en.put("network.feedback.buildMismatch", "Host and client builds do not match.");
        en.put("network.feedback.contentMismatch", "Host and client content does not match.");
        en.put("network.feedback.wrongPassword", "Wrong lobby password.");
        en.put("network.feedback.lobbyFull", "The lobby is full.");
        en.put("network.feedback.lobbyClosed", "The lobby is closed.");
        en.put("network.feedback.reconnectRejected", "The host refused the reconnect.");
        en.put("network.feedback.protocolRejected", "The host refused the connection.");

        // Menu labels; {0} is a countdown in seconds.
        en.put("network.menu.profilesTitle", "Multiplayer Profiles");
        en.put("network.menu.title", "Multiplayer");
        en.put("network.menu.hostTitle", "Hosted Lobby");
        en.put("network.menu.joinedTitle", "Lobby");
        en.put("network.menu.identityHint", "A profile is your signed identity in every lobby.");
        en.put("network.menu.noProfiles", "No profiles yet");
        en.put("network.menu.newProfile", "New profile name");
        en.put("network.menu.createProfile", "Create profile");
        en.put("network.menu.profileRequired", "Profile required");
        en.put("network.menu.back", "Back");
        en.put("network.menu.connectHint", "Host a lobby, or join one by code or address.");
        en.put("network.menu.host", "Host");
        en.put("network.menu.ipMode", "Address");
        en.put("network.menu.codeMode", "Join code");
        en.put("network.menu.pasteCode", "Paste join code");
        en.put("network.menu.endpointHint", "host:port#token");
        en.put("network.menu.paste", "Paste");
        en.put("network.menu.passwordHeading", "Lobby password");
        en.put("network.menu.portHeading", "Host port");
        en.put("network.menu.password", "Optional");
        en.put("network.menu.auto", "Auto");
        en.put("network.menu.cancel", "Cancel");
        en.put("network.menu.joinCode", "Join by code");
        en.put("network.menu.joinDirect", "Join address");
        en.put("network.policy.loot", "Loot is personal: each player sees their own drops.");
        en.put("network.policy.character", "Your character and progress stay in your own save.");
        en.put("network.policy.restart", "A fallen party reforms in the Echo Nexus, once unlocked.");
        en.put("network.menu.lobbyHint", "Choose a shape, then mark yourself ready.");
        en.put("network.menu.hiddenCode", "Join code hidden");
        en.put("network.menu.hideCode", "Hide code");
        en.put("network.menu.revealCode", "Show code");
        en.put("network.menu.copyCode", "Copy code");
        en.put("network.menu.waitingPlayer", "Waiting for player...");
        en.put("network.menu.choose", "Choose shape");
        en.put("network.menu.choosing", "Choosing");
        en.put("network.menu.ready", "Ready");
        // The escape is a check mark character.
        en.put("network.menu.readyChecked", "Ready \u2713");
        en.put("network.menu.reconnect", "Reconnect");
        en.put("network.menu.countdown", "Starting in {0}");
        en.put("network.menu.start", "Start");
        en.put("network.menu.waitingParty", "Waiting for party");
        en.put("network.menu.close", "Close lobby");
        en.put("network.menu.leave", "Leave lobby");
        en.put("network.menu.pauseHint", "Esc opens the menu; the run keeps going for the party.");
        en.put("network.menu.resumeHint", "Close the menu to resume.");
        en.put("network.menu.reconnectHint", "Copy this join code before leaving to reconnect later");
        en.put("network.menu.hiddenCodeHint", "Join code hidden; reveal it in the lobby menu");

        // Connection card titles, one per connection state; {0}/{1} count ready and connected players.
        en.put("network.card.hosting", "Hosting");
        // The suffixes are connection state names in capitals. A suffix spelled any other way
        // finds no entry, and text() returns the key itself.
        en.put("network.card.IDLE", "Not connected");
        en.put("network.card.CONNECTING", "Connecting");
        en.put("network.card.HANDSHAKING", "Verifying");
        en.put("network.card.SYNCHRONIZING", "Synchronizing");
        en.put("network.card.CONNECTED", "Connected");
        en.put("network.card.RECONNECTING", "Reconnecting");
        en.put("network.card.FAILED", "Connection failed");
        en.put("network.card.offline", "Offline");
        en.put("network.card.you", "you");
        en.put("network.card.partyReady", "{0}/{1} ready");

        // Remote administration overlay; {0} is an action label or role name.
        en.put("network.admin.title", "Server Administration");
        en.put("network.admin.roleHint", "Signed in as {0}");
        // Role and action suffixes are also constant names in capitals and must match them letter
        // for letter.
        en.put("network.admin.role.PLAYER", "Player");
        en.put("network.admin.role.MODERATOR", "Moderator");
        en.put("network.admin.role.ADMIN", "Administrator");
        en.put("network.admin.action.APPROVE", "Approve");
        en.put("network.admin.action.DENY", "Deny");
        en.put("network.admin.action.KICK", "Kick");
        en.put("network.admin.action.BAN", "Ban");
        en.put("network.admin.action.REVOKE", "Revoke");
        en.put("network.admin.action.PAUSE", "Pause");
        en.put("network.admin.action.RESUME", "Resume");
        en.put("network.admin.action.SAVE", "Save");
        en.put("network.admin.action.ANNOUNCE", "Announce");
        en.put("network.admin.action.RESYNC", "Resync");
        en.put("network.admin.action.MAINTENANCE", "Maintenance");
        en.put("network.admin.action.CANCEL_MAINTENANCE", "Cancel maintenance");
        // One field serves two uses: a profile for player actions and a delay for maintenance.
        en.put("network.admin.target", "Target profile or delay");
        en.put("network.admin.message", "Message");
        en.put("network.admin.players", "Players");
        en.put("network.admin.session", "Session");
        en.put("network.admin.waiting", "Waiting for server report...");
        en.put("network.admin.pending", "Waiting for the server...");
        en.put("network.admin.selectAction", "Select an action.");
        en.put("network.admin.response", "Done.");
        en.put("network.admin.requested", "{0} requested.");
        en.put("network.admin.notSubmitted", "Request not sent.");
        en.put("network.admin.disconnected", "Not connected to the server.");
        en.put("network.admin.timeout", "The server did not answer in time.");
        en.put("network.admin.interrupted", "The request was interrupted.");
        en.put("network.admin.invalid", "Invalid target.");
        en.put("network.admin.maintenanceRange", "Maintenance delay must be 10-3600 seconds.");
        en.put("network.admin.emptyAnnouncement", "Write a message to announce.");
        en.put("network.admin.emptyTarget", "Enter a target profile.");
        en.put("network.admin.notAuthorized", "Not authorized for this action.");
        en.put("network.admin.actionFailed", "The action failed.");
        en.put("network.admin.announcementHeading", "Server announcement");
        // Only the wrapper is kept, so the table cannot change after class initialization.
        ENGLISH = Collections.unmodifiableMap(en);
    }

    private MultiplayerUiText() {
    }

    /** The English line for a key; a key with no entry is returned as it is. */
    public static String text(String key) {
        // A missing key appears on screen as the key itself rather than as null or an exception.
        // text(null) returns null, since the backing map allows a null key.
        return ENGLISH.getOrDefault(key, key);
    }
}

/*
 * Keeps each lobby member's last connection flag for the current session and announces a member's
 * display name when they appear connected after being absent or disconnected. The first update of
 * a new session only records flags, so members already present are not announced. Losing
 * authorization clears everything.
 */
import dev.branolio.simulation.MultiplayerSessionPacketCodec;
import dev.branolio.simulation.PlayerId;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** Announces lobby members that connect during an ongoing session. */
final class MultiplayerArrivalFeedback {
	private final Map<PlayerId,Boolean> connections=new HashMap<>();
	private long session; private boolean initialized;

	void update(boolean authorized,long observedSession,List<MultiplayerSessionPacketCodec.LobbyMember> members,
			Consumer<String> announce) {
		if(!authorized) { connections.clear(); initialized=false; session=0; return; }
		boolean newSession=!initialized || session!=observedSession; if(newSession) connections.clear();
		for(MultiplayerSessionPacketCodec.LobbyMember member:members) {
			Boolean previous=connections.put(member.playerId(),member.connected());
			// A previous value of null or false counts as a new connection.
			if(!newSession && member.connected() && !Boolean.TRUE.equals(previous))
				announce.accept(member.displayName());
		}
		// Members who left the list are forgotten, so their return is announced again.
		connections.keySet().removeIf(id->members.stream().noneMatch(member->member.playerId().equals(id)));
		initialized=true; session=observedSession;
	}
}

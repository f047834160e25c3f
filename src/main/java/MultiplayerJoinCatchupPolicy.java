/*
 * Computes a late joiner's grant. Completed portals are one fewer than the room ordinal. The
 * target level is the larger of a path level and the lowest valid survivor level, capped at
 * maximumLevel. The experience is the summed cost to reach that level from level 1.
 */
import java.util.List;
import java.util.function.IntUnaryOperator;

/** Plans the progression granted to a player joining a run late. */
final class MultiplayerJoinCatchupPolicy {
	record Grant(int completedPortals,int targetLevel,int experience) {
		Grant {
			if(completedPortals<0 || targetLevel<1 || experience<0)
				throw new IllegalArgumentException("invalid multiplayer catch-up grant");
		}
	}

	private MultiplayerJoinCatchupPolicy() {}

	static Grant plan(int currentRoomOrdinal,List<Integer> survivorLevels,int maximumLevel,
			IntUnaryOperator experienceToNextLevel) {
		if(maximumLevel<1 || experienceToNextLevel==null)
			throw new IllegalArgumentException("multiplayer catch-up progression policy is required");
		int completedPortals=Math.max(0,currentRoomOrdinal-1);
		// For room ordinal 4 there are 3 completed portals, giving a path level of 4.
		int pathBonus=Math.min(maximumLevel,1+completedPortals);
		int eligibleLevel=survivorLevels==null ? 1 : survivorLevels.stream()
				.filter(level->level!=null && level>0).mapToInt(Integer::intValue).min().orElse(1);
		int targetLevel=Math.min(maximumLevel,Math.max(pathBonus,eligibleLevel));
		long experience=0;
		// Each level costs at least 1, and the running sum is capped at Integer.MAX_VALUE so the
		// int cast cannot wrap; for costs of 10 and 15, a target level of 3 yields 25.
		for(int level=1;level<targetLevel;level++)
			experience=Math.min(Integer.MAX_VALUE,experience+Math.max(1,experienceToNextLevel.applyAsInt(level)));
		return new Grant(completedPortals,targetLevel,(int)experience);
	}
}

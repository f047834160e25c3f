/**
 * Builds version-tagged string keys for active skill data, treating a null skill as version 0.
 */
final class MetadataVersionService {
	private MetadataVersionService() {
	}

	static int activeSkillVersion(ActiveSkill skill) {
		return skill == null ? 0 : skill.metadataVersion();
	}

	static String activeSkillKey(ActiveSkill skill, int first, int second) {
		return activeSkillVersion(skill) + ":" + first + ":" + second;
	}
}

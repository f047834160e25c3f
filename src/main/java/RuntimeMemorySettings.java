/*
 * Reads a preferred JVM heap limit from the options file and builds a command line that starts
 * ShapeRPG in a new JVM capped at that heap size. preferredLimit falls back to AUTOMATIC when the
 * file is absent or unreadable. childCommand returns an empty list for AUTOMATIC. Otherwise it
 * forwards the current -D properties and adds -Xmx plus a marker property holding the megabytes.
 * isActive reads that marker back, so a process started this way can tell which limit it already
 * runs under.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

final class RuntimeMemorySettings {
	static final String OPTION_KEY = "jvmMemoryLimit";
	static final String ACTIVE_LIMIT_PROPERTY = "echoes.memory.limit.mb";

	private RuntimeMemorySettings() {
	}

	static JvmMemoryLimit preferredLimit() {
		Path optionsPath = SaveManager.optionsPath();
		if (!Files.isRegularFile(optionsPath))
			return JvmMemoryLimit.AUTOMATIC;
		Properties source = new Properties();
		try (BufferedReader reader = Files.newBufferedReader(optionsPath, StandardCharsets.UTF_8)) {
			source.load(reader);
			return JvmMemoryLimit.parse(source.getProperty(OPTION_KEY));
		} catch (IOException | SecurityException ignored) {
			return JvmMemoryLimit.AUTOMATIC;
		}
	}

	static boolean isActive(JvmMemoryLimit limit) {
		// A null limit is compared as AUTOMATIC.
		return activeMegabytes() == safe(limit).megabytes;
	}

	static int activeMegabytes() {
		// A missing or non-numeric property gives the default 0, and negative values clamp to 0,
		// so -5 reads as 0.
		return Math.max(0, Integer.getInteger(ACTIVE_LIMIT_PROPERTY, 0));
	}

	static List<String> childCommand(JvmMemoryLimit requestedLimit, String[] launchArguments) {
		JvmMemoryLimit limit = safe(requestedLimit);
		if (limit == JvmMemoryLimit.AUTOMATIC)
			return List.of();

		List<String> command = new ArrayList<>();
		command.add(javaExecutable().toString());
		// Only -D properties are carried over, so other JVM flags of this process, such as its own
		// -Xmx, are not passed on.
		for (String argument : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
			// Any earlier marker is skipped so the one added below is the only copy in the child
			// command.
			if (argument.startsWith("-D") && !argument.startsWith("-D" + ACTIVE_LIMIT_PROPERTY + "=")) {
				command.add(argument);
			}
		}
		command.add("-Xmx" + limit.megabytes + "m");
		command.add("-D" + ACTIVE_LIMIT_PROPERTY + "=" + limit.megabytes);
		command.add("-cp");
		command.add(System.getProperty("java.class.path", ""));
		command.add("ShapeRPG");
		if (launchArguments != null)
			command.addAll(List.of(launchArguments));
		// Returned as an unmodifiable list.
		return List.copyOf(command);
	}

	private static Path javaExecutable() {
		Path binary = Path.of(System.getProperty("java.home"), "bin");
		if (isWindows()) {
			Path window = binary.resolve("javaw.exe");
			// On Windows javaw.exe is preferred when it exists, otherwise java.exe is used.
			return Files.isRegularFile(window) ? window : binary.resolve("java.exe");
		}
		return binary.resolve("java");
	}

	private static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
	}

	private static JvmMemoryLimit safe(JvmMemoryLimit requestedLimit) {
		return requestedLimit == null ? JvmMemoryLimit.AUTOMATIC : requestedLimit;
	}
}

/*
 * Reads the saved render backend choice from the options file. The safe-mode system property comes
 * first and forces SOFTWARE, and a missing file means OPENGL. A present renderBackend key is
 * parsed with OPENGL as the default. Otherwise the legacy openGlEnabled flag set to false maps to
 * DIRECT3D on Windows and SOFTWARE elsewhere. Any failure while reading falls back to OPENGL.
 */
import dev.branolio.render.RenderBackendMode;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;

final class RenderBackendPreference {
	static final String OPTION_KEY = "renderBackend";
	static final String LEGACY_OPENGL_OPTION_KEY = "openGlEnabled";
	static final String SAFE_MODE_PROPERTY = "shape.render.safeMode";

	private RenderBackendPreference() {
	}

	static RenderBackendMode preferredBackend() {
		if (Boolean.getBoolean(SAFE_MODE_PROPERTY)) {
			return RenderBackendMode.SOFTWARE;
		}
		if (!Files.isRegularFile(SaveManager.optionsPath())) {
			return RenderBackendMode.OPENGL;
		}
		Properties properties = new Properties();
		try (Reader reader = Files.newBufferedReader(SaveManager.optionsPath(), StandardCharsets.UTF_8)) {
			properties.load(reader);
			String mode = properties.getProperty(OPTION_KEY);
			if (mode != null) {
				return RenderBackendMode.parse(mode, RenderBackendMode.OPENGL);
			}
			String legacy = properties.getProperty(LEGACY_OPENGL_OPTION_KEY);
			// An absent legacy key, or one that parses as true, keeps OPENGL.
			return legacy == null || Boolean.parseBoolean(legacy) ? RenderBackendMode.OPENGL
					: isWindows() ? RenderBackendMode.DIRECT3D : RenderBackendMode.SOFTWARE;
		} catch (Exception ex) {
			return RenderBackendMode.OPENGL;
		}
	}

	private static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
	}
}

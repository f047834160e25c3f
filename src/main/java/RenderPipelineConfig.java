/*
 * Chooses the Java2D pipeline once per process and writes the sun.java2d.opengl and sun.java2d.d3d
 * system properties as true or false. activeBackend reads these back, so the rest of the program
 * follows what configureEarly wrote. configureEarly must run before Java2D reads these properties
 * for the choice to take effect. The preferred backend comes from shape.render.opengl when set and
 * from the saved preference otherwise, while safe mode and any Java2D flags already set override
 * it. profilerText joins the pipeline flags, software presentation settings and a resource summary
 * refreshed at most once a second.
 */
import dev.branolio.cache.DisplayBoundCacheRegistry;
import dev.branolio.render.RenderBackendMode;

import java.util.Locale;

/** Singleshot render backend selector. */
final class RenderPipelineConfig {
	private static final String ENABLE_OPENGL_PROPERTY = "shape.render.opengl";
	private static final String JAVA2D_OPENGL_PROPERTY = "sun.java2d.opengl";
	private static final String JAVA2D_D3D_PROPERTY = "sun.java2d.d3d";
	private static boolean configured;
	private static String resourceSummary;
	private static long resourceSummaryAt;

	private RenderPipelineConfig() {
	}

	static void configureEarly() {
		// Later calls do nothing, so only the first call decides the backend.
		if (configured) {
			return;
		}
		configured = true;
		RenderBackendMode preferred = preferredBackend();
		// The current Java2D properties are passed in so that flags already set on the command
		// line take priority over the preference.
		RenderBackendMode active = resolveBackend(isWindows(), Boolean.getBoolean(RenderBackendPreference.SAFE_MODE_PROPERTY),
				System.getProperty(JAVA2D_OPENGL_PROPERTY), System.getProperty(JAVA2D_D3D_PROPERTY), preferred);
		// Writing both flags explicitly makes activeBackend report the resolved choice instead of
		// a leftover default.
		System.setProperty(JAVA2D_OPENGL_PROPERTY, Boolean.toString(active == RenderBackendMode.OPENGL));
		System.setProperty(JAVA2D_D3D_PROPERTY, Boolean.toString(active == RenderBackendMode.DIRECT3D));
	}

	private static RenderBackendMode preferredBackend() {
		String openGlOverride = System.getProperty(ENABLE_OPENGL_PROPERTY);
		if (openGlOverride != null) {
			return Boolean.parseBoolean(openGlOverride)
					? RenderBackendMode.OPENGL
					: isWindows() ? RenderBackendMode.DIRECT3D : RenderBackendMode.SOFTWARE;
		}
		return RenderBackendPreference.preferredBackend();
	}

	/**
	 * Checked in order of precedence: safe mode, then OpenGL on, then Direct3D on for Windows,
	 * then OpenGL off, then Direct3D off, then the preference. For example, with OpenGL set to
	 * false and Direct3D unset, Windows gets DIRECT3D and other systems get SOFTWARE.
	 */
	static RenderBackendMode resolveBackend(boolean windows, boolean safeMode, String explicitOpenGl,
			String explicitDirect3d, RenderBackendMode preferred) {
		if (safeMode) {
			return RenderBackendMode.SOFTWARE;
		}
		if (isTrue(explicitOpenGl)) {
			return RenderBackendMode.OPENGL;
		}
		if (windows && isTrue(explicitDirect3d)) {
			return RenderBackendMode.DIRECT3D;
		}
		if (isFalse(explicitOpenGl)) {
			return windows && !isFalse(explicitDirect3d)
					? RenderBackendMode.DIRECT3D
					: RenderBackendMode.SOFTWARE;
		}
		if (isFalse(explicitDirect3d)) {
			// With Direct3D switched off, only an OpenGL preference survives; any other preference
			// becomes SOFTWARE.
			return preferred == RenderBackendMode.OPENGL
					? RenderBackendMode.OPENGL : RenderBackendMode.SOFTWARE;
		}
		// A Direct3D preference away from Windows becomes SOFTWARE.
		if (preferred == RenderBackendMode.DIRECT3D && !windows) {
			return RenderBackendMode.SOFTWARE;
		}
		return preferred;
	}

	private static boolean isTrue(String value) {
		// Unset means neither true nor false here, while any set value other than true counts as
		// false.
		return value != null && Boolean.parseBoolean(value);
	}

	private static boolean isFalse(String value) {
		return value != null && !Boolean.parseBoolean(value);
	}

	private static boolean isWindows() {
		return System.getProperty("os.name", "")
				.toLowerCase(Locale.ROOT).contains("win");
	}

	/**
	 * Returns diagnostics for the in-game profiler.
	 */
	static String profilerText() {
		String openGl = System.getProperty(JAVA2D_OPENGL_PROPERTY);
		if (openGl == null) {
			openGl = Boolean.parseBoolean(System.getProperty(ENABLE_OPENGL_PROPERTY, "false"))
					? "on" : "off";
		}
		String direct3d = System.getProperty(JAVA2D_D3D_PROPERTY);
		return "ogl " + openGl + (direct3d == null ? "" : " d3d " + direct3d)
				+ (activeBackend() == RenderBackendMode.SOFTWARE
						? " sw " + SoftwarePresentationSettings.quality().name().toLowerCase(Locale.ROOT)
								+ '@' + SoftwarePresentationSettings.targetFps()
						: "")
				+ " img " + resourceSummary();
	}

	private static synchronized String resourceSummary() {
		long now = System.nanoTime();
		// Rebuilding walks every live image, so the text is reused until a second has passed.
		if (resourceSummary == null || now - resourceSummaryAt >= 1_000_000_000L) {
			resourceSummary = RenderImageFactory.profilerText() + ' '
					+ DisplayBoundCacheRegistry.profilerText();
			resourceSummaryAt = now;
		}
		return resourceSummary;
	}

	static boolean java2dOpenGlEnabled() {
		String property = System.getProperty(JAVA2D_OPENGL_PROPERTY);
		// A set Java2D flag wins over shape.render.opengl, which matters only before
		// configureEarly has written the flag.
		if (property != null) {
			return Boolean.parseBoolean(property) || "true".equalsIgnoreCase(property);
		}
		return Boolean.parseBoolean(System.getProperty(ENABLE_OPENGL_PROPERTY, "false"));
	}

	static boolean java2dDirect3dEnabled() {
		return Boolean.parseBoolean(System.getProperty(JAVA2D_D3D_PROPERTY, "false"));
	}

	static RenderBackendMode activeBackend() {
		// OpenGL takes precedence over Direct3D, and SOFTWARE is chosen when neither flag is on.
		if (java2dOpenGlEnabled()) {
			return RenderBackendMode.OPENGL;
		}
		return java2dDirect3dEnabled()
				? RenderBackendMode.DIRECT3D : RenderBackendMode.SOFTWARE;
	}
}

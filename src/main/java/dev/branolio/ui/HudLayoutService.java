/*
 * Keeps per-widget HUD overrides for position, opacity, scale and content flow in four enum-keyed
 * maps, falling back to fixed defaults when a widget has no entry. Placement goes through one
 * shared clamp that holds an 8-pixel margin inside the drawing area, both when a drag is stored
 * and when bounds are read back. The adjusters and decode drop any value equal to the default, so
 * an entry exists only when it differs, which customized and encode rely on. encode and decode
 * share one semicolon-separated text format, and decode replaces all state rather than merging.
 */
package dev.branolio.ui;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.EnumMap;

public final class HudLayoutService {
	public enum Widget {  MINIMAP, MAP_INFO, HOTKEYS, COLOR_VITALS, MUSIC_INFO, COMBAT_LOG, ENEMY_HEALTH, PORTAL_OBJECTIVE, EVENT_OBJECTIVE, PORTAL_BRIEFING, COMBAT_ALERTS, AUDIO_CAPTIONS, FLOOR_TYPES, SIGNAL_FAULT, PORTAL_CONTINUE, NEXUS_BUILD_TOOLS, BUFFS, DEBUFFS, BUILD_EFFECTS, PROTECTION, PARTY, MINIONS, GEAR_COMPARISON, NOTIFICATIONS, PROFILER_GRAPH, PROFILER_DETAILS, AUTONOMY, XP_PROGRESS, SKILL_BAR }
	/** Orientation of a HUD widget's contents. The party panel defaults to VERTICAL; every other widget defaults to HORIZONTAL. */
	public enum Flow { HORIZONTAL, VERTICAL, GRID }
	/**
	 * Only the top-left corner is stored; width and height always come from the caller's default
	 * bounds when read back.
	 */
	private final EnumMap<Widget, Point> positions = new EnumMap<>(Widget.class);
	private final EnumMap<Widget, Integer> opacityPercents = new EnumMap<>(Widget.class);
	private final EnumMap<Widget, Integer> scalePercents = new EnumMap<>(Widget.class);
	private final EnumMap<Widget, Flow> flows = new EnumMap<>(Widget.class);
	/**
	 * A saved corner replaces only the default corner, and clamping runs on every read, so a point
	 * saved on a larger screen is pulled inside without changing the stored value. Example: area
	 * 800 wide, width 200, saved x 700 gives maxX 592, so x becomes 592.
	 */
	public Rectangle bounds(Widget widget, Rectangle defaultBounds, int areaWidth, int areaHeight) {
		if (defaultBounds == null) return new Rectangle();
		Point saved = positions.get(widget);
		return clamp(new Rectangle(saved == null ? defaultBounds.x : saved.x, saved == null ? defaultBounds.y : saved.y, defaultBounds.width, defaultBounds.height), areaWidth, areaHeight);
	}
	public void move(Widget widget, int x, int y, int width, int height, int areaWidth, int areaHeight) {
		if (widget == null) return;
		// Width and height are forced to at least 1 only for clamping; just the clamped location
		// is kept, so a drag past an edge is saved already inside the margin.
		Rectangle bounds = clamp(new Rectangle(x, y, Math.max(1, width), Math.max(1, height)), areaWidth, areaHeight);
		positions.put(widget, bounds.getLocation());
	}
	public void reset(Widget widget) {
		if (widget == null) return;
		positions.remove(widget);
		opacityPercents.remove(widget);
		scalePercents.remove(widget);
		flows.remove(widget);
	}
	public void resetAll() {
		positions.clear();
		opacityPercents.clear();
		scalePercents.clear();
		flows.clear();
	}
	public boolean customized(Widget widget) { return widget != null && (positions.containsKey(widget) || opacityPercents.containsKey(widget) || scalePercents.containsKey(widget) || flows.containsKey(widget)); }
	public boolean positionCustomized(Widget widget) { return widget != null && positions.containsKey(widget); }
	public Flow flow(Widget widget) { return widget == null ? Flow.HORIZONTAL : flows.getOrDefault(widget, defaultFlow(widget)); }
	/**
	 * Cycle a widget to its next orientation and return it. Only the party roster cycles three ways (horizontal, grid, vertical);
	 * every other widget toggles just between horizontal and vertical. Each widget's default flow is cleared from the override map;
	 * any other flow is stored.
	 */
	public Flow toggleFlow(Widget widget) {
		if (widget == null) return Flow.HORIZONTAL;
		Flow current = flow(widget);
		// Party cycles HORIZONTAL to GRID to VERTICAL to HORIZONTAL, so from its VERTICAL default
		// one press gives HORIZONTAL, which is stored. A non-party widget holding GRID from decode
		// goes to HORIZONTAL.
		Flow next = widget == Widget.PARTY ? switch (current) {
			case HORIZONTAL -> Flow.GRID;
			case VERTICAL -> Flow.HORIZONTAL;
			case GRID -> Flow.VERTICAL;
		} : current == Flow.HORIZONTAL ? Flow.VERTICAL : Flow.HORIZONTAL;
		if (next == defaultFlow(widget)) flows.remove(widget);
		else flows.put(widget, next);
		return next;
	}
	public int opacityPercent(Widget widget) { return widget == null ? 100 : opacityPercents.getOrDefault(widget, defaultOpacityPercent(widget)); }
	public float opacity(Widget widget) { return opacityPercent(widget) / 100f; }
	/** Adjust one widget's opacity (30%..100%) and retain the new value. */
	public int adjustOpacity(Widget widget, int delta) {
		if (widget == null || delta == 0) return opacityPercent(widget);
		// Example: notifications at their 70 default with delta -50 clamp to 30 and are stored; a
		// later +40 gives 70 again, which removes the entry.
		int value = Math.max(30, Math.min(100, opacityPercent(widget) + delta));
		if (value == defaultOpacityPercent(widget)) opacityPercents.remove(widget);
		else opacityPercents.put(widget, value);
		return value;
	}
	public int scalePercent(Widget widget) { return widget == null ? 100 : scalePercents.getOrDefault(widget, 100); }
	public double scale(Widget widget) { return scalePercent(widget) / 100.0; }
	/** Adjust one widget's draw scale (60%..140%) and retain the new value. */
	public int adjustScale(Widget widget, int delta) {
		if (widget == null || delta == 0) return scalePercent(widget);
		// Example: 130 plus 20 clamps to 140; 110 minus 10 lands on 100 and removes the override.
		int value = Math.max(60, Math.min(140, scalePercent(widget) + delta));
		if (value == 100) scalePercents.remove(widget);
		else scalePercents.put(widget, value);
		return value;
	}
	/**
	 * Serializes only the widgets whose position, opacity, scale, or orientation was explicitly overridden (their `positions`/`opacityPercents`/`scalePercents`/`flows` maps),
	 * not a snapshot of the current panel bounds. Shares `decode`'s format: a bare `NAME=x,y` is a position, `~NAME=pct` an opacity, `#NAME=pct` a scale, `^NAME=FLOW` an orientation.
	 */
	public String encode() {
		StringBuilder value = new StringBuilder();
		for (Widget widget : Widget.values()) {
			Point position = positions.get(widget);
			if (position != null) {
				// The separator precedes every entry but the first; with no overrides the result
				// is empty, which decode treats as a full reset.
				if (!value.isEmpty()) value.append(';');
				value.append(widget.name()).append('=').append(position.x).append(',').append(position.y);
			}
			Integer opacity = opacityPercents.get(widget);
			if (opacity != null) {
				if (!value.isEmpty()) value.append(';');
				value.append('~').append(widget.name()).append('=').append(opacity);
			}
			Integer scale = scalePercents.get(widget);
			if (scale != null) {
				if (!value.isEmpty()) value.append(';');
				value.append('#').append(widget.name()).append('=').append(scale);
			}
			Flow flow = flows.get(widget);
			if (flow != null) {
				if (!value.isEmpty()) value.append(';');
				value.append('^').append(widget.name()).append('=').append(flow.name());
			}
		}
		return value.toString();
	}
	public void decode(String serialized) {
		positions.clear();
		opacityPercents.clear();
		scalePercents.clear();
		flows.clear();
		if (serialized == null || serialized.isBlank()) return;
		// The prefix character picks the kind of entry, and text with no recognized prefix is read
		// as a position. An unknown widget or flow name or an unparsable number skips just that
		// entry, since NumberFormatException is an IllegalArgumentException.
		for (String entry : serialized.split(";")) {
			String[] parts = entry.split("=", 2);
			if (parts.length == 2 && parts[0].startsWith("#")) {
				try {
					Widget widget = Widget.valueOf(parts[0].substring(1));
					int value = Math.max(60, Math.min(140, Integer.parseInt(parts[1])));
					if (value != 100) scalePercents.put(widget, value);
				} catch (IllegalArgumentException ignored) { }
			} else if (parts.length == 2 && parts[0].startsWith("^")) {
				try {
					Widget widget = Widget.valueOf(parts[0].substring(1));
					Flow flow = Flow.valueOf(parts[1]);
					if (flow != defaultFlow(widget)) flows.put(widget, flow);
				} catch (IllegalArgumentException ignored) { }
			} else if (parts.length == 2 && parts[0].startsWith("~")) {
				try {
					Widget widget = Widget.valueOf(parts[0].substring(1));
					int value = Math.max(30, Math.min(100, Integer.parseInt(parts[1])));
					if (value != defaultOpacityPercent(widget)) opacityPercents.put(widget, value);
				} catch (IllegalArgumentException ignored) { }
			} else {
				// A position needs exactly NAME=x,y; the limit of 2 leaves any extra comma in the
				// y text, which then fails to parse and is skipped. Positions load unclamped, and
				// bounds clamps them on read.
				String[] coordinates = parts.length == 2 ? parts[1].split(",", 2) : new String[0];
				if (coordinates.length != 2) continue;
				try { positions.put(Widget.valueOf(parts[0]), new Point(Integer.parseInt(coordinates[0]), Integer.parseInt(coordinates[1]))); } catch (IllegalArgumentException ignored) { }
			}
		}
	}
	private static int defaultOpacityPercent(Widget widget) { return widget == Widget.NOTIFICATIONS ? 70 : 100; }
	private static Flow defaultFlow(Widget widget) { return widget == Widget.PARTY ? Flow.VERTICAL : Flow.HORIZONTAL; }
	/**
	 * Mutates and returns the given rectangle. When the widget is wider than the area minus
	 * margins, maxX falls back to 8 and the widget is pinned there. Example: area 100, width 120:
	 * 100-120-8 is -28, so x becomes 8.
	 */
	private Rectangle clamp(Rectangle bounds, int areaWidth, int areaHeight) {
		int margin = 8;
		int maxX = Math.max(margin, areaWidth - bounds.width - margin);
		int maxY = Math.max(margin, areaHeight - bounds.height - margin);
		bounds.x = Math.max(margin, Math.min(maxX, bounds.x));
		bounds.y = Math.max(margin, Math.min(maxY, bounds.y));
		return bounds;
	}
}

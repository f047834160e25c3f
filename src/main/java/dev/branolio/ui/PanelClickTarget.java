/*
 * Pairs an action value with a rectangle in panel coordinates; contains reports a hit only when
 * the target is enabled and has bounds.
 */
package dev.branolio.ui;

import java.awt.Rectangle;

/** A panel-relative interaction rectangle. */
public final class PanelClickTarget<T> {
	public final T action; public final Rectangle bounds; public final boolean enabled;
	public PanelClickTarget(T action, Rectangle bounds, boolean enabled) { this.action = action; this.bounds = bounds; this.enabled = enabled; }
	public boolean contains(int panelX, int panelY) { return enabled && bounds != null && bounds.contains(panelX, panelY); }
}

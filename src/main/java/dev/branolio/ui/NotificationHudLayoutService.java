package dev.branolio.ui;

import java.awt.Rectangle;
import java.util.List;

/** Places notification stacks and cards on screen and clear of one another. */
public final class NotificationHudLayoutService {
	public enum Lane { GUIDANCE }
	public record StackLayout(int x, int y, int totalHeight, List<Integer> heights) {}
	public StackLayout stack(Rectangle anchor, int screenWidth, int screenHeight, int width, int gap, int margin, List<Integer> heights) {
		return stack(anchor, screenWidth, screenHeight, width, gap, margin, heights, 1.0);
	}
	public StackLayout stack(Rectangle anchor, int screenWidth, int screenHeight, int width, int gap, int margin, List<Integer> heights, double scale) {
		// Gaps are counted only between cards, so an empty list has a total height of 0.
		int totalHeight = heights.stream().mapToInt(Integer::intValue).sum() + Math.max(0, heights.size() - 1) * gap;
		if (!Double.isFinite(scale) || scale <= 0.0) throw new IllegalArgumentException("Positive finite notification scale required");
		// Begin centered on its normal anchor/top area, then move only enough to satisfy the screen margin after visual scaling.
		int minimumX = (int) Math.ceil(anchor.getCenterX() + (8 - anchor.getCenterX()) / scale);
		int minimumY = (int) Math.ceil(anchor.getCenterY() + (8 - anchor.getCenterY()) / scale);
		int maximumX = (int) Math.floor(anchor.getCenterX() + (screenWidth - 8 - anchor.getCenterX()) / scale - width);
		int maximumY = (int) Math.floor(anchor.getCenterY() + (screenHeight - 8 - anchor.getCenterY()) / scale - totalHeight - margin);
		// If the stack cannot fit, the maximum is raised to the minimum, so the top-left margin
		// wins over the bottom-right one.
		int x = clamp(anchor.x + (anchor.width - width) / 2, minimumX, Math.max(minimumX, maximumX));
		int y = clamp(anchor.y, minimumY, Math.max(minimumY, maximumY));
		return new StackLayout(x, y, totalHeight, List.copyOf(heights));
	}
	/** Places a card adjacent to its target, below it when it fits and above it otherwise. */
	public Rectangle near(Rectangle target, int screenWidth, int screenHeight, int width, int height, int gap) {
		int x = clamp(target.x + target.width / 2 - width / 2, 18, Math.max(18, screenWidth - width - 18));
		int above = target.y - height - gap;
		int below = target.y + target.height + gap;
		// Below is chosen only if it fits inside an 18px bottom margin; otherwise the card goes
		// above, then both are clamped.
		int chosen = below + height <= screenHeight - 18 ? below : above;
		int y = clamp(chosen, 18, Math.max(18, screenHeight - height - 18));
		return new Rectangle(x, y, width, height);
	}
	/** Places a card below a stack of the given height, using the same stack clamping. */
	public Rectangle afterStack(Rectangle stack, int screenWidth, int screenHeight, int width, int height, int stackHeight, int gap) {
		return afterStack(stack, screenWidth, screenHeight, width, height, stackHeight, gap, 1.0);
	}
	public Rectangle afterStack(Rectangle stack, int screenWidth, int screenHeight, int width, int height, int stackHeight, int gap, double scale) {
		// The gap is added only when a stack exists. The card is placed as one combined block of
		// stack plus card, then shifted down by the stack part.
		int used = stackHeight + (stackHeight > 0 ? gap : 0);
		StackLayout shared = stack(stack, screenWidth, screenHeight, width, 0, 0, List.of(used + height), scale);
		return new Rectangle(shared.x(), shared.y() + used, width, height);
	}
	/** Resolves a lane through the shared stack rules, offset by the sum of its non-negative vertical offsets. */
	public Rectangle lane(Lane lane, Rectangle stack, int screenWidth, int screenHeight, int width, int height, int guidanceScroll, int safeScroll, int offsetGap) {
		if (lane == null) throw new IllegalArgumentException("notification lane is required");
		// Negative scroll values count as 0, so they cannot pull the card above the stack.
		int scroll = Math.max(0, guidanceScroll) + Math.max(0, safeScroll);
		return switch (lane) {
			case GUIDANCE -> afterStack(stack, screenWidth, screenHeight, width, height, scroll, offsetGap);
		};
	}
	/** Moves a contextual card out of a blocked area, or leaves it unchanged when its normal position already fits. */
	public Rectangle avoid(Rectangle candidate, Rectangle blocked, int screenWidth, int screenHeight) {
		Rectangle obstacle = new Rectangle(blocked);
		obstacle.grow(12, 12);
		if (!candidate.intersects(obstacle)) return new Rectangle(candidate);
		// Tried in order: below, above, right, left of the 12px-grown obstacle. The first one that
		// fits an 8px screen margin wins. If none fits, below is returned even when it overlaps
		// the edge.
		Rectangle[] options = {new Rectangle(candidate.x, obstacle.y + obstacle.height, candidate.width, candidate.height), new Rectangle(candidate.x, obstacle.y - candidate.height, candidate.width, candidate.height), new Rectangle(obstacle.x + obstacle.width, candidate.y, candidate.width, candidate.height), new Rectangle(obstacle.x - candidate.width, candidate.y, candidate.width, candidate.height)};
		Rectangle safe = new Rectangle(8, 8, Math.max(0, screenWidth - 16), Math.max(0, screenHeight - 16));
		for (Rectangle option : options) if (safe.contains(option)) return option;
		return options[0];
	}
	private int clamp(int value, int minimum, int maximum) { return Math.max(minimum, Math.min(maximum, value)); }
}

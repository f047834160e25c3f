/*
 * Paints equipment socket cells and the board behind them with Java2D. drawCell draws an optional
 * glow, then a framed well through drawWell, then either the item's icon with a fitted name label
 * or an empty-slot symbol, and finally a dim mask over suppressed items. drawBoard paints a
 * shadowed, gradient-filled outline on a copy of the graphics, so its transform, clip and stroke
 * changes stay local.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;

final class EquipmentSocketRenderer {
   static void drawCell(Graphics2D g, int cx, int cy, int size, GearItem item, String label, boolean selected, boolean hovered, boolean highlighted, boolean suppressed, GearIconRenderer iconRenderer) {
      // x and y are the top-left corner of the cell, so a 48-pixel cell centred at (100, 100)
      // spans 76 to 124 on both axes.
      int x = cx - size / 2;
      int y = cy - size / 2;
      Color accent = hovered ? new Color(132, 231, 188) : new Color(142, 151, 160);
      // The glow reaches 7 pixels past each side; a highlight uses pale blue at alpha 70,
      // otherwise the accent at 78 when hovered or 52 when not.
      if (selected || highlighted) {
         Color glow = highlighted ? new Color(180, 222, 255) : accent;
         int alpha = highlighted ? 70 : hovered ? 78 : 52;
         g.setColor(new Color(glow.getRed(), glow.getGreen(), glow.getBlue(), alpha));
         g.fillRoundRect(x - 7, y - 7, size + 14, size + 14, 10, 10);
      }
      // Border colour priority is highlight, then selection accent, then muted blue for an empty
      // slot, then the item's rarity colour; highlighted or selected wells get the 3-pixel stroke.
      drawWell(g, x, y, size, highlighted ? new Color(180, 222, 255) : selected ? accent : item == null ? new Color(108, 135, 155) : item.rarity.color, highlighted || selected);
      if (item != null) {
         // The icon is lifted 5 pixels to clear the label below it, and its size never drops under
         // 22, so a 48-pixel cell gets a 32-pixel icon.
         iconRenderer.drawSocketIcon(g, item, cx, cy - 5, Math.max(22, size - 16));
      } else {
         drawEmptyEquipmentSlotIcon(g, cx, cy - 3, label, size);
      }

      if (item != null) {
         PresentationSupport.drawCenteredText(g, PresentationSupport.fitText(g, label, size - 6), y + size - 6, new Font("Arial", Font.BOLD, 9), new Color(221, 233, 242), x, size);
      }

      // The mask is drawn after the label, so it dims both icon and text, and only occupied cells
      // get it.
      if (suppressed && item != null) {
         PresentationSupport.drawHeldModDimMask(g, new Rectangle(x, y, size, size));
      }
   }

   private static void drawEmptyEquipmentSlotIcon(Graphics2D g, int cx, int cy, String label, int size) {
      int symbolSize = 22;
      Shape shape;
      // Only the core label gets a circle; any other label is mapped to a peripheral slot shape.
      // The match is against the translated text, so label must be that same string.
      if (Text.t("gear.slot.core").equals(label)) {
         // Both branches centre the symbol 4 pixels above cy, which the caller already lifts 3
         // pixels above the cell centre.
         shape = new Ellipse2D.Double(cx - symbolSize / 2.0, cy - symbolSize / 2.0 - 4.0, symbolSize, symbolSize);
      } else {
         shape = GearWorkspaceSupport.peripheralIconShape(GearWorkspaceSupport.peripheralSlotFromLabel(label), cx, cy - 4, symbolSize);
      }

      g.setColor(new Color(105, 116, 128, 48));
      g.fill(shape);
      g.setColor(new Color(124, 138, 154, 112));
      g.setStroke(new BasicStroke(1.5F));
      g.draw(shape);
      // The label sits 20 pixels below the symbol's reference point and is fitted to the cell
      // width minus 8.
      PresentationSupport.drawCenteredText(g, PresentationSupport.fitText(g, label, size - 8), cy + 20, new Font("Arial", Font.BOLD, 9), new Color(117, 130, 145), cx - size / 2, size);
   }

   /**
    * Layers go shadow offset 3 down, gradient frame, accent border, dark inner gradient inset by
    * 3, then a dark top line and a light bottom line. It leaves the caller's graphics with a
    * 1-pixel stroke and a translucent light colour set.
    */
   static void drawWell(Graphics2D g, int x, int y, int size, Color accent, boolean emphasized) {
      g.setColor(new Color(0, 0, 0, 140));
      g.fillRoundRect(x - 3, y + 3, size + 6, size + 6, 12, 12);
      GradientPaint frame = new GradientPaint(x, y, new Color(112, 139, 157), x, y + size, new Color(26, 41, 54));
      g.setPaint(frame);
      g.fillRoundRect(x - 2, y - 2, size + 4, size + 4, 10, 10);
      g.setColor(accent);
      g.setStroke(new BasicStroke(emphasized ? 3.0F : 2.0F));
      g.drawRoundRect(x - 1, y - 1, size + 2, size + 2, 9, 9);
      g.setPaint(new GradientPaint(x, y, new Color(5, 12, 21), x, y + size, new Color(32, 48, 62)));
      g.fillRoundRect(x + 3, y + 3, size - 6, size - 6, 6, 6);
      g.setStroke(new BasicStroke(1.0F));
      g.setColor(new Color(0, 0, 0, 180));
      g.drawLine(x + 6, y + 4, x + size - 6, y + 4);
      g.setColor(new Color(173, 210, 229, 135));
      g.drawLine(x + 6, y + size - 4, x + size - 6, y + size - 4);
   }

   static void drawBoard(Graphics2D g, Shape hex, int cx, int cy, int radius, Color accent) {
      // A copy keeps the translations, clip and strokes below from leaking to the caller; dispose
      // in finally releases it even if drawing throws.
      Graphics2D boardGraphics = (Graphics2D)g.create();

      try {
         // The shadow is the outline stroked 5 pixels lower; the translation is undone before the
         // fill so the plate lands in place.
         boardGraphics.translate(0, 5);
         boardGraphics.setColor(new Color(0, 0, 0, 110));
         boardGraphics.setStroke(new BasicStroke(6.0F));
         boardGraphics.draw(hex);
         boardGraphics.translate(0, -5);
         // The gradient centre sits 13% and 17% of the radius up and left of the centre, reaching
         // 0.75 of the radius, for an off-centre sheen.
         RadialGradientPaint plate = new RadialGradientPaint(cx - radius * 0.13F, cy - radius * 0.17F, radius * 0.75F, new float[]{0.0F, 1.0F}, new Color[]{new Color(48, 67, 84), new Color(8, 15, 26)});
         boardGraphics.setPaint(plate);
         boardGraphics.fill(hex);
         boardGraphics.setStroke(new BasicStroke(3.0F));
         boardGraphics.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 150));
         boardGraphics.draw(hex);
         // After clipping to the hex, the outline stroked 3 pixels lower shows only inside the
         // shape, mostly along the upper edges, as an inner shadow.
         boardGraphics.clip(hex);
         boardGraphics.translate(0, 3);
         boardGraphics.setStroke(new BasicStroke(3.0F));
         boardGraphics.setColor(new Color(0, 0, 0, 120));
         boardGraphics.draw(hex);
      } finally {
         boardGraphics.dispose();
      }
   }
}

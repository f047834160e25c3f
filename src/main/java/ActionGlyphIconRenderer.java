/*
 * Draws action icons, glyph sockets, dash-upgrade icons and glyph choice tiles with Java2D for
 * skill nodes, the hotbar and drag previews. The cached entry points build a string key from the
 * inputs that change the picture, render once into a padded ARGB image through the matching
 * *Direct method, store it, and blit it shifted back by the pad so strokes and halos outside the
 * bounds survive. The *Direct methods stack helpers in a fixed order: base shape, then action
 * symbol, then socket glyphs on an ellipse, then for nodes a label pill. The action symbol tries a
 * recipe, then a slot-based action id, then a semantic descriptor. The two static caches are the
 * only shared state, and most helpers draw on a create() copy of the Graphics so the caller's
 * colour, stroke and transform stay unchanged.
 */
import dev.branolio.cache.BoundedCache;
import dev.branolio.ui.UiTheme;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.List;

final class ActionGlyphIconRenderer {
   /**
    * Holds both hotbar action images and hotbar dash images; their keys start with "action|" and
    * "dash|", so the two kinds never collide. It is created with 192 as its size argument.
    */
   private static final BoundedCache<String, BufferedImage> HOTBAR_ACTION_ICON_CACHE = new BoundedCache<>("hotbarActionIcon", 192);
   /**
    * Shared by action nodes (keys starting "node|") and dash upgrade nodes (keys starting
    * "dashNode|"). It is created with 256 as its size argument.
    */
   private static final BoundedCache<String, BufferedImage> ACTION_NODE_CACHE = new BoundedCache<>("actionNodeIcon", 256);
   /**
    * Extra pixels kept on every side of a cached hotbar image. A 64x64 icon is rendered into a
    * 96x96 image and drawn at (x-16, y-16), so the icon lands back on its bounds while anything
    * drawn up to 16 px outside them is kept.
    */
   private static final int HOTBAR_ACTION_CACHE_PAD = 16;
   /**
    * Wider than the hotbar pad because node drawing reaches further outside its bounds: the label
    * pill sticks out 18 px on each side, and the dash halo grows the icon by 10 px.
    */
   private static final int ACTION_NODE_CACHE_PAD = 28;
   /**
    * Slot sentinel for recipe- or tag-driven icons. It lies outside 0..5, so no slot-based action
    * id is looked up. It also gives these icons their own slot field in cache keys, and because
    * (-2 & 1) is 0 a triangle drawn with it is never rotated.
    */
   private static final int SEMANTIC_ACTION_IDENTITY = -2;

   /**
    * Only static members; no instances are made.
    */
   private ActionGlyphIconRenderer() {
   }

   /**
    * Variant for callers without semantic tags; tags are passed as null.
    */
   static void drawActionNode(Graphics2D g, ShapeChoice choice, int slot, ActiveSkill skill, Rectangle bounds, Color color, boolean locked, String keyLabel, String actionLabel) {
      drawActionNode(g, choice, slot, skill, bounds, color, locked, keyLabel, actionLabel, null);
   }

   /**
    * Variant without a recipe, so the symbol comes from the slot's action id or from the
    * descriptor.
    */
   static void drawActionNode(Graphics2D g, ShapeChoice choice, int slot, ActiveSkill skill, Rectangle bounds, Color color, boolean locked, String keyLabel, String actionLabel, List<String> semanticTags) {
      drawActionNodeWithRecipe(g, choice, slot, skill, bounds, color, locked, keyLabel, actionLabel, null, semanticTags);
   }

   /**
    * The key leaves out bounds.x and bounds.y, so one rendered image is reused wherever a node of
    * the same size and state is drawn. A cache miss costs one full render, and later calls cost
    * one drawImage.
    */
   private static void drawActionNodeWithRecipe(Graphics2D g, ShapeChoice choice, int slot, ActiveSkill skill, Rectangle bounds, Color color, boolean locked, String keyLabel, String actionLabel, String recipe, List<String> semanticTags) {
      String cacheKey = actionNodeCacheKey(choice, slot, skill, bounds, color, locked, keyLabel, actionLabel, recipe, semanticTags);
      BufferedImage cached = ACTION_NODE_CACHE.get(cacheKey);
      if (cached == null) {
         int pad = ACTION_NODE_CACHE_PAD;
         // Math.max(1, ...) keeps the image size positive even for degenerate bounds, since an
         // image must be at least 1x1.
         cached = RenderImageFactory.softwareArgb(Math.max(1, bounds.width + pad * 2), Math.max(1, bounds.height + pad * 2), "ActionGlyphIconRenderer");
         Graphics2D ig = cached.createGraphics();
         ig.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
         // The node is drawn at (28, 28) inside the image. That leaves the pad's room on every
         // side for content that extends past the node's own rectangle.
         drawActionNodeDirect(ig, choice, slot, skill, new Rectangle(ACTION_NODE_CACHE_PAD, ACTION_NODE_CACHE_PAD, bounds.width, bounds.height), color, locked, keyLabel, actionLabel, recipe, semanticTags);
         ig.dispose();
         ACTION_NODE_CACHE.put(cacheKey, cached);
      }

      // Shifting back by the pad puts the inner (28, 28) origin of the image exactly on bounds.x,
      // bounds.y.
      g.drawImage(cached, bounds.x - ACTION_NODE_CACHE_PAD, bounds.y - ACTION_NODE_CACHE_PAD, null);
   }

   /**
    * Uses the sentinel slot so the symbol is resolved from the recipe and the semantic tags
    * instead of a slot lookup.
    */
   static void drawSemanticActionNode(Graphics2D g, ShapeChoice choice, ActiveSkill skill, Rectangle bounds, Color color, boolean locked, String keyLabel, String actionLabel, String recipe, List<String> semanticTags) {
      drawActionNodeWithRecipe(g, choice, SEMANTIC_ACTION_IDENTITY, skill, bounds, color, locked, keyLabel, actionLabel, recipe, semanticTags);
   }

   /**
    * Draw order matters: sockets are painted over the icon and the label pill is painted last.
    * Everything happens on a copy that is disposed at the end, so the image Graphics passed in
    * keeps its state.
    */
   private static void drawActionNodeDirect(Graphics2D g, ShapeChoice choice, int slot, ActiveSkill skill, Rectangle bounds, Color color, boolean locked, String keyLabel, String actionLabel, String recipe, List<String> semanticTags) {
      Graphics2D g2 = (Graphics2D)g.create();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      // Sockets are placed around this icon square, not the whole callout, so both calls receive
      // the same rectangle.
      Rectangle icon = actionIconBounds(bounds);
      drawActionIcon(g2, choice, slot, skill, icon, color, locked, actionLabel, recipe, semanticTags);
      drawSocketGlyphs(g2, choice, skill, icon, color);
      drawActionLabel(g2, keyLabel, actionLabel, bounds, locked);
      g2.dispose();
   }

   /**
    * A null dash is drawn in neutral grey (142,150,160). The key holds the dash name, size, colour
    * and all three flags plus the state label, because each one changes the picture.
    */
   static void drawDashUpgradeNode(Graphics2D g, ShapeChoice choice, DashUpgradeChoice dash, Rectangle bounds, boolean selected, boolean maxed, boolean canChoose, String stateLabel) {
      Color color = dash == null ? new Color(142, 150, 160) : dash.color();
      String cacheKey = "dashNode|" + choice + "|" + (dash == null ? "none" : dash.name()) + "|" + bounds.width + "x" + bounds.height + "|" + color.getRGB() + "|" + selected + "|" + maxed + "|" + canChoose + "|" + stateLabel;
      BufferedImage cached = ACTION_NODE_CACHE.get(cacheKey);
      if (cached == null) {
         // Adds twice the node pad so the layout matches drawActionNodeWithRecipe.
         cached = RenderImageFactory.softwareArgb(Math.max(1, bounds.width + ACTION_NODE_CACHE_PAD * 2), Math.max(1, bounds.height + ACTION_NODE_CACHE_PAD * 2), "ActionGlyphIconRenderer");
         Graphics2D ig = cached.createGraphics();
         ig.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
         drawDashUpgradeNodeDirect(ig, choice, dash, new Rectangle(ACTION_NODE_CACHE_PAD, ACTION_NODE_CACHE_PAD, bounds.width, bounds.height), selected, maxed, canChoose, stateLabel);
         ig.dispose();
         ACTION_NODE_CACHE.put(cacheKey, cached);
      }

      g.drawImage(cached, bounds.x - ACTION_NODE_CACHE_PAD, bounds.y - ACTION_NODE_CACHE_PAD, null);
   }

   /**
    * Rendered body of a dash node, placed at the node pad offset inside the cached image by
    * drawDashUpgradeNode.
    */
   private static void drawDashUpgradeNodeDirect(Graphics2D g, ShapeChoice choice, DashUpgradeChoice dash, Rectangle bounds, boolean selected, boolean maxed, boolean canChoose, String stateLabel) {
      Color color = dash == null ? new Color(142, 150, 160) : dash.color();
      Graphics2D g2 = (Graphics2D)g.create();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      Rectangle icon = actionIconBounds(bounds);
      // A soft halo 10 px larger than the icon marks a choosable or selected dash. Its alpha is 58
      // when it can be chosen and 38 when it is only selected.
      if (selected || canChoose) {
         g2.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), canChoose ? 58 : 38));
         fillShapeSilhouette(g2, expand(icon, 10), choice, 0);
      }

      // The dash glyph is drawn as active when it can be chosen or is selected. When maxed,
      // mutedFill returns the fixed dark slate and drawDashIdentity adds a strike line.
      drawDashIdentity(g2, icon, dash, color, mutedFill(color, maxed), canChoose || selected, maxed);
      // The state label takes the keycap position. A null or NONE dash is captioned "Dash" instead
      // of its own label.
      drawActionLabel(g2, stateLabel, dash == null || dash == DashUpgradeChoice.NONE ? "Dash" : dash.label(), bounds, maxed);
      g2.dispose();
   }

   /**
    * Key fields: shape, slot, node size, colour RGB, locked flag, key label, action label and
    * recipe, then the tags and the skill's socket state. Null labels and a null recipe are written
    * as empty text.
    */
   private static String actionNodeCacheKey(ShapeChoice choice, int slot, ActiveSkill skill, Rectangle bounds, Color color, boolean locked, String keyLabel, String actionLabel, String recipe, List<String> semanticTags) {
      StringBuilder key = new StringBuilder(192);
      // Position is left out on purpose, matching the position-independent image built in
      // drawActionNodeWithRecipe.
      key.append("node|").append(choice).append('|').append(slot).append('|').append(bounds.width).append('x').append(bounds.height).append('|').append(color.getRGB()).append('|').append(locked).append('|').append(keyLabel == null ? "" : keyLabel).append('|').append(actionLabel == null ? "" : actionLabel).append("|recipe=").append(recipe == null ? "" : recipe);
      appendActionStateKey(key, skill, semanticTags);
      return key.toString();
   }

   /**
    * Hotbar variant without a recipe; the symbol comes from the slot id or from the tags.
    */
   static void drawHotbarActionIcon(Graphics2D g, ShapeChoice choice, int slot, ActiveSkill skill, Rectangle bounds, Color color, boolean locked, String actionLabel, List<String> semanticTags) {
      drawHotbarActionIconWithRecipe(g, choice, slot, skill, bounds, color, locked, actionLabel, null, semanticTags);
   }

   /**
    * Same get-or-render-then-blit pattern as the node path, using the hotbar cache and its 16 px
    * pad.
    */
   private static void drawHotbarActionIconWithRecipe(Graphics2D g, ShapeChoice choice, int slot, ActiveSkill skill, Rectangle bounds, Color color, boolean locked, String actionLabel, String recipe, List<String> semanticTags) {
      String cacheKey = hotbarActionIconKey(choice, slot, skill, bounds, color, locked, actionLabel, recipe, semanticTags);
      BufferedImage cached = HOTBAR_ACTION_ICON_CACHE.get(cacheKey);
      if (cached == null) {
         int pad = HOTBAR_ACTION_CACHE_PAD;
         cached = RenderImageFactory.softwareArgb(Math.max(1, bounds.width + pad * 2), Math.max(1, bounds.height + pad * 2), "ActionGlyphIconRenderer");
         Graphics2D ig = cached.createGraphics();
         ig.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
         drawHotbarActionIconDirect(ig, choice, slot, skill, new Rectangle(HOTBAR_ACTION_CACHE_PAD, HOTBAR_ACTION_CACHE_PAD, bounds.width, bounds.height), color, locked, actionLabel, recipe, semanticTags);
         ig.dispose();
         HOTBAR_ACTION_ICON_CACHE.put(cacheKey, cached);
      }

      g.drawImage(cached, bounds.x - HOTBAR_ACTION_CACHE_PAD, bounds.y - HOTBAR_ACTION_CACHE_PAD, null);
   }

   /**
    * Hotbar entry for recipe-driven actions. The sentinel slot keeps them apart from slot icons in
    * the cache and skips the slot lookup.
    */
   static void drawHotbarSemanticActionIcon(Graphics2D g, ShapeChoice choice, ActiveSkill skill, Rectangle bounds, Color color, boolean locked, String actionLabel, String recipe, List<String> semanticTags) {
      drawHotbarActionIconWithRecipe(g, choice, SEMANTIC_ACTION_IDENTITY, skill, bounds, color, locked, actionLabel, recipe, semanticTags);
   }

   /**
    * Drag preview fixed at 92x92, centred on the cursor. A translucent shadow offset by (6, 8) is
    * drawn first, then the cached hotbar icon at 94% opacity, then a light outline 3 px outside
    * it.
    */
   static void drawDraggedActionIcon(Graphics2D g, ShapeChoice choice, int slot, ActiveSkill skill, int centerX, int centerY, Color color, String actionLabel, String recipe, List<String> semanticTags) {
      // With size 92, the top-left corner is at (centerX-46, centerY-46).
      int size = 92;
      Rectangle bounds = new Rectangle(centerX - size / 2, centerY - size / 2, size, size);
      Graphics2D g2 = (Graphics2D)g.create();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setColor(new Color(0, 0, 0, 138));
      Rectangle shadow = new Rectangle(bounds.x + 6, bounds.y + 8, bounds.width, bounds.height);
      fillShapeSilhouette(g2, shadow, choice, 0);
      // The composite applies to the drawImage inside the cached path. Only this copy is faded;
      // the cached image itself stays fully opaque.
      g2.setComposite(AlphaComposite.SrcOver.derive(0.94F));
      // A non-blank recipe switches to the sentinel slot, matching drawHotbarSemanticActionIcon,
      // so a dragged recipe icon reuses the same cache entry. Locked is forced to false because a
      // dragged icon is always shown as active.
      drawHotbarActionIconWithRecipe(g2, choice, recipe != null && !recipe.isBlank() ? SEMANTIC_ACTION_IDENTITY : slot, skill, bounds, color, false, actionLabel, recipe, semanticTags);
      // Reset so the outline is not faded again; its own colour alpha of 150 still applies.
      g2.setComposite(AlphaComposite.SrcOver);
      g2.setColor(new Color(248, 244, 228, 150));
      g2.setStroke(new BasicStroke(2.2F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
      drawShapeSilhouette(g2, expand(bounds, 3), choice, 0);
      g2.dispose();
   }

   /**
    * The icon is drawn slightly larger than its slot, by width/20 per side and at least 2. A 64 px
    * slot becomes 70x70, which still fits inside the 16 px pad.
    */
   private static void drawHotbarActionIconDirect(Graphics2D g, ShapeChoice choice, int slot, ActiveSkill skill, Rectangle bounds, Color color, boolean locked, String actionLabel, String recipe, List<String> semanticTags) {
      Rectangle local = expand(bounds, Math.max(2, bounds.width / 20));
      // The copy made here inherits the antialiasing hint set on the image Graphics. Base, symbol
      // and sockets all share one rotation, so a flipped triangle flips as a whole.
      Graphics2D g2 = orientedHotbarIconGraphics(g, choice, slot, local);
      SemanticGlyphPalette.IconPalette palette = actionPalette(choice, slot, skill, color, actionLabel, semanticTags);
      // Locked icons use the fixed slate fill and a grey outline at alpha 86. Unlocked ones take
      // the palette substrate and the glyph colour at alpha 188.
      drawBaseShape(g2, choice, local, locked ? mutedFill(color, true) : palette.substrate(), withAlpha(locked ? new Color(116, 124, 136) : palette.glyph(), locked ? 86 : 188));
      // The symbol is more transparent when locked: alpha 118 instead of 238.
      drawActionSymbol(g2, choice, slot, local, withAlpha(palette.glyph(), locked ? 118 : 238), locked, actionLabel, recipe, semanticTags);
      drawSocketGlyphs(g2, choice, skill, local, color);
      g2.dispose();
   }

   /**
    * The key colour is the dash's own colour when a real dash is set; otherwise the caller's
    * colour is used. This matches what drawHotbarDashIconDirect paints.
    */
   static void drawHotbarDashIcon(Graphics2D g, ShapeChoice choice, DashUpgradeChoice dash, Rectangle bounds, Color color, boolean locked) {
      Color key = dash != null && dash != DashUpgradeChoice.NONE ? dash.color() : color;
      String cacheKey = "dash|" + choice + "|" + (dash == null ? "none" : dash.name()) + "|" + bounds.width + "x" + bounds.height + "|" + key.getRGB() + "|" + locked;
      BufferedImage cached = HOTBAR_ACTION_ICON_CACHE.get(cacheKey);
      if (cached == null) {
         int pad = HOTBAR_ACTION_CACHE_PAD;
         cached = RenderImageFactory.softwareArgb(Math.max(1, bounds.width + pad * 2), Math.max(1, bounds.height + pad * 2), "ActionGlyphIconRenderer");
         Graphics2D ig = cached.createGraphics();
         ig.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
         drawHotbarDashIconDirect(ig, choice, dash, new Rectangle(HOTBAR_ACTION_CACHE_PAD, HOTBAR_ACTION_CACHE_PAD, bounds.width, bounds.height), color, locked);
         ig.dispose();
         HOTBAR_ACTION_ICON_CACHE.put(cacheKey, cached);
      }

      g.drawImage(cached, bounds.x - HOTBAR_ACTION_CACHE_PAD, bounds.y - HOTBAR_ACTION_CACHE_PAD, null);
   }

   /**
    * With a null or NONE dash, the caller's colour is used and the glyph is drawn as inactive, at
    * outline alpha 188.
    */
   private static void drawHotbarDashIconDirect(Graphics2D g, ShapeChoice choice, DashUpgradeChoice dash, Rectangle bounds, Color color, boolean locked) {
      boolean active = dash != null && dash != DashUpgradeChoice.NONE;
      Color dashColor = active ? dash.color() : color;
      // Same enlargement as the action icon, so dash and action icons line up in the hotbar.
      Rectangle local = expand(bounds, Math.max(2, bounds.width / 20));
      Graphics2D g2 = (Graphics2D)g.create();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      drawDashIdentity(g2, local, dash, dashColor, mutedFill(dashColor, locked), active, locked);
      g2.dispose();
   }

   /**
    * The action label is appended as given, so a null label appears as the text "null". Tags are
    * written here, and appendActionStateKey receives null tags so they are not appended twice.
    */
   private static String hotbarActionIconKey(ShapeChoice choice, int slot, ActiveSkill skill, Rectangle bounds, Color color, boolean locked, String actionLabel, String recipe, List<String> semanticTags) {
      StringBuilder key = new StringBuilder(128);
      key.append("action|").append(choice).append('|').append(slot).append('|').append(bounds.width).append('x').append(bounds.height).append('|').append(color.getRGB()).append('|').append(locked).append('|').append(actionLabel).append("|recipe=").append(recipe == null ? "" : recipe);
      if (semanticTags != null && !semanticTags.isEmpty()) {
         Iterator<String> tagIterator = semanticTags.iterator();

         while(tagIterator.hasNext()) {
            String tag = tagIterator.next();
            key.append("|t=").append(tag);
         }
      }

      appendActionStateKey(key, skill, null);
      return key.toString();
   }

   /**
    * Writes the tags, then the skill state. A null skill becomes "|noAction". Otherwise it writes
    * the socket count, each unlocked modifier as "|u<index>=<id>", and the modifier shown at each
    * socket as "|m<index>=<value>". Example: socketCount 2, modifiers [a,b,c], unlocked
    * [true,false,true] gives "|s=2|u0=a|u2=c|m0=..|m1=..".
    */
   private static void appendActionStateKey(StringBuilder key, ActiveSkill skill, List<String> semanticTags) {
      if (semanticTags != null && !semanticTags.isEmpty()) {
         Iterator<String> tagIterator = semanticTags.iterator();

         while(tagIterator.hasNext()) {
            String tag = tagIterator.next();
            key.append("|t=").append(tag);
         }
      }

      if (skill == null) {
         key.append("|noAction");
      } else {
         key.append("|s=").append(ActiveGlyphController.socketCount(skill));

         int modifier;
         for(modifier = 0; modifier < skill.modifiers.length; ++modifier) {
            // The unlocked array may be shorter than the modifiers array; any index past its end
            // counts as locked.
            boolean unlocked = modifier < skill.unlockedModifiers.length && skill.unlockedModifiers[modifier];
            if (unlocked) {
               key.append("|u").append(modifier).append('=').append(skill.modifiers[modifier]);
            }
         }

         // Uses the same socket count as drawSocketGlyphs, so every socket that gets drawn is also
         // part of the key.
         int displayed = Math.max(ActiveGlyphController.socketCount(skill), etchedCount(skill));

         for(modifier = 0; modifier < displayed; ++modifier) {
            key.append("|m").append(modifier).append('=').append(skill.modifierAtSocket(modifier));
         }

      }
   }

   /**
    * Simplest form: no label, no tags, no skill and no recipe.
    */
   static void drawActionIcon(Graphics2D g, ShapeChoice choice, int slot, Rectangle bounds, Color color, boolean locked) {
      drawActionIcon(g, choice, slot, bounds, color, locked, "");
   }

   static void drawActionIcon(Graphics2D g, ShapeChoice choice, int slot, Rectangle bounds, Color color, boolean locked, String actionLabel) {
      drawActionIcon(g, choice, slot, bounds, color, locked, actionLabel, null);
   }

   static void drawActionIcon(Graphics2D g, ShapeChoice choice, int slot, Rectangle bounds, Color color, boolean locked, String actionLabel, List<String> semanticTags) {
      // Passes a null skill, so the palette gets no attachment from skill modifiers, and no socket
      // state exists.
      drawActionIcon(g, choice, slot, null, bounds, color, locked, actionLabel, null, semanticTags);
   }

   /**
    * Uncached icon drawing. Empty or negative bounds draw nothing. It shares drawBaseShape and
    * drawActionSymbol with the hotbar path but does not rotate triangles and draws no sockets
    * itself.
    */
   private static void drawActionIcon(Graphics2D g, ShapeChoice choice, int slot, ActiveSkill skill, Rectangle bounds, Color color, boolean locked, String actionLabel, String recipe, List<String> semanticTags) {
      if (bounds.width > 0 && bounds.height > 0) {
         Graphics2D g2 = (Graphics2D)g.create();
         g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
         // The symbol alpha is 92 when locked and 220 otherwise.
         int alpha = locked ? 92 : 220;
         SemanticGlyphPalette.IconPalette palette = actionPalette(choice, slot, skill, color, actionLabel, semanticTags);
         Color iconColor = withAlpha(palette.glyph(), alpha);
         Color baseFill = locked ? mutedFill(color, true) : palette.substrate();
         g2.setStroke(new BasicStroke(Math.max(1.5F, bounds.width / 18.0F), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
         drawBaseShape(g2, choice, bounds, baseFill, withAlpha(locked ? new Color(116, 124, 136) : palette.glyph(), locked ? 86 : 188));
         drawActionSymbol(g2, choice, slot, bounds, iconColor, locked, actionLabel, recipe, semanticTags);
         g2.dispose();
      }
   }

   /**
    * The socket count is the larger of the controller's count and the number of unlocked
    * modifiers, so every etched modifier gets a socket even when the count is smaller. An etched
    * socket shows the modifier's own silhouette in its palette. Any other socket is a plain shape
    * in neutral grey.
    */
   static void drawSocketGlyphs(Graphics2D g, ShapeChoice choice, ActiveSkill skill, Rectangle bounds, Color actionColor) {
      if (skill != null && bounds.width > 0 && bounds.height > 0) {
         int sockets = Math.max(ActiveGlyphController.socketCount(skill), etchedCount(skill));
         if (sockets <= 0) {
            return;
         }

         for(int index = 0; index < sockets; ++index) {
            Rectangle socket = socketGlyphBounds(bounds, sockets, index);
            // A socket may hold no modifier. Any index outside the modifier arrays is treated as
            // not etched and gets an empty id.
            int modifierIndex = skill.modifierAtSocket(index);
            boolean etched = modifierIndex >= 0 && modifierIndex < skill.unlockedModifiers.length && skill.unlockedModifiers[modifierIndex];
            String modifierId = modifierIndex >= 0 && modifierIndex < skill.modifiers.length ? skill.modifiers[modifierIndex] : "";
            // Unetched sockets keep the action colour with a near-black substrate (4,7,11).
            SemanticGlyphPalette.IconPalette socketPalette = etched ? SemanticGlyphPalette.iconForGlyph(actionColor, modifierId) : new SemanticGlyphPalette.IconPalette(actionColor, new Color(4, 7, 11));
            Color neutral = neutralSocketColor(etched);
            if (etched) {
               drawGlyphIdentitySocket(g, socket, modifierId, socketPalette.glyph(), true, socketPalette.substrate());
            } else {
               drawGlyphSocket(g, socket, choice, neutral, false, socketPalette.substrate());
            }
         }

      }
   }

   /**
    * Returns the modifier index only when the hit socket holds an unlocked modifier. It returns -1
    * for a miss, an empty socket or a locked modifier.
    */
   static int socketGlyphIndexAt(ActiveSkill skill, Rectangle bounds, int x, int y) {
      int socket = socketIndexAt(skill, bounds, x, y);
      if (socket < 0) {
         return -1;
      } else {
         int modifier = skill.modifierAtSocket(socket);
         return modifier >= 0 && modifier < skill.unlockedModifiers.length && skill.unlockedModifiers[modifier] ? modifier : -1;
      }
   }

   /**
    * Hit testing reuses socketGlyphBounds with the same count, so the bounds must be the same
    * rectangle given to drawSocketGlyphs. The first matching index wins where enlarged boxes
    * overlap.
    */
   static int socketIndexAt(ActiveSkill skill, Rectangle bounds, int x, int y) {
      if (skill != null && bounds.width > 0 && bounds.height > 0) {
         int sockets = Math.max(ActiveGlyphController.socketCount(skill), etchedCount(skill));

         for(int index = 0; index < sockets; ++index) {
            Rectangle socket = socketGlyphBounds(bounds, sockets, index);
            // The hit box is a quarter of the socket larger on each side, with at least 3 px. A 12
            // px socket gets a box from x-3 that is 18 px wide.
            Rectangle hit = new Rectangle(socket.x - Math.max(3, socket.width / 4), socket.y - Math.max(3, socket.height / 4), socket.width + Math.max(6, socket.width / 2), socket.height + Math.max(6, socket.height / 2));
            if (hit.contains(x, y)) {
               return index;
            }
         }

         return -1;
      } else {
         return -1;
      }
   }

   /**
    * Public form with the default near-black substrate.
    */
   static void drawGlyphSocket(Graphics2D g, Rectangle bounds, ShapeChoice choice, Color color, boolean active) {
      drawGlyphSocket(g, bounds, choice, color, active, new Color(4, 7, 11));
   }

   /**
    * Both the fill and the outline sit 2 px inside the bounds. The stroke is width/8 with a
    * minimum of 1. An active socket uses alphas 235/225 and an inactive one 175/118.
    */
   private static void drawGlyphSocket(Graphics2D g, Rectangle bounds, ShapeChoice choice, Color color, boolean active, Color substrate) {
      Graphics2D g2 = (Graphics2D)g.create();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setColor(withAlpha(substrate, active ? 235 : 175));
      fillShapeSilhouette(g2, bounds, choice, 2);
      g2.setColor(withAlpha(color, active ? 225 : 118));
      g2.setStroke(new BasicStroke(Math.max(1.0F, bounds.width / 8.0F), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
      // Anything that is not SQUARE or TRIANGLE is outlined as an oval, matching
      // fillShapeSilhouette.
      if (choice == ShapeChoice.SQUARE) {
         g2.drawRect(bounds.x + 2, bounds.y + 2, bounds.width - 4, bounds.height - 4);
      } else if (choice == ShapeChoice.TRIANGLE) {
         g2.drawPolygon(triangle(bounds, 2));
      } else {
         g2.drawOval(bounds.x + 2, bounds.y + 2, bounds.width - 4, bounds.height - 4);
      }

      g2.dispose();
   }

   /**
    * Splits a callout into a label band and a centred square icon. The band is height/6 clamped to
    * 22..30, the pad is width/18 clamped to 4..8, and the icon is at least 28. Example 120x160:
    * band 26, pad 6, size min(108, 122) = 108, placed at (x+6, y+8).
    */
   static Rectangle actionIconBounds(Rectangle callout) {
      int labelHeight = Math.max(22, Math.min(30, callout.height / 6));
      int pad = Math.max(4, Math.min(8, callout.width / 18));
      int size = Math.max(28, Math.min(callout.width - pad * 2, callout.height - labelHeight - pad * 2));
      return new Rectangle(callout.x + callout.width / 2 - size / 2, callout.y + pad + 2, size, size);
   }

   /**
    * A 60x60 glyph centred on the cursor. It draws directly on the caller's Graphics and leaves
    * its colour set afterwards. The shadow is offset by (4, 5) at alpha 132, and the glyph is then
    * drawn unetched.
    */
   static void drawDraggedGlyph(Graphics2D g, ShapeChoice choice, String modifierId, int x, int y, Color actionColor) {
      Rectangle bounds = new Rectangle(x - 30, y - 30, 60, 60);
      SemanticGlyphPalette.IconPalette dragPalette = SemanticGlyphPalette.iconForGlyph(actionColor, modifierId);
      g.setColor(new Color(0, 0, 0, 132));
      g.fill(ActionGlyphSilhouetteCatalog.create(modifierId, new Rectangle(bounds.x + 4, bounds.y + 5, bounds.width, bounds.height), 2));
      drawGlyphIdentitySocket(g, bounds, modifierId, actionColor, false, dragPalette.substrate());
   }

   /**
    * Grid tile for one modifier. Drawing is clipped to the tile. A locked tile mixes the glyph
    * colour toward grey and uses a fixed dark substrate. The state caption is drawn at the bottom,
    * shortened to the tile width minus 8.
    */
   static void drawGlyphChoiceTile(Graphics2D g, ShapeChoice choice, String modifierId, Rectangle bounds, Color actionColor, boolean selected, boolean etched, boolean locked, boolean hasFreeSocket) {
      Graphics2D g2 = (Graphics2D)g.create();
      g2.clip(bounds);
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      SemanticGlyphPalette.IconPalette choicePalette = SemanticGlyphPalette.iconForGlyph(actionColor, modifierId);
      Color identity = locked ? mutedIdentity(choicePalette.glyph()) : choicePalette.glyph();
      if (selected) {
         g2.setColor(new Color(identity.getRed(), identity.getGreen(), identity.getBlue(), 36));
         g2.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 9, 9);
      }

      if (etched) {
         drawEtchedFrame(g2, bounds, identity);
      }

      // The icon leaves 26 px of width and 44 px of height for margins and caption, with a minimum
      // of 44. A 100x130 tile gives min(74, 86) = 74.
      int iconSize = Math.max(44, Math.min(bounds.width - 26, bounds.height - 44));
      Rectangle icon = new Rectangle(bounds.x + bounds.width / 2 - iconSize / 2, bounds.y + 10, iconSize, iconSize);
      drawGlyphIdentitySocket(g2, icon, modifierId, identity, etched, locked ? new Color(28, 33, 42) : choicePalette.substrate());
      g2.setFont(UiTheme.CAPTION);
      g2.setColor(UiTheme.TEXT_PRIMARY);
      drawCenteredString(g2, fitText(g2, glyphChoiceState(etched, locked, hasFreeSocket), bounds.width - 8), bounds.x, bounds.y + bounds.height - 8, bounds.width);
      g2.dispose();
   }

   /**
    * List-row form: icon at the left, modifier id in the middle, state at the right, and a 2 px
    * accent line along the bottom edge at alpha 52 when locked and 88 otherwise.
    */
   static void drawGlyphChoiceListRow(Graphics2D g, ShapeChoice choice, String modifierId, Rectangle bounds, Color actionColor, boolean selected, boolean etched, boolean locked, boolean hasFreeSocket) {
      Graphics2D g2 = (Graphics2D)g.create();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      SemanticGlyphPalette.IconPalette rowPalette = SemanticGlyphPalette.iconForGlyph(actionColor, modifierId);
      Color identity = locked ? mutedIdentity(rowPalette.glyph()) : rowPalette.glyph();
      if (selected) {
         g2.setColor(new Color(identity.getRed(), identity.getGreen(), identity.getBlue(), 38));
         g2.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 9, 9);
      }

      g2.clip(bounds);
      if (etched) {
         drawEtchedFrame(g2, bounds, identity);
      }

      g2.setColor(new Color(identity.getRed(), identity.getGreen(), identity.getBlue(), locked ? 52 : 88));
      g2.fillRoundRect(bounds.x, bounds.y + bounds.height - 2, bounds.width, 2, 2, 2);
      // Icon size is row height minus 10, clamped to 34..46, and centred vertically at x+7.
      int iconSize = Math.max(34, Math.min(46, bounds.height - 10));
      Rectangle icon = new Rectangle(bounds.x + 7, bounds.y + (bounds.height - iconSize) / 2, iconSize, iconSize);
      drawGlyphIdentitySocket(g2, icon, modifierId, identity, etched, locked ? new Color(28, 33, 42) : rowPalette.substrate());
      g2.clip(bounds);
      String state = glyphChoiceState(etched, locked, hasFreeSocket);
      g2.setFont(UiTheme.CAPTION);
      // The status column is the text width plus 12, capped at a third of the row. The text is
      // drawn from the column's left edge.
      int statusW = Math.min(bounds.width / 3, g2.getFontMetrics().stringWidth(state) + 12);
      g2.setColor(UiTheme.TEXT_SECONDARY);
      g2.drawString(fitText(g2, state, statusW - 8), bounds.x + bounds.width - statusW, bounds.y + bounds.height / 2 + 4);
      g2.setFont(UiTheme.BODY_STRONG);
      g2.setColor(UiTheme.TEXT_PRIMARY);
      // Whatever remains between icon and status, minus 30 px of gaps, goes to the modifier id. It
      // is kept at least 1 so fitText always gets a positive width.
      int textWidth = Math.max(1, bounds.width - iconSize - statusW - 30);
      g2.drawString(fitText(g2, modifierId, textWidth), icon.x + icon.width + 12, bounds.y + bounds.height / 2 + 5);
      g2.dispose();
   }

   /**
    * Sets colour and stroke on the Graphics it is given, so callers pass their own copies. Layers:
    * a faint fill, an 8 px soft ring, a sharp 2.5 px ring, then a two-segment check mark near the
    * top-left corner.
    */
   private static void drawEtchedFrame(Graphics2D g, Rectangle bounds, Color actionColor) {
      g.setColor(withAlpha(actionColor, 40));
      g.fillRoundRect(bounds.x + 2, bounds.y + 2, bounds.width - 4, bounds.height - 4, 12, 12);
      g.setColor(withAlpha(actionColor, 55));
      g.setStroke(new BasicStroke(8.0F));
      g.drawRoundRect(bounds.x + 5, bounds.y + 5, bounds.width - 10, bounds.height - 10, 10, 10);
      g.setColor(withAlpha(actionColor, 230));
      g.setStroke(new BasicStroke(2.5F));
      g.drawRoundRect(bounds.x + 4, bounds.y + 4, bounds.width - 8, bounds.height - 8, 10, 10);
      g.setColor(new Color(235, 255, 244));
      g.setStroke(new BasicStroke(2.5F));
      g.drawLine(bounds.x + 11, bounds.y + 15, bounds.x + 15, bounds.y + 19);
      g.drawLine(bounds.x + 15, bounds.y + 19, bounds.x + 23, bounds.y + 10);
   }

   /**
    * Etched takes precedence over locked, and locked over the socket check.
    */
   static String glyphChoiceState(boolean etched, boolean locked, boolean hasFreeSocket) {
      return etched ? "ETCHED" : (locked ? "LOCKED" : (hasFreeSocket ? "READY" : "NO SOCKET"));
   }

   /**
    * Delegates to the catalogue's identity value for the modifier's silhouette.
    */
   static long glyphSilhouetteSignature(String modifierId) {
      return ActionGlyphSilhouetteCatalog.identity(modifierId);
   }

   /**
    * The silhouette is inset by 3, filled with the substrate, then outlined with a stroke of
    * width/18 (at least 1.2). Etched uses alphas 235/225; otherwise 175/132.
    */
   private static void drawGlyphIdentitySocket(Graphics2D g, Rectangle bounds, String modifierId, Color actionColor, boolean etched, Color substrate) {
      Graphics2D g2 = (Graphics2D)g.create();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      Shape glyph = ActionGlyphSilhouetteCatalog.create(modifierId, bounds, 3);
      g2.setColor(withAlpha(substrate, etched ? 235 : 175));
      g2.fill(glyph);
      g2.setColor(withAlpha(actionColor, etched ? 225 : 132));
      g2.setStroke(new BasicStroke(Math.max(1.2F, bounds.width / 18.0F), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
      g2.draw(glyph);
      g2.dispose();
   }

   /**
    * The silhouette padding is min side/16, at least 3. Fill alpha is 132 when maxed, 235 when
    * active, 188 otherwise. A maxed glyph gets a grey outline at alpha 96 plus a strike from the
    * lower-left to the upper-right quarter point, using the same stroke.
    */
   private static void drawDashIdentity(Graphics2D g, Rectangle bounds, DashUpgradeChoice dash, Color color, Color fill, boolean active, boolean maxed) {
      Graphics2D g2 = (Graphics2D)g.create();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      Shape silhouette = DashSilhouetteCatalog.create(dash, bounds, Math.max(3, Math.min(bounds.width, bounds.height) / 16));
      g2.setColor(withAlpha(fill, maxed ? 132 : (active ? 235 : 188)));
      g2.fill(silhouette);
      g2.setColor(withAlpha(maxed ? new Color(116, 124, 136) : color, maxed ? 96 : (active ? 235 : 188)));
      g2.setStroke(new BasicStroke(Math.max(1.5F, bounds.width / 18.0F), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
      g2.draw(silhouette);
      if (maxed) {
         g2.drawLine(bounds.x + bounds.width / 4, bounds.y + bounds.height * 3 / 4, bounds.x + bounds.width * 3 / 4, bounds.y + bounds.height / 4);
      }

      g2.dispose();
   }

   /**
    * Mixes two parts of the colour with one part grey (142,150,160). Red (255,0,0) becomes
    * (217,50,53), and a null colour gives the grey itself.
    */
   private static Color mutedIdentity(Color color) {
      Color source = color == null ? new Color(142, 150, 160) : color;
      return new Color((source.getRed() * 2 + 142) / 3, (source.getGreen() * 2 + 150) / 3, (source.getBlue() * 2 + 160) / 3);
   }

   /**
    * Uncached dash tile. Background is the dash tint at alpha 60 when selected, otherwise dark.
    * Border alpha is 76 when maxed, 132 when neither etched nor selected, and 220 otherwise, with
    * a 3 px stroke when etched or selected. Caption is "LV 10", "ETCHED" or "DASH".
    */
   static void drawDashUpgradeTile(Graphics2D g, ShapeChoice choice, DashUpgradeChoice dash, Rectangle bounds, boolean selected, boolean maxed, boolean etched) {
      Color color = dash == null ? new Color(142, 150, 160) : dash.color();
      Graphics2D g2 = (Graphics2D)g.create();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setColor(selected ? new Color(color.getRed(), color.getGreen(), color.getBlue(), 60) : new Color(8, 12, 18, 168));
      g2.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 9, 9);
      g2.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), maxed ? 76 : (!etched && !selected ? 132 : 220)));
      g2.setStroke(new BasicStroke(!etched && !selected ? 2.0F : 3.0F));
      g2.drawRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 9, 9);
      // The icon is at least 58 px and leaves 22 px of width and 30 px of height for the caption.
      int iconSize = Math.max(58, Math.min(bounds.width - 22, bounds.height - 30));
      Rectangle icon = new Rectangle(bounds.x + bounds.width / 2 - iconSize / 2, bounds.y + 10, iconSize, iconSize);
      drawDashIdentity(g2, icon, dash, color, mutedFill(color, maxed), etched || selected, maxed);
      g2.setFont(new Font("Arial", Font.BOLD, 10));
      g2.setColor(maxed ? new Color(142, 150, 160) : (etched ? new Color(218, 250, 230) : new Color(230, 238, 245)));
      drawCenteredString(g2, maxed ? "LV 10" : (etched ? "ETCHED" : "DASH"), bounds.x, bounds.y + bounds.height - 11, bounds.width);
      g2.dispose();
   }

   /**
    * Uses the same actionIconBounds as the node, so the halo (13 px out) and outline (11 px out)
    * surround the icon that drawActionNode draws for the same callout. An invalid target is drawn
    * grey at lower alpha. It draws on the caller's Graphics directly.
    */
   static void drawActionDropTarget(Graphics2D g, ShapeChoice choice, Rectangle callout, Color color, boolean valid) {
      Rectangle icon = actionIconBounds(callout);
      Color tint = valid ? color : new Color(126, 136, 148);
      g.setColor(new Color(tint.getRed(), tint.getGreen(), tint.getBlue(), valid ? 48 : 26));
      fillShapeSilhouette(g, expand(icon, 13), choice, 0);
      g.setColor(new Color(tint.getRed(), tint.getGreen(), tint.getBlue(), valid ? 190 : 96));
      g.setStroke(new BasicStroke(valid ? 3.0F : 2.0F));
      drawShapeSilhouette(g, expand(icon, 11), choice, 0);
   }

   /**
    * The pill is 24 px tall, sits 2 px above the callout bottom and reaches 18 px past each side,
    * inside the 28 px node pad. Text gets the remaining width to the pill's right edge minus 7, at
    * least 12, on baseline pill.y+17.
    */
   private static void drawActionLabel(Graphics2D g, String keyLabel, String actionName, Rectangle callout, boolean locked) {
      int h = 24;
      Rectangle pill = new Rectangle(callout.x - 18, callout.y + callout.height - h - 2, callout.width + 36, h);
      g.setColor(new Color(6, 9, 14, 188));
      g.fillRoundRect(pill.x, pill.y, pill.width, pill.height, 7, 7);
      g.setColor(locked ? new Color(96, 104, 116, 72) : new Color(174, 188, 200, 108));
      g.setStroke(new BasicStroke(1.5F));
      g.drawRoundRect(pill.x, pill.y, pill.width, pill.height, 7, 7);
      // The action text starts 7 px after the right edge of the keycap; without a key label (a dash upgrade) there is none.
      int textX = keyLabel == null ? pill.x + 7 : drawKeycap(g, keyLabel, pill.x + 6, pill.y + 17) + 7;
      int textW = Math.max(12, pill.x + pill.width - textX - 7);
      g.setFont(new Font("Arial", Font.BOLD, 11));
      g.setColor(locked ? new Color(142, 150, 160) : new Color(238, 244, 250));
      g.drawString(fitText(g, actionName, textW), textX, pill.y + 17);
   }

   /**
    * A null or blank label shows "-". The cap is 16 px tall and at least 20 wide (text width plus
    * 9), with its top 12 px above the baseline. It returns the cap's right edge so the caller can
    * place text after it.
    */
   private static int drawKeycap(Graphics2D g, String label, int x, int baseline) {
      String text = label == null || label.isBlank() ? "-" : label.trim();
      g.setFont(new Font("Arial", Font.BOLD, 9));
      FontMetrics fm = g.getFontMetrics();
      int w = Math.max(20, fm.stringWidth(text) + 9);
      int h = 16;
      int y = baseline - 12;
      g.setColor(new Color(5, 8, 12, 210));
      g.fillRoundRect(x, y, w, h, 5, 5);
      g.setColor(new Color(210, 224, 236, 125));
      g.drawRoundRect(x, y, w, h, 5, 5);
      g.setColor(new Color(236, 244, 250));
      g.drawString(text, x + (w - fm.stringWidth(text)) / 2, baseline - 2);
      return x + w;
   }

   /**
    * A null text becomes empty. Text that fits is returned as is. Otherwise characters are dropped
    * from the end until text plus "..." fits. At least one character is always kept, so the result
    * can still be wider than maxWidth when the width is very small.
    */
   private static String fitText(Graphics2D g, String text, int maxWidth) {
      String value = text == null ? "" : text;
      FontMetrics fm = g.getFontMetrics();
      if (fm.stringWidth(value) <= maxWidth) {
         return value;
      } else {
         String ellipsis = "...";

         while(value.length() > 1 && fm.stringWidth(value + ellipsis) > maxWidth) {
            value = value.substring(0, value.length() - 1);
         }

         return value + ellipsis;
      }
   }

   /**
    * Triangles in odd slots turn 180 degrees about the icon centre; every other case draws
    * upright. The returned Graphics is a copy that the caller must dispose.
    */
   private static Graphics2D orientedHotbarIconGraphics(Graphics2D g, ShapeChoice choice, int slot, Rectangle bounds) {
      Graphics2D oriented = (Graphics2D)g.create();
      if (choice == ShapeChoice.TRIANGLE && (slot & 1) == 1) {
         oriented.rotate(Math.PI, bounds.getCenterX(), bounds.getCenterY());
      }

      return oriented;
   }

   /**
    * The amount is limited to half the shorter side minus 1, and never below zero. A 10x10
    * rectangle with an inset of 8 gets 4, leaving 2x2 instead of a negative size.
    */
   private static Rectangle inset(Rectangle bounds, int amount) {
      int safe = Math.max(0, Math.min(amount, Math.min(bounds.width, bounds.height) / 2 - 1));
      return new Rectangle(bounds.x + safe, bounds.y + safe, bounds.width - safe * 2, bounds.height - safe * 2);
   }

   /**
    * A negative amount is treated as zero, so expand never shrinks.
    */
   private static Rectangle expand(Rectangle bounds, int amount) {
      int safe = Math.max(0, amount);
      return new Rectangle(bounds.x - safe, bounds.y - safe, bounds.width + safe * 2, bounds.height + safe * 2);
   }

   /**
    * For triangles the content area moves down by height/11 (at least 1), toward the wider base.
    * The height is not reduced, so the area can reach below the inset bottom by that amount.
    */
   static Rectangle contentBounds(Rectangle bounds, ShapeChoice choice, int pad) {
      Rectangle content = inset(bounds, pad);
      if (choice == ShapeChoice.TRIANGLE) {
         content.y += Math.max(1, bounds.height / 11);
      }

      return content;
   }

   /**
    * The apex is at the top centre and the base corners at the bottom. Each point lies pad px
    * inside the rectangle.
    */
   private static Polygon triangle(Rectangle bounds, int pad) {
      Polygon triangle = new Polygon();
      triangle.addPoint(bounds.x + bounds.width / 2, bounds.y + pad);
      triangle.addPoint(bounds.x + bounds.width - pad, bounds.y + bounds.height - pad);
      triangle.addPoint(bounds.x + pad, bounds.y + bounds.height - pad);
      return triangle;
   }

   /**
    * SQUARE fills a rectangle and TRIANGLE a polygon; every other value, including null, fills an
    * oval.
    */
   private static void fillShapeSilhouette(Graphics2D g, Rectangle bounds, ShapeChoice choice, int pad) {
      if (choice == ShapeChoice.SQUARE) {
         g.fillRect(bounds.x + pad, bounds.y + pad, bounds.width - pad * 2, bounds.height - pad * 2);
      } else if (choice == ShapeChoice.TRIANGLE) {
         g.fillPolygon(triangle(bounds, pad));
      } else {
         g.fillOval(bounds.x + pad, bounds.y + pad, bounds.width - pad * 2, bounds.height - pad * 2);
      }

   }

   /**
    * Outline twin of fillShapeSilhouette with the same three-way choice, so a fill and its outline
    * always match.
    */
   private static void drawShapeSilhouette(Graphics2D g, Rectangle bounds, ShapeChoice choice, int pad) {
      if (choice == ShapeChoice.SQUARE) {
         g.drawRect(bounds.x + pad, bounds.y + pad, bounds.width - pad * 2, bounds.height - pad * 2);
      } else if (choice == ShapeChoice.TRIANGLE) {
         g.drawPolygon(triangle(bounds, pad));
      } else {
         g.drawOval(bounds.x + pad, bounds.y + pad, bounds.width - pad * 2, bounds.height - pad * 2);
      }

   }

   /**
    * Centres text horizontally in [x, x+width] with y as the baseline.
    */
   private static void drawCenteredString(Graphics2D g, String text, int x, int y, int width) {
      g.drawString(text, x + (width - g.getFontMetrics().stringWidth(text)) / 2, y);
   }

   /**
    * The stroke is width/48 clamped to 1.2..2.2, and the inset is width/24 with a minimum of 2. A
    * 96 px icon gets a 2.0 stroke and a 4 px inset. Triangles use height/24 for their vertical
    * inset.
    */
   private static void drawBaseShape(Graphics2D g, ShapeChoice choice, Rectangle bounds, Color fill, Color outline) {
      float stroke = Math.max(1.2F, Math.min(2.2F, bounds.width / 48.0F));
      g.setColor(fill);
      if (choice == ShapeChoice.SQUARE) {
         int pad = Math.max(2, bounds.width / 24);
         g.fillRect(bounds.x + pad, bounds.y + pad, bounds.width - pad * 2, bounds.height - pad * 2);
         g.setColor(outline);
         g.setStroke(new BasicStroke(stroke));
         g.drawRect(bounds.x + pad, bounds.y + pad, bounds.width - pad * 2, bounds.height - pad * 2);
      } else if (choice == ShapeChoice.TRIANGLE) {
         Polygon triangle = new Polygon();
         triangle.addPoint(bounds.x + bounds.width / 2, bounds.y + Math.max(2, bounds.height / 24));
         triangle.addPoint(bounds.x + bounds.width - Math.max(2, bounds.width / 24), bounds.y + bounds.height - Math.max(2, bounds.height / 24));
         triangle.addPoint(bounds.x + Math.max(2, bounds.width / 24), bounds.y + bounds.height - Math.max(2, bounds.height / 24));
         g.fillPolygon(triangle);
         g.setColor(outline);
         g.setStroke(new BasicStroke(stroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
         g.drawPolygon(triangle);
      } else {
         int pad = Math.max(2, bounds.width / 24);
         g.fillOval(bounds.x + pad, bounds.y + pad, bounds.width - pad * 2, bounds.height - pad * 2);
         g.setColor(outline);
         g.setStroke(new BasicStroke(stroke));
         g.drawOval(bounds.x + pad, bounds.y + pad, bounds.width - pad * 2, bounds.height - pad * 2);
      }

   }

   /**
    * The glyph area is inset by min side/6 (at least 7). A descriptor is built only when no slot
    * id exists. The line width is min side/34 clamped to 1.4..3.2. The locked slash reuses the
    * final stroke and colour.
    */
   private static void drawActionSymbol(Graphics2D g, ShapeChoice choice, int slot, Rectangle bounds, Color color, boolean locked, String actionLabel, String recipe, List<String> semanticTags) {
      Rectangle glyphBounds = contentBounds(bounds, choice, Math.max(7, Math.min(bounds.width, bounds.height) / 6));
      ActiveSkillBalanceConfig.ActiveSkillId id = actionIdForIcon(choice, slot);
      SemanticDescriptor descriptor = id == null ? actionDescriptor(choice, slot, actionLabel, semanticTags) : null;
      float lineWidth = Math.max(1.4F, Math.min(3.2F, Math.min(bounds.width, bounds.height) / 34.0F));
      // Dark under-stroke first, then the colored glyph on top.
      g.setStroke(new BasicStroke(lineWidth + 0.9F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
      g.setColor(new Color(2, 5, 9, locked ? 120 : 190));
      drawActionIdentity(g, id, descriptor, actionLabel, recipe, slot, glyphBounds);
      g.setStroke(new BasicStroke(lineWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
      g.setColor(color);
      drawActionIdentity(g, id, descriptor, actionLabel, recipe, slot, glyphBounds);
      if (locked) {
         g.drawLine(bounds.x + bounds.width / 4, bounds.y + bounds.height * 3 / 4, bounds.x + bounds.width * 3 / 4, bounds.y + bounds.height / 4);
      }

   }

   /**
    * Tries the recipe first and then the slot id; each later step runs only when the previous draw
    * returned false. The descriptor is the last resort and receives the label plus " slot " and
    * the slot number as its text.
    */
   private static void drawActionIdentity(Graphics2D g, ActiveSkillBalanceConfig.ActiveSkillId id, SemanticDescriptor descriptor, String actionLabel, String recipe, int slot, Rectangle bounds) {
      boolean drawn = ProceduralActionIconRenderer.draw(g, recipe, bounds.x, bounds.y, bounds.width, bounds.height);
      if (!drawn) {
         drawn = ProceduralActionIconRenderer.draw(g, id, bounds.x, bounds.y, bounds.width, bounds.height);
      }

      if (!drawn) {
         ActionGlyphSyntax.drawDescriptor(g, descriptor, actionLabel + " slot " + slot, bounds.x, bounds.y, bounds.width, bounds.height);
      }

   }

   /**
    * A lookup is made only for slots 0..5 with a non-null shape. A RuntimeException from the
    * lookup gives null, so the descriptor path is used instead.
    */
   private static ActiveSkillBalanceConfig.ActiveSkillId actionIdForIcon(ShapeChoice choice, int slot) {
      if (choice != null && slot >= 0 && slot < 6) {
         try {
            return ActiveSkillBalanceConfig.actionIdForSlot(choice, slot);
         } catch (RuntimeException e) {
            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * For slots 0..5 the action's own descriptor is added. If the lookup throws, the label is used
    * as the source instead, with null becoming "". Every tag is added afterwards. Out-of-range
    * slots, including the sentinel, get tags only.
    */
   private static SemanticDescriptor actionDescriptor(ShapeChoice choice, int slot, String actionLabel, List<String> semanticTags) {
      SemanticDescriptorService.Builder builder = new SemanticDescriptorService.Builder();
      if (choice != null && slot >= 0 && slot < 6) {
         try {
            builder.add(SemanticDescriptorService.forAction(choice, ActiveSkillBalanceConfig.actionIdForSlot(choice, slot)));
         } catch (RuntimeException e) {
            builder.source(actionLabel == null ? "" : actionLabel);
         }
      }

      if (semanticTags != null) {
         Iterator<String> tagIterator = semanticTags.iterator();

         while(tagIterator.hasNext()) {
            String tag = tagIterator.next();
            builder.tag(tag);
         }
      }

      return builder.build();
   }

   /**
    * Combines the shape colour, the modifier attachment from the skill and the descriptor. The
    * descriptor is built even when a slot id exists, so the tags still tint slot icons.
    */
   private static SemanticGlyphPalette.IconPalette actionPalette(ShapeChoice choice, int slot, ActiveSkill skill, Color shapeColor, String actionLabel, List<String> semanticTags) {
      return SemanticGlyphPalette.icon(shapeColor, ActionGlyphAttachment.fromActiveSkill(skill), actionDescriptor(choice, slot, actionLabel, semanticTags));
   }

   /**
    * Counts true entries in unlockedModifiers. The skill must be non-null; every caller checks
    * that first.
    */
   private static int etchedCount(ActiveSkill skill) {
      int count = 0;
      boolean[] unlockedModifiers = skill.unlockedModifiers;
      int length = unlockedModifiers.length;

      for(int index = 0; index < length; ++index) {
         boolean unlocked = unlockedModifiers[index];
         if (unlocked) {
            ++count;
         }
      }

      return count;
   }

   // Sockets are spread evenly on an ellipse around the icon, starting at the top.
   private static Rectangle socketGlyphBounds(Rectangle actionBounds, int sockets, int index) {
      // The socket size is width/5, at least 10. Each orbit radius is half the side minus half a
      // socket minus 3, at least 8. For 80x80 with 4 sockets: size 16, orbit 29, index 0 centred
      // 29 px above the middle.
      int size = Math.max(10, actionBounds.width / 5);
      int orbitX = Math.max(8, actionBounds.width / 2 - size / 2 - 3);
      int orbitY = Math.max(8, actionBounds.height / 2 - size / 2 - 3);
      int centerX = actionBounds.x + actionBounds.width / 2;
      int centerY = actionBounds.y + actionBounds.height / 2;
      // The angle starts at -π/2 (the top). Because screen y grows downward, increasing steps of
      // 2π/sockets go clockwise. Math.max(1, ...) avoids dividing by zero.
      double angle = -1.5707963267948966 + index * Math.PI * 2.0 / Math.max(1, sockets);
      int x = centerX + (int)Math.round(Math.cos(angle) * orbitX) - size / 2;
      int y = centerY + (int)Math.round(Math.sin(angle) * orbitY) - size / 2;
      return new Rectangle(x, y, size, size);
   }

   /**
    * Clamps the alpha to 0..255 so computed alphas never make the Color constructor throw.
    */
   private static Color withAlpha(Color color, int alpha) {
      return new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.max(0, Math.min(255, alpha)));
   }

   /**
    * Etched sockets get a lighter grey than empty ones.
    */
   private static Color neutralSocketColor(boolean etched) {
      return etched ? new Color(196, 208, 218) : new Color(142, 154, 166);
   }

   /**
    * Muted always returns the fixed slate (58,64,75). Otherwise each channel is halved with floors
    * of 28/32/38, so (200,40,10) becomes (100,32,38).
    */
   private static Color mutedFill(Color color, boolean muted) {
      return muted ? new Color(58, 64, 75) : new Color(Math.max(28, color.getRed() / 2), Math.max(32, color.getGreen() / 2), Math.max(38, color.getBlue() / 2));
   }
}

/*
 * Holds the game's English interface text in one static map that is filled once when the class
 * initializes, and turns keys into display strings with optional positional {n} substitution.
 * Lookups by t give back the stored text, or else the key or a fallback the caller supplies. Calls
 * to f do the same lookup and then pass the result through format, which swaps each {n} for the
 * matching argument and leaves the rest of the text as it is. The fallback form of f moves the
 * caller's arguments up one slot when the key exists, so its fallback becomes {0}. After the
 * static initializer runs, nothing writes to the map again; the methods only read it.
 */
import dev.branolio.multiplayer.MultiplayerUiText;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static-only holder for the text table and its lookup helpers. The private constructor keeps
 * anyone from creating an instance.
 */
class Text {
   /**
    * Matches a decimal index in braces that has no leading zero. {0}, {7} and {12} match; {01},
    * {-1}, { 1 } and {a} do not, so format never replaces them and they stay as typed. Group 1
    * captures only the digits. The pattern puts no limit on how many digits there are, which is
    * why format has to guard the parseInt call.
    */
   private static final Pattern PLACEHOLDER = Pattern.compile("\\{(0|[1-9][0-9]*)\\}");
/**
 * The single lookup table for every key. Keys are exact, case-sensitive strings. The map is
 * private, and only the static initializer below writes to it, so once the class has initialized
 * the methods only read it. A later put for the same key replaces the earlier value.
 */
private static final Map<String, String> EN = new HashMap<>();

   /**
    * Blocks instantiation; every caller goes through the static methods.
    */
   private Text() {
   }

   /**
    * Returns the stored text without substituting anything, so a template such as "Stacks: {0}"
    * comes back with its braces still in it. An unknown key comes back as the key itself:
    * t("no.such.key") yields "no.such.key". This makes a missing entry show up on screen as a
    * readable key instead of a blank or a null.
    */
   static String t(String key) {
      return EN.getOrDefault(key, key);
   }

   /**
    * Does the same lookup as the one-argument form, but a missing key yields the caller's fallback
    * instead of the key. No substitution happens here. Because getOrDefault is used, a null
    * fallback comes back as null when the key is absent.
    */
   static String t(String key, String fallback) {
      return EN.getOrDefault(key, fallback);
   }

   /**
    * Looks the key up through t, so a missing key becomes its own template, and then fills
    * placeholders by position. Example: f("character.effects.stacks", 3) reads "Stacks: {0}" and
    * returns "Stacks: 3". f("character.tag.shape", 40, 100) reads "Shape {0}/{1}" and returns
    * "Shape 40/100".
    */
   static String f(String key, Object... args) {
      return format(t(key), args);
   }

   /**
    * The fallback plays two different roles. When the key exists, the fallback is inserted as
    * argument 0 and the caller's arguments move up one place, so the stored template sees {0} =
    * fallback and {1} = the first caller argument. When the key is missing, the fallback becomes
    * the template and the caller's arguments keep their original indices.
    */
   static String f(String key, String fallback, Object... args) {
      // Uses get instead of t, because a null result is the only way to tell a missing key from a
      // present one.
      String template = EN.get(key);
      Object[] formatArgs;
      // Missing key: f("absent.key", "Wave {0}", 5) formats "Wave {0}" with [5] and returns "Wave
      // 5".
      if (template == null) {
         template = fallback;
         formatArgs = args;
      } else {
         // Present key: f("hud.boss.phase", "Warden", 2) builds ["Warden", 2], and the template
         // "{0}  Phase {1}" becomes "Warden  Phase 2". The array is always one longer than args,
         // so even with no caller arguments it still holds the fallback. The early exit in format
         // therefore does not fire, and {0} is still replaced.
         formatArgs = new Object[args.length + 1];
         formatArgs[0] = fallback;
         // Copies the caller's arguments into slots 1 to n. The caller's own array is not changed.
         System.arraycopy(args, 0, formatArgs, 1, args.length);
      }
      return format(template, formatArgs);
   }

   /**
    * Substitutes in a single pass. Each matched {n} whose n is inside the argument range is
    * replaced by String.valueOf(args[n]). A placeholder with too large an index, or with digits
    * that overflow int, stays as literal text. An index may appear several times, and indices may
    * appear in any order in the text.
    */
   private static String format(String template, Object[] args) {
      // Exits before any regex work is done. With no arguments, the template is returned raw even
      // if it contains {0}. The indexOf(int) call scans for a single character given by its code
      // point; when that character is absent, the template is returned without running the
      // matcher.
      if (args.length == 0 || template.indexOf(123) < 0) {
         return template;
      }
      // Creates a fresh Matcher on every call. A compiled Pattern can be shared across threads but
      // a Matcher cannot, so each caller, including callers on different threads, works on its
      // own.
      Matcher matcher = PLACEHOLDER.matcher(template);
      // The builder is presized to the template's length. Substituted values can be longer than
      // the placeholders they replace, in which case the builder simply grows.
      StringBuilder out = new StringBuilder(template.length());
      // Walks the matches from left to right. Each appendReplacement copies the text between the
      // previous match and the current one, followed by the replacement.
      while (matcher.find()) {
         int index;
         try {
            // Group 1 contains only digits, so the one possible failure is overflow:
            // "{99999999999}" matches the pattern but is larger than an int can hold.
            index = Integer.parseInt(matcher.group(1));
         } catch (NumberFormatException ignored) {
            // Skipping appendReplacement leaves the unparseable placeholder in place. It is copied
            // verbatim along with the next appended segment or with the tail.
            continue;
         }
         // An out-of-range index is left as literal text instead of throwing. Example: "Slow: {0}%
         // for {1}s" with args [30] becomes "Slow: 30% for {1}s".
         if (index < args.length) {
            // quoteReplacement keeps any dollar sign or backslash in the argument literal. Without
            // it, an argument such as "$1" would be read as a group reference and could throw.
            // String.valueOf renders a null argument as "null" and a double such as 2.0 as "2.0",
            // so any rounding or unit formatting has to happen before the call.
            matcher.appendReplacement(out, Matcher.quoteReplacement(String.valueOf(args[index])));
         }
      }
      // Copies everything after the last replaced match, including any placeholders that were
      // skipped after it. Without this step, the text after the final substitution would be lost.
      matcher.appendTail(out);
      return out.toString();
   }

   static {
   // The static initializer runs once, when the class initializes, before any t or f call can read
   // EN. Each put maps a dot-separated key to English text. Entries without {n} are plain labels;
   // entries with {n} need positional arguments passed through f, and read through t they show
   // their braces.
   EN.put("ui.search.stash", "Search bag + stash...");

      // Plain labels with no placeholders, so t and f(key) return the same text.
      EN.put("ui.sections.editing", "Editing sections");
      EN.put("ui.sections", "Sections");

   // Archive and stable interface-component text.
   EN.put("ui.search.records", "Search records...");
   // Record and ledger labels are stored as plain text. Adding a key here is enough for t to find
   // it, with no other registration step.
   EN.put("archive.records", "Portal Records");
   EN.put("archive.chroma", "Chroma Ledger");
   EN.put("archive.chroma.entries", "entries");
   EN.put("archive.empty", "No portal records match.");
   EN.put("menu.multiplayerSession", "Multiplayer Session");

   // Character, crafting, inspection, and settings interface text.
   EN.put("crafting.empty", "No recipes");
   EN.put("inspector.move", "Drag to move");
   EN.put("inspector.overview", "Overview");
   EN.put("inspector.compare", "Compare");
   EN.put("inspector.construction", "Construction");
   EN.put("inspector.details", "Details");
   EN.put("inspector.up", "Scroll up");
   EN.put("inspector.down", "Scroll down");
   EN.put("inspector.all", "All details visible");
   EN.put("inspector.end", "End of details");
   EN.put("collection.empty", "No gear in this collection");
   EN.put("collection.noMatches", "No matching gear");
   EN.put("archive.overview.depths", "Depths archived");
   EN.put("archive.overview.help", "Select a record for time, rank and rewards.");
   // Bulk-copies every entry of MultiplayerUiText.ENGLISH at this exact point in the sequence. For
   // any key it shares with the puts above, its value replaces theirs. For any key it shares with
   // the puts below, the later put wins. Moving this call changes which text survives when keys
   // overlap.
   EN.putAll(MultiplayerUiText.ENGLISH);

   // Networking interface labels.
    EN.put("network.admin.announcement", "Server announcement");
    // The category labels are fixed text; the key segments after "category" are lowercase and must
    // be looked up with that exact casing.
    EN.put("achievement.category.combat", "Combat");
    EN.put("achievement.category.crafting", "Crafting");
    EN.put("achievement.category.portals", "Portal mastery");
    EN.put("guide.action.category", "Category");
    EN.put("notification.history.inspect", "Inspect notice");
    EN.put("gear.inspection.empty", "Select gear to compare");
    EN.put("gear.inspection.open", "Inspect details");
    EN.put("gear.inspection.noStats", "No direct stat changes");
    // The game-title key and the select-screen title key hold identical text but are separate
    // entries, so editing one leaves the other unchanged.
    EN.put("game.title", "Echoes of Color");
    EN.put("save.status.saving", "Saving...");
    // The hyphen between the two clauses is plain text; the entry has no placeholders.
    EN.put("save.status.failed", "Save failed - retry before exiting");
      EN.put("select.title", "Echoes of Color");
      EN.put("crafting.review", "Review craft");
      // The separator is written as a Unicode escape. The escape is resolved inside the source, so
      // the stored value holds one character, not the six characters of the escape.
      EN.put("crafting.costOwned", "Materials \u00b7 Have / Need");
      EN.put("crafting.needMaterials", "Need more materials");
      EN.put("crafting.outputFull", "No room for output");
      EN.put("crafting.ready", "Ready to craft");
      // Takes a single placeholder. f(key, 4) returns "Can make: 4"; t(key) would show "Can make:
      // {0}".
      EN.put("crafting.canMake", "Can make: {0}");
      EN.put("options.apply.restart", "Takes effect after restarting the game");
      EN.put("options.apply.live", "Changes apply immediately");
      EN.put("options.restartTag", "Restart");
      EN.put("bindings.reassignHint", "Reusing a key moves it here and clears its previous assignment.");
      // {0} sits at the end after a colon and space. Passing no arguments leaves the braces
      // visible, because format returns the template unchanged.
      EN.put("bindings.reassigned", "Reassigned from: {0}");

      // Uses the same kind of escaped separator as the materials label, so the stored text holds
      // the single character.
      EN.put("select.subtitle", "New run \u00b7 Choose your shape");
      EN.put("select.role.circle", "Flow \u00b7 Recover");
      EN.put("select.role.square", "Guard \u00b7 Crush");
      // Three role words separated by escaped separators; no placeholders.
      EN.put("select.role.triangle", "Aim \u00b7 Pierce \u00b7 Burst");
      EN.put("select.credit", "A Brightmoss Game");

      EN.put("select.loadGame", "Continue a run");
      EN.put("select.loadLocked", "Defeat the first boss to unlock Continue a run");

      EN.put("load.title", "Load Game");
      EN.put("load.subtitle", "Choose a saved echo to reform in the Echo Nexus.");
      // The control hints share one string, with the groups separated by runs of four spaces.
      // Changing that spacing changes the gaps on screen.
      EN.put("load.footer", "Up/Down/Wheel: browse    Enter/click: load    Esc: back");
      // The trailing space is part of the value, so text appended directly after it stays
      // separated: appending 7 gives "Level 7".
      EN.put("load.level", "Level ");
      // Ends in a space for the same reason as the level prefix above.
      EN.put("load.depth", "Depth ");
      EN.put("load.items", "Items");
      EN.put("load.stash", "Stash");
      EN.put("load.maps", "Maps");

      // Also ends in a space, so a following name is separated from the word "as".
      EN.put("confirm.beginPrefix", "Begin as ");
      EN.put("confirm.startingSkill", "Starting Skill");
      EN.put("confirm.actions", "Actions");
      EN.put("confirm.baseStats", "Base Statistics");
      EN.put("confirm.derivedStart", "Derived Start");
      EN.put("confirm.combatPreview", "Combat Preview");
      // The preview entries are numbered 1 to 3 for each shape in the key; the numbering is only
      // part of the key and has no effect on formatting.
      EN.put("confirm.square.preview1", "Learning curve: Challenging");
      EN.put("confirm.square.preview2", "Close range: cover and displacement");
      EN.put("confirm.square.preview3", "Mastery: movable geometry");
      EN.put("confirm.circle.preview1", "Learning curve: Average");
      EN.put("confirm.circle.preview2", "Mid range: persistent fields and spreading status effects");
      EN.put("confirm.circle.preview3", "Mastery: Viral fields and hosts");
      EN.put("confirm.triangle.preview1", "Learning curve: Simple");
      EN.put("confirm.triangle.preview2", "Long range: mobility and rapid kills");
      EN.put("confirm.triangle.preview3", "Mastery: redirecting projectiles");
      // Button labels are plain text. The two start and exit buttons sit under separate keys even
      // where the wording is close to other entries.
      EN.put("button.back", "Back");
    EN.put("button.startGame", "Start Game");
      EN.put("button.exit", "Exit Game");
      EN.put("pause.abandon", "Abandon Run");
      EN.put("pause.save", "Save Game");
      EN.put("button.resume", "Resume");
      EN.put("button.copyDiagnostics", "Copy Diagnostics");
      // Holds a leading key letter and two spaces inside the text, unlike the plain diagnostics
      // label above it.
      EN.put("button.copyDiagnostics.shortcut", "C  Copy Diagnostics");
      EN.put("notice.diagnosticsCopied", "Diagnostics copied");
      EN.put("notice.diagnosticsCopyFailed", "Could not copy diagnostics");
      EN.put("button.shapeSelect", "Shape Select");
      EN.put("button.returnShapeSelect", "Return to Shape Select");
      EN.put("button.cancel", "Cancel");
      EN.put("button.openPortal", "Open Portal");
      EN.put("button.scrapItem", "Scrap Item");
      EN.put("button.scrapPortal", "Scrap Portal");
      EN.put("button.scrapBulk", "Scrap Legendaries");
      EN.put("button.applyEtch", "Apply Etch");

      // Character tab labels; no placeholders.
      EN.put("character.tab.build", "Build");
      EN.put("character.tab.effects", "Effects");
      EN.put("character.tab.tiles", "Tiles");
      // The tile heading and subtitle are plain text. The uppercase tile-state labels below store
      // their casing in the value itself; this class never converts case.
      EN.put("character.tiles.title", "Floors & Surfaces");
      EN.put("character.tiles.subtitle", "Biome materials, deposited substances, and their reactions");
      EN.put("character.tiles.present", "UNDERFOOT");
      EN.put("character.tiles.active", "ACTIVE UNDERFOOT");
      EN.put("character.tiles.absent", "CATALOGUED");
      EN.put("character.tiles.interactions", "Favored Interactions");
      EN.put("hud.floor.wall", "Wall");
      EN.put("floor.inert.name", "Inert");
      // These keys embed an uppercase identifier between fixed segments. HashMap lookups are
      // case-sensitive, so a key built from a differently cased name misses, and t then returns
      // the key string itself.
      EN.put("worldObject.SPECTRUM_GATE.name", "Spectrum Gate");
      EN.put("worldObject.SPECTRUM_GATE.description", "A prismatic frame that pulses with color and fans chromatic bolts at nearby threats.");
      EN.put("worldObject.GERMINAL_CAPSULE.name", "Germinal Capsule");
      EN.put("worldObject.GERMINAL_CAPSULE.description", "A living vessel that copies the awakening action's statuses and deposited surface, then spits them toward nearby threats.");
      EN.put("worldObject.VECTOR_SLED.name", "Vector Sled");
      EN.put("worldObject.VECTOR_SLED.description", "A directional body that gathers speed, charges nearby threats, and transfers force on impact.");
      EN.put("worldObject.RECURSIVE_RELIQUARY.name", "Recursive Reliquary");
      EN.put("worldObject.RECURSIVE_RELIQUARY.description", "A nested shell that restores nearby geometry, deposits Lattice, and periodically destroys incoming projectiles.");
      EN.put("worldObject.ECHO_BELL.name", "Echo Bell");
      EN.put("worldObject.ECHO_BELL.description", "A resonant body that repeats the awakening action's damage and statuses through pulses and wide echo volleys.");
      EN.put("worldObject.MEMORY_RELAY.name", "Memory Relay");
      EN.put("worldObject.MEMORY_RELAY.description", "A Nexus mechanism that restores nearby constructs and launches linked bolts carrying the awakening action's effects.");
      EN.put("worldObject.BRACE_MONOLITH.name", "Brace Monolith");
      EN.put("worldObject.BRACE_MONOLITH.description", "A hard-surface bulwark that restores its shell and periodically erases incoming projectiles.");
      EN.put("worldObject.RESERVOIR_CELL.name", "Reservoir Cell");
      EN.put("worldObject.RESERVOIR_CELL.description", "A porous vessel that copies the awakening action's statuses, deposits Solvent, and expels paired bolts.");
      EN.put("worldObject.TENDRIL_HEART.name", "Tendril Heart");
      EN.put("worldObject.TENDRIL_HEART.description", "An overgrown knot that pulls nearby threats inward and spreads the awakening action's statuses through Filament.");
      EN.put("worldObject.ANGLE_SEED.name", "Angle Seed");
      EN.put("worldObject.ANGLE_SEED.description", "A faceted body that turns impacts into sharp changes of direction and sudden charges.");
      EN.put("worldObject.NULL_HUSK.name", "Null Husk");
      EN.put("worldObject.NULL_HUSK.description", "An inert shell that clears unstable material and incoming projectiles from its wake.");
      // The dormant and awakened labels use short lowercase and mixed-case keys outside the
      // uppercase identifier pattern used above.
      EN.put("worldObject.dormant", "Dormant");
      EN.put("worldObject.awakenedGeometry", "Awakened Geometry");
      // Floor entries come in name, description and interactions sets that share a middle segment;
      // none of them contain placeholders.
      EN.put("floor.inert.description", "A neutral floor with no strong affinity. Deposited substances spread without favor or resistance.");
      EN.put("floor.inert.interactions", "No inherent movement change and no favored spread.");
      EN.put("floor.hard.name", "Hard");
      EN.put("floor.hard.description", "Dense geometric plate that resists saturation and preserves sharp boundaries.");
      // The multipliers are literal text. Nothing in this class computes them or checks them
      // against game values.
      EN.put("floor.hard.interactions", "Favors solvent (1.45x) and lattice (1.20x). Resists filament (0.55x) and pigment (0.72x).");
      EN.put("floor.porous.name", "Porous");
      EN.put("floor.porous.description", "Open microstructure where Filament, Pigment, and Resin spread readily, while Solvent is absorbed.");
      EN.put("floor.porous.interactions", "Favors filament and pigment (1.35x) and resin (1.30x). Absorbs solvent (0.62x) and weakens echo (0.75x).");
      EN.put("floor.overgrown.name", "Overgrown");
      EN.put("floor.overgrown.description", "Living cellular matting grips anything crossing it.");
      // The 16% is literal text and never changes with arguments.
      EN.put("floor.overgrown.interactions", "Movement is 16% slower. Favors filament (1.65x) and pigment (1.35x), but resists lattice (0.58x).");
      EN.put("floor.faceted.name", "Faceted");
      EN.put("floor.faceted.description", "Angular crystalline planes with no inherent movement or rotation modifier.");
      EN.put("floor.faceted.interactions", "Favors lattice (1.55x), solvent (1.45x), and echo (1.45x). Resin spreads at 0.72x.");
      // Surface entries follow the same name, description and interactions pattern as the floor
      // entries.
      EN.put("surface.filament.name", "Filament");
      EN.put("surface.filament.description", "A branching, contagious thread network. Friendly filament slows and infects enemies; hostile filament inflicts Viral.");
      EN.put("surface.filament.interactions", "Spreads fastest through overgrown and porous floors, and poorly across hard plate.");
      EN.put("surface.solvent.name", "Solvent");
      EN.put("surface.solvent.description", "A mobile slick that preserves momentum, causing movement and kinetic effects to slide farther.");
      EN.put("surface.solvent.interactions", "Runs readily across hard and faceted floors, but porous material absorbs it.");
      EN.put("surface.resin.name", "Resin");
      EN.put("surface.resin.description", "A sticky amber deposit that arrests momentum and slows creatures standing in it.");
      EN.put("surface.resin.interactions", "Saturates porous floors readily and struggles to establish on faceted floors. Solvent and resin neutralize each other.");
      EN.put("achievement.earned", "Earned");
      EN.put("movement.stride.title", "Chromatic Stride");
      // The percentages and durations are fixed characters in the text, not placeholders.
      EN.put("movement.stride.description", "+12% movement speed for 1.5 seconds after following friendly pigment. Persists after leaving the trail; 4-second recovery after expiry.");
      EN.put("movement.pigmentMomentum", "Chromatic stride +12%");
      EN.put("surface.pigment.name", "Pigment");
      // A long description with no braces, so the early exit in format returns it unchanged even
      // when arguments are passed.
      EN.put("surface.pigment.description", "A color-bearing stain left by your actions. Matching the player's color grants a slight movement advantage. Follow a stretch of any friendly pigment to gain Chromatic Stride: +12% movement for 1.5 seconds, including after leaving the trail. It cannot refresh and has a 4-second recovery. Dashing does not charge it. Skill color and character color do not need to match.");
      EN.put("surface.pigment.interactions", "Takes strongly to porous and overgrown floors and spreads reluctantly across hard plate.");
      EN.put("surface.lattice.name", "Lattice");
      EN.put("surface.lattice.description", "A connected framework for moving geometry. Geometry crossing it loses only 22% of its linear speed; its rotation is unchanged.");
      EN.put("surface.lattice.interactions", "Spreads at 1.55x on faceted and 1.20x on hard floors, but only 0.58x through overgrowth. It does not slow the player directly.");
      // Takes six placeholders, {0} to {5}. Fewer arguments leave the highest ones literal: five
      // arguments leave "{5}s" at the end. The percent signs and separators are ordinary text to
      // format.
      EN.put("skill.surface.metric", "Surface contact: {0} · strength {1} · imprint {2}% ({3}% critical) · spread {4} · {5}s");
      EN.put("skill.kinetic.massMetric", "estimated mass {0}");
      // Takes three placeholders. The tildes before {1} and {2} are literal text, so f(key, 4, 12,
      // 30) gives "knockback 4 · impulse ~12 · peak force ~30".
      EN.put("skill.kinetic.knockbackMetric", "knockback {0} · impulse ~{1} · peak force ~{2}");
      EN.put("surface.echo.name", "Echo");
      EN.put("surface.echo.description", "A short-lived resonance copied from another deposited surface before fading away.");
      EN.put("surface.echo.interactions", "Spreads most readily across faceted floors and fades more quickly on porous material.");

      // Tutorial entries come in title and body pairs. Titles are plain text, while bodies often
      // take placeholders.
      EN.put("tutorial.floorMaterials.title", "Reactive Floor Materials");
      // {0} and {1} are filled in argument order. Both must be passed for the whole sentence to
      // resolve; with one argument, "{1}" stays in the text.
      EN.put("tutorial.floorMaterials.body", "You are standing on {0}. Each floor material changes movement or the way deposited substances behave. Open Character with {1}, then choose Tiles to learn how they react.");
      EN.put("tutorial.intro.floorTypes.title", "The Floor Is Alive");
      // Takes only {0}, so any extra arguments are ignored by format.
      EN.put("tutorial.intro.floorTypes.body", "These nearby tiles are different materials. Hard floor carries rigid structures; Porous floor holds liquids and infection; Overgrowth drags movement. Point at a tile to read it, or open Character with {0} and choose Tiles for the full chemistry.");
      EN.put("tutorial.intro.chromaticNode.title", "Color Is Being Drawn Out");
      // Takes only {0}, in the middle of the sentence.
      EN.put("tutorial.intro.chromaticNode.body", "Watch the colored motes flow from this node into the nearby pack. The stolen color changes how those enemies fight. Move close and use {0} to reverse the flow briefly, then defeat every linked enemy to preserve what remains.");
      EN.put("chromatic.flowReversed", "FLOW REVERSED");
      // Mixes a placeholder with a literal percent sign. f(key, "E", 40) gives "E Reverse flow  ·
      // 40% Color".
      EN.put("chromatic.reversePrompt", "{0} Reverse flow  ·  {1}% Color");
      // Takes two placeholders, the first followed by a literal percent sign. f(key, 75, "Red")
      // gives "75% Red preserved".
      EN.put("chromatic.preserved", "{0}% {1} preserved");
      // Begins with the placeholder, so a missing argument leaves the text starting with "{0}".
      EN.put("interaction.pushPrompt", "{0} Push");
      // {0} is followed by a literal "s" and {1} by a literal percent sign.
      EN.put("chromatic.reversalActive", "Flow reversed  ·  {0}s  ·  {1}% Color");
      EN.put("tutorial.intro.signalFault.title", "Signal Fault Detected");
      // Takes two placeholders: {0} in the first sentence and {1} later on.
      EN.put("tutorial.intro.signalFault.body", "This signal carries {0}. Faults periodically alter the map and its surfaces. The HUD names the active fault; open Portals with {1}, then choose Faults to read its rules and forecast.");
      EN.put("tutorial.intro.worldGeometry.title", "World Geometry");
      // Contains a literal em dash and no placeholders, so t and f(key) return the same text.
      EN.put("tutorial.intro.worldGeometry.body", "This body is real cover. Hostile projectiles strike it before they strike you, but every impact fractures its Shape. Your attacks can shove it, turn it, or Sunder it—use it, then expect it to break.");
      EN.put("tutorial.intro.hostileProjectile.title", "Incoming Projectile");
      // Takes a single placeholder, in the middle of the sentence.
      EN.put("tutorial.intro.hostileProjectile.body", "An enemy projectile has entered the room. Dash with {0}, leave its path, pass behind a wall, or put world geometry between you and it. Nothing will move until you continue.");
      EN.put("tutorial.intro.hostileField.title", "Claimed Ground");
      EN.put("tutorial.intro.hostileField.body", "Enemy fields claim space instead of chasing you. Read the telegraph and leave the marked floor before it settles; Dash with {0} when you need to cross danger quickly.");

      // The effect browser labels that follow are plain text until the duration and stacks
      // entries, which take arguments.
      EN.put("character.effects.title", "Effect Browser");
      EN.put("character.effects.subtitle", "Conditions your Shape has learned to recognize");
      EN.put("character.effects.search", "Search effects...");
      EN.put("character.effects.active", "ACTIVE");
      EN.put("character.effects.inactive", "INACTIVE");
      // f(key, 2.5) gives "Duration: 2.5 sec". A whole-number double renders as "2.0 sec", because
      // format applies String.valueOf without rounding.
      EN.put("character.effects.duration", "Duration: {0} sec");
      // Takes a single count placeholder. The stacks-with-maximum entry further down takes two.
      EN.put("character.effects.stacks", "Stacks: {0}");
      EN.put("character.effects.none", "No effects match this search.");
      EN.put("character.effects.magnitude.current", "What It Is Doing");
      EN.put("character.effects.magnitude.expected", "Preview while inactive");
      // The minus sign is literal text. Passing an already negative number doubles it up: -5
      // renders as "Movement speed: --5%".
      EN.put("character.effects.magnitude.movement", "Movement speed: -{0}%");
      // The plus sign is literal, so the argument should be the bare amount.
      EN.put("character.effects.magnitude.incoming", "Incoming damage: +{0}%");
      // Takes two placeholders, {0} for the damage and {1} for the stack count, in that order.
      EN.put("character.effects.magnitude.viralCurrent", "Tick damage: {0} Shape at {1} stacks");
      // {0} and {1} are joined by a literal hyphen. The 1-12 in parentheses is fixed text, since
      // it has no braces.
      EN.put("character.effects.magnitude.viralRange", "Tick damage range: {0}-{1} Shape (1-12 stacks)");
      EN.put("character.effects.magnitude.cadence", "Damage pulse: every {0} sec");
      EN.put("character.effects.magnitude.nextTick", "Next tick: {0} sec");
      // Fixed text; unlike its neighbours, it takes no placeholder.
      EN.put("character.effects.magnitude.recoveryBlocked", "Shape recovery: fully suppressed");
      EN.put("character.effects.magnitude.typicalDuration", "Typical duration after resistance: {0} sec");
      // Family labels keyed by lowercase segments; no placeholders.
      EN.put("status.family.kinetic", "Kinetic");
      EN.put("status.family.structural", "Structural");
      EN.put("status.family.signal", "Signal");
      EN.put("status.family.biological", "Biological");
      EN.put("status.family.chromatic", "Chromatic");
      EN.put("status.family.geometric", "Geometric");
      // Purpose labels are plain text.
      EN.put("status.purpose.movement", "Movement reduced");
      EN.put("status.purpose.vulnerability", "Incoming damage increased");
      EN.put("status.purpose.periodic", "Periodic Shape damage");
      EN.put("status.purpose.recovery", "Shape recovery blocked");
      EN.put("status.purpose.network", "Living network contact");
      EN.put("status.purpose.momentum", "Momentum preserved");
      EN.put("status.purpose.affinity", "Color-dependent movement");
      EN.put("status.purpose.geometry", "Moving geometry slowed");
      EN.put("status.slow.name", "Slow");
      EN.put("status.purpose.severeMovement", "Movement severely reduced");
      // Alias values are lowercase word lists rather than sentences, and they contain no
      // placeholders.
      EN.put("status.alias.slow", "kinetic drag movement reduced");
      EN.put("status.alias.stun", "motor stall movement severely reduced");
      EN.put("status.alias.sunder", "structural fracture incoming damage");
      EN.put("status.alias.mark", "target imprint incoming damage");
      EN.put("status.alias.viral", "infection periodic damage");
      EN.put("status.alias.healing_suppression", "prism scour recovery suppressed");
      EN.put("status.alias.overgrown_drag", "rootbound overgrown terrain movement");
      EN.put("status.alias.filament_contact", "filament network viral");
      EN.put("status.alias.solvent_contact", "solvent momentum slide");
      EN.put("status.alias.resin_contact", "resin adhesive movement");
      EN.put("status.alias.pigment_contact", "pigment color affinity");
      EN.put("status.alias.lattice_contact", "lattice geometry");
      // The status descriptions are plain text. Percentages such as the 14% and 8% below are
      // literal characters.
      EN.put("status.slow.description", "Reduces movement speed while active. Different attacks may apply Slow for different durations.");
      EN.put("status.sunder.name", "Sunder");
      EN.put("status.sunder.description", "Increases incoming damage by 14% while active.");
      EN.put("status.mark.name", "Mark");
      EN.put("status.mark.description", "Increases incoming damage by 8% while active. Mark can also be consumed or propagated by actions built to interact with it.");
      EN.put("status.viral.name", "Viral");
    EN.put("status.viral.description", "Deals periodic Shape damage. Additional stacks increase the damage dealt by each tick.");

      // Contact-status entries come in name and description pairs with camel-case middle segments.
      EN.put("status.overgrownDrag.name", "Overgrown Drag");
      EN.put("status.overgrownDrag.description", "Dense cellular growth grips your Shape, reducing movement while you remain on an Overgrown tile.");
      EN.put("status.filamentContact.name", "Filament Contact");
      EN.put("status.filamentContact.description", "You are standing in a living filament network. It slightly slows movement and can spread Viral and other statuses deposited by the action that created it.");
      EN.put("status.solventContact.name", "Solvent Contact");
      EN.put("status.solventContact.description", "You are standing in mobile solvent. The slick preserves momentum and reacts against resin.");
      EN.put("status.resinContact.name", "Resin Contact");
      EN.put("status.resinContact.description", "You are standing in binding resin. Its intensity reduces movement until you leave it or solvent neutralizes it.");
      EN.put("status.pigmentContact.name", "Pigment Contact");
      EN.put("status.pigmentContact.description", "You are standing in chromatic pigment. Matching color slightly assists movement; distant color slightly resists it. Separately, following any friendly pigment trail can grant Chromatic Stride, regardless of its color.");
      EN.put("status.latticeContact.name", "Lattice Contact");
      EN.put("status.latticeContact.description", "You are standing on Lattice. It does not slow you directly; moving geometry crossing it keeps 78% of its speed, and Lattice spreads readily on Hard and Faceted floors.");
      // The two duration notes are plain text with no placeholders.
      EN.put("character.effects.magnitude.whileOnSurface", "Active while standing on this deposited surface.");
      EN.put("character.effects.magnitude.whileOnTile", "Duration: while standing on the tile");
      EN.put("status.stun.name", "Stun");
      EN.put("status.stun.description", "Heavily reduces movement speed for a short duration.");
      EN.put("status.prismScour.name", "Prism Scour");
    EN.put("status.prismScour.description", "Suppresses Shape recovery. Shape regeneration and skill healing restore nothing while active.");

      // Menu and HUD layout labels; no placeholders until the profile entry.
      EN.put("menu.options", "Options");
      EN.put("menu.editHudLayout", "Edit HUD Layout");
      EN.put("hud.layout.title", "Edit HUD Layout");
      // The ".short" suffix is part of the key; lookups must include it.
      EN.put("hud.layout.reset.short", "Reset");
      EN.put("hud.preview.on.short", "Preview: On");
      EN.put("hud.preview.off.short", "Preview: Off");
      EN.put("hud.layout.saveAs", "Save As");
      EN.put("hud.layout.load", "Load Layout");
      EN.put("hud.layout.delete", "Delete");
      EN.put("hud.layout.noProfiles", "No saved profiles");
      EN.put("hud.layout.namePrompt", "Name this HUD profile");
      // The two hint groups are separated by four literal spaces.
      EN.put("hud.layout.nameControls", "Enter: save or overwrite    Esc: cancel");
      EN.put("hud.layout.done", "Done");
      // Takes one placeholder; the built-in profile names that could fill it are stored as
      // separate keys just below.
      EN.put("hud.layout.profile", "Profile: {0}");
    EN.put("hud.layout.profile.default", "Default");
      EN.put("hud.layout.profile.compact", "Compact");
      EN.put("hud.layout.profile.combatFocus", "Combat Focus");
      EN.put("hud.layout.profile.readable", "Readable");
      EN.put("hud.layout.profile.custom", "Custom");
      // Widget names for the layout editor; no placeholders.
      EN.put("hud.layout.mapInfo", "Map Info");
      EN.put("hud.layout.hotkeys", "Hotkeys");
      EN.put("hud.layout.vitals", "Color Vitals");
      EN.put("hud.layout.music", "Music");
      EN.put("hud.layout.combatLog", "Combat Log");
      EN.put("hud.layout.buffs", "Buffs");
      EN.put("hud.layout.debuffs", "Debuffs");
      EN.put("hud.layout.buildEffects", "Build Effects");
      EN.put("hud.layout.protection", "Protection");
      EN.put("hud.layout.party", "Multiplayer Party");
      EN.put("hud.layout.minions", "Minions");
      EN.put("hud.layout.gearComparison", "Gear Comparison");
      EN.put("hud.layout.notifications", "Notifications");
      EN.put("hud.layout.profilerGraph", "Performance Graph");
      EN.put("hud.layout.profilerDetails", "Profiler Details");
      EN.put("hud.layout.autonomy", "Auto-pilot Evaluator");
      EN.put("hud.layout.xpProgress", "Experience");
      EN.put("hud.layout.skillBar", "Skill Bar");
      EN.put("hud.layout.minimap", "Minimap");
      EN.put("hud.layout.floorTypes", "Floor Types");
      EN.put("hud.floorTypes.cursor", "Cursor");
      EN.put("hud.layout.signalFault", "Signal Fault");
      EN.put("hud.layout.enemyHealth", "Enemy Health");
      EN.put("hud.layout.portalObjective", "Portal Objective");
      EN.put("hud.layout.eventObjective", "Event Objective");
      EN.put("hud.layout.portalBriefing", "Portal Briefing");
      EN.put("hud.layout.combatAlerts", "Combat Alerts");
      EN.put("hud.layout.audioCaptions", "Audio Captions");
      EN.put("hud.layout.portalContinue", "Portal Complete");
      EN.put("hud.layout.nexusBuildTools", "Nexus Build Tools");
    // Indented differently from its neighbours in the source, but that makes no difference to the
    // stored value.
    EN.put("hud.layout.hidden", "Hidden");
      // Five hint groups share one value, separated by runs of four spaces.
      EN.put("hud.layout.controls", "Drag to move    Right-click to show/hide    Wheel: opacity    Ctrl+wheel: scale    H: hide controls");
      EN.put("hud.layout.showControls", "H: show editor controls");

    // {0} comes before {1} here, while the tooltip below puts {1} first. Format replaces by index,
    // not by position, so one argument list fills both the same way.
    EN.put("hud.layout.cueControl", "{0}: toggle selected cue    Cue: {1}");
    // f(key, "T", "On") gives "Cue: On · Press T to toggle".
    EN.put("hud.layout.cueTooltip", "Cue: {1} · Press {0} to toggle");
    EN.put("hud.layout.cueOn", "On");
    EN.put("hud.layout.cueOff", "Off");
      EN.put("hud.layout.widgets", "Widgets");
      // The preview-scene labels end with a literal ">" and have no placeholders.
      EN.put("hud.preview.scene.combat", "Scene: Boss combat >");
      EN.put("hud.preview.scene.loot", "Scene: Loot burst >");
      EN.put("hud.preview.scene.pause", "Scene: Reconnect >");
      EN.put("hud.preview.scene.portal", "Scene: Portal complete >");
      EN.put("hud.preview.scene.phaseOne", "Scene: Boss phase 1 >");
      EN.put("hud.preview.scene.encounter", "Scene: Encounter >");
      EN.put("hud.preview.scene.guidance", "Scene: Tutorial + rewards >");
      EN.put("hud.preview.scene.quiet", "Scene: Quiet exploration >");
      // Preview labels with no placeholders.
      EN.put("hud.preview.encounter", "Elite encounter");
      // Parameter 0 is the boss name; parameter 1 is the phase number.
      EN.put("hud.boss.phase", "{0}  Phase {1}");
      EN.put("hud.preview.guidanceTitle", "Explore your build");
      EN.put("hud.preview.guidanceBody", "Inspect your new rewards and choose how to develop your character.");
      EN.put("hud.preview.portalTitle", "Portal complete");
      EN.put("hud.preview.glyphReward", "Glyph discovered");
      EN.put("hud.preview.boss", "Preview boss");
      EN.put("hud.preview.reward", "Reward collected");
    EN.put("hud.preview.rewardBody", "Open your inventory to inspect it.");
      // Fixed preview text. The 3 and 5 are literal characters, not placeholders, and never
      // change.
      EN.put("hud.preview.progress", "Progress: 3 / 5");
      // Layout descriptions are keyed by widget name under "description"; none of them contain
      // placeholders.
      EN.put("hud.layout.description.skillBar", "Your actions, Shape and Color, and what each action is doing now.");
      EN.put("hud.layout.description.minimap", "An overview of explored terrain, remembered enemy sightings, drops, and destinations.");
      EN.put("hud.layout.description.floorTypes", "Compact chips identifying the substrate under your Shape and cursor.");
      EN.put("hud.layout.description.signalFault", "The active environmental fault and its current pulse state.");
      EN.put("hud.layout.description.mapInfo", "The current area, depth, objective state, and active portal modifiers.");
      EN.put("hud.layout.description.hotkeys", "Quick reminders for movement, panels, and common interactions.");
    // Plain text, even though it names four colors; nothing is substituted.
    EN.put("hud.layout.description.vitals", "Your Red, Green, Blue, and Yellow values and their build roles. Right-click to rotate.");
      EN.put("hud.layout.description.music", "The current track, tempo, key, and musical section.");
    EN.put("hud.layout.description.combatLog", "Recent damage and effect events, with optional developer details.");
      EN.put("hud.layout.description.enemyHealth", "Boss, miniboss, and inspected elite health and status information.");
      EN.put("hud.layout.description.portalObjective", "Portal completion progress, elapsed time, and rank target.");
      EN.put("hud.layout.description.eventObjective", "Progress and remaining time for active world events such as Color Trials.");
      EN.put("hud.layout.description.portalBriefing", "Risk, rewards, modifiers, and objectives when entering a portal.");
      EN.put("hud.layout.description.combatAlerts", "Immediate warnings for dangerous combat conditions affecting your Shape.");
      EN.put("hud.layout.description.audioCaptions", "Captions for important combat sounds when audio cue captions are enabled.");
      EN.put("hud.layout.description.portalContinue", "The prompt shown when a cleared portal is ready to continue from the board.");
      EN.put("hud.layout.description.nexusBuildTools", "Tile selection and editing controls available while arranging the Nexus.");
      EN.put("hud.layout.description.buffs", "Beneficial effects currently active on your Shape. Right-click to rotate.");
      EN.put("hud.layout.description.debuffs", "Harmful statuses currently affecting your Shape. Right-click to rotate.");
      EN.put("hud.layout.description.buildEffects", "Counters for ongoing build effects and your lasting creations.");
      EN.put("hud.layout.description.protection", "Your active defensive layers, including mitigation, shields, and status protection charges.");
      EN.put("hud.layout.description.party", "Party portraits, player names, Shape, Color, gear, and downed state.");
      EN.put("hud.layout.description.minions", "Shape and remaining duration for your active summons.");
      EN.put("hud.layout.description.gearComparison", "Direct stat changes between hovered gear and the item it would replace.");
      EN.put("hud.layout.description.notifications", "Tutorials, item notices, unlocks, narrative, and other contextual toasts.");
      EN.put("hud.layout.description.profilerGraph", "A lightweight view of frame rate, frame time, and rendering load.");
      EN.put("hud.layout.description.profilerDetails", "Detailed developer timing, memory, cache, and rendering diagnostics.");
      EN.put("hud.layout.description.autonomy", "Accumulated autonomy rewards and the recent reasons behind auto-pilot combat decisions.");
      EN.put("hud.layout.description.xpProgress", "Level progress plus available passive and glyph socket points.");
      // Pause menu labels; the footer below separates its hints with four spaces.
      EN.put("menu.paused", "Paused");
      EN.put("menu.game", "Game");
      EN.put("menu.system", "System");
    EN.put("menu.pauseFooter", "Up/Down: choose    Enter/click: select    Esc: resume");

      // Option labels; each one has a matching ".help" key further down that holds its
      // explanation.
      EN.put("options.music", "Music Volume");
      EN.put("options.sfx", "SFX Volume");
      EN.put("options.masterVolume", "Master Volume");
      EN.put("options.playerFeedbackVolume", "Player Feedback");
      EN.put("options.enemyWarningVolume", "Enemy Warnings");
      EN.put("options.combatVolume", "Combat Effects");
      EN.put("options.ambientVolume", "Ambient Effects");
      EN.put("options.uiVolume", "Interface Effects");
      EN.put("options.monoAudio", "Mono Audio");
      EN.put("options.stereoWidth", "Stereo Width");
      EN.put("options.dynamicRange", "Dynamic Range");
      EN.put("options.muteUnfocused", "Mute When Unfocused");
      EN.put("options.resolution", "Resolution");
      EN.put("options.displayMode", "Display Mode");
      // Display-mode values are separate keys under the option key; no placeholders.
      EN.put("options.displayMode.windowed", "Windowed");
      EN.put("options.displayMode.borderless", "Borderless");
      EN.put("options.displayMode.fullscreen", "Fullscreen");
      EN.put("options.fullscreenMonitor", "Display Monitor");
      EN.put("options.monitor", "Monitor");
      EN.put("options.loadFailed", "Options could not be read");
      EN.put("options.uiScale", "Interface Fit");
      // The uppercase title stores its casing in the text itself.
      EN.put("network.arrival.title", "PLAYER JOINED");
      // Takes a single placeholder at the start of the sentence.
      EN.put("network.arrival.body", "{0} has joined your session. Your party has reinforcements!");
      EN.put("menu.changelog", "Changelog");
      EN.put("menu.hint.choose", "Choose");
      EN.put("menu.hint.confirm", "Confirm");
      EN.put("menu.hint.scroll", "Scroll");
    EN.put("options.colorScheme", "Color Scheme");
    // Help text with no placeholders, so the early exit in format returns it unchanged.
    EN.put("options.colorScheme.help", "Choose the menu and HUD palette. Applies immediately and is saved. Resource, rarity, and danger colors keep their meaning.");
      EN.put("options.colorScheme.arcade", "Prismatic Arcade");
    EN.put("options.colorScheme.living", "Living Instrument");
      EN.put("options.colorScheme.journal", "Field Journal");
      EN.put("options.colorScheme.precision", "Precision Console");
    EN.put("options.colorScheme.arcadeLight", "Prismatic Arcade Light");
      EN.put("options.colorScheme.livingLight", "Living Instrument Light");
      EN.put("options.textScale", "Text Size");
    EN.put("options.audioOutput", "Audio Output");
    EN.put("options.audioOutput.default", "System Default");
    EN.put("options.renderBackend", "Rendering Backend");
    // The memory options store their sizes as literal text.
    EN.put("options.jvmMemory", "Maximum Memory");
    EN.put("options.jvmMemory.auto", "Automatic");
    EN.put("options.jvmMemory.2gb", "2 GB");
    EN.put("options.jvmMemory.3gb", "3 GB");
    EN.put("options.jvmMemory.4gb", "4 GB");
    EN.put("options.jvmMemory.6gb", "6 GB");
    EN.put("options.renderCache", "World Cache Resolution");
    EN.put("options.renderCache.native", "Native");
    // The percentage is part of the label text, not computed.
    EN.put("options.renderCache.balanced", "Balanced (80%)");
    EN.put("options.renderCache.performance", "Performance (67%)");
    EN.put("options.renderBackend.opengl", "OpenGL");
    EN.put("options.renderBackend.direct3d", "Direct3D");
    EN.put("options.renderBackend.software", "Software");
    EN.put("options.restartPending", "Restart required");
    // A long help text with no braces.
    EN.put("options.renderBackend.help", "Chooses the rendering pipeline requested on the next launch. Acceleration depends on driver support; Software is the compatibility mode. Only backends supported by this operating system are listed.");
    EN.put("options.jvmMemory.help", "Sets the Java heap ceiling on the next launch. Lower limits reduce the memory the game may reserve, but exceptionally dense fights may need more. Automatic lets Java size the heap for this computer.");
    EN.put("options.renderCache.help", "Renders lighting and dense world effects into smaller cached layers, then enlarges them to the current display. Lower settings reduce graphics and memory bandwidth while interface text, collision, and targeting remain at full precision.");
    EN.put("options.softwareFrame", "Software Rendering Quality");
    // Resolution and frame-rate numbers are literal characters in the label.
    EN.put("options.softwareFrame.native", "Native (1600 x 900, 60 FPS)");
    EN.put("options.softwareFrame.balanced", "Balanced (1280 x 720, 45 FPS)");
    EN.put("options.softwareFrame.performance", "Performance (960 x 540, 30 FPS)");
    EN.put("options.softwareFrame.help", "Controls the internal frame resolution and presentation rate only when Software rendering is selected. Other backends keep the native internal frame resolution.");
    EN.put("main.acceleratedRendererHint", "Software rendering selected — try an accelerated backend in Options.");
      // Toggle labels with no placeholders.
      EN.put("options.enemyDamage", "Enemy Damage Numbers");
      EN.put("options.playerDamage", "Player Damage Numbers");
      EN.put("options.shapeRegen", "Shape Regen Numbers");
      EN.put("options.colorRegen", "Color Regen Numbers");
      EN.put("options.combatLog", "Combat Log");
      EN.put("options.musicInfo", "Music Info");
      EN.put("options.mapInfo", "Map Info Panel");
      EN.put("options.hotkeyBar", "Hotkey Panel");
      EN.put("options.itemLabels", "Item Labels");
      EN.put("options.worldResourceBars", "Above-Player Resources");
      EN.put("options.tutorials", "Tutorials");
      EN.put("options.motionIntensity", "Global Motion");
    EN.put("options.motion.static", "Static");
      EN.put("options.motion.reduced", "Reduced");
      EN.put("options.motion.full", "Full");
      EN.put("options.highContrast", "High Contrast");
      EN.put("options.stateCues", "Color-Independent Cues");
    EN.put("options.colorVision", "Color Vision Palette");
      EN.put("options.reducedFlashes", "Reduced Flashes");
      EN.put("options.screenShake", "Screen Shake");
    EN.put("options.audioCaptions", "Combat Audio Captions");
      EN.put("options.enemyTelegraphOpacity", "Enemy Telegraph Opacity");
      EN.put("options.friendlyEffectOpacity", "Friendly Effect Opacity");
      EN.put("options.damageWarningIntensity", "Damage Warning Intensity");
      EN.put("options.statusAnimationIntensity", "Status Animation Intensity");
      EN.put("options.combatTextDetail", "Combat Text Detail");
      EN.put("options.worldEffectDensity", "World Effect Density");
      EN.put("options.cursorSize", "Cursor Size");
      EN.put("options.cursorColor", "Cursor Color");
      EN.put("options.cursorTrail", "Cursor Trail");
      EN.put("options.combatContrast", "Combat Contrast");
      EN.put("options.pauseUnfocused", "Pause When Unfocused");
      EN.put("options.holdRepeat", "Hold to Repeat Actions");
      EN.put("options.notificationDuration", "Notification Duration");
      EN.put("options.minimapZoom", "Minimap Zoom");
    EN.put("options.minimapPipScale", "Minimap Pip Size");
    EN.put("options.inputPrompts", "Input Prompts");
    EN.put("options.inputPrompts.automatic", "Automatic");
    EN.put("options.inputPrompts.keyboardMouse", "Keyboard & Mouse");
    EN.put("options.inputPrompts.controller", "Controller");
      // The level, size and duration value labels repeat the word "Standard" under several keys.
      // Each key is independent, so changing one leaves the others unchanged.
      EN.put("options.level.low", "Low");
      EN.put("options.level.standard", "Standard");
      EN.put("options.level.high", "High");
      EN.put("options.combatContrast.standard", "Standard");
      EN.put("options.combatContrast.strong", "Strong");
      EN.put("options.combatContrast.maximum", "Maximum");
      EN.put("options.minimapZoom.far", "Far");
      EN.put("options.minimapZoom.standard", "Standard");
      EN.put("options.minimapZoom.near", "Near");
      EN.put("options.size.small", "Small");
      EN.put("options.size.standard", "Standard");
      EN.put("options.size.large", "Large");
      EN.put("options.size.largest", "Largest");
      EN.put("options.cursor.adaptive", "Adaptive");
      EN.put("options.cursor.white", "White");
      EN.put("options.cursor.cyan", "Cyan");
      EN.put("options.cursor.amber", "Amber");
      // Audio profile labels; plain text.
      EN.put("options.audio.narrow", "Narrow");
      EN.put("options.audio.standard", "Standard");
      EN.put("options.audio.wide", "Wide");
      EN.put("options.audio.night", "Night");
    EN.put("options.audio.punchy", "Punchy");
      EN.put("options.duration.short", "Short");
      EN.put("options.duration.standard", "Standard");
      EN.put("options.duration.long", "Long");
    // Plain text, used as one of the duration choices.
    EN.put("options.duration.dismiss", "Until Dismissed");
      EN.put("options.intensity.off", "Off");
      EN.put("options.intensity.reduced", "Reduced");
      EN.put("options.intensity.full", "Full");
      EN.put("options.combatText.minimal", "Minimal");
      EN.put("options.combatText.standard", "Standard");
      EN.put("options.combatText.full", "Full");
      // Color-vision choices are plain labels.
      EN.put("options.colorVision.standard", "Standard");
      EN.put("options.colorVision.protanopia", "Protanopia");
      EN.put("options.colorVision.deuteranopia", "Deuteranopia");
      EN.put("options.colorVision.tritanopia", "Tritanopia");
      // {0} sits mid-sentence; t(key) would show it raw.
      EN.put("tutorial.continue", "Waiting for input - click or press {0} to continue");
      EN.put("notification.history.title", "Recent Notifications");
      // The number 32 is literal text. Nothing in this class enforces any history length.
      EN.put("notification.history.scope", "Newest first · latest 32 messages. History is cleared when you close the game.");
      EN.put("notification.history.empty", "No notifications yet. Rewards, announcements and other notices will appear here, even after dismissal.");
      // The category keys end in uppercase segments, so a lookup must use exactly this casing.
      EN.put("notification.category.INFORMATION", "Information");
      EN.put("notification.category.NETWORK", "Session");
      EN.put("notification.category.PROGRESSION", "Progression");
      EN.put("notification.category.REWARD", "Reward");
      EN.put("notification.category.TUTORIAL", "Guidance");
    // Contains a literal multiplication sign after two spaces; no placeholders.
    EN.put("notification.dismiss", "Click here to dismiss  ×");
    // The ".help" entries follow, one per option label, all plain text with no placeholders.
    EN.put("options.resolution.help", "Changes the game's windowed rendering resolution.");
    EN.put("options.displayMode.help", "Choose a resizable window, borderless display, or exclusive fullscreen on the selected monitor.");
    EN.put("options.fullscreenMonitor.help", "Chooses the display monitor. Linux applies changes immediately; other systems require a restart, as indicated beside the monitor selection.");
    EN.put("options.uiScale.help", "Fits the complete interface more tightly or loosely inside the game window without changing the game world.");
    EN.put("options.textScale.help", "Enlarges shared interface, tooltip, tutorial, and notification text without zooming the game world.");
    EN.put("options.music.help", "Adjusts music playback volume.");
    EN.put("options.sfx.help", "Adjusts combat, interface, and ambient sound volume.");
    EN.put("options.masterVolume.help", "Adjusts the final volume of every sound without changing the balance of the mix.");
    EN.put("options.playerFeedbackVolume.help", "Adjusts guard, resource, recovery, confirmation, and other sounds centered on your Shape.");
    EN.put("options.enemyWarningVolume.help", "Adjusts attack warnings and hostile cues that communicate danger or timing.");
    EN.put("options.combatVolume.help", "Adjusts general impacts, projectiles, fields, and other combat effects.");
    EN.put("options.ambientVolume.help", "Adjusts environmental, surface, Signal Fault, and background world sounds.");
    EN.put("options.uiVolume.help", "Adjusts menu navigation, item handling, and interface confirmation sounds.");
    EN.put("options.monoAudio.help", "Combines positional sound into both speakers so cues are not lost on one side.");
    EN.put("options.stereoWidth.help", "Controls how far positional sounds can separate between the left and right channels.");
    EN.put("options.dynamicRange.help", "Night softens loud peaks, while Punchy preserves stronger contrast between quiet and heavy sounds.");
    EN.put("options.muteUnfocused.help", "Mutes the game while another application has focus.");
    EN.put("options.audioOutput.help", "Chooses the playback device used by the game.");
    EN.put("options.combatLog.help", "Shows or hides the movable combat event log.");
    EN.put("options.musicInfo.help", "Shows or hides the current track and music-state panel.");
    EN.put("options.mapInfo.help", "Shows or hides the current area, depth, objective, and map modifiers.");
    EN.put("options.hotkeyBar.help", "Shows or hides the quick-controls panel during play.");
    EN.put("options.enemyDamage.help", "Shows damage numbers dealt to enemies.");
    EN.put("options.playerDamage.help", "Shows damage numbers received by your Shape.");
    EN.put("options.shapeRegen.help", "Shows floating Shape recovery numbers.");
    EN.put("options.colorRegen.help", "Shows floating Color recovery numbers.");
    EN.put("options.itemLabels.help", "Shows names above gear, materials, and other dropped items.");
    EN.put("options.worldResourceBars.help", "Shows compact Shape and Color bars above your character. The lower bar uses the chromatic negative of your current model color.");
    EN.put("options.tutorials.help", "Enables contextual onboarding prompts and guided tours.");
    EN.put("options.motionIntensity.help", "Controls nonessential motion across the HUD, menus, cursor, world effects, and animated entities.");
    EN.put("options.highContrast.help", "Darkens control surfaces and strengthens borders so interactive and selected states separate more clearly.");
    EN.put("options.stateCues.help", "Adds distinct square, ring, and cross marks so selected, available, and dangerous states do not rely on color alone.");
    EN.put("options.colorVision.help", "Remaps the four primary colors in vital UI and shared accents for common red, green, or blue-yellow color vision differences.");
    EN.put("options.reducedFlashes.help", "Reduces bright damage feedback and action-ready bursts while preserving persistent warning borders.");
    EN.put("options.screenShake.help", "Allows camera shake from heavy impacts. Disable it to keep the world view stationary.");
    EN.put("options.audioCaptions.help", "Shows short visual captions for enemy and boss attack sounds where audio communicates timing or attack type.");
    EN.put("options.enemyTelegraphOpacity.help", "Adjusts the visibility of hostile attack warnings without changing their timing or collision area.");
    EN.put("options.friendlyEffectOpacity.help", "Reduces the visual weight of player-created fields, geometry, and projectiles while preserving their outlines.");
    EN.put("options.damageWarningIntensity.help", "Adjusts screen-edge danger warnings for damage over time, low Shape, slows, and other combat threats.");
    EN.put("options.statusAnimationIntensity.help", "Controls motion in status animations around the player. Static mode keeps readable non-moving status marks.");
    EN.put("options.combatTextDetail.help", "Controls general combat text density. Shape and Color recovery use their own toggles; Full labels those recovery numbers by resource.");
    EN.put("options.worldEffectDensity.help", "Controls decorative particles, surface movement, fault bursts, and ambient world effects without hiding hostile telegraphs.");
    EN.put("options.cursorSize.help", "Changes the size of the world cursor without changing targeting precision.");
    EN.put("options.cursorColor.help", "Chooses a fixed high-contrast cursor color or adapts it to your current Shape.");
    EN.put("options.cursorTrail.help", "Controls the length and strength of the cursor trail.");
    EN.put("options.combatContrast.help", "Strengthens player, enemy, projectile, hostile-field, and interactive-geometry outlines.");
    EN.put("options.pauseUnfocused.help", "Pauses active single-player gameplay when the game window loses focus.");
    EN.put("options.holdRepeat.help", "Allows compatible actions to activate again while their binding remains held.");
    EN.put("options.notificationDuration.help", "Controls how long contextual notices remain visible. Until Dismissed keeps them until you open their destination or click the notice.");
    EN.put("options.minimapZoom.help", "Changes how tightly the complete map layout is framed inside the minimap.");
    EN.put("options.minimapPipScale.help", "Changes the size of enemies, drops, stations, and objective marks on the minimap.");
    EN.put("options.inputPrompts.help", "Chooses which device appears in HUD keycaps, panel footers, tutorials, and interaction prompts. Automatic follows the last device used.");
    // Captions keep their square brackets in the text.
    EN.put("caption.enemy.projectile", "[Projectile cast]");
    EN.put("caption.enemy.lunge", "[Lunge]");
    EN.put("caption.enemy.slam", "[Ground slam]");
    EN.put("caption.enemy.ray", "[Ray charging]");
    EN.put("caption.enemy.nova", "[Nova]");
    EN.put("caption.enemy.slowField", "[Slow field]");
    // The brackets are literal: f(key, "Nova") gives "[Boss attack: Nova]".
    EN.put("caption.boss.attack", "[Boss attack: {0}]");
    // Short cue words paired with the bracketed captions below under parallel key names.
    EN.put("combat.cue.negate", "Negate");
    EN.put("combat.cue.glance", "Glance");
    EN.put("combat.cue.guard", "Guard");
    EN.put("combat.cue.shield", "Shield");
    EN.put("combat.cue.mark", "Mark");
    EN.put("combat.cue.sunder", "Sunder");
    EN.put("combat.cue.viral", "Viral");
    EN.put("caption.combat.negate", "[Hit negated]");
    EN.put("caption.combat.glance", "[Glancing blow]");
    EN.put("caption.combat.guard", "[Guard absorbed impact]");
    EN.put("caption.combat.shield", "[Shield absorbed impact]");
    EN.put("caption.combat.mark", "[Mark applied]");
    EN.put("caption.combat.sunder", "[Sunder triggered]");
    EN.put("caption.combat.viral", "[Viral effect triggered]");
      EN.put("options.on", "On");
      EN.put("options.off", "Off");
      // The footer variants share their structure and differ only in the second hint group; each
      // is a complete separate string.
      EN.put("options.footer.choice", "Up/Down: navigate    Left/Right: adjust    Tab: next section    Shift+Tab: previous    Esc: back");
      EN.put("options.footer.toggle", "Up/Down: navigate    Enter/Click: toggle    Tab: next section    Shift+Tab: previous    Esc: back");
      EN.put("options.footer.action", "Up/Down: navigate    Enter/Click: select    Tab: next section    Shift+Tab: previous    Esc: back");
      // Category and binding labels with no placeholders.
      EN.put("options.category.display", "Display");
      EN.put("options.category.audio", "Audio");
      EN.put("options.category.gameplay", "Gameplay");
      EN.put("options.category.accessibility", "Accessibility");
      EN.put("bindings.category.movement", "Movement");
      EN.put("bindings.category.actions", "Actions");
      EN.put("bindings.category.panels", "Panels / Interface");
      EN.put("binding.nexusBuild", "Nexus Build Mode");
      EN.put("binding.hideUi", "Hide UI");
      EN.put("binding.revive", "Revive Party Member");
      // Party portal messages; plain text until the chip entries below.
      EN.put("party.portal.usePanel", "Use the shared party portal panel");
      EN.put("party.portal.wait", "The server creates the next portal after the map is complete");
      EN.put("party.portal.waitOffer", "The server will offer the next party portal when the map is complete");
      EN.put("party.portal.modify", "Apply portal modifiers through the shared party portal panel");
      EN.put("party.pause.confirmed", "Game paused for the party");
      EN.put("party.pause.requested", "Pause requested from the host");
      EN.put("party.code.copied", "Reconnect code copied");
      // Feedback messages with no placeholders.
      EN.put("portal.feedback.eligibleNode", "Select an eligible recursion node before opening a portal");
      EN.put("portal.feedback.selectNode", "Select a recursion node first");
      EN.put("portal.feedback.lockedSignal", "This signal has not been unlocked yet");
      EN.put("portal.feedback.modifierNode", "Select a recursion node before applying portal modifiers");
      EN.put("portal.feedback.prepareNode", "Select a recursion node to prepare this portal tier");
      EN.put("party.pause.paused", "Game Paused");
      EN.put("party.pause.pause", "Pause Game");
      EN.put("party.pause.pending", "Pause Requested");
      EN.put("party.pause.request", "Request Pause");
      EN.put("party.code.copy", "Copy Reconnect Code");
      // Contains a literal em dash.
      EN.put("party.portal.pathwayTitle", "Shared Echo Nexus — Choose a Pathway");
      EN.put("party.portal.title", "Configure Party Portal");
      // Party-portal risk/reward/count chips use short generic labels
      // followed by a value or quantity.
      EN.put("party.portal.chipRisk", "Risk {0}");
      EN.put("party.portal.chipReward", "Reward {0}");
      EN.put("party.portal.chipBuiltIn", "Built-in {0}");
      EN.put("party.portal.chipAdded", "Added {0}");
      // The applied and owned counts take one placeholder each.
      EN.put("party.portal.appliedCount", "Applied {0}");
      EN.put("party.portal.ownedCount", "Owned {0}");
      // Plain text spanning two sentences.
      EN.put("party.portal.readinessReset", "Changing the pathway or modifiers clears party readiness. Confirm again when the proposal is final.");
      EN.put("party.portal.nextDepth", "Next depth");
      EN.put("party.portal.modifierHelp", "Built-in Signal modifiers are automatic; buttons use your inventory, including first-clear rewards.");
      EN.put("party.portal.modifiers", "PORTAL MODIFIERS");
      EN.put("party.portal.explore", "Continue Exploring");
      // The withdrawn and submitted vote messages each take one name placeholder.
      EN.put("party.vote.withdrawn", "Withdrew removal vote for {0}");
      EN.put("party.vote.submitted", "Voted to remove {0}");
      // Takes three placeholders: f(key, "Ana", 1, 3) gives "Undo Remove Ana (1/3)". The Vote
      // Remove entry below takes the same three arguments.
      EN.put("party.vote.undo", "Undo Remove {0} ({1}/{2})");
      EN.put("party.vote.remove", "Vote Remove {0} ({1}/{2})");
      // Contains a literal check mark and two spaces before the count pair.
      EN.put("party.portal.ready", "Ready ✓  {0}/{1}");
      // Same count pair as the ready label, with different leading words.
      EN.put("party.portal.readyToOpen", "Ready to Open  {0}/{1}");
      EN.put("party.portal.waiting", "Waiting for {0}");
      EN.put("party.portal.vote", "Pathway vote {0}/{1}");
      // Takes a single tier placeholder.
      EN.put("portal.feedback.requiredTier", "Tier {0} portal required to replay this node");
      // A literal pipe with two spaces on each side separates the two placeholders.
      EN.put("party.portal.destination", "{0}  |  Depth {1}");
      // Takes four placeholders on one line, with the groups separated by runs of literal spaces.
      EN.put("party.portal.totals", "RISK {0}    REWARD {1}    BUILT-IN {2}    CONTRIBUTED {3}");
      // Takes five placeholders, {0} to {4}. With only four arguments, the reward value stays as
      // "{4}".
      EN.put("party.portal.route", "{0}  {1}/{2}  ·  Risk {3}  Reward {4}");
      // The party suffixes begin with spaces because they are meant to follow a name directly. The
      // first has one space; the others have two spaces, a separator and two more spaces. Trimming
      // them would join the suffix to the text before it.
      EN.put("party.hud.downSuffix", " DOWN");
      EN.put("party.hud.offlineSuffix", "  ·  OFFLINE");
      EN.put("party.hud.defeatedSuffix", "  ·  DOWN");
      EN.put("party.hud.readySuffix", "  ·  READY");
      // f(key, 3, "Legendary") gives "Scrapped 3 Legendary items".
      EN.put("gear.feedback.scrapped", "Scrapped {0} {1} items");
      // Plain text with no placeholders.
      EN.put("glyph.feedback.draftTier", "Tier II effects are ready for design, but not implemented yet");
      // The glyph feedback entries each take one placeholder naming the action. The entry just
      // after holds generic wording for that slot.
      EN.put("glyph.feedback.requirements", "Etch more glyphs into {0} to unlock this tier");
      EN.put("glyph.feedback.socket", "Open a glyph socket in {0} first");
      EN.put("glyph.feedback.action", "this action");
      // Takes a single binding placeholder.
      EN.put("party.revive.prompt", "Hold {0} to revive");
      // The literal P comes before {0}: f(key, 2) gives "P2 is down".
      EN.put("party.defeated", "P{0} is down");
      EN.put("party.revived", "P{0} revived");
      EN.put("caption.party.defeated", "Party member down");
      EN.put("caption.party.revived", "Party member revived");
      // Binding editor labels; the unbound marker is a single hyphen.
      EN.put("bindings.waiting", "Press a key or mouse button...");
      EN.put("bindings.off", "Off");
      EN.put("bindings.unbound", "-");
    // Five hint groups separated by four spaces each.
    EN.put("bindings.footer", "Enter/click: bind    Tab: alternate    Delete: clear    Esc: cancel/back    Scroll: more");

      EN.put("musicInfo.title", "NOW PLAYING");
      // Parameter 0 is the tempo.
      EN.put("musicInfo.bpm", "{0} BPM");
      // Parameter 0 is the key name.
      EN.put("musicInfo.key", "Key {0}");
      // A bare digit with no braces, so neither t nor f changes it.
      EN.put("musicInfo.keyNeutral", "0");
      EN.put("musicInfo.layers", "Current Section");

      // Plain title and body, both without placeholders.
      EN.put("dash.notice.title", "Dash Upgrade Available");
      EN.put("dash.notice.body", "Choose a level 10 dash path in Shape Actions.");

      // Parameter 0 is the unlocked skill.
      EN.put("tutorial.skillUnlocked.title", "{0} Unlocked");
      // Parameter 0 is the displayed panel binding; parameter 1 is the unlocked skill.
      EN.put("tutorial.skillUnlocked.body", "Open Shape Actions with {0} to inspect {1}, etch glyphs, and update your loadout.");
      EN.put("tutorial.levelUp.title", "Level Up");
      // The literal passive and active level-up bodies have no placeholders.
      EN.put("tutorial.levelUp.activeBody", "A passive point and new Glyph Socket Points are ready. Use the pulsing Passives and Actions pips above the skill bar to spend them before the next portal.");
      EN.put("tutorial.levelUp.passiveBody", "A passive point is ready. Use the pulsing Passives pip above the skill bar to spend it before the next portal.");
      EN.put("confirm.guidedPortal", "Guided first portal");
      EN.put("tutorial.basicAttack.title", "Basic Attack");
      // Uses {1} and {2} but no {0}. Through f(key, args), those are the second and third
      // arguments, so the first argument is passed but never shown. Through the fallback form of
      // f, {0} would be the fallback and {1} and {2} the first two caller arguments.
      EN.put("tutorial.basicAttack.body", "Aim toward the pointer, then use {1} for {2}. This lesson remains while you move and closes after the attack fires.");
      EN.put("tutorial.colorHud.title", "Read the Fight");
      // Plain text with no placeholders.
      EN.put("tutorial.colorHud.body", "Shape is your health. Color powers your actions. Your map panel tracks the area; toggle the minimap for explored routes, threats, and objectives.");

      EN.put("tutorial.dashUpgraded.title", "Dash Upgraded");
      // The whole value is one placeholder, so f(key, text) returns String.valueOf(text). f with
      // no arguments returns "{0}", because format exits early.
      EN.put("tutorial.dashUpgraded.body", "{0}");

      EN.put("tutorial.portalModifier.title", "Portal Modifier Recovered");
      // Takes two placeholders, each standing for a control.
      EN.put("tutorial.portalModifier.body", "Open Portals with {0}, select a Recursion Board node, then use {1} on a Portal Modifier to change that attempt's danger and rewards.");

      // Portal tutorial labels and hints come in pairs. The hints that mention a control take one
      // placeholder.
      EN.put("tutorial.portals.boardLabel", "The Recursion Board");
      // Parameter 0 is the configured interact binding.
      EN.put("tutorial.portals.boardHint", "Your highlighted frontier node is the next path forward. Use {0} on it to inspect the signal. The board controls let you pan and zoom; cleared nodes remain available for later mastery runs.");
      EN.put("tutorial.portals.summaryLabel", "Node and Attempt");
      // Plain text with no placeholders.
      EN.put("tutorial.portals.summaryHint", "Uncleared frontier nodes are free to attempt. Review this signal, then choose Open Portal.");
      EN.put("tutorial.portals.modifiersLabel", "Portal Modifiers");
      // Parameter 0 is the configured interact binding.
      EN.put("tutorial.portals.modifiersHint", "These three modifiers are yours to experiment with. Use {0} on one to apply it to the selected signal. The node remembers your choices if you leave this screen.");
      EN.put("tutorial.portalMods.previewLabel", "Review the Attempt");
      // A long hint with no placeholders.
      EN.put("tutorial.portalMods.previewHint", "Applied modifiers appear in this preview and change its risk, rewards, and map conditions. They are consumed only when you choose Open Portal, so review the result before committing.");

      EN.put("tutorial.gearFound.title", "Equipment Found");
      // Takes a single binding placeholder.
      EN.put("tutorial.gearFound.body", "The cube you collected is equipment. Open Gear with {0} to inspect or equip it. Gear changes your four colors and can unlock new build interactions.");
      // Parameter 0 is the configured gear-panel binding.
      EN.put("hud.colors.tooltipHint", "Gear and passives raise these colors. Open Gear with {0} to compare equipment.");

      EN.put("tutorial.itemMods.title", "Gear Modifier Found");
      // Parameter 0 is the configured gear-panel binding.
      EN.put("tutorial.itemMods.body", "Open Gear with {0}. Choose any highlighted compatible item, hold the modifier, then apply it on the workbench.");
      // Plain text; the item-mod hints that follow take one or two placeholders each.
      EN.put("tutorial.itemMods.pick", "The workbench applies modifiers to gear. Start by choosing any highlighted compatible item.");
      // Parameter 0 is the hold binding.
      EN.put("tutorial.itemMods.modPick", "Now hold a compatible gear modifier from the workbench with {0}.");
      EN.put("tutorial.itemMods.chooseItemLabel", "Choose gear");
      // Parameter 0 is the interact binding.
      EN.put("tutorial.itemMods.chooseItemHint", "Use {0} on any highlighted item to place it on the workbench.");
      EN.put("tutorial.itemMods.modLabel", "Hold this modifier");
      // Parameter 0 is the gear modifier name; 1 is the hold binding.
      EN.put("tutorial.itemMods.modHint", "{0} is compatible with this item. Use {1} to hold it.");
      // Parameter 0 is the interact binding.
      EN.put("tutorial.itemMods.apply", "Apply the held modifier to the workbench item with {0}.");
      EN.put("tutorial.itemMods.itemLabel", "Apply here");
      // Parameter 0 is the interact binding; parameter 1 is cancel/put-down.
      EN.put("tutorial.itemMods.itemHint", "Use {0} on the workbench item to apply the held modifier. Use {1} to put it down without applying it.");

      EN.put("tutorial.activeSkills.title", "Action Glyphs");
      // Plain text.
      EN.put("tutorial.activeSkills.body", "Open sockets on Shape Actions, then move Action Glyphs from the tray into those sockets. Etches can be removed or swapped as your build changes.");
      EN.put("tutorial.activeSkills.skillLabel", "Action Sigils");
      // Takes a single placeholder, in the second sentence.
      EN.put("tutorial.activeSkills.skillHint", "Each sigil is one Shape Action. Use {0} on an action to inspect its glyph tray; Dash has its own swappable dash glyphs.");
      EN.put("tutorial.activeSkills.modifierLabel", "Etch glyphs");
      EN.put("tutorial.activeSkills.modifierHint", "Glyphs live in the right tray. Move one onto the selected Action Sigil to etch it into an open socket.");
      EN.put("tutorial.activeSkills.pointsLabel", "Open sockets");
    EN.put("tutorial.activeSkills.pointsHint", "Glyph points open sockets. Removing an etch keeps the socket open, so you can rebuild without losing capacity.");
      EN.put("tutorial.activeSkills.removeLabel", "Remove etches");
      // Parameter 0 is the interact binding.
      EN.put("tutorial.activeSkills.removeHint", "Point at an etched socket to read it. Use {0} on the socket to remove its glyph; the open socket remains available.");
      // The semantic state entries come in label, hover and description sets, all without
      // placeholders.
      EN.put("skill.semantic.state.plating.label", "Plate");
      EN.put("skill.semantic.state.plating.hover", "Regenerating plates reduce incoming damage, shed onto attackers, and burst when Sundered.");
      EN.put("skill.semantic.state.plating.description", "Regenerate plates over time. Each active plate reduces incoming damage and adds a projectile when an action can fire one. When an enemy hits you, one plate attaches to it and bursts the next time that enemy is Sundered.");
      EN.put("skill.semantic.state.reservoir.label", "Stored infection");
      EN.put("skill.semantic.state.reservoir.hover", "Viral kills store infection for your next direct hit.");
      EN.put("skill.semantic.state.reservoir.description", "Each enemy that dies while Viral stores one infection stack. Your next direct hit consumes the stored stacks, applies Viral, and gains bonus damage for each stack consumed.");
      EN.put("skill.semantic.state.fallback", "Stored condition");
      EN.put("skill.semantic.state.armed", "Ready to activate.");
      EN.put("skill.semantic.state.unknown", "Unknown condition");
      // Takes a single placeholder after a colon.
      EN.put("skill.semantic.state.trigger", "Activates when: {0}");
      EN.put("skill.semantic.state.current", "Current: {0}");
      // Parameters are the current and maximum stack counts.
      EN.put("skill.semantic.state.currentMax", "Current: {0} / {1}");
      EN.put("skill.semantic.state.counterDamage", "Current counter damage");
      // A placeholder followed by a literal percent sign.
      EN.put("skill.semantic.state.heldMitigation", "Damage reduction from active plates: {0}%");
      // The generic action sentences below are templates that build a sentence out of other text
      // passed as arguments.
      EN.put("skill.action.unassigned", "No action is assigned to this slot.");
      EN.put("skill.action.genericPassive", "Activates when {0}.");
      EN.put("skill.action.genericEffect", "Activates its attached effects.");
      // The placeholder is followed by a period: f(key, "Fires a bolt") gives "Fires a bolt."
      EN.put("skill.action.genericDelivery", "{0}.");
      // Parameters are the release/delivery method and one or more statuses.
      EN.put("skill.action.genericApplies", "{0} and applies {1}.");
      EN.put("skill.glyph.unavailable", "This glyph cannot change any part of the selected action.");
      // A literal plus follows the placeholder.
      EN.put("skill.semantic.state.sunderBurst", "Sunder burst: {0}+ damage");
      EN.put("skill.semantic.state.projectileSpend", "Projectile bonus: +{0}");
      EN.put("skill.semantic.state.radius", "Radius: {0}");
      EN.put("skill.semantic.state.spendCap", "Maximum consumed: {0}");
      EN.put("skill.semantic.state.sunder", "Sunder: {0}s");
      // Takes two placeholders, with a literal percent sign and a seconds suffix.
      EN.put("skill.semantic.state.slow", "Slow: {0}% for {1}s");
      EN.put("skill.semantic.state.mark", "Mark: {0}s");
      EN.put("skill.semantic.state.viral", "Viral: {0}s");
      EN.put("skill.semantic.state.stun", "Stun: {0}s");
      EN.put("skill.semantic.state.grantsGuard", "Grants Guard");
      EN.put("skill.semantic.state.shield", "Shield: {0}% damage");
      EN.put("skill.semantic.state.heal", "Heal: {0}% damage");
      EN.put("skill.semantic.state.pull", "Pull: {0}");
      // The same two-placeholder pattern as Slow.
      EN.put("skill.semantic.state.bleed", "Bleed: {0}% for {1}s");
      EN.put("skill.semantic.state.dotDamage", "Damage over time: +{0}%");
      EN.put("skill.semantic.state.echo", "Echo: {0}%");
      EN.put("skill.semantic.state.leech", "Leech: {0}%");
      EN.put("skill.semantic.state.siphon", "Siphon: {0}% Color");

      // Passive board tutorial pairs; only the bodies and hints that name a control take a
      // placeholder.
      EN.put("tutorial.passiveTree.title", "Passive Board");
      // Parameter 0 is the interact binding.
      EN.put("tutorial.passiveTree.body", "The board grows through socket modules. Use {0} on reachable sockets to buy them; completing a module activates its major effect.");
      EN.put("tutorial.passiveTree.boardLabel", "Navigate the board");
      // Parameter 0 is the interact binding.
      EN.put("tutorial.passiveTree.boardHint", "Use the board controls to pan and zoom. Use {0} on a lit socket to allocate it.");
      EN.put("tutorial.passiveTree.infoLabel", "Selected socket");
      // Plain text.
      EN.put("tutorial.passiveTree.infoHint", "This panel shows what the selected socket grants, its module progress, and why it may be locked.");
      EN.put("tutorial.passiveTree.searchLabel", "Search effects");
      EN.put("tutorial.passiveTree.searchHint", "Find stats or keywords like Shield, Mark, Fork, Slow, or Color.");

      EN.put("tutorial.passivePorts.title", "Board Links Available");
      // Parameter 0 is the interact binding.
      EN.put("tutorial.passivePorts.body", "You have completed enough starting modules to link outward. Use {0} on a source port, then a destination port, and validate the connection. Links have limited reach and cannot cross other links or modules.");

      // Nexus station labels and hints; no placeholders.
      EN.put("tutorial.nexus.stashLabel", "Echo Stash");
      EN.put("tutorial.nexus.stashHint", "Store gear between runs and retrieve it later.");
      EN.put("tutorial.nexus.portalLabel", "Portal Station");
      EN.put("tutorial.nexus.portalHint", "Create fixed recovery portals back into known depths.");
      EN.put("tutorial.nexus.craftingLabel", "Crafting Bench");
      EN.put("tutorial.nexus.craftingHint", "Turn recovered materials into gear and portal mods.");
      EN.put("tutorial.nexus.archiveLabel", "Nexus Records");
      EN.put("tutorial.nexus.archiveHint", "Review recovered fragments, goals, and story threads.");

      EN.put("save.pointsAdjusted.title", "Save Progress Updated");
      // {0} is the new total. The refunded variant below takes the number of points returned.
      EN.put("save.pointsAdjusted.passiveAdded", "This depth now grants more passive points. Your total has been raised to {0}, and your Passive Board was left intact.");
      EN.put("save.pointsAdjusted.passiveRefunded", "Passive progression has changed since this echo was saved. Your Board has been cleared and its {0} points returned.");

      EN.put("save.failure.title", "Save Problem");
      // Parameter 0 is either recovery details or the technical reason.
      EN.put("save.failure.write", "Your game could not be saved. Your previous save and backup were left in place. {0}");
      EN.put("save.failure.load", "That save could not be loaded safely. {0}");
      EN.put("save.failure.invalid", "That echo could not be reformed. Its save is damaged or belongs to an incompatible version. {0}");
      // Plain text that could be passed as the argument to the failure templates above.
      EN.put("save.failure.unknown", "No further details were available.");
      EN.put("save.recovery.backup", "Recovered this echo from its last known-good backup.");
      // Short status messages with no placeholders.
      EN.put("save.saved", "Game saved");
      EN.put("save.catalogFailed", "Saves could not be listed");
      EN.put("save.missing", "That save no longer exists");

      EN.put("save.pointsAdjusted.activeAdded", "This depth now grants more Glyph Socket Points. Your total has been raised to {0}, and your etched glyphs were left intact.");
      // Takes a single count placeholder, like the passive variant.
      EN.put("save.pointsAdjusted.activeRefunded", "Glyph progression has changed since this echo was saved. Your action sockets have been closed and their {0} points returned.");

      EN.put("save.name.title", "Name Your Echo");
    // The uppercase is stored in the text itself; this class performs no case conversion.
    EN.put("save.name.warden", "THE WARDEN HELD THE COLOR STILL.");
    EN.put("save.name.motion", "YOU RETURNED IT TO MOTION.");
      EN.put("save.name.continues", "NAME THE ECHO THAT CONTINUES.");
      EN.put("save.name.level", "Level");
    // Plain labels.
    EN.put("save.name.bestRank", "Best Rank");
    EN.put("save.name.bestScore", "Best Score");
      EN.put("save.name.colorSaved", "Color Saved");
      EN.put("save.name.nodes", "Nodes Stable");
    EN.put("save.name.thanks", "Thank you for playing this build");
    EN.put("save.name.footer", "Type a name and press Enter");
    EN.put("save.name.error", "Enter a name to continue");
    EN.put("save.name.duplicate", "That save name already exists. Choose another name.");
    // Takes a single placeholder for the list of names.
    EN.put("save.name.existing", "Existing saves: {0}");
      EN.put("save.named.title", "Echo Named");
      // Takes a single placeholder at the start.
      EN.put("save.named.body", "{0} is now saved in the Echo Nexus.");

      // Confirmation entries come in title and body pairs, all plain text except the portal mods
      // line.
      EN.put("confirm.abandon.title", "End Current Run?");
      EN.put("confirm.abandon.body", "Your current run progress will be lost.");
      EN.put("confirm.exit.title", "Exit the Game?");
      EN.put("confirm.exit.body", "A run is active. Exit to the desktop?");
      EN.put("confirm.portal.title", "Open Portal?");
      EN.put("confirm.portal.body", "This will place an interactable portal near you.");
      EN.put("confirm.portal.unmodified", "Unmodified Portal");
      // Takes seven placeholders, {0} to {6}, each preceded by a literal plus sign. All seven
      // arguments are needed for the line to resolve fully.
      EN.put("confirm.portal.mods", "Portal mods: Elite +{0}  Pack +{1}  Rarity +{2}  Hazard +{3}  Rooms +{4}  Caches +{5}  Events +{6}");
      EN.put("confirm.scrap.title", "Scrap Gear?");
      EN.put("confirm.scrap.body", "This item will be destroyed and converted into crafting materials.");
      EN.put("confirm.scrapBulk.title", "Scrap Legendary Gear?");
      EN.put("confirm.scrapBulk.body", "All matching Legendary items in your Gear Lattice will be destroyed.");
      // Plain warning text.
      EN.put("confirm.scrapBulk.warning", "You cannot recover these items after scrapping them.");
      EN.put("confirm.scrapPortal.title", "Scrap Portal?");
      EN.put("confirm.scrapPortal.body", "This portal will be collapsed and converted into crafting materials.");
      EN.put("confirm.scrapPortal.preview", "Returns");
      EN.put("confirm.etch.title", "Apply Tangent Etch?");
      EN.put("confirm.etch.body", "This will place a tangent etch on the selected item.");
      // Two hint groups separated by four spaces.
      EN.put("footer.chooseCancel", "Enter/click: choose    Esc: cancel");

      // Takes a single placeholder; the other transition lines are plain text.
      EN.put("transition.entering", "Entering {0}");
      EN.put("transition.crossing", "Crossing Portal");
      EN.put("transition.nexus", "Your color folds back into the Nexus...");
      EN.put("transition.map", "Echoes rearrange into new halls...");
      EN.put("transition.loadNexus", "Your saved echo reforms inside the Echo Nexus...");

      // Area names and stories; no placeholders.
      EN.put("area.unmadeGallery", "The Unmade Gallery");
      EN.put("area.unmadeStory", "Choose a shape to wake the first echo.");
      EN.put("area.generatedStory", "Find color through connected rooms. Hallways can save you, or trap you.");
      EN.put("area.prismArena", "Arena of the Prism Warden");
      EN.put("area.prismStory", "A colorless guardian waits at the center. Read the ground before it speaks.");
      EN.put("area.starArena", "The Astral Scour");
      EN.put("area.starStory", "A star-shaped predator turns broken geometry into shelter and threat. Hide from its rays, then move before the triangle falls.");
      EN.put("boss.prismWarden", "The Prism Warden");
      // Contains a literal em dash and a Roman numeral; no placeholders.
      EN.put("boss.phase.fracture", "PHASE II — REFRACTION");
      EN.put("boss.starReaver", "The Star Reaver");

      // Plain labels.
      EN.put("panel.character", "Character");
      // The leading space lets this suffix follow a name directly.
      EN.put("character.echoSuffix", " Echo");
      EN.put("character.level", "Level");
      EN.put("stat.maxShape", "Max Shape");
      EN.put("stat.maxColor", "Max Color");
      EN.put("character.xp", "XP");
      EN.put("character.header.passive", "Passive");
      EN.put("character.header.active", "Active");
      EN.put("character.header.core", "Core");
      EN.put("character.header.build", "Build profile");
      EN.put("character.header.directStats", "Direct stats");
      EN.put("character.insight.title", "Build Insights");
      // Plain subtitle.
      EN.put("character.insight.subtitle", "Current color roles and mechanic-driven opportunities");
      // Parameter 0 is the number of currently useful insight priorities.
      EN.put("character.insight.count", "{0} priorities");
      EN.put("character.insight.empty", "Add actions, glyphs, passives, or gear to reveal build priorities.");
      // Parameter 0 is the complete color name.
      EN.put("character.insight.opportunity", "{0} has unrealized synergy");
      // Uses the same single-placeholder pattern as the opportunity line.
      EN.put("character.insight.supported", "{0} supports this build");
      EN.put("character.insight.current", "Current: {0}");
      // The insight texts for each color are plain prose.
      EN.put("character.insight.red", "Red increases direct damage and the impact force that moves enemies and geometry. Knockback multiplies that force.");
      EN.put("character.insight.green", "Green always adds Shape and recovery. Persistent, defensive, and autonomous effects also last longer.");
      EN.put("character.insight.blue", "Blue always adds Color flow and cooldown recovery. Fields, surfaces, and Echo effects also cover more area.");
      EN.put("character.insight.yellow", "Yellow always adds critical precision and critical damage. Marks and projectile routing make that precision easier to exploit.");
      // Takes a single placeholder at the start.
      EN.put("character.insight.tooltipTitle", "{0} build insight");
      EN.put("character.insight.tooltipOpportunity", "Your current mechanics benefit from this color, but the investment is lower than your other colors.");
      EN.put("character.insight.tooltipSupported", "Your current mechanics benefit from this color and your investment already supports them.");
      EN.put("character.insight.benefits", "Used by:");
      // Signal labels keyed by lowercase names; one key segment uses an underscore.
      EN.put("character.insight.signal.damage", "Direct damage");
      EN.put("character.insight.signal.sunder", "Sunder");
      EN.put("character.insight.signal.defense", "Defense and mitigation");
      EN.put("character.insight.signal.regen", "Regeneration");
      EN.put("character.insight.signal.leech", "Leech and Shape recovery");
      EN.put("character.insight.signal.color_flow", "Color economy");
      EN.put("character.insight.signal.cooldown", "Cooldown recovery");
      EN.put("character.insight.signal.magic", "Magic scaling");
      EN.put("character.insight.signal.critical", "Critical triggers");
      EN.put("character.insight.signal.mark", "Mark");
      EN.put("character.insight.signal.branching", "Fork, Chain, and Pierce");
      EN.put("character.insight.signal.projectile", "Projectile routing");
      EN.put("character.none", "None");
      // Section labels; plain text.
      EN.put("character.section.offense", "Offense");
      EN.put("character.section.survival", "Survival");
      EN.put("character.section.flow", "Flow");
      EN.put("character.section.interactions", "Color Interactions");
      // The tag entries below take one or two placeholders each, with literal signs and units
      // around them.
      EN.put("character.tag.damage", "Damage {0}");
      // Parameter 0 is the cooldown in seconds.
      EN.put("character.tag.basicCooldown", "Basic CD {0}s");
      EN.put("character.tag.crit", "Crit {0}%");
      EN.put("character.tag.gearPhys", "Gear phys +{0}");
      EN.put("character.tag.gearMagic", "Gear magic +{0}");
      // Takes two placeholders separated by a literal slash.
      EN.put("character.tag.shape", "Shape {0}/{1}");
      // A literal plus comes before {0}, and a literal slash and seconds unit surround {1}.
      EN.put("character.tag.regen", "Regen +{0} / {1}s");
      EN.put("character.tag.negate", "Negate {0}%");
      EN.put("character.tag.gearShape", "Gear Shape +{0}");
      EN.put("character.tag.color", "Color {0}/{1}");
      EN.put("character.tag.colorRegen", "Color +{0} / {1}s");
      EN.put("character.tag.peakActionCost", "Peak action cost {0}");
      EN.put("character.tag.move", "Move {0}");
      EN.put("character.tag.coreSpeed", "Core speed +{0}%");
      EN.put("character.tag.redDamage", "Red damage +{0}");
      EN.put("character.tag.pressure", "Impact force {0}");
      EN.put("character.tag.persistence", "Persistence {0}");
      EN.put("character.tag.conduction", "Conduction {0}");
      // A literal "x" comes before {0}.
      EN.put("character.tag.criticalForce", "Critical hit x{0}");
      EN.put("character.resonance.dormant", "Dormant");
      // A literal plus comes before {0} and a percent sign after it.
      EN.put("character.resonance.active", "Active: +{0}% from this color.");
      EN.put("character.resonance.redTitle", "Red: Direct Force");
      // Takes a single placeholder.
      EN.put("character.resonance.redBody", "Every point of Red adds {0} direct damage to every Shape before multipliers.");
      EN.put("character.resonance.greenRecovery", "Every point of Green adds Shape capacity and Shape recovery.");
      EN.put("character.resonance.blueCooldown", "Every point of Blue adds Color capacity, Color recovery, and cooldown recovery.");
      EN.put("character.resonance.yellowTitle", "Yellow: Critical Force");
      // Takes three placeholders, with {2} after a literal "x": 1.5 gives "x1.5".
      EN.put("character.resonance.yellowBody", "Every point of Yellow adds {0}% critical chance and {1}% critical damage. Current critical hits deal x{2} damage.");
      EN.put("character.resonance.pressureTitle", "Pressure: Impact Force");
      // {1} and {2} appear together, with {2} inside parentheses.
      EN.put("character.resonance.pressureBody", "+{0}% to authored knockback. Direct hits have at least {1} ({2}) of Red-derived impact.");
      EN.put("character.resonance.persistenceTitle", "Persistence Resonance");
      // Plain text listing mechanic names.
      EN.put("character.resonance.persistenceDormant", "Dormant until the build uses duration, minion, autonomy, defense, shield, regeneration, or leech mechanics.");
      EN.put("character.resonance.conductionTitle", "Conduction Resonance");
      EN.put("character.resonance.conductionDormant", "Dormant until the build uses fields, area, Echo, surfaces, magic, or Color mechanics.");
      // Parameters: base, passive, gear.
      EN.put("character.primary.sources", "Base {0}  Passive +{1}  Gear +{2}");
      // Plain labels.
      EN.put("tooltip.detailed.on", "Detailed tooltips on");
      EN.put("tooltip.detailed.off", "Detailed tooltips off");
      EN.put("character.tooltip.equippedCore", "Equipped Core");
      EN.put("character.tooltip.noCore", "No core is currently equipped.");
      EN.put("character.tooltip.dragCore", "Drag a core from the gear bag into the center equipment slot.");
      EN.put("character.tooltip.total", "Total");
      EN.put("character.tooltip.beforeLimit", "Before limit");
      EN.put("character.tooltip.otherEffects", "Other effects");
      EN.put("character.tooltip.current", "Current");
      EN.put("character.tooltip.maximum", "Maximum");
      EN.put("character.tooltip.base", "Base");
      EN.put("character.tooltip.green", "Green");
      EN.put("character.tooltip.blue", "Blue");
      EN.put("character.tooltip.gear", "Gear");
      EN.put("character.tooltip.passives", "Passives");
      EN.put("character.tooltip.passiveTree", "Passive Board");
      EN.put("character.tooltip.gearEtches", "Gear and etches");
      EN.put("character.tooltip.shapeBase", "Shape base");
      EN.put("character.tooltip.passivePoints", "Passive points");
      EN.put("character.tooltip.damageTitle", "Basic Damage");
      // A placeholder after a colon.
      EN.put("character.tooltip.damage.base", "Base: {0}");
      EN.put("character.tooltip.damage.passiveMultiplier", "Passive damage multiplier: +{0}%");
      // Parameters are the contribution label and its value.
      EN.put("character.tooltip.damage.contribution", "{0}: +{1}");
      EN.put("character.tooltip.damage.red", "Red");
      EN.put("character.tooltip.damage.green", "Green");
      EN.put("character.tooltip.damage.blue", "Blue");
      EN.put("character.tooltip.damage.maxShape", "Max Shape");
      EN.put("character.tooltip.damage.shapeRecovery", "Shape regen");
      EN.put("character.tooltip.damage.gearPhysical", "Gear physical");
      EN.put("character.tooltip.damage.gearMagic", "Gear magic");
      EN.put("character.tooltip.basicCooldownTitle", "Basic Cooldown");
      // Parameter 0 is the cooldown in seconds.
      EN.put("character.tooltip.cooldown.current", "Current: {0} seconds");
      // A literal minus comes before {0}, so the argument should be the positive amount.
      EN.put("character.tooltip.cooldown.blue", "Blue contribution: -{0}% before caps");
      EN.put("character.tooltip.cooldown.gear", "Gear cooldown: -{0}% before caps");
      EN.put("character.tooltip.cooldown.passive", "Passive cooldown: -{0}% before caps");
      // Takes a single placeholder in the middle of the sentence.
      EN.put("character.tooltip.cooldown.floor", "This basic action cannot go below {0} seconds.");
      EN.put("character.tooltip.critTitle", "Critical Chance");
      EN.put("character.tooltip.gearPhysicalTitle", "Gear Physical");
      // Contains an embedded newline escape, so the stored text spans two lines; no placeholders.
      EN.put("character.tooltip.gearPhysicalBody", "Comes from equipped gear core geometry, facets, angles, and etches.\nPhysical is separate from Red and only helps skills that scale with physical damage.");
      EN.put("character.tooltip.gearMagicTitle", "Gear Magic");
      // Also two lines joined by a newline escape.
      EN.put("character.tooltip.gearMagicBody", "Comes from equipped gear core geometry, facets, angles, and etches.\nMagic is separate from Blue and only helps skills that scale with magic damage.");
      EN.put("character.tooltip.shapeTitle", "Shape");
      EN.put("character.tooltip.shapeRegenTitle", "Shape Regen");
      // Parameters are the healing amount and interval in seconds.
      EN.put("character.tooltip.tickEvery", "Tick: +{0} every {1} seconds");
      // Parameter 0 is the rate per second.
      EN.put("character.tooltip.ratePerSecond", "Rate: {0} per second");
      // A literal plus and a per-second unit surround {0}.
      EN.put("character.tooltip.basePerSecond", "Base: +{0}/sec");
      EN.put("character.tooltip.greenPerSecond", "Green: +{0}/sec");
      EN.put("character.tooltip.regenNodes", "Regen nodes: +{0}/sec");
      EN.put("character.tooltip.negateTitle", "Damage Negate Chance");
      // Plain text.
      EN.put("character.tooltip.negateBody", "Negated hits prevent all damage from that hit.");
      EN.put("character.tooltip.gearShapeTitle", "Gear Shape");
      // Two lines joined by a newline escape, with no placeholders.
      EN.put("character.tooltip.gearShapeBody", "Comes from equipped gear core geometry, facets, angles, and etches.\nShape is separate from Green and only helps skills or defenses that scale with max Shape.");
      EN.put("character.tooltip.colorTitle", "Color");
      EN.put("character.tooltip.colorRegenTitle", "Color Regen");
      EN.put("character.tooltip.bluePerSecond", "Blue: +{0}/sec");
      // Uses the same plus and per-second pattern as the base rate.
      EN.put("character.tooltip.levelPerSecond", "Level: +{0}/sec");
      EN.put("character.tooltip.passiveFlat", "Passive flat: +{0}/sec");
      EN.put("character.tooltip.peakActionCostTitle", "Peak Action Cost");
      // Parameter is the Color cost of the most expensive equipped action.
      EN.put("character.tooltip.peakActionCostBody", "Your most expensive equipped action currently spends {0} Color. Individual costs appear in each action tooltip.");
      EN.put("character.buildIdentity.title", "Build Identity");
      EN.put("character.buildIdentity.direct", "Build: direct stats");
      // Parameter 0 is the list of display tags.
      EN.put("character.buildIdentity.tags", "Build: {0}");
      EN.put("character.buildIdentity.favorsDirect", "Favors: direct stats");
      // Plain text.
      EN.put("character.buildIdentity.sources", "Drawn from equipped actions, socketed glyphs, purchased passives, and equipped gear.");
      EN.put("character.tooltip.moveTitle", "Movement Speed");
      // Parameters: base movement, core speed percentage.
      EN.put("character.tooltip.moveBody", "Base: {0}\nCore movement speed: +{1}%\nPassive movement speed is included in the current value.\nSlow effects reduce movement while active.");
      EN.put("character.tooltip.coreSpeedTitle", "Core Speed");
      // Plain text.
      EN.put("character.tooltip.coreSpeedBody", "Movement speed can only roll on core gear.");
      EN.put("character.tooltip.dropRewardTitle", "Drop Rewards");
      // The color effect texts are plain prose.
      EN.put("character.effect.red", "Red increases direct damage and direct-hit impact force for every Shape. Knockback glyphs multiply that force, making geometry easier to move.");
      EN.put("character.effect.green", "Green increases maximum Shape and Shape recovery for every Shape. Persistent, defensive, and autonomous effects can also gain duration.");
      EN.put("character.effect.blue", "Blue increases max Color, Color regeneration, and cooldown recovery. Conductive field, surface, and Echo builds also gain area.");
      EN.put("character.effect.yellow", "Yellow increases critical chance and critical damage. Marks, Fork, Chain, Pierce, and other routing mechanics create additional precision payoffs.");
      EN.put("character.effect.common", "Improves universal utility effects.");
      // Passive entries come in minorName, largeName, minorEffect and largeEffect sets that share
      // a middle segment. All the percentages in them are literal text.
      EN.put("passive.fleet.minorName", "Fleet Geometry");
      EN.put("passive.fleet.largeName", "Unbound Footing");
      EN.put("passive.fleet.minorEffect", "Increases movement speed by 2%.");
      EN.put("passive.fleet.largeEffect", "Increases movement speed by 6%. Incoming debuffs last 8% less time.");
      EN.put("passive.warding.minorName", "Shield Face");
      EN.put("passive.warding.largeName", "Quiet Ward");
      EN.put("passive.warding.minorEffect", "Increases Shield capacity by 5%.");
      EN.put("passive.warding.largeEffect", "Increases Shield capacity by 15%. Incoming debuffs last 8% less time.");
      EN.put("passive.squareMark.minorName", "Impact Mark");
      EN.put("passive.squareMark.largeName", "Marked Impact");
      EN.put("passive.squareMark.minorEffect", "Marks last 6% longer.");
      EN.put("passive.squareMark.largeEffect", "Marks last 18% longer. Hits deal 8% increased damage to Marked enemies.");
      EN.put("passive.squareSlow.minorName", "Heavy Drag");
      EN.put("passive.squareSlow.largeName", "Dragging Bastion");
      EN.put("passive.squareSlow.minorEffect", "Slows last 6% longer.");
      EN.put("passive.squareSlow.largeEffect", "Slows last 18% longer. Slowed enemies act more slowly.");
      EN.put("passive.circleSunder.minorName", "Rupture Ring");
      EN.put("passive.circleSunder.largeName", "Fracturing Orbit");
      EN.put("passive.circleSunder.minorEffect", "Sunders last 6% longer.");
      EN.put("passive.circleSunder.largeEffect", "Sunders last 18% longer. Sundered enemies take more damage.");
      EN.put("passive.circleMark.minorName", "Marked Orbit");
      EN.put("passive.circleMark.largeName", "Broadcast Mark");
      EN.put("passive.circleMark.minorEffect", "Marks last 6% longer.");
      EN.put("passive.circleMark.largeEffect", "Marks last 18% longer. Hits deal 8% increased damage to Marked enemies.");
      EN.put("passive.triangleSunder.minorName", "Splinter Signal");
      EN.put("passive.triangleSunder.largeName", "Serrated Signal");
      EN.put("passive.triangleSunder.minorEffect", "Sunders last 6% longer.");
      EN.put("passive.triangleSunder.largeEffect", "Sunders last 18% longer. Projectiles last longer.");
      EN.put("passive.triangleSlow.minorName", "Blue Snare");
      EN.put("passive.triangleSlow.largeName", "Snaring Vector");
      EN.put("passive.triangleSlow.minorEffect", "Slows last 6% longer.");
      EN.put("passive.triangleSlow.largeEffect", "Slows last 18% longer. Slowed enemies act more slowly.");
      EN.put("passive.critEdge.minorName", "Critical Edge");
      EN.put("passive.critEdge.largeName", "Splintered Fortune");
      EN.put("passive.critEdge.minorEffect", "Critical hits deal 6% increased damage.");
      EN.put("passive.critEdge.largeEffect", "Critical hits deal 18% increased damage. Hits deal 8% increased damage to Marked enemies.");
      EN.put("passive.critFork.minorName", "Critical Branch");
      EN.put("passive.critFork.largeName", "Forked Fortune");
      EN.put("passive.critFork.minorEffect", "Projectiles move 4% faster.");
      EN.put("passive.critFork.largeEffect", "Projectiles move 12% faster. Projectiles deal more damage over distance.");
      EN.put("passive.treasure.minorName", "Golden Leech");
      EN.put("passive.treasure.largeName", "Golden Undertow");
      EN.put("passive.treasure.minorEffect", "Shape leech effects are 5% stronger.");
      EN.put("passive.treasure.largeEffect", "Shape leech effects are 15% stronger. Leech ticks have 6% chance to crit.");
      EN.put("passive.critFind.minorName", "Yellow Strike");
      EN.put("passive.critFind.largeName", "Gilded Orbit");
      EN.put("passive.critFind.minorEffect", "Increases critical chance by 2%.");
      EN.put("passive.critFind.largeEffect", "Increases critical chance by 6%. Critical hits deal 14% increased damage.");

      // Shared item and inventory interface.
      EN.put("panel.gear", "Gear");
      EN.put("panel.mapItems", "Portals");
      EN.put("panel.stash", "Echo Stash");
      EN.put("panel.nexusCrafting", "Nexus Crafting");
      EN.put("panel.echoArchive", "Nexus Records");
      EN.put("panel.activeSkills", "Shape Actions");
      EN.put("panel.passiveTree", "Passive Board");
      EN.put("keyhint.nexusBuild", "build");
      EN.put("workspace.build.title", "Build");
      EN.put("workspace.build.character", "Character");
      EN.put("workspace.build.gear", "Gear");
      EN.put("workspace.build.actions", "Actions");
      EN.put("workspace.build.passives", "Passives");
      EN.put("panel.keybindings", "Keybindings");
      // Binding labels keyed by action; no placeholders.
      EN.put("binding.moveUp", "Move Up");
      EN.put("binding.moveDown", "Move Down");
      EN.put("binding.moveLeft", "Move Left");
      EN.put("binding.moveRight", "Move Right");
      EN.put("binding.moveButton", "Move Button");
      EN.put("binding.skill1", "Action Slot 1");
      EN.put("binding.skill2", "Action Slot 2");
      EN.put("binding.skill3", "Action Slot 3");
      EN.put("binding.skill4", "Action Slot 4");
      EN.put("binding.primarySkill", "Primary Action");
      EN.put("binding.secondarySkill", "Secondary Action");
      EN.put("binding.character", "Character");
      EN.put("binding.gear", "Gear");
      EN.put("binding.activeSkills", "Shape Actions");
      EN.put("binding.passiveTree", "Passive Board");
      EN.put("binding.mapItems", "Portals");
      EN.put("binding.interact", "Interact");
      EN.put("binding.nexusPortal", "Nexus Portal");
      EN.put("binding.scrap", "Scrap");
      EN.put("binding.achievements", "Field Guide");
      EN.put("binding.dash", "Dash");
      EN.put("binding.movementEffect", "Place Movement Effect");
      // Plain labels.
      EN.put("hud.minimap", "Minimap");
      EN.put("minimap.station.archive", "Archive");
      EN.put("minimap.station.craft", "Craft");
      EN.put("minimap.station.portal", "Portal");
      EN.put("minimap.station.stash", "Stash");
      // Dev tool labels.
      EN.put("dev.title", "Dev Tools");
      EN.put("dev.clickableHotkeys", "Dev actions");
      EN.put("dev.noDeathOn", "No-death is active.");
    EN.put("dev.noDeathOff", "No-death is off.");
    // Leading spaces and a trailing colon and space let this prefix sit between other pieces of
    // text. The two entries that follow supply the end of the sentence.
    EN.put("dev.debugPrefix", "  Debug overlays: ");
    EN.put("dev.debugVisible", "visible.");
    EN.put("dev.debugHidden", "hidden.");
      // Plain footer text.
      EN.put("dev.footer", "F10/Esc: close");
      // Combat log labels; the title stores its uppercase in the text.
      EN.put("combatLog.title", "COMBAT LOG");
      EN.put("combatLog.empty", "No combat events yet.");
      EN.put("combatLog.tab.damage", "Damage");
      EN.put("combatLog.tab.effects", "Effects");
      EN.put("combatLog.tab.network", "Network");
    EN.put("combatLog.tab.dev", "Dev");
      EN.put("combatLog.network.empty", "No network events yet.");
      EN.put("combatLog.damage.dealt", "Dealt");
      EN.put("combatLog.damage.taken", "Taken");
      EN.put("achievement.title", "Achievements");
    // Guide labels; the search prompt ends with literal dots.
    EN.put("guide.title", "Field Guide");
    EN.put("guide.tab.fieldGuide", "Field Guide");
    EN.put("guide.tab.achievements", "Achievements");
    EN.put("guide.action.tabs", "Section");
    EN.put("guide.action.search", "Search");
    EN.put("guide.action.select", "Topic");
    EN.put("guide.action.read", "Read");
    EN.put("guide.search", "Search the Field Guide...");
    EN.put("guide.noMatches", "No Field Guide topics match this search.");
    EN.put("guide.discovery.title", "Field Guide Updated");
      // Takes a single placeholder.
      EN.put("guide.discovery.body", "New topic: {0}");
      EN.put("guide.discovery.prompt", "Open Field Guide");
      // Guide topics come in title and body pairs. The bodies are long plain text with no
      // placeholders, so t and f(key) give the same result.
      EN.put("guide.movement.title", "Movement & Resources");
      EN.put("guide.movement.body", "Move freely while actions recover. Dash crosses danger during its brief invulnerable window. Actions spend Shape, Color, or both; their skill-bar cards show when they are ready and affordable.");
      EN.put("guide.combat.title", "Reading Enemy Attacks");
      EN.put("guide.combat.body", "Enemy attacks announce their area before they resolve. Leave hostile boundaries, listen for the windup cue, and put walls or solid geometry between yourself and incoming projectiles.");
      EN.put("guide.preservation.title", "Preserving Color");
      // The percentages are literal text.
      EN.put("guide.preservation.body", "Chromatic Nodes hold a finite color reserve. Linked enemies siphon that reserve while they live. Use the node once to reverse the flow briefly, then defeat every linked enemy to stabilize it. The color left in stabilized nodes raises your portal score, grants portal modifiers at 40%, 70%, 90%, and 100%, and can energize side circuits on the Recursion Board.");
      EN.put("guide.levelUp.title", "Leveling Up");
      EN.put("guide.levelUp.body", "Levels grant Passive Points and Glyph Socket Points. Spend Passive Points on the Passive Board, then use Glyph Socket Points in Actions to change how an action behaves.");
      EN.put("guide.resources.title", "Shape & Color");
      EN.put("guide.resources.body", "Shape is your integrity and a resource for physical actions. Color powers chromatic actions. Both recover over time, while your build, equipment, and effects can change their capacity and recovery.");
      EN.put("guide.affinities.title", "Color Affinities");
      EN.put("guide.affinities.body", "Colors describe how a build behaves, not which Shape may use it. Red strengthens damage and impact force. Green supports Shape, recovery, and protection. Blue supports Color flow, cooldowns, duration, and control. Yellow supports critical hits, movement, projectiles, and gear discovery. Actions and glyphs decide which of those strengths matter to your build.");
      EN.put("guide.statistics.title", "Statistics");
      EN.put("guide.statistics.body", "Character statistics combine your Shape, allocated passive colors, gear, etches, and active effects. Hover a statistic to see the sources that currently contribute to it.");
      EN.put("guide.protection.title", "Protection Layers");
      EN.put("guide.protection.body", "Guard reduces incoming damage while it holds. Plating absorbs physical hits, Glance softens magical hits, and Breakaway can prevent control effects. Shields add a temporary buffer, while Antibody charges block Viral applications. Your combat HUD shows the layers your current build can use.");
      EN.put("guide.gear.title", "Gear");
      EN.put("guide.gear.body", "Equip gear from the Gear Lattice and compare it with your current item. Gear supplies colors, resources, damage, movement, and build-specific effects. Unwanted gear can be scrapped into crafting materials.");
      EN.put("guide.gearMods.title", "Gear Modifiers & Etches");
      EN.put("guide.gearMods.body", "Place gear on the workbench, then hold or drag a compatible modifier onto it. Ordinary modifiers are consumed when applied. Etches permanently add a specialized effect and ask for confirmation first.");
      EN.put("guide.lootFilters.title", "Loot Filters");
      EN.put("guide.lootFilters.body", "Inventory filters change which gear is shown. Pickup filters decide which drops are collected, scrapped, emphasized, marked on the minimap, or announced with sound. Named filter profiles can be saved and shared, but a new run starts with no active loot filter.");
      EN.put("guide.actions.title", "Actions & Glyphs");
      EN.put("guide.actions.body", "Glyphs change compatible actions. Tags show which glyph families apply. A connection between two actions appears only when a glyph creates a new interaction between them; the selected action explains its direction and result.");
      EN.put("guide.passives.title", "Passive Board");
      EN.put("guide.passives.body", "Allocate connected passive nodes to specialize your build. Colored terminals power their module's major node. Keystones change behavior rather than only increasing a number, and remain useful against packs and bosses.");
      EN.put("guide.autonomy.title", "Autonomy, Hosts & Minions");
      EN.put("guide.autonomy.body", "Autonomy can awaken compatible summoned geometry and persistent entities into followers. Awakened objects use both an integrity bar and a remaining duration, inherit compatible payloads, and become dormant after their active period. Minion glyphs and etches can change their movement, attacks, upkeep, and role.");
      EN.put("guide.destructibleWalls.title", "Breakable Walls & Collapse");
      EN.put("guide.destructibleWalls.body", "Fast-moving geometry can fracture marked world walls. Each impact also spends some of the geometry's integrity, so one object cannot carve forever. Broken sections can collapse into passable rubble rather than sealing the route, and breaking world geometry may release resources or crafting material.");
      EN.put("guide.pressureRelays.title", "Pressure Relays");
      EN.put("guide.pressureRelays.body", "Pressure Relays are directional floor mechanisms. Push movable geometry across a relay to add force in the direction shown by its moving bands. Relays can accelerate an impact, redirect an object, or help carry geometry through a room.");
      EN.put("guide.nexusBuild.title", "Nexus Build Mode");
      EN.put("guide.nexusBuild.body", "Build Mode lets you move Nexus stations and edit nearby floor features. Pick up a station, carry it within range, and place it on unobstructed floor. Leaving Build Mode or cancelling returns a held object to its original location. Layout changes are saved with the run.");
      EN.put("guide.portals.title", "Recursion Board");
      EN.put("guide.portals.body", "Clearing a signal records its rank and score and opens connected signals. Unfinished signals can be attempted freely. Replaying a completed signal consumes a portal of the matching tier.");
      EN.put("guide.portalScore.title", "Portal Rank & Score");
      EN.put("guide.portalScore.body", "Rank measures clear time against the signal's targets. Total score also reflects depth, risk, reward, modifiers, and the color preserved in Chromatic Nodes. A node keeps its best clear, so returning to an earlier signal can improve its rank, score, preservation stain, and rewards.");
      EN.put("guide.portalTiers.title", "Portal Tiers & Replays");
      // Contains a literal en dash in the depth ranges; no placeholders.
      EN.put("guide.portalTiers.body", "An unlocked signal you have not completed can be attempted without spending a portal. Replaying a completed signal for a better result consumes one portal of its tier. Tier 1 covers depths 1–9, Tier 2 covers 11–19, and later tiers continue that pattern.");
      EN.put("guide.portalMods.title", "Portal Modifiers");
      EN.put("guide.portalMods.body", "Apply modifiers to a selected recursion node before opening it. Modifiers remain attached to that node, increase risk and reward, and can change its biome, enemies, resources, or environmental intensity.");
      EN.put("guide.signalPropagation.title", "Signal Propagation");
      // The percentages are literal text.
      EN.put("guide.signalPropagation.body", "When a signal is cleared, preserved color travels into its connected side circuits. Each branch listens for a particular color channel. Saving 25%, 50%, 75%, or 90% of that channel sends progressively stronger charge, opening and improving optional routes. Weak upstream preservation can also intensify later Signal Faults, while strong preservation weakens gate guardians.");
      EN.put("guide.chromaOperands.title", "Chroma Operands & Siphons");
      EN.put("guide.chromaOperands.body", "High-rank clears award Chroma Operands, with additional awards from deeper and riskier signals. Three Operands automatically assemble into a Chromatic Siphon, which can call a miniboss encounter. The Nexus records where each Operand came from.");
      EN.put("guide.mapEvents.title", "Map Events");
      EN.put("guide.mapEvents.body", "Optional event nodes and rooms offer objectives beyond clearing enemy packs. Their symbols identify Color Trials, Shape Fragments, Tessera Archives, and Ruin Breaches. Completing them can grant modifiers, crafting resources, recipes, music, and other permanent discoveries.");
      EN.put("guide.event.colorTrial.title", "Color Trial");
      EN.put("guide.event.colorTrial.body", "Repeat the displayed color sequence without stepping on the wrong color. Completing the sequence awards a gear modifier. Watch the next-color cue and take the route slowly; speed does not improve the reward.");
      EN.put("guide.event.shapeFragment.title", "Shape Fragment");
      EN.put("guide.event.shapeFragment.body", "Recover the fragment before leaving the portal. Shape Fragments restore persistent discoveries, including additional music memories, and remain recorded after the run.");
      EN.put("guide.event.tesseraArchive.title", "Tessera Archive");
      EN.put("guide.event.tesseraArchive.body", "Open the sealed archive and resolve its encounter to recover Tessera rewards. Tessera encounters begin appearing at depth 5 and can also be guaranteed by special recursion nodes or modifiers.");
      EN.put("guide.event.ruinBreach.title", "Ruin Breach");
      EN.put("guide.event.ruinBreach.body", "Stabilize the breach while navigating its damaged geometry. Ruin Breaches emphasize movable cover, breakable structures, and controlled impacts rather than only direct damage.");
      // Fault entries come in title and body pairs. Each title includes the literal "Signal Fault:
      // " prefix rather than building it from a separate key.
      EN.put("guide.fault.chromaticDrift.title", "Signal Fault: Chromatic Drift");
      EN.put("guide.fault.chromaticDrift.body", "A directional current carries Pigment. Color effects deposit more readily, while opposing color is gradually displaced. Follow the visible drift when you want a stain to travel farther.");
      EN.put("guide.fault.solventRain.title", "Signal Fault: Solvent Rain");
      EN.put("guide.fault.solventRain.body", "Solvent intrusions make Resin and Pigment decay faster. Porous floors retain temporary Solvent pools, so their routes can remain slick after the pulse has passed.");
      EN.put("guide.fault.resinPressure.title", "Signal Fault: Resin Pressure");
      EN.put("guide.fault.resinPressure.body", "Deposits persist longer and Resin becomes more adhesive. Movement through Resin loses more momentum, making existing Resin routes more important to avoid or exploit.");
      EN.put("guide.fault.filamentBloom.title", "Signal Fault: Filament Bloom");
      EN.put("guide.fault.filamentBloom.body", "Overgrown regions produce wandering Filament. Minions and persistent entities make stronger surface contact, so their paths are more likely to carry and extend deposits.");
      EN.put("guide.fault.latticeResonance.title", "Signal Fault: Lattice Resonance");
      EN.put("guide.fault.latticeResonance.body", "Displaced geometry extends Lattice more readily. Kinetic motion through connected Lattice is amplified, making pushed objects and relay-driven impacts travel farther.");
      EN.put("guide.fault.viralTide.title", "Signal Fault: Viral Tide");
      EN.put("guide.fault.viralTide.body", "Viral matter advances aggressively along Porous and contaminated routes, but recedes from isolated Hard floor. Break the route or move onto resistant material to contain it.");
      EN.put("guide.fault.facetStorm.title", "Signal Fault: Facet Storm");
      EN.put("guide.fault.facetStorm.body", "Impacts, critical hits, and displaced geometry can temporarily facet the floor. Faceted ground favors Lattice, Solvent, and Echo deposits while resisting Resin.");
      EN.put("guide.fault.echoStatic.title", "Signal Fault: Echo Static");
      EN.put("guide.fault.echoStatic.body", "Expired fields may leave an afterimage that repeats a weaker deposit pulse. Leaving the first field does not always mean its location is immediately safe.");
      EN.put("guide.fault.nullFront.title", "Signal Fault: Null Front");
      EN.put("guide.fault.nullFront.body", "A cleansing front suppresses deposits and environmental effects as it passes. The cleared band can become a valuable safe route through a cultivated room.");
      EN.put("guide.fault.prismaticShear.title", "Signal Fault: Prismatic Shear");
      EN.put("guide.fault.prismaticShear.body", "The favored red, green, and blue chemistry rotates as signals are completed. Watch the fault pulse and current deposits before committing a color-focused field.");
    // Plain text.
    EN.put("achievement.none", "No achievements revealed yet.");
      // {0} is followed by a literal percent sign: f(key, 50) gives "50% complete".
      EN.put("achievement.percent", "{0}% complete");
      // Takes a single placeholder before "/Esc".
      EN.put("achievement.footer", "Wheel/Up/Down: scroll    {0}/Esc: close");
      // Ends in a colon and space so a name can follow.
      EN.put("achievement.unlocked", "Achievement: ");
      // Achievement entries pair a name with a description; numbers such as 10000 and the depths
      // are literal text.
      EN.put("achievement.warden.name", "Prism Warden");
      EN.put("achievement.warden.desc", "Defeat the depth 10 boss and awaken the Echo Nexus.");
      EN.put("achievement.starReaver.name", "Star Reaver");
      EN.put("achievement.starReaver.desc", "Defeat the depth 20 boss and unlock critical elite music.");
      EN.put("achievement.kills10000.name", "Ten Thousand Echoes");
      EN.put("achievement.kills10000.desc", "Defeat 10000 enemies and unlock trophy danger music.");
      EN.put("achievement.recipes1.name", "First Formula");
      EN.put("achievement.recipes1.desc", "Unlock 1 crafting recipe.");
      EN.put("achievement.recipes5.name", "Pattern Keeper");
      EN.put("achievement.recipes5.desc", "Unlock 5 crafting recipes.");
      EN.put("achievement.recipes10.name", "Archive of Color");
      EN.put("achievement.recipes10.desc", "Unlock 10 crafting recipes.");
      EN.put("achievement.splus10.name", "Sharp Clear");
      EN.put("achievement.splus10.desc", "Earn 10 S+ portal clears.");
      EN.put("achievement.splus25.name", "Exact Geometry");
      EN.put("achievement.splus25.desc", "Earn 25 S+ portal clears.");
      EN.put("achievement.splus50.name", "Flawless Passage");
      EN.put("achievement.splus50.desc", "Earn 50 S+ portal clears.");
      EN.put("achievement.splus100.name", "Prismatic Standard");
      EN.put("achievement.splus100.desc", "Earn 100 S+ portal clears.");
      EN.put("notice.view", "view");
      // The unlock notices differ only in their wording; the action-and-glyphs line takes a second
      // placeholder for the count.
      EN.put("notice.action.unlocked", "{0} unlocked");
      EN.put("notice.actionAndGlyphs.unlocked", "{0} and {1} new glyphs unlocked");
      EN.put("notice.glyph.unlocked", "{0} glyph unlocked");
      EN.put("notice.glyphs.unlocked", "{0} glyphs unlocked");
      // Plain title and body.
      EN.put("miniboss.hepticon.reward.title", "The Seventh Edge");
      EN.put("miniboss.hepticon.reward.body", "Tether Glyph unlocked. Persistent effects can leash nearby enemies and snap them back when they stray.");
      // Takes a single placeholder at the start.
      EN.put("navigation.focus", "{0} focus");
      EN.put("nexus.archive.label", "Nexus Records");
    EN.put("archive.footer", "Esc: close");
      // Short action labels, with the uppercase cache messages stored as they should appear.
      EN.put("fragment.collect", "Recover");
      EN.put("cache.open", "Open Cache");
      EN.put("cache.gear", "GEAR CACHE OPENED");
      EN.put("cache.modifier", "MODIFIER CACHE OPENED");
      // Takes a single placeholder.
      EN.put("fragment.recovered", "{0} recovered");
      EN.put("fragment.music.first", "Music memory unlocked: Warden danger themes");
      EN.put("fragment.music.complete", "Music memory restored: critical danger themes");
      // Fragment names keyed by camel-case identifiers.
      EN.put("fragment.redVertex.name", "Red Vertex Fragment");
      EN.put("fragment.blueVector.name", "Blue Vector Fragment");
      EN.put("fragment.greenArc.name", "Green Arc Fragment");
      EN.put("fragment.violetLattice.name", "Violet Lattice Fragment");
      EN.put("fragment.goldenPerimeter.name", "Golden Perimeter Fragment");
      EN.put("fragment.silverChord.name", "Silver Chord Fragment");
      EN.put("fragment.blackVector.name", "Black Vector Fragment");
      EN.put("fragment.whiteCore.name", "White Core Fragment");
      // HUD labels with no placeholders.
      EN.put("hud.depth", "Depth");
      EN.put("hud.activeMods", "Active mods");
      EN.put("hud.mapComplete", "Map complete");
      EN.put("hud.portalComplete.title", "PORTAL COMPLETE");
      EN.put("hud.portalComplete.continue", "CONTINUE");

      EN.put("hud.portalComplete.summary", "PORTAL SUMMARY");
      EN.put("hud.partyPortal.configure", "CONFIGURE NEXT PORTAL");
      EN.put("hud.partyPortal.stats", "PORTAL STATS");
      EN.put("hud.bossArena", "Boss arena");
      EN.put("hud.monsters", "Monsters");
      EN.put("hud.nexus", "Nexus");
      EN.put("hud.noMods", "None");
      // Map modifier labels with no placeholders.
      EN.put("mapmod.elite", "Elite");
      EN.put("mapmod.pack", "Pack");
      EN.put("mapmod.rarity", "Rarity");
      EN.put("mapmod.hazard", "Hazard");
      EN.put("mapmod.rooms", "Rooms");
      EN.put("mapmod.caches", "Caches");
      EN.put("mapmod.tessera", "Tessera");
      EN.put("mapmod.event", "Events");
      EN.put("mapmod.environment", "Environment");
      EN.put("mapmod.miniboss", "Miniboss");
      // Key hint labels.
      EN.put("keyhint.move", "Move");
      EN.put("keyhint.stats", "Stats");
      EN.put("keyhint.gear", "Gear");
      EN.put("keyhint.maps", "Portals");
      EN.put("keyhint.skills", "Skills");
      EN.put("keyhint.passives", "Passives");
      EN.put("keyhint.achievements", "Field Guide");
      EN.put("keyhint.use", "Use");
      EN.put("keyhint.map", "Map");
      EN.put("keyhint.nexusPortal", "Nexus");
      EN.put("skill.dash.name", "Dash");
      // Trailing space, as with the other prefixes.
      EN.put("skillbar.levelPrefix", "Lv ");
      // Condition labels in uppercase alongside their tooltip keys.
      EN.put("hud.condition.guard", "GUARD");
      EN.put("hud.condition.guard.tooltip", "Guard reduces incoming damage while stacks remain.");
      EN.put("hud.condition.plating.tooltip", "Plates reduce incoming damage and can break away to punish attackers.");
      EN.put("hud.condition.shield.tooltip", "Your shield absorbs damage before it reaches your Shape.");
      EN.put("hud.condition.glance.tooltip", "Glance is ready to soften the next eligible hit.");
      EN.put("hud.condition.antibody.tooltip", "Each Antibody charge blocks one Viral effect.");
      EN.put("hud.condition.breakaway.tooltip", "Each Breakaway charge blocks one immobilizing control effect.");
      EN.put("hud.condition.plating", "PLATING");
      EN.put("hud.condition.shield", "SHIELD");
      EN.put("hud.condition.glance", "GLANCE");
      EN.put("hud.condition.antibody", "ANTIBODY");
      EN.put("hud.condition.breakaway", "BREAKAWAY");
      EN.put("hud.resource.shape", "Shape");
      EN.put("hud.resource.color", "Color");
      // Parameters: current amount and maximum amount.
      EN.put("hud.resource.current", "Current: {0} / {1}");
      // Parameters: current shield, maximum shield, and remaining seconds.
      EN.put("hud.resource.shield", "Shield: {0} / {1} | {2} sec");
      // Takes three placeholders separated by literal pipe characters.
      EN.put("hud.resource.leech", "Leech: {0} queued | {1} active | {2}/sec");
      EN.put("hud.resource.leechExpiry", "Leech ends at full Shape or after 5 seconds.");
      // Also three placeholders with pipe separators.
      EN.put("hud.resource.recovery", "Recovery: {0} every {1} sec | {2}/sec");
      EN.put("hud.resource.floatingRecovery", "Floating recovery: {0}");
      // The trial entries are plain text except the progress pair; the reward thresholds are
      // literal numbers.
      EN.put("hud.event.colorTrial.title", "Color Trial");
      EN.put("hud.event.colorTrial.description", "Collect motes before the timer expires.");
      EN.put("hud.event.colorTrial.progress", "Progress: {0} / {1}");
      EN.put("hud.event.colorTrial.rewardMod", "8 motes: item mod chance.");
      EN.put("hud.event.colorTrial.rewardDust", "12 motes: extra crafting dust.");
      EN.put("hud.event.colorTrial.rewardShards", "17 motes: extra crafting shards.");
      // Takes a single placeholder.
      EN.put("hud.points.available", "Available: {0}");
      EN.put("hud.points.passive.title", "Passive Points");
      EN.put("hud.points.passive.open", "Click to open the Passive Board.");
      EN.put("hud.points.passive.spend", "Spend these on connected passive nodes to build your shape's stats and effects.");
      EN.put("hud.points.glyph.title", "Glyph Socket Points");
      EN.put("hud.points.glyph.open", "Click to open Shape Actions.");
      EN.put("hud.points.glyph.spend", "Spend these to open glyph sockets on unlocked actions.");
      EN.put("hud.xp.title", "Experience");
    // Takes one placeholder; the level-cap entry below takes two.
    EN.put("hud.xp.level", "Level: {0}");
      EN.put("hud.xp.levelCap", "Level: {0} / {1}");
      EN.put("hud.xp.capReached", "Current build cap reached.");
      // Takes three placeholders, with {2} followed by a literal percent sign inside parentheses.
      EN.put("hud.xp.progress", "XP: {0} / {1} ({2}%)");
      // Takes a single placeholder after "level".
      EN.put("hud.xp.nextPassive", "Next passive point: level {0}");
      EN.put("hud.xp.passiveAvailable", "Passive points available: {0}");
      EN.put("hud.xp.glyphAvailable", "Action glyph points available: {0}");
      // Buff entries come in title, description and detail keys.
      EN.put("hud.buff.dashGuard.title", "Dash Guard");
      EN.put("hud.buff.dashGuard.description", "You are briefly invulnerable during the dash.");
      EN.put("hud.buff.dashGuard.upgrades", "Dash upgrades can extend the protection, turn the dash into a blink, or increase its distance.");
      EN.put("hud.buff.echoReversal.title", "Echo Reversal");
      // Parameter 0 is the key that trips the echo.
      EN.put("hud.buff.echoReversal.return", "Use {0} again to snap back to your echo and detonate it.");
      EN.put("hud.buff.echoReversal.expiry", "If the timer expires, the echo detonates where it was left.");
      EN.put("hud.buff.guard.title", "Guard");
      // Parameter is the damage-reduction percentage.
      EN.put("hud.buff.guard.mitigation", "Reduces incoming damage by {0}%.");
      // Uses the same single-percentage pattern.
      EN.put("hud.buff.guard.slowBrace", "Reduces Slow's movement penalty by {0}%.");
      EN.put("hud.buff.tessera.source", "Granted by opening a guarded Tessera.");
      EN.put("hud.buff.shield.title", "Shield");
      // Parameters: current and maximum shield amount.
      EN.put("hud.buff.shield.current", "Shield: {0} / {1}");
      EN.put("hud.buff.shield.description", "Absorbs incoming damage.");
      EN.put("hud.buff.bossPressure.title", "Boss Strain");
      EN.put("hud.buff.bossPressure.description", "Boss hits strain defensive layers.");
      // Plain text.
      EN.put("hud.buff.bossPressure.caps", "Negate chance is reduced. Incoming damage reduction and Aegis Pulse absorb have lower caps against bosses.");
      EN.put("hud.buff.devNoDeath.title", "Dev No-Death");
      EN.put("hud.buff.devNoDeath.description", "Invincibility is enabled from the dev tools.");
      EN.put("hud.buff.devNoDeath.recovery", "Incoming damage is ignored, and lethal damage restores Shape and Color.");
      // These are separate keys from the options on and off labels, even though the text matches.
      EN.put("common.on", "On");
      EN.put("common.off", "Off");
      // Technique entries pair a name with a description; the counts in the descriptions are
      // literal.
      EN.put("technique.concordant.name", "Concordant Pulse");
      EN.put("technique.concordant.desc", "Pulse up to 6 nearby persistent effects together. With none nearby, pulse at the target.");
      EN.put("technique.reserve.name", "Reserve Lattice");
      EN.put("technique.reserve.desc", "Store up to 2 reserve charges. A severe hit spends one to reduce its damage and reject its status.");
      EN.put("technique.lasting.name", "Lasting Geometry");
      EN.put("technique.lasting.desc", "Expired persistent effects leave remnants. Your next nearby action consumes one for an aftershock.");
      EN.put("technique.unlock.title", "Prismatic Techniques");
      // Plain text.
      EN.put("technique.unlock.body", "Three shared techniques are now available. Slot any of them into your six-slot action bar to use their effects.");
      EN.put("technique.loadout.drag", "Drag onto an action slot to equip.");
      // Parameter is the action slot's key label.
      EN.put("technique.key", "Key: {0}");
      EN.put("technique.passive", "PASSIVE");
      EN.put("technique.action", "SHARED ACTION");
      // Takes a single level placeholder.
      EN.put("technique.locked", "Unlocks at level {0}.");
      EN.put("technique.slotted", "Active while slotted.");
      EN.put("technique.inactive", "INACTIVE");
      EN.put("technique.tooltip.numbers", "Numbers");
      EN.put("technique.tooltip.status", "Status");
      // Metric lines take one or two placeholders each. Values go through String.valueOf, so any
      // units or rounding must already be in the argument or in the template.
      EN.put("technique.metric.pulses", "Pulses: up to {0}");
      EN.put("technique.metric.range", "Range: {0}");
      EN.put("technique.metric.pulseRadius", "Pulse radius: {0}");
      EN.put("technique.metric.cooldown", "Cooldown: {0}");
      // Takes two placeholders separated by a spaced slash.
      EN.put("technique.metric.reserve", "Reserve: {0} / {1}");
      EN.put("technique.metric.severe", "Severe hit: {0} max Shape");
      // A literal minus comes before {0}.
      EN.put("technique.metric.damageTaken", "Damage taken: -{0}");
      EN.put("technique.metric.chargeCooldown", "Charge cooldown: {0}");
      EN.put("technique.metric.nextReserve", "Next reserve: {0}");
      EN.put("technique.metric.remnants", "Remnants: {0} / {1}");
      EN.put("technique.metric.duration", "Duration: {0}");
      EN.put("technique.metric.triggerRange", "Trigger range: {0}");
      EN.put("technique.metric.aftershock", "Aftershock: {0} action damage");
      // Uses the same two-placeholder slash pattern as the reserve metric.
      EN.put("technique.metric.directActions", "Direct actions: {0} / {1}");
      EN.put("technique.metric.unavailable", "No measurable values");
      // Parameter 0 is the cooldown in seconds.
      EN.put("technique.cooldown", "Cooldown: {0} sec");
      EN.put("technique.ready", "Ready");
      // Interaction names; plain text.
      EN.put("hud.interaction.seismicDebt", "Seismic Debt");
      EN.put("hud.interaction.quarryHeart", "Quarry Heart");
      EN.put("hud.interaction.ironWake", "Iron Wake");
      EN.put("hud.interaction.kineticApex", "Kinetic Apex");
      EN.put("hud.interaction.prismaticCompressor", "Compressor");
      EN.put("hud.interaction.needleVelocity", "Needle Velocity");
      EN.put("hud.interaction.mirageOverflow", "Mirage Overflow");
      EN.put("hud.interaction.parallaxGate", "Parallax Gate");
      EN.put("hud.interaction.mycelialMap", "Mycelial Map");
      EN.put("hud.interaction.germinationDebt", "Germination Debt");
      EN.put("hud.interaction.bloomRotation", "Bloom Rotation");
      EN.put("hud.interaction.sporeChoir", "Spore Choir");
      EN.put("hud.interaction.symbioticWard", "Symbiotic Ward");
      EN.put("hud.interaction.livingBoundary", "Living Boundary");
      // A literal prefix comes before {0}.
      EN.put("hud.action.cooldown", "CD {0}");
      EN.put("hud.action.color", "COLOR {0}");
      EN.put("hud.action.capacity", "OVER CAP");
      // Takes two placeholders in the warning sentence.
      EN.put("active.resource.capacity", "Warning: {0} Color exceeds this build's {1} maximum Color.");
      EN.put("active.resource.share", "Warning: {0} Color uses over 60% of this build's {1} maximum Color.");
      // Also takes two placeholders.
      EN.put("active.resource.sustain", "Warning: passive regeneration restores {0} Color per cooldown, below the {1} cast cost. Refunds and leech are not included.");
      EN.put("active.resource.preview", "Color budget preview");
      // Takes three placeholders: the socket after "socket", the Color amount, and the seconds
      // before "s cooldown".
      EN.put("active.resource.socket", "Etch into socket {0}: {1} Color; {2}s cooldown.");
      EN.put("hud.action.overdraft", "OVERDRAFT");
      EN.put("hud.action.queued", "QUEUED");
      EN.put("hud.action.active", "ACTIVE");
      EN.put("hud.action.level", "LV {0}");
      // Multi-line text with embedded newlines; {0} sits on the second line.
      EN.put("hud.buff.conservationOfForm", "Conservation of Form\nStored: {0}\nYour next action plants a smaller copy at its target.");
      // Geometry labels.
      EN.put("hud.buff.geometry.field", "Field");
      EN.put("hud.buff.geometry.construct", "Construct");
      EN.put("hud.buff.geometry.trap", "Trap");
      EN.put("hud.buff.geometry.geometry", "Geometry");
      // Threat labels store their uppercase in the text.
      EN.put("hud.threat.lowShape", "LOW SHAPE");
      EN.put("hud.threat.damageOverTime", "MOVE: DAMAGE OVER TIME");
      EN.put("hud.threat.stunned", "STUNNED");
      EN.put("hud.threat.slowed", "SLOWED");
      EN.put("hud.threat.recoveryBlocked", "RECOVERY BLOCKED");
      EN.put("hud.threat.exposed", "EXPOSED");
      EN.put("hud.threat.unknownSource", "Unknown source");
      EN.put("active.tree", "Action Lattice");
      // Example: f(key, 3, 6) gives "3 of 6 actions unlocked".
      EN.put("active.tree.progress", "{0} of {1} actions unlocked");
      EN.put("active.tree.level", "Level {0}");
      EN.put("active.modifiers", "Action Glyphs");
      EN.put("active.points", "Glyph Socket Points");
      // Trailing space so a value can follow.
      EN.put("active.points.available", "Available: ");
      EN.put("active.glyph.actionKey", "Click a glyph to etch it. Etch Socket adds capacity; Hone Socket refunds an empty socket.");
      EN.put("active.glyph.search", "Search glyphs...");
      EN.put("active.glyph.noMatches", "No glyphs match this signal.");
      // Takes a single placeholder after a colon.
      EN.put("active.glyph.tag", "Tag: {0}");
      EN.put("active.glyph.allTags", "All tags");
      EN.put("active.glyph.listView", "List");
      EN.put("active.glyph.gridView", "Grid");
      // The interaction lines are plain text.
      EN.put("active.interaction.sunderExplosion", "Sunder shatters movable geometry in a damage burst.");
      EN.put("active.interaction.sunderShatter", "Sunder shatters movable geometry.");
      EN.put("active.interaction.slowControl", "Slow makes movable geometry release a control pulse.");
      EN.put("active.interaction.stunControl", "Stun makes movable geometry release a control pulse.");
      EN.put("active.interaction.viralPulse", "Viral makes movable geometry release an infectious pulse.");
      EN.put("active.interaction.knockbackMove", "Knockback moves geometry and carries its attached effects.");
      // Starts with two spaces and keeps a literal "(s)", because format does no pluralization.
      EN.put("active.interaction.more", "  +{0} more connection(s)");
      EN.put("active.glyph.warning.sunderAutonomy.title", "Sunder competes with Autonomy");
      // A long warning with no placeholders.
      EN.put("active.glyph.warning.sunderAutonomy.detail", "Sunder can shatter struck world geometry immediately after Autonomy awakens it, ending that minion early. Autonomy still converts eligible persistent areas.");
      EN.put("active.socket.etch", "Etch Socket");
      EN.put("active.socket.hone", "Hone Socket");
      EN.put("active.socket.full", "Sockets Open");
      EN.put("active.socket.noPoints", "No Glyph Socket Points are left to open a socket.");
      EN.put("active.locked", "Locked");
      // The etched, lock and buy markers end in spaces (one, one and three) so text placed after
      // them is separated. Changing those spaces shifts whatever follows.
      EN.put("active.modifier.on", "Etched ");
      EN.put("active.modifier.locked", "Lock ");
      EN.put("active.modifier.buy", "+   ");
      EN.put("active.futureTier", "Locked branch");
      // Plain dash upgrade text.
      EN.put("active.dash.level10", "Level 10 Dash Upgrade");
      EN.put("active.dash.locked", "Locked until level 10.");
      EN.put("active.dash.ready", "Drag a dash glyph onto Dash to etch it. You can swap it at any time.");
      EN.put("confirm.footer", "Enter/click: start    Esc: back");
      // Skill entries pair a name with a description under a shape-and-slot key.
      EN.put("skill.square.basic.name", "Block Ram");
      EN.put("skill.square.basic.desc", "Slam straight through the front line, crack the target with a square impact, and gain Guard.");
      EN.put("skill.square.second.name", "Anchor Bastion");
      EN.put("skill.square.second.desc", "Drop a compact bastion at the target point. Knockback moves it, collisions crush enemies, and statuses make it react.");
      EN.put("skill.square.utility1.name", "Pillar Volley");
      EN.put("skill.square.utility1.desc", "Drive a two-step square verdict forward, knocking enemies back and leaving two reactive pillars behind.");
      EN.put("skill.square.core.name", "Iron Reprisal");
      EN.put("skill.square.core.desc", "While Guarded, direct hits release a square reprisal that scales with your current Guard stacks.");
      EN.put("skill.square.future1.name", "Kinetic Verdict");
      EN.put("skill.square.future1.desc", "Charge a point-blank slam that strikes in every direction. A longer charge launches nearby kinetic geometry dramatically faster.");
      EN.put("skill.square.future2.name", "No Exit");
      EN.put("skill.square.future2.desc", "Raise four walls around an aimed area and drive them inward, crushing enemies harder when your geometry is caught inside.");
      EN.put("skill.circle.basic.name", "Ripple Push");
      EN.put("skill.circle.basic.desc", "Sweep a round wave forward, shove enemies back, and wrap the impact into a quick Ripple Shield.");
      EN.put("skill.circle.second.name", "Viral Gyre");
      EN.put("skill.circle.second.desc", "Spin a viral pool into a circular churn that keeps corrupting every enemy trapped inside.");
      EN.put("skill.circle.utility1.name", "Contagion Bloom");
      EN.put("skill.circle.utility1.desc", "Collapse Viral stacks in an aimed bloom, consuming infection for burst damage, Shape recovery, and Color.");
      EN.put("skill.circle.core.name", "Viral Reservoir");
      EN.put("skill.circle.core.desc", "Store infection from enemies that die while Viral, then seed the next direct hit with the stored stacks.");
      EN.put("skill.circle.future1.name", "Patient Zero");
      EN.put("skill.circle.future1.desc", "Grow a roaming host that inherits your active ecosystem and leaves infectious growths in its wake.");
      EN.put("skill.circle.future2.name", "Common Organism");
      EN.put("skill.circle.future2.desc", "Bind infected enemies into one organism so infection, fields, and death blooms propagate through the whole colony.");
      EN.put("skill.triangle.basic.name", "Apex Dart");
      EN.put("skill.triangle.basic.desc", "Snap a sharp triangular dart through the lane and siphon Shape from the wound it leaves behind.");
      EN.put("skill.triangle.second.name", "Prismatic Lance");
      EN.put("skill.triangle.second.desc", "Gather rift energy, then release a piercing beam. A base charge is required; full power can shatter hostile geometry.");
      // Two placeholders with a literal percent sign and seconds suffix.
      EN.put("skill.semantic.mobility.onCast", "On cast: +{0}% movement speed for {1}s.");
      EN.put("skill.semantic.mobility.cleanseSlow", "Removes Slow.");
      EN.put("skill.triangle.utility1.name", "Rift Sentinel");
      EN.put("skill.triangle.utility1.desc", "Place a movable rift turret that launches void needles and fires harder at afflicted enemies.");
      EN.put("skill.triangle.core.name", "Void Constellation");
      EN.put("skill.triangle.core.desc", "Place persistent void apices that connect into a strengthening artillery network.");
      EN.put("skill.triangle.future1.name", "Refraction Rail");
      EN.put("skill.triangle.future1.desc", "Place a prism that remembers your passing projectiles for its entire life and replays the growing sequence with every pulse.");
      EN.put("skill.triangle.future2.name", "Constellation Routing");
      EN.put("skill.triangle.future2.desc", "Draw an aimed constellation that cuts along its edges and draws afflicted enemies in as new vertices.");
      // The action description keys embed an uppercase identifier, and lookups must match it
      // exactly.
      EN.put("skill.action.SQUARE_BLOCK_RAM.description", "Drive a square impact through the front line and build Guard from the hit.");
      EN.put("skill.action.SQUARE_ANCHOR_BASTION.description", "Raise a movable bastion that tethers nearby enemies and grants Guard on contact. Ram it across the room to stretch its chains and snap enemies toward its new position. Sunder, Slow, Stun, and Viral still trigger different reactions.");
      EN.put("skill.action.SQUARE_PILLAR_VOLLEY.description", "Raise two reactive square pillars in a line. Knockback repositions them, Sunder shatters them, Slow or Stun releases control pulses, and Viral releases infectious pulses.");
      EN.put("skill.action.SQUARE_IRON_REPRISAL.description", "Regenerate protective plates. Each active plate reduces incoming damage and adds a projectile when an action can fire one. Enemies that hit you receive a shed plate that bursts when they are Sundered.");
      EN.put("skill.action.SQUARE_KINETIC_VERDICT.description", "Charge a point-blank slam that damages and knocks back enemies in every direction. Charge level sharply increases the launch speed of nearby kinetic geometry.");
      EN.put("skill.action.SQUARE_NO_EXIT.description", "Raise four immense reactive walls around an aimed area. They close inward, compressing enemies and your geometry together while captured geometry amplifies collision damage.");
      EN.put("skill.action.CIRCLE_RIPPLE_PUSH.description", "Push enemies with a circular wave and convert impact damage into Ripple Shield.");
      EN.put("skill.action.CIRCLE_VIRAL_GYRE.description", "Create a viral field that repeatedly damages, infects, and sustains you while enemies stay inside.");
      EN.put("skill.action.CIRCLE_CONTAGION_BLOOM.description", "Plant a lasting bloom that uses Viral stacks to deal damage and restore Shape and Color without consuming them. If an affected enemy has Viral, Slow, Sunder, or Mark, the bloom grows and applies that status with every pulse.");
      EN.put("skill.action.CIRCLE_VIRAL_RESERVOIR.description", "Store infection from Viral kills, then spend it into your next direct hit.");
      EN.put("skill.action.CIRCLE_PATIENT_ZERO.description", "Grow a roaming host that hunts enemies. While one of your fields is active, the host copies that field's damage, statuses, healing, and appearance into the infectious growths it leaves behind.");
      EN.put("skill.action.CIRCLE_COMMON_ORGANISM.description", "Bind infected enemies into a shared organism. Viral growth, field pulses, and death blooms echo through connected members.");
      EN.put("skill.action.TRIANGLE_APEX_DART.description", "Fire a fast triangular dart that deals direct damage and leeches Shape.");
      EN.put("skill.action.TRIANGLE_PRISMATIC_LANCE.description", "Gather dark rift energy into a piercing beam. A base charge is required; damage rises sharply while held, and full power damages hostile geometry.");
      EN.put("skill.action.TRIANGLE_RIFT_SENTINEL.description", "Place a solid, movable rift-apex turret. It launches void needles at nearby enemies and fires harder at afflicted targets.");
      EN.put("skill.action.TRIANGLE_VOID_CONSTELLATION.description", "Place a disjointed void apex. Three apices bind a darklight field that damages enemies within its shifting boundary.");
      EN.put("skill.action.TRIANGLE_REFRACTION_RAIL.description", "Drive a slow luminous axis through the battlefield. It repeatedly pierces enemies; projectiles that cross it accelerate, deal more damage, pierce two additional enemies, and apply Refraction Rail's etched effects.");
      // The 55% is literal text.
      EN.put("skill.action.TRIANGLE_CONSTELLATION_ROUTING.description", "Draw a temporary constellation around the aimed point. It repeatedly attacks along linked paths; enemies with Viral, Slow, Sunder, or Mark add firing points and take 55% more damage from it.");
      // Gear labels, including slot names under "gear.slot".
      EN.put("gear.equipped", "Shape Array");
      EN.put("gear.bag", "Gear Lattice");
    EN.put("gear.bagFull", "Inventory lattice is full.");
      EN.put("gear.scrapMods", "Scrapper");
      EN.put("gear.shapeForge", "Shape Forge");
      EN.put("gear.slot.vertex", "Vertex");
      EN.put("gear.slot.vector", "Vector");
      EN.put("gear.slot.arc", "Arc");
      EN.put("gear.slot.chord", "Chord");
      EN.put("gear.slot.peripheral", "Peripheral");
      EN.put("gear.slot.core", "Core");
      EN.put("gear.cannotEquip", "That gear does not fit this slot.");
      EN.put("gear.recommendations", "Recommendations");
      // Item and stat labels with no placeholders.
      EN.put("item.itemLevel", "Item level");
      EN.put("item.baseRoll", "Core geometry");
      EN.put("item.prefix", "Facet");
      EN.put("item.suffix", "Angle");
      EN.put("item.sealed", "Sealed");
      EN.put("item.etch", "Etch");
      EN.put("item.total", "Total signal");
      EN.put("item.construction", "Construction");
      EN.put("item.constructionDetails", "Construction details");
      EN.put("item.directStats", "Direct stats");
      EN.put("item.stat.red", "Red");
      EN.put("item.stat.green", "Green");
      EN.put("item.stat.blue", "Blue");
      EN.put("item.stat.yellow", "Yellow");
      EN.put("item.stat.shape", "Shape");
      EN.put("item.stat.color", "Color");
      EN.put("item.stat.physical", "Phys");
      EN.put("item.stat.magic", "Magic");
      EN.put("item.stat.skillPoints", "Passive Points");
      EN.put("item.stat.activeSkillPoints", "Glyph Socket Points");
      EN.put("item.stat.cooldown", "Cooldown");
      EN.put("item.stat.moveSpeed", "Move speed");
      EN.put("item.noDirectStats", "No direct stat modifiers.");
      EN.put("item.rollPercentile", "Roll percentile");
      EN.put("item.rollQualityRange", "Possible quality");
      EN.put("item.rollLegacy", "Legacy roll estimate");
      // Material names.
      EN.put("material.dust", "Dust");
      EN.put("material.shards", "Shards");
      EN.put("material.prisms", "Prisms");
      EN.put("material.cores", "Cores");
      EN.put("gameover.title", "Game Over");
      // Takes a single placeholder after a colon.
      EN.put("gameover.levelReached", "Level Reached: {0}");
    EN.put("gameover.newRun", "New Run");
    EN.put("gameover.retryBotRun", "Retry Bot Run");
    EN.put("gameover.returnNexus", "Return to Echo Nexus");
    // Plain text.
    EN.put("gameover.enterReturn", "Enter also returns to shape selection.");
    EN.put("gameover.enterNexus", "Enter also returns to the Echo Nexus.");
    EN.put("gameover.damageRecap", "Last Damage Taken");
    EN.put("gameover.damageWindow", "Aggregated from the final five seconds.");
    EN.put("gameover.damageScroll", "Wheel / Up-Down: inspect all sources");
    EN.put("gameover.noDamageData", "The echo left no readable trace of the final blow.");
    // Parameters: hit count, periodic tick count.
    EN.put("gameover.hits", "{0} hits");
    EN.put("gameover.ticks", "{0} ticks");
    EN.put("gameover.hint.title", "Read The Echo");
    // The hint lines are plain text.
    EN.put("gameover.hint.projectileDash", "Projectile damage killed you. Dash grants a brief invulnerable window when it is ready.");
    EN.put("gameover.hint.projectileCover", "Projectile damage killed you while dash was unavailable. Break line of sight or create distance until dash returns.");
    EN.put("gameover.hint.areaDash", "Area damage killed you. Dash can cross danger zones during its brief invulnerable window.");
    EN.put("gameover.hint.areaMove", "Area damage killed you while dash was unavailable. Start moving as soon as the telegraph appears.");
    EN.put("gameover.hint.contact", "Contact damage killed you. Use bottlenecks, knockback, and movement skills to keep packs off your Shape.");
    EN.put("gameover.hint.default", "Your final damage was mixed. Watch the largest damage source above and adjust positioning before the next portal.");
    EN.put("death.fracture", "FRACTURE");
    EN.put("death.portalsLost.one", "Portal lost");
    // The singular and plural forms are separate keys. Choosing between them happens outside this
    // class, because format never inspects argument values.
    EN.put("death.portalsLost.many", "{0} portals lost");
      EN.put("nexus.name", "Echo Nexus");
    // Plain text.
    EN.put("nexus.story", "A quiet fold of color remembers you. Portals from here lead back into the echoes.");
    EN.put("nexus.unlocked.title", "Echo Nexus Awakened");
    // Parameter 0 is the Nexus portal binding.
    EN.put("nexus.unlocked.body", "The Prism Warden became your first save point. Press {0} to open a Nexus portal and step into the Echo Nexus. Load Game is now available from the main menu.");
    EN.put("nexus.respawn.title", "Echo Reformed");
      EN.put("nexus.respawn.body", "Your shape reforms in the Echo Nexus. Spend what you earned, then open another portal when you are ready.");
      EN.put("nexus.loaded.title", "Loaded Game");
      EN.put("nexus.loaded.body", "Your saved echo reforms in the Echo Nexus.");
      EN.put("nexus.portal.ready", "Nexus Portal Opened");
      // Takes a single binding placeholder.
      EN.put("nexus.portal.body", "A reusable return portal blooms nearby. Use {0} beside it to return to the Echo Nexus.");
      EN.put("nexus.portal.locked", "Defeat the first boss to unlock the reusable Nexus portal.");
      EN.put("nexus.station.label", "Portal Station");
    EN.put("nexus.station.title", "Portal Station");
    EN.put("nexus.station.select", "Choose Destination");
    // Plain text.
    EN.put("nexus.station.subtitle", "Spawn a fixed Nexus portal. It cannot be modified or stored.");
    EN.put("nexus.station.depth1", "Return to the first echoes.");
    EN.put("nexus.station.depth11", "Start beyond the Warden's lock.");
    EN.put("nexus.station.depth21", "Follow the critical signal past the second lock.");
    EN.put("nexus.station.portalPrefix", "Nexus Station");
    // The literal D comes before {0}: f(key, 11) gives "Nexus Station D11".
    EN.put("nexus.station.portalName", "Nexus Station D{0}");
    // Takes a single depth placeholder.
    EN.put("nexus.station.spawned", "Depth {0} portal spawned");
    EN.put("nexus.station.footer", "Enter/click: spawn    Esc: close");
    EN.put("nexus.build.enabled", "Nexus Build Mode");
    // Parameter 0 is pickup, 1 and 2 are tile cycling, 3 is the toggle key.
    EN.put("nexus.build.enabled.body", "Use {0} beside a station to move it. With empty hands, use {1} or {2} on nearby floor tiles to cycle biome features. Use {3} to finish.");
    EN.put("nexus.build.disabled", "Nexus Build Mode ended.");
    EN.put("nexus.build.move", "Move Station");
    EN.put("nexus.build.place", "Place Station");
    // Plain feedback text.
    EN.put("nexus.build.invalid", "That station cannot be placed here.");
    EN.put("nexus.build.floor.range", "Move closer to edit that floor tile.");
    EN.put("nexus.build.floor.invalid", "Only open Nexus floor tiles can be changed.");
    // Parameter is the selected surface biome and feature name.
    EN.put("nexus.build.floor.changed", "Nexus floor: {0}");
    EN.put("stash.bag", "Bag");
    EN.put("stash.full", "The Echo Stash is full.");
    EN.put("stash.nexus", "Echo Nexus");
    // Five hint groups separated by four spaces.
    EN.put("stash.footer", "Drag: move / organize    Wheel: zoom    Arrows: pan    Ctrl+0: reset    Esc: close");
    EN.put("crafting.recipes", "Recipes");
        // Indented deeper in the source, which has no effect on the stored values.
        EN.put("crafting.created", "Created");
        EN.put("crafting.output", "Created Mods");
        EN.put("crafting.outputMap", "Portal Inventory");
        EN.put("crafting.outputEmpty", "Nothing created yet.");
        EN.put("crafting.tabGear", "Gear Mods");
        EN.put("crafting.tabMap", "Portal Mods");
        EN.put("crafting.tabSpecial", "Special");
        EN.put("crafting.make", "Craft");
        EN.put("crafting.cannot", "Need materials");
        // Contains literal arrows between steps.
        EN.put("crafting.footer", "Select recipe → Review cost → Craft    Esc: close");
        EN.put("crafting.full", "There is no room for the crafted item.");
        // Trailing space so a name can follow.
        EN.put("crafting.createdPrefix", "Created ");
        EN.put("crafting.station", "Crafting");
      // Search prompts end with literal dots.
      EN.put("ui.search.inventory", "Search inventory...");
      EN.put("ui.search.crafting", "Search recipes...");
      EN.put("ui.search.maps", "Search portals...");
      EN.put("ui.sort", "Sort");
      EN.put("recipe.collect", "Collect Recipe");
      // Material names.
      EN.put("material.mosaicGlass", "Mosaic Glass");
      EN.put("material.bossFragment", "Warden Fragment");
      EN.put("material.latticeStick", "Lattice Stick");
      EN.put("material.minibossComponent", "Chroma Operand");
      EN.put("transition.continue", "Click / Space / Enter: continue");
      // A literal em dash comes before {0}.
      EN.put("portal.clear.notice.title", "Portal Clear — Rank {0}");
      // Parameters: formatted clear time and S+ time target.
      EN.put("portal.clear.notice.body", "Time {0}. S+ target {1}.");
      EN.put("portal.clear.notice.prompt", "continue");
      // A placeholder followed by a literal percent sign.
      EN.put("portal.preservation.reward.title", "Color Preserved — {0}%");
      EN.put("portal.preservation.reward.body", "The saved signal formed {0}.");
      EN.put("portal.preservation.circuit.title", "Side Circuit Energized");
      // Takes two placeholders.
      EN.put("portal.preservation.circuit.body", "Preserved {0} color opened {1}.");
      EN.put("portal.conservation.boardSummary", "Color {0}% · {1} signals");
      EN.put("portal.conservation.upstream", "Upstream color {0}% preserved");
      // Takes two placeholders, the second after a literal plus.
      EN.put("portal.conservation.faultPressure", "Upstream color {0}% · Fault pressure +{1}");
      // The second placeholder comes after a literal minus and before a percent sign.
      EN.put("portal.conservation.guardian", "Upstream color {0}% · Guardian starts with -{1}% Shape");
      EN.put("portal.conservation.guardianNotice.title", "Conservation Reserve Released");
      // Takes two placeholders, each followed by a literal percent sign.
      EN.put("portal.conservation.guardianNotice.body", "The {0}% of color carried here destabilized the guardian, removing {1}% of its Shape.");
      EN.put("lattice.echo.name", "Echo Lattice");
      EN.put("lattice.echo.output", "Inventory Tab");
      // Parameter: resulting total number of inventory tabs.
      EN.put("lattice.echo.unlocked", "Your inventory lattice expands to {0} tabs.");
      // Tessera labels.
      EN.put("tessera.open", "Open Tessera");
      EN.put("tessera.locked", "Sealed Tessera");
      EN.put("tessera.sealed", "Sealed");
      EN.put("tessera.fragment", "Warden Fragment");
      EN.put("tessera.buff.damage", "Tessera of Force");
      EN.put("tessera.buff.ward", "Tessera of Warding");
      EN.put("tessera.buff.speed", "Tessera of Motion");
      EN.put("trial.color.open", "Begin Color Trial");
      EN.put("trial.color.started", "Color Trial");
      // Parameters: collected motes and target motes.
      EN.put("trial.color.complete", "Trial: {0}/{1}");
      EN.put("trial.color.modReward", "Gear Mod");
      EN.put("trial.color.next", "Next");
      EN.put("trial.color.wrong", "Wrong Color");
      // Parameter 0 is the picked-up item name.
      EN.put("pickup.gear", "Collected {0}");
      EN.put("pickup.mapItem", "Collected {0}");
      EN.put("recipe.unlocked", "Recipe: ");
    // Plain title.
    EN.put("recipe.unlocked.title", "Recipe Unlocked");
    // Parameter is the recipe result name.
    EN.put("recipe.unlocked.body", "{0} can now be crafted in the Echo Nexus.");
      EN.put("portal.opened", "Portal Opened");
      // Takes a single placeholder.
      EN.put("portal.opened.body", "A portal has formed nearby. Use {0} beside it to enter.");
      EN.put("portal.boardPathRevealed", "New Signal Available");
      // {1} appears before {0}. format replaces by index, so f(key, "P", 12) gives "Depth 12 is
      // ready on the Recursion Board. Press P, ...".
      EN.put("portal.boardPathRevealed.body", "Depth {1} is ready on the Recursion Board. Press {0}, review the highlighted signal, then open it when your build is ready.");
      EN.put("tutorial.portalMods.rewardSet", "Three portal modifiers recovered");
      EN.put("portal.briefing.unknown", "Unresolved Passage");
      // Parameter 0 is the depth.
      EN.put("portal.briefing.depth", "DEPTH {0}");
      // Parameter 0 is the approximate enemy count.
      EN.put("portal.briefing.objective.clear", "Objective: resolve approximately {0} enemies");
      EN.put("portal.briefing.objective.boss", "Objective: defeat the guardian");
      // Parameters: qualitative assessment, then numeric percentage.
      EN.put("portal.briefing.riskTier", "{0} {1}");
      EN.put("portal.briefing.rewardTier", "{0} {1}");
      // Tier words stored in uppercase.
      EN.put("portal.briefing.risk.stable", "STABLE");
      EN.put("portal.briefing.risk.guarded", "GUARDED");
      EN.put("portal.briefing.risk.high", "HIGH RISK");
      EN.put("portal.briefing.risk.severe", "SEVERE");
      EN.put("portal.briefing.reward.standard", "STANDARD");
      EN.put("portal.briefing.reward.improved", "IMPROVED");
      EN.put("portal.briefing.reward.rich", "RICH");
      EN.put("portal.briefing.reward.exceptional", "EXCEPTIONAL");
      EN.put("portal.briefing.noModifiers", "No portal modifiers");
      // Parameters: elapsed time, S+ target.
      EN.put("portal.objective.timer", "{0}  /  S+ {1}");
      // Parameters: letter rank, elapsed time.
      EN.put("portal.objective.complete", "Rank {0}  {1}");
      // Parameters: approximate remaining, present, approaching.
      EN.put("portal.objective.remaining", "About {0} remain  |  {1} present  {2} approaching");
      EN.put("portal.objective.continue", "Portal complete. Press {0} to continue.");
      EN.put("notice.pickup.title", "Item collected");
      // Parameters: received quantity and item name.
      EN.put("notice.pickup.receipt", "{0} × {1}");
      // Takes two placeholders. The map and mod lines below use a plain "x" where the receipt line
      // uses a multiplication sign.
      EN.put("notice.loot.gear", "{0} gear collected: {1}");
      EN.put("notice.loot.map", "{0} x {1} collected");
      EN.put("notice.loot.mod", "{0} x {1} collected");
      EN.put("notice.loot.view", "view");
      EN.put("boss.briefing.warning", "GUARDIAN ECHO");
      // Parameters: maximum Shape, impact, mitigation percentage.
      EN.put("boss.briefing.stats", "Shape {0}   Impact {1}   Mitigation {2}%");
      // Parameter: Shape percentage at which the threshold occurs.
      EN.put("boss.briefing.phase", "The encounter changes at {0}% Shape");
      // Parameters: telegraph limit, approximate cadence in seconds.
      EN.put("boss.briefing.pressure", "Phase two: up to {0} telegraphs, approximately {1}s attack cadence");
      // Outcome labels.
      EN.put("outcome.depth", "Depth");
      EN.put("outcome.time", "Time");
      EN.put("outcome.enemies", "Enemies");
      EN.put("outcome.damage", "Dealt / Taken");
      EN.put("outcome.pressure", "Damage control");
      EN.put("outcome.pressure.boss", "Boss attempt");
      EN.put("outcome.pressure.clean", "Untouched");
      EN.put("outcome.pressure.controlled", "Controlled");
      EN.put("outcome.pressure.contested", "Contested");
      EN.put("outcome.pressure.overwhelmed", "Overwhelmed");
      EN.put("portal.enter", "Enter Portal");
      EN.put("portal.nexus", "Return to Nexus");
      EN.put("tooltip.stack", "Stack");
      // Takes a single placeholder.
      EN.put("tooltip.stackCount", "Stack: {0}");
      EN.put("tooltip.gearMod.drag", "Drag onto compatible gear to apply.");
      EN.put("gear.mod.dropTarget", "Drop the modifier onto the Shape Forge target card.");
      // Parameters are the current and maximum stack counts.
      EN.put("character.effects.stacksMaximum", "Stacks: {0} / {1}");
      // Parameter 0 is the currently configured Use binding.
      EN.put("tooltip.rightClickHold", "Use {0} to hold it.");
      // Parameter 0 is the currently configured Use binding.
      EN.put("tooltip.leftClickPortal", "Use {0} on a portal to apply it.");
      EN.put("mapitem.portal.label", "Portal");
      EN.put("mapitem.portal.description", "Re-energizes a cleared recursion node within its depth tier.");
      // Parameters are the selection binding and portal-entry binding.
      EN.put("mapitem.portal.enter", "Select an eligible Recursion Board node, then use {0} on its attempt summary to place the portal. Use {1} beside it to enter.");
      EN.put("mapitem.portal.tier", "Portal tier");
      EN.put("mapitem.portal.applied", "Applied modifiers");
      // Map item entries pair a label with a description.
      EN.put("mapitem.elite.label", "Apex Beacon");
      EN.put("mapitem.elite.description", "Tunes a portal toward stronger elite presences.");
      EN.put("mapitem.pack.label", "Swarm Seal");
      EN.put("mapitem.pack.description", "Tunes a portal toward larger enemy packs.");
      EN.put("mapitem.rarity.label", "Chroma Lens");
      EN.put("mapitem.rarity.description", "Tunes a portal toward better gear rarity odds.");
      EN.put("mapitem.hazard.label", "Rift Thorn");
      EN.put("mapitem.hazard.description", "Tunes a portal toward danger for better rewards.");
      EN.put("mapitem.size.label", "Cartographer's Fold");
      EN.put("mapitem.size.description", "Tunes a portal toward larger rooms and longer corridors.");
      EN.put("mapitem.clutter.label", "Cache Lure");
      EN.put("mapitem.clutter.description", "Tunes a portal toward more breakable clutter.");
      EN.put("mapitem.tessera.label", "Mosaic Tile");
      EN.put("mapitem.tessera.description", "Tunes a portal toward guarded Tessera interactables.");
      EN.put("mapitem.event.label", "Event Compass");
      EN.put("mapitem.event.description", "Tunes a portal toward additional encounters and discoveries.");
      EN.put("mapitem.environment.label", "Fault Amplifier");
      // Plain description.
      EN.put("mapitem.environment.description", "Raises a portal's signal-fault rating. The biome influences which fault appears; a higher rating creates larger, stronger, and more frequent intrusions.");
      // Environment names.
      EN.put("environment.compression", "Compression Front");
      EN.put("environment.solvent", "Solvent Condensation");
      EN.put("environment.spore", "Spore Interval");
      EN.put("environment.chromatic", "Chromatic Drift");
      EN.put("environment.resonance", "Resonance Cycle");
      EN.put("environment.static", "Static Charge");
      EN.put("environment.viral", "Viral Tide");
      EN.put("environment.facet", "Facet Storm");
      EN.put("environment.null", "Null Front");
      EN.put("environment.shear", "Prismatic Shear");
      // Attunement entries pair a label with a description and take no placeholders.
      EN.put("mapitem.prismAttunement.label", "Prism Attunement");
      EN.put("mapitem.prismAttunement.description", "Guarantees that a non-boss portal opens into the Prism Gallery biome.");
      EN.put("mapitem.verdantAttunement.label", "Verdant Attunement");
      EN.put("mapitem.verdantAttunement.description", "Guarantees that a non-boss portal opens into the Verdant Mosaic biome.");
      EN.put("mapitem.ashenAttunement.label", "Ashen Attunement");
      EN.put("mapitem.ashenAttunement.description", "Guarantees that a non-boss portal opens into the Ashen Vector biome.");
      EN.put("mapitem.gildedAttunement.label", "Gilded Attunement");
      EN.put("mapitem.gildedAttunement.description", "Guarantees that a non-boss portal opens into the Gilded Fractal biome.");
      EN.put("mapitem.violetAttunement.label", "Violet Attunement");
      EN.put("mapitem.violetAttunement.description", "Guarantees that a non-boss portal opens into the Violet Depths biome.");
      EN.put("mapitem.minibossSigil.label", "Chromatic Siphon");
      // Plain text.
      EN.put("mapitem.minibossSigil.description", "Consumes color from a portal to expose a larger miniboss chamber. S+ clears with a siphon become S++.");
      EN.put("mapitem.minibossComponent.label", "Chroma Operand");
      EN.put("mapitem.minibossComponent.description", "A precise color-operation unit earned from high-rank portal clears. Three operands assemble into a Chromatic Siphon.");
      // Miniboss labels.
      EN.put("miniboss.openArena", "Open Arena");
      EN.put("miniboss.arenaOpened", "Arena Opened");
      EN.put("miniboss.state", "Miniboss");
      EN.put("miniboss.sealedState", "Sealed Miniboss");
      // Preview labels stored in uppercase.
      EN.put("map.portalSummary", "Portal Summary");
      EN.put("portal.preview.biome", "BIOME");
      EN.put("portal.preview.signalFault", "SIGNAL FAULT");
      EN.put("portal.preview.portalId", "PORTAL ID");
      EN.put("portal.preview.runSeed", "RUN SEED");
      EN.put("portal.preview.signalStable", "Stable Signal");
      EN.put("portal.preview.signalStable.description", "No active fault is shaping this attempt.");
      // A literal plus comes before {0}.
      EN.put("portal.preview.faultRating", "Fault rating +{0}: larger, stronger, and more frequent intrusions");
      // A literal T comes before {0} and a multiplication sign before {1}: f(key, 2, 5) gives "T2
      // Portals: ×5".
      EN.put("portal.preview.tierStock", "T{0} Portals: ×{1}");
      EN.put("map.noModifiers", "No modifiers applied yet.");
      // Takes two placeholders after a literal plus.
      EN.put("portal.summary.rewardGrant", "Reward +{0} {1}");
      // Takes four placeholders, with a literal slash between {2} and {3}.
      EN.put("portal.summary.activity", "Kills {0}   Events {1}   Clutter {2}/{3}");
      EN.put("portal.summary.score", "Score {0}");
    EN.put("portal.summary.noScore", "Score —");
      EN.put("portal.summary.criticalRisk", "Critical Risk");
      // Parameters: letter rank and depth.
      EN.put("portal.summary.rankDepth", "Rank {0} · Depth {1}");
      // Summary labels.
      EN.put("portal.summary.clearTime", "Clear time");
      EN.put("portal.summary.targetLabel", "S+ target");
      EN.put("portal.summary.scoreLabel", "Score");
      EN.put("portal.summary.preservedLabel", "Color preserved");
      EN.put("portal.summary.notApplicable", "No color objective");
      // Both parameters are whole percentages.
      EN.put("portal.summary.conditionsCompact", "Risk {0}% · Reward {1}%");
      EN.put("portal.summary.recordsHint", "Full statistics are available in Portal Records.");
      // Parameters are formatted aggregate damage values.
      EN.put("portal.summary.damageReceipt", "Damage dealt {0} · Damage taken {1}");
      // Parameters: preserved percentage, stabilized nodes, and total nodes.
      EN.put("portal.summary.preservationReceipt", "Color preserved {0}% · Nodes stabilized {1}/{2}");
      EN.put("portal.summary.toggle", "Close summary");
      EN.put("portal.summary.title", "Portal Complete");
      // Filter feedback entries take the profile name as {0} where one appears.
      EN.put("gear.filter.copied", "Filter profile copied: {0}");
      EN.put("gear.filter.copyFailed", "Could not copy filter profile");
      EN.put("gear.filter.invalidClipboard", "Clipboard does not contain a valid filter profile");
      EN.put("gear.filter.imported", "Imported filter profile: {0}");
      EN.put("gear.filter.importFailed", "Could not import filter profile");
      EN.put("gear.filter.open", "Pickup Filter");
      EN.put("gear.filter.title", "Pickup Filter: {0}");
      // Plain text.
      EN.put("gear.filter.hint", "Rules are read top to bottom; the last match decides. Legendary gear is always kept.");
      // The filter field labels each take a single placeholder after a colon.
      EN.put("gear.filter.kind", "Kind: {0}");
      EN.put("gear.filter.rarity", "Rarity: {0}");
      EN.put("gear.filter.affinity", "Color: {0}");
      EN.put("gear.filter.etch", "Etch: {0}");
      EN.put("gear.filter.quality", "Roll: {0}");
      EN.put("gear.filter.action", "Action: {0}");
      EN.put("gear.filter.pip", "Minimap pip");
      EN.put("gear.filter.sound", "Sound cue");
      EN.put("gear.filter.add", "Add Rule");
      EN.put("gear.filter.copy", "Copy Profile");
      EN.put("gear.filter.paste", "Paste Profile");
      EN.put("gear.filter.close", "Close");
      // Plain text.
      EN.put("gear.filter.empty", "No rules: every drop is kept.");
      // Takes a single placeholder.
      EN.put("gear.filter.scrapped", "Scrapped {0}");
      EN.put("gear.feedback.recommendationsOff", "Recommendations off: drag gear to choose a slot");
      // Plain feedback text.
      EN.put("portal.scrap.select", "Select a portal to scrap");
      EN.put("portal.scrap.onlyPortals", "Only portals can be scrapped here");
      EN.put("portal.scrap.freeAttempt", "Free node attempts cannot be scrapped");
      EN.put("display.transition.failed", "Could not prepare a safe display-mode transition.");
      EN.put("nexus.feedback.signalHunt", "Nexus Records: signal hunt discovered");
      EN.put("character.effect.allColors", "Grants Red, Green, Blue, and Yellow at the same time.");
      // Forge labels, some stored in uppercase.
      EN.put("forge.artifact.uncolored", "Uncolored");
      EN.put("forge.artifact.openSurface", "Open surface");
      EN.put("forge.artifact.form", "FORM");
      EN.put("forge.artifact.dye", "DYE");
      EN.put("forge.artifact.etch", "ETCH");
      // A literal "IL " comes before {0}.
      EN.put("forge.artifact.level", "IL {0}");
      EN.put("forge.artifact.target", "CRAFTING TARGET");
      EN.put("forge.artifact.empty", "No target selected");
      EN.put("forge.artifact.emptyHelp", "Select gear from your inventory or equipment to choose a crafting target.");
      // Parameters are the dye totals in Red, Green, Blue, Yellow order.
      EN.put("forge.artifact.dyeTotals", "Red {0} · Green {1} · Blue {2} · Yellow {3}");
      EN.put("forge.artifact.dyeTotalsCompact", "R{0} G{1} B{2} Y{3}");
      // Parameters are used deposits and configured capacity.
      EN.put("forge.artifact.depositsFull", "{0}/{1} · Dye full");
      // Workspace action labels.
      EN.put("forge.modifier.ready", "READY");
      EN.put("workspace.action.readyModifier", "Ready / clear mod");
      EN.put("workspace.action.activateControl", "Activate control");
      EN.put("workspace.action.selectForgeTarget", "Select forge target");
      EN.put("workspace.action.focusArea", "Focus area");
      // Parameters are used deposits and configured capacity.
      EN.put("forge.artifact.deposits", "{0}/{1} deposits");
      // Takes two placeholders.
      EN.put("portal.migration.recovered", "Recovered {0} legacy portals and {1} modifier power");
      EN.put("chroma.siphon.firstTitle", "The color opens");
      EN.put("chroma.siphon.title", "Chromatic Siphon assembled");
      // The singular and multiple texts differ only in "Siphon" versus "Siphons"; both take {0}
      // and {1}.
      EN.put("chroma.siphon.single", "{0} Chroma Operands assembled into {1} Chromatic Siphon. Apply a Siphon to a portal to expose a larger miniboss chamber; an S+ clear there becomes S++. The Chroma Ledger in Nexus Records lists the Operands that formed it and why they were awarded.");
      EN.put("chroma.siphon.multiple", "{0} Chroma Operands assembled into {1} Chromatic Siphons. Apply a Siphon to a portal to expose a larger miniboss chamber; an S+ clear there becomes S++. The Chroma Ledger in Nexus Records lists the Operands that formed it and why they were awarded.");
    // The admin result entries are plain text except the completed entry.
    EN.put("admin.result.approved", "Join approved");
    EN.put("admin.result.denied", "Join denied");
    EN.put("admin.result.requestUnavailable", "Request unavailable");
    EN.put("admin.result.kicked", "Player kicked");
    EN.put("admin.result.playerUnavailable", "Player unavailable");
    EN.put("admin.result.announcementRequired", "Enter announcement text in Reason/message");
    EN.put("admin.result.recoveryQueued", "Recovery snapshot queued (rate limited); no character changes");
    EN.put("admin.result.snapshotUnavailable", "Active player snapshot unavailable");
    // Parameter is the admin command name.
    EN.put("admin.result.completed", "Completed {0}");
    EN.put("admin.result.startRun", "Start a run before scheduling maintenance; use connections close and save in the lobby.");
    // The feedback entries below each take a single reason placeholder.
    EN.put("save.feedback.listFailed", "Could not list saves: {0}");
    EN.put("options.feedback.saveFailed", "Could not save options: {0}");
    // Map labels.
    EN.put("map.risk", "Risk");
    EN.put("map.reward", "Reward");
    EN.put("map.modFail.generic", "Portal mod failed");
    EN.put("map.modFail.noPortal", "Select a Recursion Board node first");
    // Takes a single placeholder in the middle.
    EN.put("map.modFail.noModifier", "No {0} available");
    // Takes a single depth placeholder.
    EN.put("map.modFail.tesseraDepth", "Tessera portals unlock at depth {0}");
    EN.put("map.modFail.biomeBoss", "Boss arenas have a fixed biome");
    // Biome names and descriptions; no placeholders.
    EN.put("mapmod.biome.prism", "Prism Gallery");
    EN.put("mapmod.biome.verdant", "Verdant Mosaic");
    EN.put("biome.prism.description", "A gallery of fractured geometry and separated color: the board's unedited substrate. Its routes balance open rooms and narrow connections. Environmental cycles can lay down lattice or pigment.");
    EN.put("biome.verdant.description", "Living growth threads through a tiled mosaic, turning geometry into a connected organism. Wider corridors and rounded forms distinguish its terrain. Environmental cycles can spread filament or solvent, or clear patches with a Null Front.");
    EN.put("biome.ashen.description", "A scorched structure of broken vectors and splintered machinery. Narrow connections and frequent obstructing features interrupt its angular routes. Environmental cycles can deposit resin, lattice or solvent, or clear patches with a Null Front.");
    EN.put("biome.gilded.description", "Recursive geometry assembled like a precision mechanism. Broad chambers and extra connections form an interlinked lattice. Environmental cycles can deposit lattice, resin or pigment.");
    EN.put("biome.violet.description", "A submerged archive of echoes, where color and geometry feel only partly resolved. Fewer extra connections make its winding routes more isolated. Environmental cycles can leave echoes, pigment or filament.");
    EN.put("biome.nexus.description", "A stable junction in the recursion: a place to prepare your build and choose the next signal. Its geometry gathers the world's living, mechanical and chromatic motifs into one refuge.");
    EN.put("mapmod.biome.ashen", "Ashen Vector");
    EN.put("mapmod.biome.gilded", "Gilded Fractal");
    EN.put("mapmod.biome.violet", "Violet Depths");
    // Parameters: required risk and requested reward, both percentages.
    EN.put("map.modFail.riskReward", "Risk {0}% is too low for reward {1}%");
    // Portal depth labels.
    EN.put("portal.depths.title", "Base Portals");
    EN.put("portal.depths.none", "No depths discovered");
    EN.put("portal.rootCapsule.title", "Root Capsule Earned");
    // Takes a single placeholder.
    EN.put("portal.rootCapsule.body", "Open Portals, choose Terrain Mods or press {0}, then plant Verdant terrain on an unedited board section.");
    // Parameters: minimum and maximum discovered depth.
    EN.put("portal.depths.range", "Depth range {0}-{1}");
    // Parameter is the exact discovered quantity.
    EN.put("portal.available", "{0} available");
    EN.put("portal.prepared.title", "Selected Attempt");
    // Parameter is the target depth.
    EN.put("portal.prepared.selected", "Depth {0} selected");
    EN.put("portal.prepared.noneSelected", "No portal selected");
    // Parameter is the exact staged quantity.
    EN.put("portal.prepared.count", "{0} staged");
    EN.put("portal.prepared.empty", "No portals staged.");
    // Action labels with literal slashes between words.
    EN.put("portal.action.context", "Stage / apply / open");
    EN.put("portal.action.scrap", "Scrap portal");
    EN.put("map.scrapPortal.gained", "Portal scrapped");
    // Workspace action labels.
    EN.put("workspace.action.switch", "Switch section");
    EN.put("workspace.action.switchCharacterView", "Switch Build / Effects");
    EN.put("workspace.action.searchEffects", "Search effects");
    EN.put("workspace.action.browseEffects", "Browse effects");
    EN.put("workspace.action.browsePassives", "Browse nodes");
    EN.put("workspace.action.close", "Close");
    EN.put("workspace.action.selectEtch", "Select / etch");
    EN.put("workspace.action.reorderRemove", "Reorder / remove");
    EN.put("workspace.action.browseGear", "Browse gear");
    EN.put("workspace.action.moveGear", "Pick up / place gear");
    EN.put("workspace.action.inspect", "Inspect");
    EN.put("workspace.action.pan", "Pan board");
    EN.put("workspace.action.zoom", "Zoom");
    EN.put("workspace.action.cancelLink", "Cancel link");
    EN.put("decision.preview", "Preview");
    // Parameter is the selected action.
    EN.put("decision.action.etch", "Etch {0}");
    // Parameter is the selected action.
    EN.put("decision.action.etched", "{0} is etched");
    // Takes a single placeholder at the start.
    EN.put("decision.action.locked", "{0} is locked");
    // A literal "->" arrow sits between the two placeholders.
    EN.put("decision.action.sockets", "Sockets {0} -> {1}");
    EN.put("decision.action.openSocket", "Open a socket first");
    // Parameter is the unavailable control or reason.
    EN.put("decision.portal.unavailable", "{0} unavailable");
    // Parameters are current and projected percentages.
    EN.put("decision.portal.risk", "Risk {0} -> {1}");
    // Uses the same arrow pattern as risk.
    EN.put("decision.portal.reward", "Reward {0} -> {1}");
    // Plain text.
    EN.put("map.portalSummary.empty", "Click any Recursion Board node to inspect its record, requirements, Signal Fault, and next attempt.");
    EN.put("decision.portal.balance", "Risk and reward requirements are not met");
    // Passive board action labels.
    EN.put("passive.apply.ready", "Apply Point");
    EN.put("passive.apply.locked", "Locked");
    EN.put("passive.refund.branch", "Refund Branch");
    EN.put("passive.refund.module", "Refund Module");
    EN.put("passive.refund.socket", "Refund Socket");
    EN.put("passive.refund.root", "Starter Root");
    EN.put("passive.refund.all", "Refund All");
    EN.put("passive.refund.confirm", "Confirm Reset");
    EN.put("passive.detail.effect", "Effect");
    EN.put("passive.detail.requirement", "Requirement");
    EN.put("passive.detail.attunement", "Attunement");
    // Takes three placeholders, with a literal plus before {1} and three spaces before {2}.
    EN.put("passive.detail.socketEffect", "{0} +{1}   {2}");
    // Plain labels.
    EN.put("passive.tooltip.chooseColor", "Chosen Color");
    EN.put("passive.detail.pointCost", "Point Cost");
    EN.put("passive.detail.allocated", "Allocated");
    EN.put("passive.detail.automatic", "Automatic");
    // Parameters are the current and resulting point totals.
    EN.put("passive.detail.pointsAfter", "Available: {0} -> {1}");
    // Takes a single placeholder.
    EN.put("passive.detail.pointsAvailable", "Available: {0}");
    // Type labels.
    EN.put("passive.detail.type.region", "Starter Region");
    EN.put("passive.detail.type.major", "Major Keystone");
    EN.put("passive.detail.type.module", "Module Node");
    EN.put("passive.detail.type.node", "Passive Node");
    // Hub entries pair a name with a description and an effect.
    EN.put("passive.hub.center.name", "Prismatic Confluence");
    EN.put("passive.hub.center.desc", "The central junction connecting every shape region.");
    EN.put("passive.hub.center.effect", "Gain +1 to each primary color. Opens paths between shape regions and supports every build.");
    EN.put("passive.bridge.name", "Prismatic Hallway");
    EN.put("passive.bridge.interRegion.desc", "A passive hallway that connects two shape regions directly.");
    // Parameter is the prebuilt accepted-color label.
    EN.put("passive.bridge.interRegion.effect", "Gain +1 {0}. Opens a bridge into another shape region.");
    EN.put("passive.bridge.shared.desc", "A central passive hallway that leads to shared destination rooms.");
    EN.put("passive.bridge.shared.effect", "Gain +1 to each primary color. Opens shared paths that can support any build.");
    EN.put("passive.bridge.allFlow.desc", "A central passive hallway that lets one shape reach another region.");
    // Also takes a single color placeholder after a literal "+1 ".
    EN.put("passive.bridge.allFlow.effect", "Gain +1 {0}. Opens shared paths that can support any build.");
    // A literal plus comes before {0}: f(key, 2, "Red") gives "Gain +2 Red."
    EN.put("passive.travel.base", "Gain +{0} {1}.");
    // Travel texts for each color are plain prose.
    EN.put("passive.travel.red", "Red increases your base damage.");
    EN.put("passive.travel.green", "Green gives you more Shape and stronger Shape recovery.");
    EN.put("passive.travel.blue", "Blue gives you more Color, faster Color recovery, and longer-lasting effects.");
    EN.put("passive.travel.yellow", "Yellow improves critical chance, critical force, and branching effects.");
    EN.put("passive.travel.prismatic", "Gain +1 to each primary color.");
    // Root entries pair a name with a description.
    EN.put("passive.root.square.name", "Central Block");
    EN.put("passive.root.square.desc", "The first load-bearing point in the square region.");
    EN.put("passive.root.circle.name", "Center Ripple");
    EN.put("passive.root.circle.desc", "The first ring of motion in the circular spiral.");
    EN.put("passive.root.triangle.name", "Apex Root");
    EN.put("passive.root.triangle.desc", "The point where triangular intent sharpens.");
    // A short plain effect label.
    EN.put("passive.root.effect", "+Start");
    // Cluster entries use the same four-part minor and large pattern as the earlier passives, and
    // every percentage is literal text.
    EN.put("passive.cluster.sunder.minorName", "Sunder");
    EN.put("passive.cluster.sunder.largeName", "Crushing Bastion");
    EN.put("passive.cluster.sunder.minorEffect", "Sunders last 6% longer. Sundered enemies take more damage.");
    EN.put("passive.cluster.sunder.largeEffect", "Sunders last 18% longer. Sundered enemies take more damage. Critical hits deal 10% increased damage.");
    EN.put("passive.cluster.force.minorName", "Rupture");
    EN.put("passive.cluster.force.largeName", "Brutal Rupture");
    EN.put("passive.cluster.force.minorEffect", "Critical hits deal 6% increased damage.");
    EN.put("passive.cluster.force.largeEffect", "Critical hits deal 18% increased damage. Sundered enemies take more damage.");
    EN.put("passive.cluster.aegis.minorName", "Aegis");
    EN.put("passive.cluster.aegis.largeName", "Unbroken Frame");
    EN.put("passive.cluster.aegis.minorEffect", "Gives a 4% chance when hit to negate all damage from that hit.");
    EN.put("passive.cluster.aegis.largeEffect", "Gives an 8% chance when hit to negate all damage from that hit. Increases Shield capacity by 10%.");
    EN.put("passive.cluster.vitality.minorName", "Shield Engine");
    EN.put("passive.cluster.vitality.largeName", "Recovery Engine");
    EN.put("passive.cluster.vitality.minorEffect", "Increases Shield capacity by 5%.");
    EN.put("passive.cluster.vitality.largeEffect", "Increases Shield capacity by 15%. Shape regeneration ticks restore 8% more Shape.");
    EN.put("passive.cluster.duration.minorName", "Sustained Pattern");
    EN.put("passive.cluster.duration.largeName", "Long Geometry");
    EN.put("passive.cluster.duration.minorEffect", "Duration-based effects last 4% longer. Projectiles last 4% longer.");
    EN.put("passive.cluster.duration.largeEffect", "Duration-based effects last 12% longer. Projectiles last 12% longer.");
    EN.put("passive.cluster.absorb.minorName", "Expanding Field");
    EN.put("passive.cluster.absorb.largeName", "Stored Radius");
    EN.put("passive.cluster.absorb.minorEffect", "Increases area effect size by 4%.");
    EN.put("passive.cluster.absorb.largeEffect", "Increases area effect size by 12%. Area effects last 8% longer.");
    EN.put("passive.cluster.stagger.minorName", "Stagger");
    EN.put("passive.cluster.stagger.largeName", "Heavy Rhythm");
    EN.put("passive.cluster.stagger.minorEffect", "Slows last 6% longer.");
    EN.put("passive.cluster.stagger.largeEffect", "Slows last 18% longer. Slowed enemies act more slowly.");
    EN.put("passive.cluster.knockbackLoot.minorName", "Impact Leech");
    EN.put("passive.cluster.knockbackLoot.largeName", "Rewarded Impact");
    EN.put("passive.cluster.knockbackLoot.minorEffect", "Shape leech effects are 5% stronger.");
    EN.put("passive.cluster.knockbackLoot.largeEffect", "Shape leech effects are 15% stronger. Shape leech effects happen 10% faster.");
    EN.put("passive.cluster.fortify.minorName", "Bulwark");
    EN.put("passive.cluster.fortify.largeName", "Load Bearing Frame");
    EN.put("passive.cluster.fortify.minorEffect", "Increases Shield capacity by 5%.");
    EN.put("passive.cluster.fortify.largeEffect", "Increases Shield capacity by 15%.");
    EN.put("passive.cluster.stoneRegen.minorName", "Stone Renewal");
    EN.put("passive.cluster.stoneRegen.largeName", "Stoneheart Renewal");
    EN.put("passive.cluster.stoneRegen.minorEffect", "Shape regeneration ticks restore 4% more Shape.");
    // The 5% and 4x are literal text.
    EN.put("passive.cluster.stoneRegen.largeEffect", "Shape regeneration ticks restore 12% more Shape. Gives Shape regeneration ticks a 5% chance to crit for 4x Shape healing.");
    EN.put("passive.cluster.impactCrit.minorName", "Impact Criticality");
    EN.put("passive.cluster.impactCrit.largeName", "Crushing Criticality");
    EN.put("passive.cluster.impactCrit.minorEffect", "Increases critical chance by 3%.");
    EN.put("passive.cluster.impactCrit.largeEffect", "Increases critical chance by 8%. Critical hits deal 12% increased damage.");
    EN.put("passive.cluster.groundedFlow.minorName", "Grounded Flow");
    EN.put("passive.cluster.groundedFlow.largeName", "Rooted Flow");
    EN.put("passive.cluster.groundedFlow.minorEffect", "Increases Color regeneration by 0.48 per second.");
    // Decimal rates are literal characters, not computed values.
    EN.put("passive.cluster.groundedFlow.largeEffect", "Increases Color regeneration by 1.6 per second. Restores Shape equal to 2% of Color spent by active skills.");
    EN.put("passive.cluster.slow.minorName", "Slow");
    EN.put("passive.cluster.slow.largeName", "Tidal Bloom");
    EN.put("passive.cluster.slow.minorEffect", "Slows last 6% longer.");
    EN.put("passive.cluster.slow.largeEffect", "Slows last 18% longer. Slowed enemies act more slowly. Damage-over-time effects deal 8% increased damage.");
    EN.put("passive.cluster.dotForce.minorName", "Viral Potency");
    EN.put("passive.cluster.dotForce.largeName", "Deep Viral");
    EN.put("passive.cluster.dotForce.minorEffect", "Damage-over-time effects deal 4% increased damage.");
    EN.put("passive.cluster.dotForce.largeEffect", "Damage-over-time effects deal 15% increased damage. Viral spreads 12% farther.");
    EN.put("passive.cluster.healingField.minorName", "Field Renewal");
    EN.put("passive.cluster.healingField.largeName", "Moonlit Recovery");
    EN.put("passive.cluster.healingField.minorEffect", "Healing effects from skills restore 3% more Shape.");
    EN.put("passive.cluster.healingField.largeEffect", "Healing effects from skills restore 12% more Shape. Gives Shape regeneration ticks a 5% chance to crit for 4x Shape healing.");
    EN.put("passive.cluster.areaDuration.minorName", "Field Depth");
    EN.put("passive.cluster.areaDuration.largeName", "Deep Reservoir");
    EN.put("passive.cluster.areaDuration.minorEffect", "Area effects last 4% longer. Increases area effect size by 4%.");
    EN.put("passive.cluster.areaDuration.largeEffect", "Area effects last 12% longer. Increases area effect size by 12%.");
    EN.put("passive.cluster.extraPulse.minorName", "Extra Pulse");
    EN.put("passive.cluster.extraPulse.largeName", "Pearl Bloom");
    EN.put("passive.cluster.extraPulse.minorEffect", "Increases area effect size by 4%.");
    EN.put("passive.cluster.extraPulse.largeEffect", "Increases area effect size by 12%. Area effects last 8% longer.");
    EN.put("passive.cluster.fieldFlow.minorName", "Field Flow");
    EN.put("passive.cluster.fieldFlow.largeName", "Flow State");
    EN.put("passive.cluster.fieldFlow.minorEffect", "Increases Color regeneration by 0.48 per second.");
    EN.put("passive.cluster.fieldFlow.largeEffect", "Increases Color regeneration by 1.6 per second. Restores Shape equal to 2% of Color spent by active skills.");
    EN.put("passive.cluster.afflictedFind.minorName", "Contagion Orbit");
    EN.put("passive.cluster.afflictedFind.largeName", "Fortune Orbit");
    EN.put("passive.cluster.afflictedFind.minorEffect", "Viral contagion spreads 4% more often.");
    EN.put("passive.cluster.afflictedFind.largeEffect", "Viral contagion spreads 12% more often. Viral spreads 12% farther.");
    EN.put("passive.cluster.slowCrit.minorName", "Slowed Criticality");
    EN.put("passive.cluster.slowCrit.largeName", "Spiral Criticality");
    EN.put("passive.cluster.slowCrit.minorEffect", "Increases critical chance by 3%.");
    EN.put("passive.cluster.slowCrit.largeEffect", "Increases critical chance by 8%. Critical hits deal 12% increased damage.");
    EN.put("passive.cluster.mark.minorName", "Mark");
    EN.put("passive.cluster.mark.largeName", "Moon Mark");
    EN.put("passive.cluster.mark.minorEffect", "Marks last 6% longer. Hitting Marked enemies can fork projectiles and spread debuffs.");
    EN.put("passive.cluster.mark.largeEffect", "Marks last 18% longer. Critical chance against Marked enemies is increased. Critical hits deal 10% increased damage.");
    EN.put("passive.cluster.healingTempo.minorName", "Leeching Current");
    EN.put("passive.cluster.healingTempo.largeName", "Spiral Current");
    EN.put("passive.cluster.healingTempo.minorEffect", "Restores Shape equal to 1% of Color spent by active skills.");
    EN.put("passive.cluster.healingTempo.largeEffect", "Restores Shape equal to 4% of Color spent by active skills. Shape leech effects happen 10% faster.");
    EN.put("passive.cluster.dotSpoils.minorName", "Bloom Vector");
    EN.put("passive.cluster.dotSpoils.largeName", "Full Bloom");
    EN.put("passive.cluster.dotSpoils.minorEffect", "Viral spreads 6% farther.");
    EN.put("passive.cluster.dotSpoils.largeEffect", "Viral spreads 18% farther. Damage-over-time effects deal 8% increased damage.");
    EN.put("passive.cluster.fieldShell.minorName", "Field Shell");
    EN.put("passive.cluster.fieldShell.largeName", "Soft Deflection");
    EN.put("passive.cluster.fieldShell.minorEffect", "Increases Shield capacity by 5%.");
    EN.put("passive.cluster.fieldShell.largeEffect", "Increases Shield capacity by 15%. Gives a 5% chance when hit to negate all damage from that hit.");
    EN.put("passive.cluster.phase.minorName", "Phase Angle");
    EN.put("passive.cluster.phase.largeName", "Evasive Angles");
    EN.put("passive.cluster.phase.minorEffect", "Gives a 4% chance when hit to negate all damage from that hit.");
    EN.put("passive.cluster.phase.largeEffect", "Gives an 8% chance when hit to negate all damage from that hit. Increases movement speed by 6%.");
    EN.put("passive.cluster.barbedVitality.minorName", "Razor Leech");
    EN.put("passive.cluster.barbedVitality.largeName", "Barbed Leech");
    EN.put("passive.cluster.barbedVitality.minorEffect", "1% of damage dealt leeches as Shape.");
    EN.put("passive.cluster.barbedVitality.largeEffect", "3% of damage dealt leeches as Shape. Shape leech effects happen 12% faster.");
    EN.put("passive.cluster.chain.minorName", "Chain");
    EN.put("passive.cluster.chain.largeName", "Clear Prism");
    EN.put("passive.cluster.chain.minorEffect", "Projectiles last 5% longer.");
    EN.put("passive.cluster.chain.largeEffect", "Projectiles last 16% longer and can pierce 1 additional enemy.");
    EN.put("passive.cluster.missTempo.minorName", "Ricochet Line");
    EN.put("passive.cluster.missTempo.largeName", "Cool Apex");
    EN.put("passive.cluster.missTempo.minorEffect", "Projectiles last 5% longer.");
    EN.put("passive.cluster.missTempo.largeEffect", "Projectiles last 16% longer and can pierce 1 additional enemy.");
    EN.put("passive.cluster.chainFind.minorName", "Chain Reaction");
    EN.put("passive.cluster.chainFind.largeName", "Star Point");
    EN.put("passive.cluster.chainFind.minorEffect", "Projectiles last 5% longer.");
    EN.put("passive.cluster.chainFind.largeEffect", "Projectiles last 16% longer, can pierce 1 additional enemy, and deal 8% more damage on critical hits.");
    EN.put("passive.cluster.forkCrit.minorName", "Fork Criticality");
    EN.put("passive.cluster.forkCrit.largeName", "Critical Fork");
    EN.put("passive.cluster.forkCrit.minorEffect", "Increases critical chance by 3%.");
    EN.put("passive.cluster.forkCrit.largeEffect", "Increases critical chance by 8%. Critical hits deal 12% increased damage.");
    EN.put("passive.cluster.forkSpoils.minorName", "Splinter Loop");
    EN.put("passive.cluster.forkSpoils.largeName", "Forked Split");
    EN.put("passive.cluster.forkSpoils.minorEffect", "Projectiles move 4% faster.");
    EN.put("passive.cluster.forkSpoils.largeEffect", "Projectiles move 12% faster. Projectiles deal more damage over distance.");
    EN.put("passive.cluster.rangeFlow.minorName", "Needle Flow");
    EN.put("passive.cluster.rangeFlow.largeName", "Needle Flow");
    EN.put("passive.cluster.rangeFlow.minorEffect", "Projectiles last 5% longer.");
    // Plain text.
    EN.put("passive.cluster.rangeFlow.largeEffect", "Projectiles last 16% longer. Increases Color regeneration by 1.0 per second.");
    EN.put("passive.cluster.markRenewal.minorName", "Marked Renewal");
    EN.put("passive.cluster.markRenewal.largeName", "Sharp Renewal");
    EN.put("passive.cluster.markRenewal.minorEffect", "Restores Shape equal to 1% of Color spent by active skills.");
    EN.put("passive.cluster.markRenewal.largeEffect", "Restores Shape equal to 4% of Color spent by active skills. Leech ticks have 8% chance to crit.");
    EN.put("passive.cluster.northGuard.minorName", "North Guard");
    EN.put("passive.cluster.northGuard.largeName", "Verdant Bastion");
    EN.put("passive.cluster.northGuard.minorEffect", "Gives a 4% chance when hit to negate all damage from that hit.");
    EN.put("passive.cluster.northGuard.largeEffect", "Gives an 8% chance when hit to negate all damage from that hit.");
    EN.put("passive.cluster.northPressure.minorName", "Blood Channel");
    EN.put("passive.cluster.northPressure.largeName", "Austere Channel");
    EN.put("passive.cluster.northPressure.minorEffect", "Shape leech effects are 5% stronger.");
    EN.put("passive.cluster.northPressure.largeEffect", "Shape leech effects are 15% stronger. Shape leech effects happen 10% faster.");
    EN.put("passive.cluster.northFlow.minorName", "Ricochet Current");
    EN.put("passive.cluster.northFlow.largeName", "Lucid Ricochet");
    EN.put("passive.cluster.northFlow.minorEffect", "Projectiles last 5% longer.");
    EN.put("passive.cluster.northFlow.largeEffect", "Projectiles last 16% longer and can pierce 1 additional enemy.");
    EN.put("passive.cluster.northFortune.minorName", "Contagion Glass");
    EN.put("passive.cluster.northFortune.largeName", "Frosted Contagion");
    EN.put("passive.cluster.northFortune.minorEffect", "Viral spreads 6% farther.");
    EN.put("passive.cluster.northFortune.largeEffect", "Viral spreads 18% farther. Viral contagion spreads 10% more often.");
    EN.put("passive.cluster.lowerRenewal.minorName", "Lower Renewal");
    EN.put("passive.cluster.lowerRenewal.largeName", "Deep Verdancy");
    EN.put("passive.cluster.lowerRenewal.minorEffect", "Shape regeneration ticks restore 4% more Shape.");
    EN.put("passive.cluster.lowerRenewal.largeEffect", "Shape regeneration ticks restore 12% more Shape. Gives Shape regeneration ticks a 5% chance to crit for 4x Shape healing.");
    EN.put("passive.cluster.lowerFlow.minorName", "Lower Flow");
    EN.put("passive.cluster.lowerFlow.largeName", "Deep Lucidity");
    EN.put("passive.cluster.lowerFlow.minorEffect", "Increases Color regeneration by 0.48 per second.");
    EN.put("passive.cluster.lowerFlow.largeEffect", "Increases Color regeneration by 1.6 per second. Restores Shape equal to 2% of Color spent by active skills.");
    EN.put("passive.cluster.tempo.minorName", "Center Vector");
    EN.put("passive.cluster.tempo.largeName", "Confluence Vector");
    EN.put("passive.cluster.tempo.minorEffect", "Projectiles last 5% longer.");
    EN.put("passive.cluster.tempo.largeEffect", "Projectiles last 15% longer. Duration-based effects last 8% longer.");
    EN.put("passive.cluster.echo.minorName", "Center Resonance");
    EN.put("passive.cluster.echo.largeName", "Prismatic Resonance");
    EN.put("passive.cluster.echo.minorEffect", "Increases Color regeneration by 0.48 per second.");
    EN.put("passive.cluster.echo.largeEffect", "Increases Color regeneration by 1.6 per second.");
    EN.put("passive.cluster.critical.minorName", "Center Criticality");
    EN.put("passive.cluster.critical.largeName", "Critical Confluence");
    EN.put("passive.cluster.critical.minorEffect", "Increases critical chance by 3%.");
    EN.put("passive.cluster.critical.largeEffect", "Increases critical chance by 8%.");
    EN.put("passive.cluster.renewal.minorName", "Center Renewal");
    EN.put("passive.cluster.renewal.largeName", "Prismatic Renewal");
    EN.put("passive.cluster.renewal.minorEffect", "Gives Shape regeneration ticks a 5% chance to crit for 4x Shape healing.");
    // Plain text.
    EN.put("passive.cluster.renewal.largeEffect", "Gives Shape regeneration ticks a 10% chance to crit for 4x Shape healing.");
    EN.put("passive.cluster.reservoir.minorName", "Center Bulwark");
    EN.put("passive.cluster.reservoir.largeName", "Shared Bulwark");
    EN.put("passive.cluster.reservoir.minorEffect", "Increases Shield capacity by 5%.");
    EN.put("passive.cluster.reservoir.largeEffect", "Increases Shield capacity by 15%. Gives a 5% chance when hit to negate all damage from that hit.");
    EN.put("passive.cluster.fortune.minorName", "Center Fork");
    EN.put("passive.cluster.fortune.largeName", "Prismatic Fork");
    EN.put("passive.cluster.fortune.minorEffect", "Projectiles move 4% faster.");
    EN.put("passive.cluster.fortune.largeEffect", "Projectiles move 12% faster. Projectiles deal more damage over distance. Critical hits deal 8% increased damage.");
    EN.put("passive.cluster.abundance.minorName", "Center Chain");
    EN.put("passive.cluster.abundance.largeName", "Abundant Chain");
    EN.put("passive.cluster.abundance.minorEffect", "Viral contagion spreads 4% more often.");
    EN.put("passive.cluster.abundance.largeEffect", "Viral contagion spreads 12% more often. Viral spreads 12% farther.");
    EN.put("passive.cluster.debuff.minorName", "Debuff Potency");
    EN.put("passive.cluster.debuff.largeName", "Crippling Spectrum");
    EN.put("passive.cluster.debuff.minorEffect", "Duration-based effects last 4% longer. Damage-over-time effects deal 4% increased damage.");
    EN.put("passive.cluster.debuff.largeEffect", "Duration-based effects last 12% longer. Damage-over-time effects deal 15% increased damage.");
    EN.put("passive.cluster.leech.minorName", "Color Leech");
    EN.put("passive.cluster.leech.largeName", "Drinking Spectrum");
    EN.put("passive.cluster.leech.minorEffect", "Restores Shape equal to 1% of Color spent by active skills.");
    // The last passive cluster effect; the gear modifier entries follow.
    EN.put("passive.cluster.leech.largeEffect", "Restores Shape equal to 4% of Color spent by active skills.");

    // Gear modifier entries pair a label with a description; none contain placeholders.
    EN.put("gearmod.red.label", "Red Dye");
    EN.put("gearmod.red.description", "Adds one Red to the item and favors physical and Sunder affixes. Red increases direct damage and impact force; Knockback glyphs multiply that force.");
    EN.put("gearmod.green.label", "Green Dye");
    EN.put("gearmod.green.description", "Adds one Green to the item and favors Shape and shield affixes. Green itself increases Shape capacity and recovery; persistent builds can gain duration.");
    EN.put("gearmod.blue.label", "Blue Dye");
    EN.put("gearmod.blue.description", "Adds one Blue to the item and favors magic, Color, and Viral affixes. Blue itself improves Color flow and cooldowns; conductive builds can gain area.");
    EN.put("gearmod.yellow.label", "Yellow Dye");
    EN.put("gearmod.yellow.description", "Adds one Yellow to the item and favors cooldown, movement, and critical affixes. Yellow itself increases critical chance and critical damage.");
    EN.put("gearmod.refinement.label", "Refinement Spark");
    EN.put("gearmod.refinement.description", "Refines the existing etch. Tangent etches stay tangent.");
    EN.put("gearmod.nullInk.label", "Null Ink");
    // Plain description.
    EN.put("gearmod.nullInk.description", "Erases one random dye deposit. Each deposited dye has an equal chance; other item properties are preserved.");
    EN.put("gearmod.latticeSeal.label", "Lattice Seal");
    EN.put("gearmod.latticeSeal.description", "Seals one Facet or Angle on legacy gear.");
    EN.put("gearmod.prismaticSolvent.label", "Prismatic Solvent");
    EN.put("gearmod.prismaticSolvent.description", "Clears every dye deposit from structurally colored gear. Legacy gear instead rerolls its unlocked Facet and Angle.");
    EN.put("gearmod.foundationPrism.label", "Foundation Prism");
    EN.put("gearmod.foundationPrism.description", "Rerolls the base geometry's numeric quality. Dye composition and etches remain unchanged.");
    EN.put("gearmod.tangentEtch.label", "Tangent Etch");
    EN.put("gearmod.tangentEtch.description", "Adds a tangent etch that remains intact when the etch is refined again.");
    // Result entries are indexed by a trailing digit from 0 to 2 for each color, each with prefix,
    // suffix and effect keys.
    EN.put("gearmod.result.red.prefix.0", "Serrated");
    EN.put("gearmod.result.red.suffix.0", "of Rupture");
    EN.put("gearmod.result.red.effect.0", "Adds Red and physical damage. Limited by item level.");
    EN.put("gearmod.result.red.prefix.1", "Crimson");
    EN.put("gearmod.result.red.suffix.1", "of Impact");
    EN.put("gearmod.result.red.effect.1", "Adds a larger physical damage bonus. Limited by item level.");
    EN.put("gearmod.result.red.prefix.2", "Weighted");
    EN.put("gearmod.result.red.suffix.2", "of Mass");
    EN.put("gearmod.result.red.effect.2", "Adds Red, physical damage, and max Shape. Limited by item level.");
    EN.put("gearmod.result.green.prefix.0", "Living");
    EN.put("gearmod.result.green.suffix.0", "of Blooming");
    EN.put("gearmod.result.green.effect.0", "Adds Green and max Shape. Limited by item level.");
    EN.put("gearmod.result.green.prefix.1", "Verdant");
    EN.put("gearmod.result.green.suffix.1", "of Growth");
    EN.put("gearmod.result.green.effect.1", "Adds Green, max Shape, and max Color. Limited by item level.");
    EN.put("gearmod.result.green.prefix.2", "Rooted");
    EN.put("gearmod.result.green.suffix.2", "of the Bulwark");
    EN.put("gearmod.result.green.effect.2", "Adds Green, physical damage, and max Shape. Limited by item level.");
    EN.put("gearmod.result.blue.prefix.0", "Lucid");
    EN.put("gearmod.result.blue.suffix.0", "of Flow");
    EN.put("gearmod.result.blue.effect.0", "Adds Blue, magic damage, and max Color. Limited by item level.");
    EN.put("gearmod.result.blue.prefix.1", "Azure");
    EN.put("gearmod.result.blue.suffix.1", "of Refraction");
    EN.put("gearmod.result.blue.effect.1", "Adds a larger magic damage bonus. Limited by item level.");
    EN.put("gearmod.result.blue.prefix.2", "Singing");
    EN.put("gearmod.result.blue.suffix.2", "of Lucidity");
    EN.put("gearmod.result.blue.effect.2", "Adds Blue, magic damage, max Color, and cooldown recovery. Limited by item level.");
    EN.put("gearmod.result.yellow.prefix.0", "Gilded");
    EN.put("gearmod.result.yellow.suffix.0", "of Prism");
    // Plain effect text.
    EN.put("gearmod.result.yellow.effect.0", "Adds Yellow, all primary colors, mixed damage, Shape, and Color. Limited by item level.");
    EN.put("gearmod.result.yellow.prefix.1", "Fated");
    EN.put("gearmod.result.yellow.suffix.1", "of Fate");
    EN.put("gearmod.result.yellow.effect.1", "Adds Yellow, Blue, magic damage, max Color, and cooldown recovery. Limited by item level.");
    EN.put("gearmod.result.yellow.prefix.2", "Fleet");
    EN.put("gearmod.result.yellow.suffix.2", "of Momentum");
    EN.put("gearmod.result.yellow.effect.2", "Adds Yellow and movement speed. Limited by item level.");

    // Trailing space so an etch name can follow.
    EN.put("etch.permanentPrefix", "Tangent ");
    // Etch entries pair a name with an effect, and some add a stat line.
    EN.put("etch.sunderglass.name", "Sunderglass");
    // {0} is the chance; the 3 seconds and 14% are fixed text.
    EN.put("etch.sunderglass.effect", "Gives a {0}% chance on hit to Sunder for 3 seconds. Sundered enemies take 14% more damage. Adds physical damage and cooldown recovery.");
    EN.put("etch.hushwake.name", "Hushwake");
    // Uses the same single-chance placeholder, with a fixed duration.
    EN.put("etch.hushwake.effect", "Gives a {0}% chance on hit to Slow for 2.5 seconds. Adds magic damage and max Color.");
    // Token texts are plain sentences.
    EN.put("etch.token.triggeredProjectileSunder", "Triggered projectile hits apply Sunder");
    EN.put("etch.token.triggeredProjectileFork", "Projectiles can fork one additional time");
    EN.put("etch.token.aegisRadius", "Aegis Step pulse is larger");
    EN.put("etch.token.aegisSunder", "Aegis Step pulse applies Sunder");
    EN.put("etch.token.dashWakeSize", "Razor Wake trail is larger");
    EN.put("etch.token.dashWakeLingering", "Razor Wake trail lasts longer");
    EN.put("etch.token.dashWakeSunder", "Razor Wake trail deals more damage");
    EN.put("etch.token.phaseCut", "Phase Thread cuts enemies passed through");
    EN.put("etch.token.phaseSlow", "Phase Thread slows enemies passed through");
    EN.put("etch.token.echoNova", "Echo Reversal detonation fires a projectile nova");
    EN.put("etch.token.echoSlow", "Echo Reversal detonation slows enemies");
    // Plain name and effect.
    EN.put("etch.needlebrand.name", "Needlebrand");
    EN.put("etch.needlebrand.effect", "Triggered projectile hits apply Sunder. Adds physical damage and cooldown recovery.");
    EN.put("etch.forkglass.name", "Forkglass");
    EN.put("etch.forkglass.effect", "Projectiles can fork one additional time. Adds magic damage and cooldown recovery.");
    EN.put("etch.mercyLattice.name", "Mercy Lattice");
    // Takes a single placeholder for the chance.
    EN.put("etch.mercyLattice.effect", "Gives a {0}% chance when hit to negate all damage from that hit. Negated hits restore Shape by a small amount. Adds max Shape.");
    EN.put("etch.prismEdge.name", "Prism Edge");
    // A placeholder followed by a literal percent sign.
    EN.put("etch.prismEdge.effect", "Increases critical chance by {0}%. Adds physical damage, magic damage, and cooldown recovery.");
    EN.put("etch.echoMark.name", "Echo Sigil");
    // Takes a single placeholder.
    EN.put("etch.echoMark.effect", "Gives a {0}% chance for projectile and non-duration skills to echo once for reduced damage. Adds magic damage and Color.");
    EN.put("etch.gleamVector.name", "Gleam Vector");
    // Takes a single placeholder.
    EN.put("etch.gleamVector.effect", "Increases rare gear drop chance by {0}%. Adds Shape, Color, and cooldown recovery.");
            // Indented deeper in the source; the stored value is unaffected.
            EN.put("etch.gleamVector.stat", "Etched rare gear find and recovery.");
    EN.put("etch.quicksilverTrace.name", "Quicksilver Trace");
    // Takes a single placeholder.
    EN.put("etch.quicksilverTrace.effect", "After dashing, gain {0}% movement speed for 2 seconds. Adds movement speed.");
    EN.put("etch.resonantWard.name", "Resonant Ward");
    // Takes a single placeholder.
    EN.put("etch.resonantWard.effect", "While you have a shield, reduces incoming damage by {0}%. Adds max Shape.");
    EN.put("etch.venomLens.name", "Viral Lens");
            // {0} is the only placeholder.
            EN.put("etch.venomLens.effect", "Viral stacks always spread to a nearby uninfected enemy when one is in range. Viral spreads {0}% farther.");
            EN.put("etch.venomLens.stat", "Etched viral spread amplifier.");
    EN.put("etch.sunderIndex.name", "Sunder Index");
    // Takes a single placeholder.
    EN.put("etch.sunderIndex.effect", "Skill hits deal {0}% increased damage to Sundered enemies. Adds physical damage and cooldown recovery.");
    EN.put("etch.afterimageThread.name", "Afterimage Thread");
    // Takes a single placeholder.
    EN.put("etch.afterimageThread.effect", "After dashing, your next skill deals {0}% increased damage. Adds mixed damage and cooldown recovery.");
    EN.put("etch.sporeglass.name", "Sporeglass");
    // The 20% is literal text.
    EN.put("etch.sporeglass.effect", "Statuses applied by your skills last 20% longer. This applies to projectiles, strikes, fields, summons, traps, and their triggered effects.");
    EN.put("etch.sporeglass.stat", "Etched status catalyst.");
    EN.put("etch.reactionPrism.name", "Reaction Prism");
    EN.put("etch.reactionPrism.effect", "Effects released by an expiration, pulse, detonation, collision, or other trigger deal 12% more damage.");
    EN.put("etch.reactionPrism.stat", "Etched trigger amplifier.");
    EN.put("etch.horizonRoot.name", "Horizon Root");
    EN.put("etch.horizonRoot.effect", "Persistent fields, summons, traps, and terrain are 12% larger.");
    EN.put("etch.horizonRoot.stat", "Etched persistent reach.");
    EN.put("etch.tensionWire.name", "Tension Wire");
    EN.put("etch.tensionWire.effect", "Knockback, pull, and tether snaps exert 18% more force.");
    EN.put("etch.tensionWire.stat", "Etched displacement tension.");
    EN.put("etch.concordWard.name", "Concord Ward");
    EN.put("etch.concordWard.effect", "Shields, healing, Leech, and Color recovery granted by your skills are 15% stronger.");
    EN.put("etch.concordWard.stat", "Etched protection resonance.");
    EN.put("etch.deepTrace.name", "Deep Trace");
    EN.put("etch.deepTrace.effect", "Persistent fields, summons, traps, and terrain last 16% longer.");
    EN.put("etch.deepTrace.stat", "Etched persistent duration.");
    EN.put("etch.reserveFacet.name", "Reserve Facet");
    // The numbers in this effect are literal text.
    EN.put("etch.reserveFacet.effect", "Grants Glancing Defense if needed. Defensive criticals consume a charge to reduce the hit by 28%. Store 2 charges; recover one every 7 seconds.");
    EN.put("etch.reserveFacet.stat", "Etched defensive reserve.");
    EN.put("etch.guardweave.name", "Guardweave");
    EN.put("etch.guardweave.effect", "Damaging hits generate Guard. Maximum Guard stacks +1.");
    EN.put("etch.guardweave.stat", "Etched guard lattice.");
    EN.put("etch.antibodyCasing.name", "Antibody Casing");
    EN.put("etch.antibodyCasing.effect", "Whenever a Shield becomes active, prepare 1 Antibody. Maximum Antibodies +1.");
    EN.put("etch.antibodyCasing.stat", "Etched antibody reserve.");
    EN.put("etch.reservoirCoil.name", "Reservoir Coil");
    EN.put("etch.reservoirCoil.effect", "Stackable statuses applied by your skills can reach 2 additional stacks on each enemy.");
    EN.put("etch.reservoirCoil.stat", "Etched status capacity.");
    EN.put("etch.payloadRelay.name", "Status Relay");
    EN.put("etch.payloadRelay.effect", "When one action hits an enemy after a different action, the new hit reapplies one status used by the previous action.");
    EN.put("etch.payloadRelay.stat", "Relays one status between different etched actions.");
    EN.put("etch.saturationValve.name", "Saturation Valve");
    // The 35% and 1.5 seconds are literal text.
    EN.put("etch.saturationValve.effect", "Applying Viral at maximum stacks releases a pulse for 35% of the hit's damage. Each enemy can release one pulse every 1.5 seconds.");
    EN.put("etch.saturationValve.stat", "Etched saturation release.");
    EN.put("etch.counterweight.name", "Counterweight");
    EN.put("etch.counterweight.effect", "Gaining Guard or Shield stores 1 Counterweight. Your next triggered damaging effect consumes it to deal 25% more damage and exert 25% more force.");
    EN.put("etch.counterweight.stat", "Etched protective counterweight.");
    EN.put("etch.branchCapacitor.name", "Branch Capacitor");
    // The counts and percentages are literal text.
    EN.put("etch.branchCapacitor.effect", "When a projectile stops with unused Fork, Chain, or Ricochet uses, it stores up to 2 charges on that enemy. Your next projectile consumes them for 18% more damage per charge.");
    EN.put("etch.branchCapacitor.stat", "Etched branch reserve.");
    EN.put("etch.closedCircuit.name", "Closed Circuit");
    EN.put("etch.closedCircuit.effect", "Triggered effects copy one status, recovery, knockback, or pull effect from their source action.");
    EN.put("etch.closedCircuit.stat", "Etched trigger circuit.");
    EN.put("etch.collisionLedger.name", "Collision Ledger");
    // The value 8 is literal text.
    EN.put("etch.collisionLedger.effect", "Knockback, pull, and tether add their force to the target. At 8 total force, the target takes collision damage. Bosses accumulate force even when they cannot move.");
    EN.put("etch.collisionLedger.stat", "Etched displacement ledger.");
    EN.put("etch.contagionMatrix.name", "Contagion Matrix");
    EN.put("etch.contagionMatrix.effect", "Damaging effects created by Passive Board keystones apply 1 Viral stack for 3 seconds.");
    EN.put("etch.contagionMatrix.stat", "Passive Board effects apply Viral.");
    // Recipe descriptions keyed by the item they create; no placeholders.
    EN.put("craft.recipe.gearmod.red", "Creates a red dye gear modifier.");
    EN.put("craft.recipe.gearmod.green", "Creates a green dye gear modifier.");
    EN.put("craft.recipe.gearmod.blue", "Creates a blue dye gear modifier.");
    EN.put("craft.recipe.gearmod.yellow", "Creates a yellow dye gear modifier.");
    EN.put("craft.recipe.gearmod.nullInk", "Creates Null Ink, which erases one random dye deposit.");
    EN.put("craft.recipe.gearmod.latticeSeal", "Creates a modifier that protects one random legacy facet or angle from rerolling.");
    EN.put("craft.recipe.gearmod.refinement", "Creates a modifier that improves numeric rolls.");
    EN.put("craft.recipe.gearmod.prismaticSolvent", "Creates a modifier that reshapes unsealed facets and angles while preserving etches.");
    EN.put("craft.recipe.gearmod.foundationPrism", "Creates a modifier that reshapes an item's core geometry.");
    EN.put("craft.recipe.gearmod.tangentEtch", "Creates a rare tangent etch modifier.");
    // The map item recipe descriptions use the same plain pattern.
    EN.put("craft.recipe.mapitem.elite", "Creates a portal modifier that raises elite presence.");
    EN.put("craft.recipe.mapitem.pack", "Creates a portal modifier that increases pack size.");
    EN.put("craft.recipe.mapitem.rarity", "Creates a portal modifier that improves gear rarity odds.");
    EN.put("craft.recipe.mapitem.hazard", "Creates a portal modifier that adds danger for better rewards.");
    EN.put("craft.recipe.mapitem.size", "Creates a portal modifier that adds more rooms.");
    EN.put("craft.recipe.mapitem.clutter", "Creates a portal modifier that adds breakable clutter.");
    EN.put("craft.recipe.mapitem.tessera", "Creates a portal modifier that adds guarded Tessera mosaics.");
    EN.put("craft.recipe.mapitem.event", "Creates a portal modifier that draws additional encounters and discoveries into the map.");
    // The last entry. The static block ends after it, and no method in this class adds entries
    // afterward.
    EN.put("craft.recipe.lattice.echo", "Permanently unlocks one additional inventory tab. Crafted Lattices are consumed immediately.");
    }
}

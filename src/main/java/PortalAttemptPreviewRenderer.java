/*
 * Builds and paints the portal preview UI: a details button with a hover-or-pinned details panel
 * that scrolls, a grid of clickable selection chips with tooltips, a ring marking an entry
 * prerequisite, and plain summary lines. detailText produces tagged strings, where "# " marks a
 * section heading and "@modifier|" marks a chip line. detailRows word-wraps those strings by
 * measured width into DetailRow entries, and drawDetails paints them as section cards inside a
 * clip. drawSelectionChips rebuilds selectionHits on every call, and selectChip, selectionChipAt,
 * the drawDetails tooltips and drawEntryHint all hit-test against that list, so the chips must be
 * drawn before those lookups in a frame. Clicking a chip stores a pending section, which the next
 * drawDetails turns into a scroll offset to that section's heading row and then clears.
 */
import dev.branolio.input.InterfaceBindings;
import dev.branolio.ui.UiTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.IntFunction;

final class PortalAttemptPreviewRenderer {
	/**
	 * Turns a binding index into the key label shown in prompts. The no-argument constructor looks
	 * up the key of InterfaceBindings.ACTIONS at that index and formats it with
	 * KeyEvent.getKeyText; the other constructor accepts any index-to-label function.
	 */
	private final IntFunction<String> hint;
	PortalAttemptPreviewRenderer(){this(index -> KeyEvent.getKeyText(InterfaceBindings.ACTIONS.get(index).key()));}
	PortalAttemptPreviewRenderer(IntFunction<String> hint){this.hint=hint;}
	/**
	 * When true, the panel stays open without hover and the section highlight is kept; drawDetails
	 * sets it back to false whenever both node and stack are null.
	 */
	boolean detailsPinned;
	/**
	 * Index of the first visible wrapped row. drawDetails clamps it on every draw, so callers may
	 * push it past either end.
	 */
	int detailsScroll;
	/**
	 * Section heading to scroll to on the next drawDetails that shows the panel; it is consumed
	 * once, whether or not a matching heading is found.
	 */
	private String pendingSection;
	/**
	 * The card whose heading matches this section gets a 2px border in highlightedAccent plus a
	 * marker; drawDetails clears it on every unpinned draw.
	 */
	private String highlightedSection;
	private Color highlightedAccent=new Color(237,202,135);
	/**
	 * Places a 138x28 button 156px in from the anchor's right edge and 102px below its top; for an
	 * anchor at (100,50) with width 600 the button starts at (544,152).
	 */
	static Rectangle detailsButton(Rectangle bounds){
		return new Rectangle(bounds.x+bounds.width-156,bounds.y+102,138,28);
	}
	static Rectangle detailsBounds(Rectangle anchor,Rectangle arena){
		// Caps the panel at 560x360, or at the arena minus a 24px margin. It is aligned to the
		// anchor's left edge, 8px below the anchor, then clamped to stay 12px inside the arena.
		// Example: with arena (0,0,800,600) and anchor (400,100,300,140), x = max(12,
		// min(400,228)) = 228 and y = max(12, min(248,228)) = 228.
		int width=Math.min(560,arena.width-24),height=Math.min(360,arena.height-24);
		int x=Math.max(arena.x+12,Math.min(anchor.x,arena.x+arena.width-width-12));
		int y=Math.max(arena.y+12,Math.min(anchor.y+anchor.height+8,arena.y+arena.height-height-12));
		return new Rectangle(x,y,width,height);
	}
	/**
	 * Returns an unmodifiable list of paragraphs grouped into "# " headed sections. Every
	 * node-dependent block is skipped when node is null. With only a stack, a Destination section
	 * is built from stack.baseDepth instead; with neither, the list is empty.
	 */
	List<String> detailText(RecursionBoard board,RecursionBoard.Node node,MapItemStack stack){
		var lines=new ArrayList<String>();
		if(node!=null){
			lines.add("# Destination");
			// The description is split into lines so that each line becomes its own wrapped
			// paragraph followed by a spacer row.
			var profile=PortalDestinationProfile.resolve(stack,node,node.depth,true).blend();
			lines.add("Terrain: "+profile.label());
			lines.addAll(profile.description().lines().toList());
			var encounter=PortalReplayService.summary(board,node);
			if(!encounter.isBlank())lines.add(encounter);
			if(node.kind==RecursionBoard.Kind.CACHE)lines.add("The built-in "+MapItemType.RARITY_MOD.label()+" effect improves gear rarity odds during the run. Modifier items have no rarity tiers. There is no physical cache chest; the first-clear bundle is claimed here in Details.");
		}
		if(node!=null){
			lines.add("# Rewards");
			var rewardSummary=PortalReplayService.rewardSummary(node);
			if(!rewardSummary.isBlank())lines.add(rewardSummary);
			// Per-choice item lines appear only while the node is uncleared, one line per
			// RewardChoice constant.
			if(PortalReplayService.hasBranchReward(node)&&!node.cleared)
				for(var choice:PortalReplayService.RewardChoice.values())
					lines.add(choice.label(node)+": "+choice.items(node));
			lines.add(PortalPreservationRewardService.savedReceipt(node));
			if(node.cleared)lines.add("Replay requires one matching-tier portal. Historical records retain their original conditions.");
		}
		// The best record is listed first; every other entry of conditionRecords is then skipped
		// by reference identity, so the best is not listed twice even when it is also stored in
		// that map.
		if(node!=null&&node.bestRecord!=null){
			lines.add("# Records and comparison conditions");
			var highest=node.bestRecord;
			lines.add(highest.conditionLabel());
			lines.add("Comparable records: best per exact terrain, seed, weather and modifier set (up to 32 sets). The node badge is the highest rank across all sets.");
			lines.add("Highest-score run: "+highest.rank.label+" · "+highest.elapsedText()+" · Risk "+highest.risk+"% · Reward "+highest.reward+"%");
			lines.addAll(recordModifierChips(highest));
			for(var r:node.conditionRecords.values())if(r!=highest){
				lines.add("Saved conditions · "+r.rank.label+" · "+r.elapsedText());
				lines.add(r.conditionLabel());
				lines.addAll(recordModifierChips(r));
			}
		}
		// The preservation section appears only when the stored best has a positive total capacity
		// in permille.
		if(node!=null&&node.bestPreservation.totalCapacityPermille()>0){
			lines.add("# Preserved color");
			var p=node.bestPreservation;
			lines.add("Preservation: "+p.stabilizedNodes()+"/"+p.objectiveNodes()+" nodes stabilized · "+p.integrityPercent()+"% integrity");
			lines.add(new RecursionBoardPreservationRenderer().channelSummary(p));
		}
		if(node!=null){
			lines.add("# Entry and upstream influence");
			// Trunk nodes omit the signal line; branch nodes show transmitted charge over the
			// board's required charge.
			if(!node.trunk)lines.add("Entry: "+RecursionSignalPropagationService.requirementLabel(board,node)+" signal "+node.transmittedSignalCharge+"/"+board.requiredSignalCharge(node)+". Preserve at least 50% upstream to energize this branch. If that color is absent, overall preservation applies.");
			lines.add(PortalWorkspaceSupport.portalConservationInfluenceText(new RecursionConservationService().influence(board,node)));
		}
		if(node!=null){
			var environment=new ArrayList<String>();
			environment.add("# Environment");
			environment.add("Environment: "+board.environmentalSummary(node));
			var weather=board.weatherAt(node);
			// A null weather falls back to the localized stable-signal description.
			environment.add(weather==null?Text.t("portal.preview.signalStable.description"):weather.description);
			lines.addAll(environment);
		}
		// This block adds no heading, so its lines stay in the Environment section: detailRows
		// tags them with that section, and drawDetailCards keeps them inside the Environment card.
		if(node!=null){
			var profile=PortalDestinationProfile.resolve(stack,node,node.depth,true).blend();
			lines.add("Base: "+profile.base().name().replace('_',' ')+" / Influence: "+(profile.influence()==null?"None":profile.influence().name().replace('_',' ')));
			lines.add(profile.interaction().name()+": "+profile.interaction().description()+" These extras are added once per portal, not permanent board modifiers.");
		}
		if(stack!=null){
			if(node==null){
				// With no node, the destination profile is resolved from the stack's base depth;
				// the risk and reward lines below use the same fallback depth.
				var profile=PortalDestinationProfile.resolve(stack,null,stack.baseDepth,true).blend();
				lines.add("# Destination");
				lines.add("Terrain: "+profile.label());
				lines.addAll(profile.description().lines().toList());
			}
			lines.add("# Prepared modifiers");
			lines.add("Risk "+PortalService.risk(stack,node==null?stack.baseDepth:node.depth)+"% · Reward "+PortalService.reward(stack,node==null?stack.baseDepth:node.depth)+"%");
			var active=new ArrayList<String>();
			// Only catalog entries with a positive value for this stack are listed, each formatted
			// as "label ×count".
			for(var e:MapModifierCatalog.entries())if(e.value(stack)>0)active.add(e.type.label()+" ×"+e.value(stack));
			lines.add("Prepared modifiers: "+(active.isEmpty()?"None":String.join(", ",active)));
			if(stack.environmentMods>0)lines.add(Text.f("portal.preview.faultRating",stack.environmentMods));
		}
		return List.copyOf(lines);
	}
	static List<String> recordModifierChips(PortalRunRecord record){
		var types=new MapItemType[]{MapItemType.ELITE_MOD,MapItemType.PACK_MOD,MapItemType.RARITY_MOD,MapItemType.HAZARD_MOD,MapItemType.SIZE_MOD,MapItemType.CLUTTER_MOD,MapItemType.TESSERA_MOD,MapItemType.EVENT_MOD,MapItemType.MINIBOSS_SIGIL,MapItemType.ENVIRONMENT_MOD};
		var counts=new int[]{record.eliteMods,record.packMods,record.rarityMods,record.hazardMods,record.sizeMods,record.clutterMods,record.tesseraMods,record.eventMods,record.minibossMods,record.environmentMods};
		var lines=new ArrayList<String>();
		for(int i=0;i<types.length;i++)if(counts[i]>0)lines.add("@modifier|"+types[i].label()+" ×"+counts[i]);
		if(lines.isEmpty())lines.add("No applied modifiers.");
		return List.copyOf(lines);
	}
	/**
	 * Works on a copy of g that is disposed in finally, so font, clip and stroke changes do not
	 * leak to the caller. The panel shows while the button is hovered or pinned; otherwise the
	 * tooltip of any hovered selection chip is drawn.
	 */
	void drawDetails(Graphics2D g,Rectangle anchor,Rectangle arena,RecursionBoard board,RecursionBoard.Node node,MapItemStack stack,int mx,int my){
		// With nothing to show, the pin and scroll are reset so the next selection starts closed
		// at the top.
		if(node==null&&stack==null){detailsPinned=false;detailsScroll=0;return;}
		g=(Graphics2D)g.create();
		try{
			if(!detailsPinned)highlightedSection=null;
			var button=detailsButton(anchor);
			boolean hovered=button.contains(mx,my);
			g.setColor(new Color(12,22,30));g.fill(button);
			g.setColor(new Color(137,185,204));g.draw(button);
			g.setFont(new Font("Arial",Font.BOLD,12));
			// The prefix is "Tune" for an amplifier reward, "Reward" for other ready rewards, and
			// "Details" otherwise, followed by the label of binding 14; the result is truncated to
			// the button width minus 24.
			g.drawString(fit(g,(PortalReplayService.rewardReady(node)?(PortalReplayService.amplifierReward(node)?"Tune · ":"Reward · "):"Details · ")+hint.apply(14),button.width-24),button.x+12,button.y+19);
			if(hovered||detailsPinned){
				var panel=detailsBounds(anchor,arena);
				g.setColor(new Color(10,17,25,250));g.fill(panel);
				g.setColor(new Color(137,185,204));g.draw(panel);
				g.setFont(UiTheme.LABEL);
				g.drawString("Portal details",panel.x+14,panel.y+23);
				boolean reward=PortalReplayService.rewardReady(node);
				// When a reward is ready, each RewardChoice gets a slot from rewardChoiceBounds by
				// ordinal, with the label of binding 15+ordinal.
				if(reward)for(var choice:PortalReplayService.RewardChoice.values()){
					var choiceBounds=rewardChoiceBounds(panel,choice.ordinal());
					g.setColor(new Color(25,52,61));g.fill(choiceBounds);
					g.setColor(new Color(160,217,189));g.draw(choiceBounds);
					g.setFont(new Font("Arial",Font.BOLD,12));g.drawString(fit(g,hint.apply(15+choice.ordinal())+" · "+choice.label(node),choiceBounds.width-16),choiceBounds.x+8,choiceBounds.y+17);
					g.setFont(new Font("Arial",Font.PLAIN,10));
					// Amplifier rewards read as "+1 item"; other rewards read as "1 x item".
					var count=PortalReplayService.amplifierReward(node)?"+1 ":"1 x ";
					g.drawString(fit(g,count+choice.first(node).label(),choiceBounds.width-16),choiceBounds.x+8,choiceBounds.y+34);
					g.drawString(fit(g,count+choice.second(node).label(),choiceBounds.width-16),choiceBounds.x+8,choiceBounds.y+49);
				}
				// Rows are wrapped 52px narrower than the panel, matching the text indent and the
				// chip width cap used below.
				var detailRows=detailRows(g,detailText(board,node,stack),panel.width-52);
				// Scrolls so the first heading row of the pending section sits at the top. If no
				// heading matches, the scroll is left as it was, but the pending section is still
				// cleared.
				if(pendingSection!=null){for(int i=0;i<detailRows.size();i++)if(detailRows.get(i).heading()&&pendingSection.equals(detailRows.get(i).section())){detailsScroll=i;break;}pendingSection=null;}
				// 74px is reserved for the title and footer, plus another 74 when reward boxes are
				// shown; at least one row is always visible. Example: height 360 with reward boxes
				// and a 20px line height gives (360-74-74)/20 = 10 rows.
				int rewardOffset=reward?74:0,lineHeight=detailLineHeight(g),visible=Math.max(1,(panel.height-74-rewardOffset)/lineHeight);
				// Clamps the scroll to [0, rows-visible]; with 25 rows and 10 visible, the largest
				// offset is 15.
				detailsScroll=Math.max(0,Math.min(detailsScroll,Math.max(0,detailRows.size()-visible)));
				g.setFont(UiTheme.CAPTION);
				// The position counter appears only on overflow; a scroll of 15 in 25 rows reads
				// "16–25 / 25".
				if(detailRows.size()>visible)g.drawString((detailsScroll+1)+"–"+Math.min(detailRows.size(),detailsScroll+visible)+" / "+detailRows.size(),panel.x+panel.width-120,panel.y+23);
				// Cards and rows are clipped to the panel interior below the header and reward
				// boxes, so partly scrolled cards are cut off; the old clip is restored after the
				// rows.
				Shape oldClip=g.getClip();g.clip(new Rectangle(panel.x+10,panel.y+34+rewardOffset,panel.width-20,panel.height-62-rewardOffset));
				// Card backgrounds are painted before the text so the text sits on top. The
				// destination depth falls back from the node's depth to the stack's base depth,
				// then to 1.
				drawDetailCards(g,detailRows,panel.x+10,panel.y+34+rewardOffset,panel.width-20,lineHeight,detailsScroll,highlightedSection,highlightedAccent,PortalDestinationProfile.resolve(stack,node,node==null?(stack==null?1:stack.baseDepth):node.depth,true).blend());
				for(int i=0;i<visible&&i+detailsScroll<detailRows.size();i++){
					var row=detailRows.get(i+detailsScroll);
					g.setFont(row.heading()?UiTheme.BODY_STRONG:UiTheme.BODY);
					g.setColor(row.heading()?new Color(137,210,220):new Color(211,221,231));
					// Text baselines start 8px below the card origin (42 versus 34), which gives
					// the first row of each card its top inset.
					int y=panel.y+42+rewardOffset+g.getFontMetrics().getAscent()+i*lineHeight;
					if(row.chip()){
						// Chip pills are sized to the text plus 14px and capped at the wrap width.
						int width=Math.min(panel.width-52,g.getFontMetrics().stringWidth(row.text())+14);
						g.setColor(new Color(12,30,40));g.fillRoundRect(panel.x+23,y-g.getFontMetrics().getAscent()-2,width,lineHeight-2,7,7);g.setColor(new Color(137,210,220));g.drawRoundRect(panel.x+23,y-g.getFontMetrics().getAscent()-2,width,lineHeight-2,7,7);g.drawString(row.text(),panel.x+30,y);
					}else g.drawString(row.text(),panel.x+26,y);
				}
				g.setClip(oldClip);g.setColor(new Color(159,171,186));g.setFont(UiTheme.CAPTION);
				// The footer hint switches between scroll and close keys when pinned and a pin
				// prompt when not.
				g.drawString(fit(g,detailsPinned?"Scroll: "+hint.apply(8)+" / "+hint.apply(9)+" · Close: "+hint.apply(14)+" / "+hint.apply(0):"Click Details or press "+hint.apply(14)+" to keep open and scroll",panel.width-28),panel.x+14,panel.y+panel.height-12);
			}else for(var hit:selectionHits)if(hit.bounds().contains(mx,my))TooltipRenderer.draw(g,hit.chip().label()+"\n"+hit.chip().detail()+"\nClick for Details · "+hint.apply(14),mx,my,arena.width,arena.height,hit.chip().color());
		}finally{g.dispose();}
	}
	/**
	 * Groups consecutive rows into one rounded card per section. Cards are placed relative to the
	 * scroll, so cards above the viewport get negative offsets and are clipped by the caller. Each
	 * card is 8px shorter than its rows, which leaves a gap between cards.
	 */
	private static void drawDetailCards(Graphics2D g,List<DetailRow> rows,int x,int y,int width,int lineHeight,int scroll,String activeSection,Color activeAccent,BiomeBlendProfile destinationBlend){
		for(int i=0;i<rows.size();){
			// A card grows while the next row is not a heading, or while the previous row was a
			// heading, so a heading wrapped onto several rows stays together. Example: rows
			// H,H,T,T,H,T form cards of rows 0–3 and 4–5.
			int j=i+1;while(j<rows.size()&&(!rows.get(j).heading()||rows.get(j-1).heading()))j++;
			// Only a card that starts on a heading row can be active, and only when its section
			// equals the highlighted one.
			int cardY=y+(i-scroll)*lineHeight,cardH=(j-i)*lineHeight-8;boolean active=activeSection!=null&&rows.get(i).heading()&&activeSection.equals(rows.get(i).section());
			g.setColor(active?new Color(32,44,51):new Color(20,32,43));g.fillRoundRect(x,cardY,width,cardH,10,10);g.setStroke(new BasicStroke(active?2f:1f));g.setColor(active?activeAccent:new Color(61,85,101));g.drawRoundRect(x,cardY,width-1,cardH,10,10);
			// The Destination card shows the base biome glyph at the right and, for hybrid blends,
			// the influence glyph 35px to its left; other active cards get a small dot-and-line
			// marker instead.
			if(rows.get(i).section().equals("Destination")){drawBiomeMotif(g,destinationBlend.base(),x+width-43,cardY+8);if(destinationBlend.hybrid())drawBiomeMotif(g,destinationBlend.influence(),x+width-78,cardY+8);}
			else if(active){g.fillRect(x+width-18,cardY+10,5,5);g.drawLine(x+width-34,cardY+12,x+width-19,cardY+12);}
			// Left accent bar, at least 12px tall, in the highlight color when the card is active.
			g.setColor(active?activeAccent:new Color(102,165,180));g.fillRoundRect(x+7,cardY+9,3,Math.max(12,lineHeight-4),3,3);
			i=j;
		}
	}
	// Small per-biome glyph drawn inside a 30x20 box.
	static void drawBiomeMotif(Graphics2D g,MapBiome biome,int x,int y){
		g=(Graphics2D)g.create();
		try{
			// Translating first makes the clip and every glyph coordinate local to the box; biomes
			// without a case draw nothing, and the copy is still disposed.
			g.translate(x,y);
			g.clipRect(0,0,30,20);
			g.setColor(biome.accent());
			g.setStroke(new BasicStroke(1.4f));
			switch(biome){
				case VERDANT_MOSAIC -> {g.drawLine(3,18,15,10);g.drawLine(15,10,27,2);g.drawLine(15,10,8,2);g.drawLine(15,10,26,16);for(int[]p:new int[][]{{6,0},{24,0},{24,14}})g.drawOval(p[0],p[1],4,4);}
				case ASHEN_VECTOR -> {g.drawLine(1,16,10,10);g.drawLine(14,8,23,2);g.drawLine(8,19,17,13);g.drawLine(21,11,29,5);g.drawLine(12,2,10,6);g.drawLine(10,6,15,5);g.drawLine(15,5,13,10);}
				case GILDED_FRACTAL -> {g.drawRect(2,1,26,17);g.drawRect(7,5,16,9);g.drawLine(0,9,7,9);g.drawLine(23,9,30,9);}
				case VIOLET_DEPTHS -> {g.drawArc(1,0,18,18,40,280);g.drawArc(7,1,18,18,40,280);g.drawArc(13,2,16,16,40,280);}
				case PRISM_GALLERY -> {g.drawPolygon(new int[]{2,14,27,14},new int[]{10,1,10,19},4);g.drawLine(14,1,14,19);g.drawLine(2,10,27,10);}
				case ECHO_NEXUS -> {g.drawOval(9,4,12,12);g.drawLine(0,10,9,10);g.drawLine(21,10,30,10);g.drawLine(15,0,15,4);g.drawLine(15,16,15,20);}
				default -> { }
			}
		}finally{g.dispose();}
	}
	/**
	 * section holds the text of the last heading seen, or "" before any heading; rows with empty
	 * text are spacers that take one line of height.
	 */
	record DetailRow(String text,boolean heading,String section,boolean chip){}
	/**
	 * Headings and body rows share one pitch: the taller of the two fonts' heights plus 4px.
	 */
	static int detailLineHeight(Graphics2D g){return Math.max(g.getFontMetrics(UiTheme.BODY).getHeight(),g.getFontMetrics(UiTheme.BODY_STRONG).getHeight())+4;}
	/**
	 * Wraps each paragraph to width using the real font metrics of a disposable copy of g. Plain
	 * paragraphs are followed by a blank spacer, headings get none, and a run of chip lines gets a
	 * single spacer after the run ends.
	 */
	static List<DetailRow> detailRows(Graphics2D g,List<String> paragraphs,int width){
		var lines=new ArrayList<DetailRow>();
		g=(Graphics2D)g.create();
		try{
			String activeSection="";
			boolean inChipList=false;
			for(var source:paragraphs){
				// Lines prefixed with "@modifier|" are rendered as chips.
				boolean chip=source.startsWith("@modifier|");
				// The spacer closing a chip run is added only when the next paragraph is not a
				// chip, so consecutive chips stay packed together.
				if(inChipList&&!chip)lines.add(new DetailRow("",false,activeSection,false));
				inChipList=chip;
				// substring(10) removes the ten-character "@modifier|" prefix.
				String paragraph=chip?source.substring(10):source;
				boolean heading=paragraph.startsWith("# ");
				g.setFont(heading?UiTheme.BODY_STRONG:UiTheme.BODY);
				String text=heading?paragraph.substring(2):paragraph;
				if(heading)activeSection=text;
				var line=new StringBuilder();
				for(int i=0;i<text.length();){
					// Walks the text by code point so surrogate pairs are never split across rows.
					int cp=text.codePointAt(i);String cluster=new String(Character.toChars(cp));i+=cluster.length();
					// Chips reserve 14px for pill padding. On overflow, the row breaks at its last
					// space and the remainder carries over; with no usable space, the whole row is
					// emitted as is. Example: "alpha bet" plus "a" overflowing emits "alpha" and
					// keeps "bet".
					if(!line.isEmpty()&&g.getFontMetrics().stringWidth(line+cluster)>width-(chip?14:0)){
						int space=line.lastIndexOf(" ");
						if(space>0){lines.add(new DetailRow(line.substring(0,space),heading,activeSection,chip));line.delete(0,space+1);}
						else{lines.add(new DetailRow(line.toString(),heading,activeSection,chip));line.setLength(0);}
					}
					// Spaces are dropped at the start of a row, so wrapped rows do not begin
					// indented.
					if(line.isEmpty()&&cp==' ')continue;
					line.append(cluster);
				}
				if(!line.isEmpty())lines.add(new DetailRow(line.toString(),heading,activeSection,chip));
				if(!heading&&!chip)lines.add(new DetailRow("",false,activeSection,false));
			}
			if(inChipList)lines.add(new DetailRow("",false,activeSection,false));
		}finally{g.dispose();}
		return List.copyOf(lines);
	}
	/**
	 * Splits the panel into three equal slots with 6px gaps after a 14px inset. For a 560px panel
	 * each slot is 173px wide, and slot 2 starts at x+372.
	 */
	static Rectangle rewardChoiceBounds(Rectangle panel,int slot){
		int choiceWidth=(panel.width-40)/3;
		return new Rectangle(panel.x+14+slot*(choiceWidth+6),panel.y+34,choiceWidth,60);
	}
	record SummaryRow(String text,Color color,boolean bold){}
	static Rectangle summaryBodyBounds(Rectangle bounds){
		// Reserves 196px on the right and the header and footer bands, never returning a size
		// below 1.
		return new Rectangle(bounds.x+18,bounds.y+82,Math.max(1,bounds.width-196),Math.max(1,bounds.height-114));
	}
	void drawNodeSummaryBody(Graphics2D g,Rectangle bounds,RecursionBoard.Node node,RecursionBoard board,RecursionConservationService.Influence influence,String error,boolean enterable){
		// Node summaries reuse the chip grid at the node's depth with no stack and an empty
		// status.
		drawSelectionChips(g,bounds,board,node,null,node.depth,true,"");
	}
	/**
	 * Three-argument chips default to the Destination section, and all convenience forms leave
	 * rank null; the section decides where selectChip scrolls the details panel.
	 */
	record SelectionChip(String label,String detail,Color color,PortalRunRank rank,String section){SelectionChip(String label,String detail,Color color,String section){this(label,detail,color,null,section);}SelectionChip(String label,String detail,Color color){this(label,detail,color,null,"Destination");}}
	/**
	 * S_PLUS uses a fixed gold; every other rank takes its color from the shared workspace helper.
	 */
	static Color recordAccent(PortalRunRank rank){return rank==PortalRunRank.S_PLUS?new Color(255,222,119):PortalWorkspaceSupport.portalRankColor(rank);}
	void drawSelectionTitle(Graphics2D g,Rectangle bounds,String title,Color accent){
		g.setFont(new Font("Arial",Font.BOLD,18));g.setColor(accent);
		// The title is truncated to leave the same 206px of right-hand room used by the chip grid.
		g.drawString(fit(g,title,bounds.width-206),bounds.x+18,bounds.y+31);
	}
	record ChipHit(Rectangle bounds,SelectionChip chip){}
	/**
	 * Hit areas from the last drawSelectionChips call; clearSelectionChips and selectionChanged
	 * empty them.
	 */
	private final List<ChipHit> selectionHits=new ArrayList<>();
	void clearSelectionChips(){selectionHits.clear();}
	boolean selectionChipAt(int mx,int my){return selectionHits.stream().anyMatch(hit->hit.bounds().contains(mx,my));}
	/**
	 * A new selection resets the scroll, queues a jump to Destination, drops the highlight and
	 * forgets old hit areas.
	 */
	void selectionChanged(){detailsScroll=0;pendingSection="Destination";highlightedSection=null;clearSelectionChips();}
	/**
	 * A click first clears the pending and highlighted sections, so clicking outside every chip
	 * removes the highlight. If hit areas overlap, the last match in drawing order wins.
	 */
	void selectChip(int mx,int my){pendingSection=null;highlightedSection=null;for(var hit:selectionHits)if(hit.bounds().contains(mx,my)){pendingSection=hit.chip().section();highlightedSection=pendingSection;highlightedAccent=hit.chip().color();}}
	/**
	 * Returns a chip only for locked nodes whose parent exists. Trunk nodes ask to clear the
	 * parent; branches show transmitted over required charge, and add a replay note once the
	 * parent is cleared.
	 */
	static SelectionChip entryChip(RecursionBoard board,RecursionBoard.Node node){
		if(node==null||board.unlocked(node))return null;
		RecursionBoard.Node parent=board.node(node.parentId);
		if(parent==null)return null;
		var parentName=parent.name()+" (Depth "+parent.depth+")";
		var required=RecursionSignalPropagationService.requirementLabel(board,node);
		String label=node.trunk?"Clear "+parent.name():"Preserve "+required+" "+node.transmittedSignalCharge+"/"+board.requiredSignalCharge(node);
		String detail="Clear "+parentName+(node.trunk?".":". Preserve at least 50% "+required+" there to earn 2 signal charge. The counter measures charge, not nodes. If this color is absent, preserve 50% overall color instead.")+(parent.cleared&&!node.trunk?" Replay that portal to improve preservation; replays consume a matching-tier portal.":"");
		return new SelectionChip(label,detail,new Color(237,202,135),"Entry and upstream influence");
	}
	void drawEntryHint(Graphics2D g,Rectangle bounds,Rectangle fullArena,RecursionBoard board,RecursionBoard.Node node,Function<RecursionBoard.Node,Point> position,int mx,int my,int panelW,int panelH){
		var chip=entryChip(board,node);
		// The hint is suppressed while the details panel is pinned.
		if(chip==null||detailsPinned)return;
		boolean trigger=fullArena.contains(mx,my);
		// Records compare all of their components, so this matches a hit area made from an
		// identical entry chip, such as the footer chip.
		for(var hit:selectionHits)if(hit.chip().equals(chip)&&hit.bounds().contains(mx,my))trigger=true;
		if(!trigger)return;
		Shape outerClip=g.getClip();
		g=(Graphics2D)g.create();try{
			var parentPoint=position.apply(board.node(node.parentId));
			// The ring center is the parent's position clamped 24px inside bounds; a clamped
			// center means the parent lies outside bounds and gets the off-screen label.
			int x=Math.max(bounds.x+24,Math.min(parentPoint.x,bounds.x+bounds.width-24));
			int y=Math.max(bounds.y+24,Math.min(parentPoint.y,bounds.y+bounds.height-24));
			g.clip(bounds);g.setColor(chip.color());g.setStroke(new BasicStroke(3f));g.drawOval(x-21,y-21,42,42);
			if(x!=parentPoint.x||y!=parentPoint.y){g.setFont(UiTheme.CAPTION);g.drawString("Prerequisite off-screen",Math.max(bounds.x+4,x-90),y+35);}
			// The clip is reset to the caller's clip before the tooltip, so the tooltip is not cut
			// off at bounds.
			g.setClip(outerClip);
			TooltipRenderer.draw(g,chip.label()+"\n"+chip.detail(),mx,my,panelW,panelH,chip.color());
		}finally{g.dispose();}
	}
	/**
	 * Chips come in a fixed order: depth, biome, modifier categories and status (stack only),
	 * encounter (node without a stack), best record, weather, and reward-ready.
	 */
	static List<SelectionChip> selectionChips(RecursionBoard board,RecursionBoard.Node node,MapItemStack stack,int depth,boolean enterable,String status){
		var chips=new ArrayList<SelectionChip>();
		var primary=new Color(137,210,220);
		chips.add(new SelectionChip("Depth "+depth,"Destination depth "+depth+". Portal tier "+PortalService.tierForDepth(depth)+".",primary));
		var destination=PortalDestinationProfile.resolve(stack,node,depth,enterable);
		chips.add(new SelectionChip(destination.biomeLabel(),destination.blend().description(),destination.blend().accent()));
		if(stack!=null){
			// Three categories, indexed as Combat 0, Loot 1 and World 2; biome modifiers are
			// skipped, and every type not named in the switch counts as World.
			for(int category=0;category<3;category++){
				var values=new ArrayList<String>();int total=0;
				for(var e:MapModifierCatalog.entries()){
					if(PortalService.isBiomeModifier(e.type))continue;
					int mapped=switch(e.type){case ELITE_MOD,PACK_MOD,HAZARD_MOD,MINIBOSS_SIGIL->0;case RARITY_MOD,CLUTTER_MOD->1;default->2;};
					int value=e.value(stack);
					// total sums modifier counts, not kinds: elite ×2 plus hazard ×1 gives "Combat
					// · 3 mods".
					if(mapped==category&&value>0){total+=value;values.add(e.type.label()+" ×"+value+"\n"+e.type.description());}
				}
				if(total>0)chips.add(new SelectionChip(new String[]{"Combat","Loot","World"}[category]+" · "+total+(total==1?" mod":" mods"),String.join("\n\n",values),primary,"Prepared modifiers"));
			}
			if(!status.isBlank())chips.add(new SelectionChip(status,"Target clear time for this prepared attempt. Exact conditions are in Details.",primary,"Prepared modifiers"));
		}
		// The encounter chip appears only when no stack is prepared.
		if(node!=null&&stack==null){
			var encounter=PortalReplayService.encounterSummary(node);
			if(!encounter.isBlank())chips.add(new SelectionChip(encounter,PortalReplayService.summary(board,node),primary));
		}
		if(node!=null&&node.bestRecord!=null){var record=node.bestRecord;chips.add(new SelectionChip("Record · "+record.rank.label+" · "+record.elapsedText(),"Highest-score record: "+PortalRunScoreService.totalScore(record)+" points · "+record.rank.label+" · "+record.elapsedText()+"\n"+record.conditionLabel()+"\nRisk "+record.risk+"% · Reward "+record.reward+"%",recordAccent(record.rank),record.rank,"Records and comparison conditions"));}
		var weather=node==null?null:board.weatherAt(node);
		if(weather!=null)chips.add(new SelectionChip(weather.label,weather.description,new Color(216,177,119),"Environment"));
		if(node!=null&&PortalReplayService.rewardReady(node))chips.add(new SelectionChip("Reward ready","Open Details to choose and claim your branch reward.",new Color(160,217,189),"Rewards"));
		return List.copyOf(chips);
	}
	/**
	 * Arenas narrower than 520 get a taller panel, which matches the single chip column used below
	 * that width.
	 */
	static int selectionPanelHeight(int arenaWidth){return arenaWidth<520?360:230;}
	void drawSelectionChips(Graphics2D g,Rectangle bounds,RecursionBoard board,RecursionBoard.Node node,MapItemStack stack,int depth,boolean enterable,String status){
		clearSelectionChips();
		g=(Graphics2D)g.create();try{
			// The chip height is the caption font height plus 8; bounds narrower than 520 use one
			// column, others use two.
			g.setFont(UiTheme.CAPTION);int chipH=g.getFontMetrics().getHeight()+8,columns=bounds.width<520?1:2;
			int chipW=Math.max(1,(bounds.width-196-6*(columns-1))/columns);
			int index=0;
			var chips=selectionChips(board,node,stack,depth,enterable,status);
			// Ceiling division: 7 chips in 2 columns make 4 rows.
			int rows=(chips.size()+columns-1)/columns;
			// The vertical gap shares the free height among rows, capped at 5 and never negative.
			// Example: height 230, chipH 22 and 4 rows give (230-90-88)/3 = 17, which is capped to
			// 5.
			int gap=Math.max(0,Math.min(5,(bounds.height-90-rows*chipH)/Math.max(1,rows-1)));
			for(var chip:chips){
				// Chips fill row by row, with index%columns selecting the column.
				int x=bounds.x+18+index%columns*(chipW+6),y=bounds.y+46+index/columns*(chipH+gap);index++;
				var r=new Rectangle(x,y,chipW,chipH);
				// Ranked chips are filled with their color divided by 5 per channel, a darker
				// shade of the border color.
				g.setColor(chip.rank()==null?new Color(12,25,33):new Color(chip.color().getRed()/5,chip.color().getGreen()/5,chip.color().getBlue()/5));g.fillRoundRect(r.x,r.y,r.width,r.height,8,8);
				g.setColor(chip.color());g.drawRoundRect(r.x,r.y,r.width,r.height,8,8);int text=8;
				// The rank icon draws on its own copy of g, and the label is shifted right past
				// it.
				if(chip.rank()!=null){var icon=(Graphics2D)g.create();try{PortalWorkspaceSupport.drawPortalRankIcon(icon,chip.rank(),r.x+chipH/2+3,r.y+chipH/2,chipH-8);}finally{icon.dispose();}text=chipH+4;}
				g.drawString(fit(g,chip.label(),chipW-text-8),r.x+text,r.y+4+g.getFontMetrics().getAscent());
				selectionHits.add(new ChipHit(r,chip));
			}
			// The entry chip sits in a bottom strip and is registered as a hit area, so selectChip
			// and drawEntryHint can find it. At most one footer note is chosen: replay cost or
			// balance text, and only when there is no entry chip.
			var footerNote="";var entry=entryChip(board,node);
			if(entry!=null){
				var r=new Rectangle(bounds.x+18,bounds.y+bounds.height-38,bounds.width-36,chipH);
				g.setColor(new Color(12,25,33));g.fillRoundRect(r.x,r.y,r.width,r.height,8,8);g.setColor(entry.color());g.drawRoundRect(r.x,r.y,r.width,r.height,8,8);
				g.drawString(fit(g,entry.label(),r.width-16),r.x+8,r.y+4+g.getFontMetrics().getAscent());
				selectionHits.add(new ChipHit(r,entry));
			}else if(stack==null&&node!=null&&node.cleared)footerNote="Replay costs 1 tier "+PortalService.tierForDepth(depth)+" portal.";
			else{
				if(stack!=null&&!PortalService.isRiskRewardAllowed(stack,depth))footerNote=Text.t("decision.portal.balance");
			}
			// The footer wraps to at most two lines; an empty note draws nothing.
			g.setColor(new Color(237,202,135));drawWrapped(g,footerNote,bounds.x+18,bounds.y+bounds.height-29,bounds.width-36,g.getFontMetrics().getHeight(),2);
		}finally{g.dispose();}
	}
	void drawSummaryRows(Graphics2D g,Rectangle bounds,List<SummaryRow> rows){
		g=(Graphics2D)g.create();try{
			// Up to five rows use 22px rows and 12pt text, and more use 14px rows and 10pt text,
			// shrunk to fit the height but not below 12px. Example: height 60 with 4 rows gives
			// min(22,15) = 15.
			g.clip(bounds);int rowHeight=Math.min(rows.size()<=5?22:14,Math.max(12,bounds.height/Math.max(1,rows.size())));int y=bounds.y+11;
			for(var row:rows){g.setFont(new Font("Arial",row.bold()?Font.BOLD:Font.PLAIN,rows.size()<=5?12:10));g.setColor(row.color());g.drawString(fit(g,row.text(),bounds.width),bounds.x,y);y+=rowHeight;}
		}finally{g.dispose();}
	}

	void draw(Graphics2D g,Rectangle b,PortalDestinationProfile profile,RecursionBoard.Weather weather,int tier,String summary){
		// Returns without drawing if g, b or profile is null; the three lines use fixed baselines
		// inside a clip to b.
		if(g==null||b==null||profile==null)return;g=(Graphics2D)g.create();
		try{
			g.clip(b);
			g.setFont(new Font("Arial",Font.BOLD,12));
			g.setColor(profile.blend().accent());
			g.drawString(fit(g,Text.t("portal.preview.biome")+" · "+profile.biomeLabel(),b.width),b.x,b.y+17);
			g.setFont(new Font("Arial",Font.PLAIN,12));
			g.setColor(new Color(171,186,199));
			g.drawString(fit(g,Text.t("portal.preview.signalFault")+" · "+(weather==null?Text.t("portal.preview.signalStable"):weather.label),b.width),b.x,b.y+42);
			g.setFont(new Font("Arial",Font.BOLD,12));
			g.setColor(new Color(218,226,234));
			g.drawString(fit(g,summary,b.width),b.x,b.y+70);
		}finally{g.dispose();}
	}

	private void drawFactCard(Graphics2D g,Rectangle b,String label,String value,Color accent){
		// The border uses the accent at alpha 150; the small grey label sits above the value,
		// which is drawn in the accent color and truncated to the inner width.
		g.setColor(new Color(8,14,20,210));g.fillRoundRect(b.x,b.y,b.width,b.height,8,8);g.setStroke(new BasicStroke(1.1f));g.setColor(new Color(accent.getRed(),accent.getGreen(),accent.getBlue(),150));g.drawRoundRect(b.x,b.y,b.width,b.height,8,8);
		g.setFont(new Font("Arial",Font.BOLD,9));g.setColor(new Color(140,154,169));g.drawString(label,b.x+10,b.y+14);g.setFont(new Font("Arial",Font.BOLD,12));g.setColor(accent);g.drawString(fit(g,value,b.width-20),b.x+10,b.y+31);
	}

	/**
	 * Greedy word wrap that stops after max rows; a single word wider than width is drawn unbroken
	 * on its own row.
	 */
	private void drawWrapped(Graphics2D g,String text,int x,int y,int width,int lineH,int max){
		String[] words=(text==null?"":text).split("\\s+");StringBuilder line=new StringBuilder();int row=0;
		for(String word:words){String trial=line.isEmpty()?word:line+" "+word;if(g.getFontMetrics().stringWidth(trial)>width&&!line.isEmpty()){g.drawString(line.toString(),x,y+row*lineH);row++;if(row>=max)return;line.setLength(0);line.append(word);}else{if(!line.isEmpty())line.append(' ');line.append(word);}}
		if(!line.isEmpty()&&row<max)g.drawString(line.toString(),x,y+row*lineH);
	}

	private String fit(Graphics2D g,String text,int width){
		// A null text becomes "". Text that fits is returned unchanged; otherwise characters are
		// dropped from the end until text plus "…" fits, always keeping at least one character.
		if(text==null||g.getFontMetrics().stringWidth(text)<=width)return text==null?"":text;
		String out=text;while(out.length()>1&&g.getFontMetrics().stringWidth(out+"…")>width)out=out.substring(0,out.length()-1);return out+"…";
	}

	/**
	 * A switch expression with no default, which is only valid while it names every Weather
	 * constant; a null weather throws NullPointerException.
	 */
	private Color faultColor(RecursionBoard.Weather weather){return switch(weather){case CHROMATIC_DRIFT,PRISMATIC_SHEAR->new Color(206,112,195);case SOLVENT_RAIN,FACET_STORM->new Color(99,180,220);case RESIN_PRESSURE->new Color(206,174,84);case FILAMENT_BLOOM,VIRAL_TIDE->new Color(92,190,126);case LATTICE_RESONANCE->new Color(164,122,220);case ECHO_STATIC->new Color(166,164,188);case NULL_FRONT->new Color(140,168,180);};}

}

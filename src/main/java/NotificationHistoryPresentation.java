/*
 * Runs a modal notification-history panel: a frozen copy of the history is shown as a scrollable
 * list on the left, and the selected entry's full text is shown on the right. open takes the
 * snapshot and picks the starting row. key, press and wheel then move the selection and two
 * separate pixel offsets, one for the list and one for the detail article, and draw paints from
 * that state. The list, article and button rectangles are rebuilt from bounds on every call, so
 * they follow fit. details produces a text form of any entry list without touching panel state.
 */
import dev.branolio.ui.UiTheme;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.util.List;

final class NotificationHistoryPresentation {
    /**
     * The snapshot starts empty, so draw and selectedDetails work before the first open.
     */
    private boolean open; private List<ContextualNotificationService.HistoryEntry> snapshot=List.of();
    /**
     * selected indexes snapshot, scroll is the list's pixel offset, and detailScroll is the
     * article's. The starting bounds have the largest size fit allows.
     */
    private int selected,scroll,detailScroll; private Rectangle bounds=new Rectangle(130,170,1340,600);
    /**
     * The inspect button ends at width-130 and close starts at width-116, which leaves a 14-pixel
     * gap between them at the top right.
     */
    boolean visible(){return open;} Rectangle inspect(){return new Rectangle(bounds.x+bounds.width-252,bounds.y+18,122,34);}
    /**
     * The button is still drawn when the snapshot is empty, but it reports no hit then.
     */
    boolean inspectAt(int x,int y){return !snapshot.isEmpty()&&inspect().contains(x,y);}
    /**
     * A blank title falls back to the localised category name, which matches the article heading
     * in draw. The result is the heading, a blank line and then the message.
     */
    String selectedDetails(){if(snapshot.isEmpty())return Text.t("notification.history.empty");ContextualNotificationService.HistoryEntry item=snapshot.get(selected);return(item.title().isBlank()?Text.t("notification.category."+item.category().name()):item.title())+"\n\n"+item.message();}
    /**
     * Copies the list so later changes to the caller's history cannot shift rows while the panel
     * is open; the clicked notice's row is selected (the newest when it is not in the list) and
     * scrolled into view.
     */
    void open(List<ContextualNotificationService.HistoryEntry> values,ContextualNotificationService.Notice clicked){snapshot=List.copyOf(values);detailScroll=0;open=true;selected=Math.max(0,snapshot.indexOf(new ContextualNotificationService.HistoryEntry(clicked.category(),clicked.title(),clicked.message())));scroll=Math.max(0,(selected+1)*rowHeight()-list().height);}
    /** Centres the panel in the interface area, at most 1340 by 600 and 40 pixels clear of each edge. */
    void fit(int width,int height){int w=Math.min(1340,width-80),h=Math.min(600,height-80);bounds=new Rectangle((width-w)/2,(height-h)/2,w,h);}
    /**
     * The list sits 78 pixels below the top, under the header and buttons. Its height of
     * height-102 leaves a 24-pixel bottom margin.
     */
    private Rectangle list(){return new Rectangle(bounds.x+18,bounds.y+78,380,bounds.height-102);}
    /**
     * The article starts 16 pixels right of the 380-wide list (18+380+16=414). Its width of
     * width-432 leaves the same 18-pixel margin on the right.
     */
    private Rectangle article(){return new Rectangle(bounds.x+414,bounds.y+78,bounds.width-432,bounds.height-102);}
    /**
     * rowHeight is at least 70 and grows with the strong body font, so a 20-point font gives 80.
     * Rows are drawn 8 pixels shorter than this pitch, which leaves a gap between them.
     */
    private Rectangle close(){return new Rectangle(bounds.x+bounds.width-116,bounds.y+18,94,34);} private int rowHeight(){return Math.max(70,UiTheme.BODY_STRONG.getSize()*3+20);}
    /**
     * Up/Down keep selected within 0..size-1 and reset the article scroll. They then clamp scroll
     * so the whole row is in view. With 70-pixel rows, a 498-pixel list and row 9, scroll must lie
     * in 202..630. Page keys move the article by 180 pixels.
     */
    void key(int key){if(key==KeyEvent.VK_ESCAPE){open=false;return;}if(key==KeyEvent.VK_UP||key==KeyEvent.VK_DOWN){selected=Math.clamp(selected+(key==KeyEvent.VK_UP?-1:1),0,Math.max(0,snapshot.size()-1));detailScroll=0;scroll=Math.clamp(scroll,Math.max(0,(selected+1)*rowHeight()-list().height),selected*rowHeight());}if(key==KeyEvent.VK_PAGE_DOWN||key==KeyEvent.VK_PAGE_UP)scrollDetail(key==KeyEvent.VK_PAGE_DOWN?180:-180);}
    /**
     * Close is tested first. The clicked row is found in content coordinates by adding scroll, and
     * clicks below the last row leave the selection unchanged. Inspect clicks are not handled
     * here; they are read through inspectAt.
     */
    void press(int x,int y){if(close().contains(x,y)){open=false;return;}if(list().contains(x,y)){int row=(y-list().y+scroll)/rowHeight();if(row<snapshot.size()){selected=row;detailScroll=0;}}}
    /**
     * Each wheel notch moves 48 pixels. The list stops when its last row reaches the viewport
     * bottom. A wheel anywhere outside the list scrolls the article.
     */
    void wheel(int x,int y,int rotation){if(list().contains(x,y))scroll=Math.clamp(scroll+rotation*48,0,Math.max(0,snapshot.size()*rowHeight()-list().height));else scrollDetail(rotation*48);}
    /**
     * The article's upper limit comes from FieldGuideRenderer.maxScroll for the current article
     * rectangle and the message. With an empty snapshot the offset is left unchanged.
     */
    private void scrollDetail(int delta){if(!snapshot.isEmpty())detailScroll=Math.clamp(detailScroll+delta,0,FieldGuideRenderer.maxScroll(article(),snapshot.get(selected).message()));}
    /**
     * Drawing uses a copy of g that is disposed in finally, so the clip, font and colour changes
     * do not reach the caller. Rows outside the list viewport are skipped, and the clip is
     * restored before the article is drawn. The selected row gets a stronger fill (alpha 65
     * against 18) and a border in the accent colour.
     */
    void draw(Graphics2D g,Color secondary){Graphics2D g2=(Graphics2D)g.create();try{g2.setColor(new Color(0,0,0,205));g2.fillRect(0,0,1600,900);PanelRenderer.drawSoftInfoCard(g2,bounds.x,bounds.y,bounds.width,bounds.height,secondary);g2.setFont(UiTheme.HEADING);g2.setColor(UiTheme.TEXT_PRIMARY);g2.drawString(Text.t("notification.history.title"),bounds.x+22,bounds.y+38);g2.setFont(UiTheme.CAPTION);g2.setColor(UiTheme.TEXT_SECONDARY);g2.drawString(Text.t("notification.history.scope"),bounds.x+22,bounds.y+61);Rectangle inspectButton=inspect();g2.drawRoundRect(inspectButton.x,inspectButton.y,inspectButton.width,inspectButton.height,8,8);g2.drawString(Text.t("notification.history.inspect"),inspectButton.x+12,inspectButton.y+23);Rectangle closeButton=close();g2.drawRoundRect(closeButton.x,closeButton.y,closeButton.width,closeButton.height,8,8);g2.drawString(Text.t("workspace.action.close"),closeButton.x+12,closeButton.y+23);Rectangle viewport=list();Shape app=g2.getClip();g2.clip(viewport);for(int index=0;index<snapshot.size();index++){ContextualNotificationService.HistoryEntry item=snapshot.get(index);Rectangle row=new Rectangle(viewport.x,viewport.y+index*rowHeight()-scroll,viewport.width-8,rowHeight()-8);if(!row.intersects(viewport))continue;g2.setColor(UiTheme.withAlpha(secondary,index==selected?65:18));g2.fillRoundRect(row.x,row.y,row.width,row.height,10,10);g2.setColor(index==selected?secondary:UiTheme.BORDER_SUBTLE);g2.drawRoundRect(row.x,row.y,row.width-1,row.height-1,10,10);g2.setFont(UiTheme.CAPTION);g2.setColor(secondary);g2.drawString(Text.t("notification.category."+item.category().name()),row.x+12,row.y+23);g2.setFont(UiTheme.BODY_STRONG);g2.setColor(UiTheme.TEXT_PRIMARY);g2.drawString(PresentationSupport.fitText(g2,item.title().isBlank()?item.message():item.title(),row.width-24),row.x+12,row.y+49);}g2.setClip(app);if(!snapshot.isEmpty()){ContextualNotificationService.HistoryEntry item=snapshot.get(selected);FieldGuideRenderer.article(g2,article(),item.title().isBlank()?Text.t("notification.category."+item.category().name()):item.title(),Text.t("notification.category."+item.category().name()),item.message(),secondary,detailScroll,null,(ignored,node,title,indent,lineWidth)->title);}else{g2.setColor(UiTheme.TEXT_PRIMARY);g2.drawString(Text.t("notification.history.empty"),viewport.x+16,viewport.y+40);}}finally{g2.dispose();}}
    static String details(List<ContextualNotificationService.HistoryEntry>entries){StringBuilder builder=new StringBuilder(Text.t("notification.history.title")).append("\n").append(Text.t("notification.history.scope"));if(entries.isEmpty())return builder.append("\n\n").append(Text.t("notification.history.empty")).toString();for(ContextualNotificationService.HistoryEntry entry:entries)builder.append("\n@divider|").append(Text.t("notification.category."+entry.category().name())).append(entry.title().isBlank()?"":"\n"+entry.title()).append("\n").append(entry.message());return builder.toString();}
}

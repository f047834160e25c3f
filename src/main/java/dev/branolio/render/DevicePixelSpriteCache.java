/*
 * Draws sprites through Batch objects that snapshot the target's transform. When that transform
 * has positive scale and no shear, each image is prescaled to its rounded device-pixel size and
 * blitted through an identity-transform copy with nearest-neighbor interpolation. Prescaled images
 * are keyed by source, device size and interpolation in a pixel-bounded main cache. With probation
 * on, new builds first land in a smaller tier and move to the main one when used again. Other
 * transforms and oversized draws fall back to ordinary scaled drawing, and counters on each path
 * feed profilerText.
 */
package dev.branolio.render;

import dev.branolio.cache.BoundedCache;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiFunction;

/**
 * Scales sprite samples to the final device pixels once, then keeps them in a
 * memory-bounded cache.  Each draw snaps its logical destination to one
 * device-pixel rectangle so adjacent sprites share edges and no accumulated
 * rounding gap can appear.
 */
public final class DevicePixelSpriteCache {
    private final long pixelBudget;
    private final BoundedCache<Key,BufferedImage> images;
    private final BoundedCache<Key,BufferedImage> probation;
    /**
     * Per-source set of device sizes already built, used only to classify misses; weak keys let
     * discarded sources drop out.
     */
    private final WeakHashMap<BufferedImage,Set<Long>> history=new WeakHashMap<>();
    private final BiFunction<Integer,Integer,BufferedImage> imageFactory;
    private long hits, builds, builtPixels, evictions, oversized;
    private long newSources, sizeVariants, rebuilds, promotions, batches;
    /** SHARED_EDGES sizes each draw from its rounded device edges;
     *  STABLE_EXTENT sizes it from the scaled logical extent. */
    public enum Sizing { SHARED_EDGES, STABLE_EXTENT }
    private final Sizing sizing;
    private long edgeRoundAvoided;
    /** Whether scaling uses the target's interpolation hint instead of bilinear. */
    private boolean inheritInterpolation;

    /**
     * Interpolation is part of the key, so one source scaled to the same size under different
     * hints builds separate images.
     */
    private record Key(BufferedImage source,int width,int height,Object filter){}

    public String profilerText(){return "hit/build/evict/oversize="+hits+"/"+builds+"/"+evictions+"/"+oversized+" builtPx="+builtPixels+" retainedPx="+(images.pixels()+(probation==null?0:probation.pixels()))+" batches="+batches+" missNew/size/rebuild="+newSources+"/"+sizeVariants+"/"+rebuilds+" promoted="+promotions+" sizing="+sizing+" edgeRoundAvoided="+edgeRoundAvoided;}

    public final class Batch implements AutoCloseable {
        private final Graphics2D target,blit;
        private final AffineTransform transform;
        private final boolean aligned;

        private Batch(Graphics2D d){
            target=d;
            transform=d.getTransform();
            // Only positive-scale, shear-free transforms map logical rectangles to device
            // rectangles by a per-axis scale and offset, which the edge rounding relies on;
            // anything else keeps drawing through the target.
            aligned=transform.getShearX()==0.0&&transform.getShearY()==0.0&&transform.getScaleX()>0.0&&transform.getScaleY()>0.0;
            blit=(Graphics2D)d.create();
            batches++;
            if(aligned){
                Shape clip=d.getClip();
                // The copy draws in raw device pixels, so the clip is carried into device space: a
                // rectangle by the same scale and offset, other shapes by the full transform.
                blit.setTransform(new AffineTransform());
                if(clip instanceof Rectangle2D rect){
                blit.setClip(new Rectangle2D.Double(
                        rect.getX()*transform.getScaleX()+transform.getTranslateX(),
                        rect.getY()*transform.getScaleY()+transform.getTranslateY(),
                        rect.getWidth()*transform.getScaleX(),rect.getHeight()*transform.getScaleY()));
                } else {
                    blit.setClip(clip==null?null:transform.createTransformedShape(clip));
                }
                blit.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            }
        }

        public void draw(BufferedImage source,int x,int y,int w,int h){drawPrepared(this,source,x,y,w,h);}
        public void drawWithComposite(BufferedImage source,int x,int y,int w,int h,Composite composite){
            // The composite is set on both graphics, since an aligned draw too large for the cache
            // still goes through the target, and both are restored even if drawing throws.
            Composite old=target.getComposite(),oldBlit=blit.getComposite();target.setComposite(composite);blit.setComposite(composite);
            try{draw(source,x,y,w,h);}finally{target.setComposite(old);blit.setComposite(oldBlit);}
        }
        /** Rectangle primitives follow the same acquired snapshot but do not
         *  affect the image-cache accounting that the profiler reports. */
        public void fillRect(Color color,int x,int y,int w,int h){
            blit.setColor(color);
            if(!aligned){blit.fillRect(x,y,w,h);return;}
            // Both edges are rounded instead of the width, so neighbours share a device edge: at
            // scale 1.5, x=1 w=1 fills 2 to 3 and x=2 starts at 3.
            int x0=(int)Math.round(x*transform.getScaleX()+transform.getTranslateX());
            int y0=(int)Math.round(y*transform.getScaleY()+transform.getTranslateY());
            int x1=(int)Math.round(((double)x+w)*transform.getScaleX()+transform.getTranslateX());
            int y1=(int)Math.round(((double)y+h)*transform.getScaleY()+transform.getTranslateY());
            blit.fillRect(x0,y0,x1-x0,y1-y0);
        }
        @Override public void close(){blit.dispose();}
    }

    public Batch begin(Graphics2D d){return new Batch(d);}

    public void clear(){images.clear();if(probation!=null)probation.clear();history.clear();}
    public void forget(BufferedImage source){
        // Removes every cached size of the source from both tiers, matching by identity, and
        // flushes each removed image; matching keys are gathered into a list before removal.
        for(Key key:images.keySet().stream().filter(k->k.source==source).toList())images.remove(key).flush();
        if(probation!=null)for(Key key:probation.keySet().stream().filter(k->k.source==source).toList())probation.remove(key).flush();
        history.remove(source);
    }

    public DevicePixelSpriteCache(String name,long pixelBudget,
            BiFunction<Integer,Integer,BufferedImage> imageFactory,boolean probation,Sizing sizing,
            boolean inheritInterpolation){this(name,pixelBudget,imageFactory,probation,sizing);this.inheritInterpolation=inheritInterpolation;}
    public DevicePixelSpriteCache(String name,long pixelBudget,
            BiFunction<Integer,Integer,BufferedImage> imageFactory){this(name,pixelBudget,imageFactory,false);}
    public DevicePixelSpriteCache(String name,long pixelBudget,
            BiFunction<Integer,Integer,BufferedImage> imageFactory,boolean probation){this(name,pixelBudget,imageFactory,probation,Sizing.SHARED_EDGES);}

    public DevicePixelSpriteCache(String name,long pixelBudget,
            BiFunction<Integer,Integer,BufferedImage> imageFactory,boolean probation,Sizing sizing){
        this.pixelBudget=pixelBudget;this.sizing=Objects.requireNonNull(sizing);
        this.imageFactory=imageFactory;
        // With probation the main tier gets the budget minus a quarter, so the tiers sum to the
        // full budget: 1,000,000 pixels splits into 750,000 and 250,000, with entry caps of 256
        // and 64.
        images=new BoundedCache<>(name,256,probation?pixelBudget-pixelBudget/4:pixelBudget);
        this.probation=probation?new BoundedCache<>(name+"Probation",64,pixelBudget/4):null;
    }

    public void draw(Graphics2D target,BufferedImage source,int x,int y,int width,int height) {
        try (Batch batch=begin(target)){batch.draw(source,x,y,width,height);}
    }

    private void drawPrepared(Batch batch,BufferedImage source,int x,int y,int width,int height) {
        Graphics2D target=batch.target;
        AffineTransform transform=batch.transform;
        if(!batch.aligned){
            target.drawImage(source,x,y,width,height,null);
            return;
        }

        // Both device edges are rounded, as in fillRect, so sprites placed side by side meet
        // without a gap or overlap.
        int x0=(int)Math.round(x*transform.getScaleX()+transform.getTranslateX());
        int y0=(int)Math.round(y*transform.getScaleY()+transform.getTranslateY());
        int x1=(int)Math.round(((double)x+width)*transform.getScaleX()+transform.getTranslateX());
        int y1=(int)Math.round(((double)y+height)*transform.getScaleY()+transform.getTranslateY());
        int targetWidth=x1-x0,targetHeight=y1-y0;
        if(sizing==Sizing.STABLE_EXTENT){
            // Under a fractional device translation the shared-edge extent
            // (x1-x0) may change by a pixel depending on where an object
            // sits.  Stable extents make every draw of the same logical size
            // resample identically.
            int stableWidth=(int)Math.round(width*transform.getScaleX());
            int stableHeight=(int)Math.round(height*transform.getScaleY());
            // Counts draws where the stable size differed from the edge-derived one; the image is
            // still placed at x0, just with the stable size.
            if(targetWidth!=stableWidth||targetHeight!=stableHeight)edgeRoundAvoided++;
            targetWidth=stableWidth;targetHeight=stableHeight;
        }
        // Rectangles that collapse to zero or negative device size draw nothing.
        if(targetWidth<=0||targetHeight<=0)return;
        // An entry larger than its tier would otherwise displace
        // everything and then evict itself immediately.
        if((long)targetWidth*targetHeight>(probation==null?pixelBudget:pixelBudget/4)){
            // The limit is the tier that new builds enter, either the whole budget or the
            // probation quarter; such draws are scaled through the target on every call.
            oversized++;target.drawImage(source,x,y,width,height,null);return;
        }

        BufferedImage image=source;
        // A source already at its device size is blitted as is, without a cache entry.
        if(targetWidth!=source.getWidth()||targetHeight!=source.getHeight()){
            Object interpolation=inheritInterpolation
                ?target.getRenderingHint(RenderingHints.KEY_INTERPOLATION)
                :RenderingHints.VALUE_INTERPOLATION_BILINEAR;
            if(interpolation==null)interpolation=RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
            Key key=new Key(source,targetWidth,targetHeight,interpolation);
            image=images.get(key);
            // A probation hit moves the image to the main tier. An eviction is counted when the
            // size after put falls short: 256 entries before and 256 after means one was evicted.
            if(image==null&&probation!=null&&(image=probation.remove(key))!=null){
                int before=images.size();images.put(key,image);evictions+=Math.max(0,before+1-images.size());promotions++;
            }
            if(image==null){
                recordMiss(source,targetWidth,targetHeight);
                builds++;builtPixels+=(long)targetWidth*targetHeight;
                // The factory supplies the device-size buffer, and the source is scaled into it
                // once with the chosen interpolation.
                image=imageFactory.apply(targetWidth,targetHeight);
                Graphics2D buffer=image.createGraphics();
                try{
                    buffer.setRenderingHint(RenderingHints.KEY_INTERPOLATION,interpolation);
                    buffer.drawImage(source,0,0,targetWidth,targetHeight,null);
                }finally{buffer.dispose();}
                // Fresh builds go to probation when it exists, so a sprite drawn only once never
                // displaces main-tier entries.
                BoundedCache<Key,BufferedImage> destination=probation==null?images:probation;
                int before=destination.size();destination.put(key,image);
                evictions+=Math.max(0,before+1-destination.size());
            } else hits++;
        }
        // The cached image already has device size, so it is drawn unscaled at the rounded device
        // origin.
        batch.blit.drawImage(image,x0,y0,null);
    }

    /**
     * Sorts a miss into a new source, a rebuild of a size built before and since evicted, or a new
     * size of a known source.
     */
    private void recordMiss(BufferedImage source,int width,int height){
        Set<Long>sizes=history.get(source);
        // Width goes in the high 32 bits and height in the low ones, so 64 by 32 packs as (64 <<
        // 32) | 32.
        long size=(long)width<<32|height&0xffffffffL;
        if(sizes==null){
            newSources++;
            // At 256 tracked sources the whole history is dropped before adding a new one, so miss
            // classification starts over.
            if(history.size()>=256)history.clear();
            sizes=new HashSet<>();history.put(source,sizes);
        } else if(sizes.contains(size))rebuilds++;
        else sizeVariants++;
        // A source requesting many sizes is scaled dynamically; keep only a
        // short working set of its sizes.
        if(sizes.size()>=8&&!sizes.contains(size))sizes.clear();
        sizes.add(size);
    }
}

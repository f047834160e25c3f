/*
 * Copies a raster one image pixel per device pixel at a rounded device position, bypassing the
 * transform's scaling when it is axis-aligned with positive scale. Otherwise it draws normally at
 * the rounded logical position.
 */
package dev.branolio.render;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/** Raw raster blits snapped to device pixels and drawn with
 *  nearest-neighbor interpolation. */
public final class DeviceRasterCopy {
    private DeviceRasterCopy(){}
    private static boolean aligned(AffineTransform t){return t.getShearX()==0&&t.getShearY()==0&&t.getScaleX()>0&&t.getScaleY()>0;}
    /**
     * Reports 1 for sheared or non-positive scales, matching draw, which then leaves scaling to
     * the transform.
     */
    public static double scaleX(Graphics2D graphics){
        AffineTransform t=graphics.getTransform();
        return aligned(t)?t.getScaleX():1;
    }
    public static double scaleY(Graphics2D graphics){
        AffineTransform t=graphics.getTransform();
        return aligned(t)?t.getScaleY():1;
    }
    public static void draw(Graphics2D graphics,BufferedImage image,double x,double y){
        AffineTransform t=graphics.getTransform();
        if(!aligned(t)){graphics.drawImage(image,(int)Math.round(x),(int)Math.round(y),null);return;}
        Graphics2D copy=(Graphics2D)graphics.create();
        try{
            Shape clip=graphics.getClip();
            copy.setTransform(new AffineTransform());
            // Moves the clip into device space so the identity-transform copy still clips the same
            // region.
            copy.setClip(clip==null?null:t.createTransformedShape(clip));
            copy.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            copy.drawImage(image,(int)Math.round(x*t.getScaleX()+t.getTranslateX()),(int)Math.round(y*t.getScaleY()+t.getTranslateY()),null);
        } finally { copy.dispose(); }
    }
}

package at.fenlebex.ralfmuellerbooklet.ui.components;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.AttributeSet;
import android.view.View;

import at.fenlebex.ralfmuellerbooklet.AppStyles;
import at.fenlebex.ralfmuellerbooklet.v2014.R;

/**
 * Draws a downsampled, blurred copy of blurredView with an overlay color. fallbackColor is drawn
 * when RenderScript or the buffers are unavailable, or below API 11.
 */
public class BlurringView extends View {

    private Bitmap inputBitmap;
    private Canvas canvas;
    private ScriptIntrinsicBlur blurScript;
    private Allocation inputAllocation;
    private Allocation outputAllocation;

    private RenderScript renderScript;
    private Bitmap outputBitmap;
    private int overlayColor;
    private int fallbackColor;
    private View blurredView;
    private float downsampleFactor;
    private boolean needsResize;
    private int lastWidth;
    private int lastHeight;
    private int blurRadius;

    public BlurringView(Context context) {
        this(context, null);
    }

    public BlurringView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final Resources resources = getResources();

        /* Defaults, used if the attributes are not set in the XML */
        final int defaultBlurRadius = resources.getInteger(R.integer.default_blur_radius);
        final int defaultDownsampleFactor = resources.getInteger(R.integer.default_downsample_factor);
        final int defaultOverlayColor = resources.getColor(R.color.default_overlay_color);

        // Initialize RenderScript outside of Edit Mode! Editor doesn't like this.
        if (!isInEditMode()) {
            initRenderScript(context);
        }

        // Link Java to the tunable attributes in the XML
        final TypedArray a = context.obtainStyledAttributes(attrs, AppStyles.Styleable.PxBlurringView);

        // RenderScript parameters, outside of Edit Mode only
        if (!isInEditMode()) {
            // Attribute indices must match the positions in
            // AppStyles.Styleable.PxBlurringView.
            setBlurRadius(a.getInt(0, defaultBlurRadius));
            // A factor of 0 or less, from XML or the resource default, throws during construction.
            setDownsampleFactor(a.getFloat(1, defaultDownsampleFactor));
        }

        //Always init overlay color (fallback)
        setOverlayColor(a.getColor(2, defaultOverlayColor));
        a.recycle();
    }


    private void initRenderScript(Context context) {
        try {
            renderScript = RenderScript.create(context);
            blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        } catch (RSRuntimeException _RENDERSCRIPT_RUNTIME_CONTEXT) {
            // RenderScript not available; the fallback color is drawn instead.
        }
    }

    /**
     * Allocates the buffers
     */
    protected boolean prepareBuffers() {
        boolean result = false; // don't do blur if false
        if (renderScript!=null) {
            final int width = blurredView.getWidth();
            final int height = blurredView.getHeight();

            if (canvas == null || needsResize || lastWidth != width || lastHeight != height) {
                needsResize = false;
                lastWidth = width;
                lastHeight = height;
                // Example: width 1080 with factor 8 gives 135, rounded to 136. A size already
                // divisible by four still grows: 136 becomes 140, and 0 becomes 4.
                int scaledWidth = Math.round(width / downsampleFactor);
                int scaledHeight = Math.round(height / downsampleFactor);

                // Ensure that width and height are (a) greater than zero and (b) a multiple of four
                scaledWidth = scaledWidth - scaledWidth % 4 + 4;
                scaledHeight = scaledHeight - scaledHeight % 4 + 4;

                // Bitmaps are reused when the size is unchanged. The canvas and allocations are
                // rebuilt anyway.
                if (outputBitmap == null || outputBitmap.getWidth() != scaledWidth || outputBitmap.getHeight() != scaledHeight) {
                    inputBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
                    if (inputBitmap == null) {
                        return result;
                    }
                    outputBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
                    if (outputBitmap == null) {
                        return result;
                    }
                }

                canvas = new Canvas(inputBitmap);
                // The blurred view draws in its full-size coordinates into the smaller bitmap.
                canvas.scale(1 / downsampleFactor, 1 / downsampleFactor);

                inputAllocation = Allocation.createFromBitmap(renderScript, inputBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
                outputAllocation = Allocation.createTyped(renderScript, inputAllocation.getType());
            }
            result = true;
        }
        return result;
    }


    /**
     * Blur the inputBitmap to the outputBitmap
     */
    protected void blur() {
        if (blurScript != null) {
            inputAllocation.copyFrom(inputBitmap);
            blurScript.setInput(inputAllocation);
            blurScript.forEach(outputAllocation);
            outputAllocation.copyTo(outputBitmap);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode() && renderScript == null) {
            // Attached again after a detach: a new context, with new buffers on the next draw.
            initRenderScript(getContext());
            setBlurRadius(blurRadius);
            needsResize = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!isInEditMode() && renderScript != null) {
            // The view got removed. Release memory!
            renderScript.destroy();
            renderScript = null;
            blurScript = null;
        }
    }

    /**
     * Don't draw the view itself, draw the blurred bitmap of the blurred view
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draw nothing in Edit Mode!
        if (blurredView == null || isInEditMode()) {
            return;
        }

        // getX and getY need API 11.
        if (prepareBuffers() && Build.VERSION.SDK_INT >= 11) {

            // Start from the background color of the blurred view
            if (blurredView.getBackground() != null && blurredView.getBackground() instanceof ColorDrawable) {
                // Erasing first removes the previous frame. A plain color background is used as
                // the base.
                inputBitmap.eraseColor(((ColorDrawable) blurredView.getBackground()).getColor());
            } else {
                inputBitmap.eraseColor(0); // transparent
            }
            blurredView.draw(this.canvas);
            blur();
            // scale the output buffer back to the ratio of this view so it draws in the correct spot
            canvas.save();
            // getX and getY are relative to each view's parent, so this offset is right when both
            // views share a parent.
            canvas.translate(blurredView.getX() - getX(), blurredView.getY() - getY());
            // Scales the small bitmap back up, e.g. 136px at factor 8 covers 1088px.
            canvas.scale(downsampleFactor, downsampleFactor);
            canvas.drawBitmap(outputBitmap, 0, 0, null);
            canvas.restore();
            // draw the overlay
            canvas.drawColor(overlayColor);
        } else {
            // No blurring possible: draw the fallback color instead
            canvas.drawColor(fallbackColor);
        }
    }

    /**
     * Set the blur radius
     *
     * @param radius
     */
    public void setBlurRadius(int radius) {
        blurRadius = radius;
        // Without a script the radius is only kept for a later script.
        if (blurScript!=null)
            blurScript.setRadius(radius);
    }

    /**
     * Set a reference to the view to be blurred.
     *
     * @param view
     */
    public void setBlurredView(View view) {
        blurredView = view;
    }

    /**
     * How much to scale the view before blurring. More = faster but pixelated.
     *
     * @param factor
     */
    public void setDownsampleFactor(float factor) {
        if (factor <= 0) {
            throw new IllegalArgumentException("Downsample factor must be greater than 0.");
        }

        if (downsampleFactor != factor) {
            downsampleFactor = factor;
            // Only marks the buffers. They are rebuilt on the next draw.
            needsResize = true; // may be costly so defer til later
        }
    }

    /**
     * Optional color to draw over the view after blurring, good for tinting.
     *
     * @param color
     */
    public void setOverlayColor(int color) {
        overlayColor = color;
        // The fallback is always white at alpha 230, whatever color is passed.
        fallbackColor = Color.argb(230, 255, 255, 255);
    }
}

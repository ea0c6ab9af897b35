/*
 * Job holder whose meaning depends on the constructor used. applyTint and applyAttributes cast
 * target to ImageView and request to TintSpec. execute casts target to PipelineStage and request
 * to Request. Calling a method that does not match how the object was built fails with
 * ClassCastException.
 */
package app.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import compat.CompatHelper;
import imagecompat.ImageTint;
import jobs.Job;
import pipeline.Dispatcher;
import pipeline.PipelineStage;
import requests.Request;
import styleables.Styleable;
import viewcompat.AttributeSaver;
import viewcompat.CompatImpl;
import viewcompat.CompatRegistry;
import widget.DrawableTinter;
import widget.DrawableUtil;
import widget.TintSpec;

public final class TintedImageTarget implements Job {
    public final Object target;
    public Object request;
    public int position;

    public TintedImageTarget(PipelineStage target, Request request, int position) {
        this.target = target;
        this.request = request;
        this.position = position;
    }

    public TintedImageTarget(int position, String target, byte[] request) {
        this.position = position;
        this.target = target;
        this.request = request;
    }

    /**
     * request stays null here, so applyTint only fixes the drawable until a TintSpec is assigned
     * to the public field.
     */
    public TintedImageTarget(ImageView target) {
        this.position = 0;
        this.target = target;
    }

    public void applyTint() {
        ImageView imageView = (ImageView) this.target;
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            DrawableUtil.fixDrawable(drawable);
        }

        // Tinting needs both a drawable and a TintSpec. It uses the view's current drawable state,
        // so pressed or checked states select their colours.
        if (drawable != null) {
            TintSpec tint = (TintSpec) this.request;
            if (tint != null) {
                DrawableTinter.tint(drawable, tint, imageView.getDrawableState());
            }
        }

    }

    // Reads the image attributes of the given style and applies source, tint list and tint mode.
    public void applyAttributes(int styleAttr) {
        ImageView imageView = (ImageView) target;
        Context context = imageView.getContext();
        int[] attrs = Styleable.imageViewAttrs;
        // The styled attributes must be recycled exactly once. Each exit below, whether normal or
        // by a thrown exception, calls recycleAttributes once.
        MultiPurposeHelper styled = MultiPurposeHelper.obtain(context, null, attrs, styleAttr);
        Context viewContext = imageView.getContext();
        CompatImpl compat = CompatRegistry.instance;
        AttributeSaver.save(imageView, viewContext, attrs, null, (TypedArray) styled.secondary, styleAttr, 0);

        Drawable drawable;
        try {
            drawable = imageView.getDrawable();
        } catch (Throwable t) {
            styled.recycleAttributes();
            throw t;
        }

        TypedArray array = (TypedArray) styled.secondary;

        try {
            if (drawable == null) {
                // Index 1 of the attribute array is read as a resource id, with -1 meaning none
                // was set. It is used only when the view has no drawable yet, so an existing image
                // is never replaced.
                int resourceId = array.getResourceId(1, -1);
                if (resourceId != -1) {
                    drawable = CompatHelper.loadDrawable(imageView.getContext(), resourceId);
                    if (drawable != null) {
                        imageView.setImageDrawable(drawable);
                    }
                }
            }

            if (drawable != null) {
                DrawableUtil.fixDrawable(drawable);
            }

            // hasValue guards indexes 2 and 3, so a style that sets neither the tint list nor the
            // tint mode leaves the view's current tint untouched.
            if (array.hasValue(2)) {
                ImageTint.setTintList(imageView, styled.getColorStateList(2));
            }

            if (array.hasValue(3)) {
                // The raw enum int is converted with -1 as the default, and null is passed as the
                // fallback mode.
                ImageTint.setTintMode(imageView, DrawableUtil.parseTintMode(array.getInt(3, -1), null));
            }
        } catch (Throwable t) {
            styled.recycleAttributes();
            throw t;
        }

        styled.recycleAttributes();
    }

    // Hands the request on to the next position of the stage's dispatcher.
    @Override
    public Object execute() {
        // Moves the request one step forward. For example, a job created at position 2 dispatches
        // the request to position 3 of the stage's dispatcher.
        PipelineStage outer = (PipelineStage) this.target;
        Dispatcher dispatcher = outer.dispatcher;
        int next = this.position + 1;
        dispatcher.dispatch((Request) this.request, next, false);
        return null;
    }
}

/*
 * Lazily created singleton that loads an image URL into an ImageView through Glide, with an
 * optional placeholder.
 */
package com.dalsaria.flames.ui.util;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;

public class GlideUtil {

    private static GlideUtil instance;

    private GlideUtil() {
    }

    public static synchronized GlideUtil getInstance() {
        // The method is synchronized, so concurrent first calls create only one instance.
        if (instance == null) {
            instance = new GlideUtil();
        }
        return instance;
    }

    /**
     * @param placeholder a drawable resource, or -1 for none
     */
    public void glideLoad(Context context, String url, ImageView imageView, int placeholder) {
        DrawableRequestBuilder<String> request = Glide.with(context).load(url);
        // Any value other than -1 is passed to Glide as a drawable resource id.
        if (placeholder != -1) {
            request = request.placeholder(placeholder);
        }
        request.into(imageView);
    }
}

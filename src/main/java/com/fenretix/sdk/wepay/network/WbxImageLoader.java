package com.fenretix.sdk.wepay.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;

/**
 * Loads remote images (bank logos) into image views. The placeholder shows until the image
 * arrives, and stays when loading fails; a view reused for another url ignores the late answer.
 */
public class WbxImageLoader {

    private final RequestQueue mRequestQueue;

    public WbxImageLoader(Context context) {
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public void load(ImageView imageView, String url, @DrawableRes int placeholder) {
        imageView.setImageResource(placeholder);
        imageView.setTag(url);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        ImageRequest request = new ImageRequest(url, bitmap -> {
            if (url.equals(imageView.getTag())) {
                imageView.setImageBitmap(bitmap);
            }
        }, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888, error -> {
        });
        request.setTag(this);
        mRequestQueue.add(request);
    }

    /**
     * Drops every pending load of this loader.
     */
    public void cancel() {
        mRequestQueue.cancelAll(this);
    }
}

/*
 * Loads an image address into an ImageView with Glide, cropped to a circle; a null view does
 * nothing.
 */
package com.selvinex.word.utils.baserecycler

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

object GlideUtils {

    fun loadCircleImage(imageView: ImageView?, url: String?) {
        imageView ?: return
        Glide.with(imageView).load(url).apply(RequestOptions.circleCropTransform()).into(imageView)
    }
}

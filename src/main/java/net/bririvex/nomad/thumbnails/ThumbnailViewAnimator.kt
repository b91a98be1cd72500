/*
 * Swaps an ImageView's image with a short cross-fade: the old content fades out, the new bitmap is
 * set when that ends, and the view then fades back in with FIT_CENTER scaling.
 */
@file:JvmName("ThumbnailViewAnimator")

package net.bririvex.nomad.thumbnails

import android.content.Context
import android.graphics.Bitmap
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView

import java.lang.ref.WeakReference

fun animateView(imageView: ImageView, bitmap: Bitmap, context: WeakReference<Context>) {
    // Each half lasts 200 ms, so a full swap takes about 400 ms.
    val animationDuration = 200L
    val fadeOut = AnimationUtils.loadAnimation(context.get(), android.R.anim.fade_out)
    fadeOut.duration = animationDuration
    val fadeIn = AnimationUtils.loadAnimation(context.get(), android.R.anim.fade_in)
    fadeIn.duration = animationDuration
    fadeOut.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationRepeat(animation: Animation) {}

        override fun onAnimationEnd(animation: Animation) {
            // If the bitmap was recycled during the fade-out, it is not set and no fade-in starts.
            if (bitmap.isRecycled) {
                return
            }
            imageView.setImageBitmap(bitmap)
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            imageView.startAnimation(fadeIn)
        }

        override fun onAnimationStart(animation: Animation) {}
    })
    imageView.startAnimation(fadeOut)
}

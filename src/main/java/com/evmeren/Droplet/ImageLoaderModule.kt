package com.evmeren.Droplet

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideExtension
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.annotation.GlideOption
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.request.RequestOptions
import com.firebase.ui.storage.images.FirebaseImageLoader
import com.google.firebase.storage.StorageReference
import java.io.InputStream

/**
 * The app's Glide module: Glide's compiler generates ImageLoader from it, and it lets Glide load
 * images straight from storage references.
 */
@GlideModule(glideName = "ImageLoader")
class ImageLoaderModule : AppGlideModule() {
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        registry.append(StorageReference::class.java, InputStream::class.java, FirebaseImageLoader.Factory())
    }
}

/**
 * The app's own image options for ImageLoader requests.
 */
@GlideExtension
class ImageOptionsExtension private constructor() {
    companion object {
        /**
         * Avatars are shown as circles.
         */
        @GlideOption
        @JvmStatic
        fun applyImageOptions(options: RequestOptions) {
            options.circleCrop()
        }
    }
}

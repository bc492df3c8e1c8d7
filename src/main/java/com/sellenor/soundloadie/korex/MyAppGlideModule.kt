/*
 * An empty app-level Glide module, whose annotation lets Glide's processor generate the app's
 * Glide API.
 */
package com.sellenor.soundloadie.korex

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class MyAppGlideModule : AppGlideModule() {}

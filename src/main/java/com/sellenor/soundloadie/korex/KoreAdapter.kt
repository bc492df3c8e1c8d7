/*
 * Empty subclass of EasyAdapter that passes its layout, item count and binder through unchanged.
 */
package com.sellenor.soundloadie.korex

import androidx.annotation.LayoutRes
import com.shprot.easy.adapter.EasyAdapter
import com.shprot.easy.adapter.EasyViewHolder

/**
 * The binder defaults to a lambda that does nothing.
 */
class KoreAdapter(
    @LayoutRes itemLayoutRes: Int,
    itemCount: Int, binder: (EasyViewHolder) -> Unit = {}
) : EasyAdapter(itemLayoutRes, itemCount, binder) {

}

package com.zalroria.remoteunlock

import android.app.Activity
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat

/**
 * Sets the toolbar's title view in R.font.orbitron; call it after the title is set.
 */
fun applyOrbitronToToolbar(activity: Activity, toolbar: Toolbar) {
    val font = ResourcesCompat.getFont(activity, R.font.orbitron)
    for (index in 0 until toolbar.childCount) {
        (toolbar.getChildAt(index) as? TextView)?.takeIf { it.text == toolbar.title }?.typeface = font
    }
}

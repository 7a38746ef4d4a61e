/*
 * Inflates a layout resource with this ViewGroup as parent, not attached by default.
 */
package com.meldetra.livetracker.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

fun ViewGroup.inflate(layoutRes: Int, attachToRoot: Boolean = false): View {
    return LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)
}

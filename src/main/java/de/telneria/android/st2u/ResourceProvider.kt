/*
 * Wraps the context so handlers can look up string resources by id.
 */
package de.telneria.android.st2u

import android.content.Context

class ResourceProvider(private val context: Context) {
    fun getString(id: Int): String = context.getString(id)
}

/*
 * Pairs a URL with a flag that says whether it may be edited.
 */
package com.mirenex.wlock.ui.parent

data class Viewer(val url: String, val editable: Boolean)

/*
 * Maps a list index to the key computed for the item at that index.
 */
package com.mirenex.wlock.ui.child

class ChildHomeItemKey(
  val key: (Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}

package com.mirenex.wlock.ui.child

/**
 * Default lambda for list items: yields null for every item.
 */
@Suppress("UNUSED_PARAMETER")
object ChildHomeNoContentType : (Any?) -> Any? {
  /**
   * The argument is ignored, hence the unused-parameter suppression.
   */
  override fun invoke(item: Any?): Any? = null
}

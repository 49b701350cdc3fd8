/*
 * Three filter choices: no sign filter, credit only, or debit only.
 */
package com.mirenex.wlock.ui.parent

enum class MinutesSignFilter {
    ALL,
    CREDIT,
    DEBIT,
}

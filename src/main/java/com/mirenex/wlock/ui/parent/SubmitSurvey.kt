/*
 * Sends the survey selections on the IO dispatcher and discards both the result and any exception.
 */
package com.mirenex.wlock.ui.parent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@JvmInline
private value class SubmitSurvey(private val selections: List<String>) { suspend operator fun invoke() { runCatching { withContext(Dispatchers.IO) { SubmitSurveyRequest(selections)() } } } }

/*
 * Records the parent feature survey as done, along with its selections, through one user-setting
 * update on the shared API client.
 */
package com.mirenex.wlock.ui.parent

import com.mirenex.wlock.network.NetworkClient

@JvmInline
internal value class SubmitSurveyRequest(private val selections: List<String>) { suspend operator fun invoke() =
    NetworkClient.api.updateUserSetting(mapOf(
            "key" to "parent_feature_survey_v1",
            "value" to mapOf("done" to true, "selections" to selections),
        )) }

/*
 * Fetches one user setting by a fixed key through the shared API client, returning a nullable map.
 */
package com.mirenex.wlock.ui.parent

import com.mirenex.wlock.network.NetworkClient

suspend fun loadParentFeatureSurvey(): Map<String, Any?>? =
    NetworkClient.api.getUserSetting("parent_feature_survey_v1")

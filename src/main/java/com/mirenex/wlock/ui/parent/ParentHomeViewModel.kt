/*
 * Holds the parent home screen's state in one StateFlow and fills it from the server through
 * NetworkClient.api. Every server call runs through launchApi, which turns a failure into a toast
 * or, for background prefetching, into nothing. refresh loads the children, then both request
 * lists, then the selected child's safety and screen time. Selecting another child clears that
 * child's data and loads it again. Screen time is cached per date in overviewUsage, and answers
 * for a child who is no longer selected are dropped inside the state update.
 */
package com.mirenex.wlock.ui.parent

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mirenex.wlock.network.NetworkClient
import com.mirenex.wlock.network.models.ApproveRequestBody
import com.mirenex.wlock.network.models.ParentApprovalRequest
import com.mirenex.wlock.network.models.ParentChildItem
import com.mirenex.wlock.network.models.SafetyShot
import com.mirenex.wlock.network.models.ScreenTimeDay
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Состояние главного экрана родителя. [overviewUsage] — экранное время выбранного ребёнка по
 * дням, уже загруженным для обзора.
 */
data class ParentHomeUiState(
    val children: List<ParentChildItem> = emptyList(),
    val selectedIndex: Int = 0,
    val toast: String? = null,
    val whitelistRequests: List<ParentApprovalRequest> = emptyList(),
    val lessonProctorRequests: List<ParentApprovalRequest> = emptyList(),
    val safetyLatest: SafetyShot? = null,
    val safetyDangerCount: Int = 0,
    val trackPeriod: TrackPeriod = TrackPeriod.Today,
    val overviewDate: LocalDate = LocalDate.now(),
    val overviewUsage: Map<LocalDate, ScreenTimeDay> = emptyMap(),
)

/**
 * Главный экран родителя: дети, их запросы (whitelist и проверка урока), безопасность и
 * экранное время выбранного ребёнка. Ошибки сервера показываются через [ParentHomeUiState.toast].
 */
class ParentHomeViewModel : ViewModel() {
    /**
     * Every change goes through update with copy, so launches running at the same time each apply
     * their change to the latest state and none overwrites another.
     */
    private val _state = MutableStateFlow(ParentHomeUiState())
    val state: StateFlow<ParentHomeUiState> = _state.asStateFlow()

    /**
     * Read from NetworkClient on every use rather than kept in a field.
     */
    private val api get() = NetworkClient.api

    /**
     * Takes a state so that update lambdas can check the state they are about to replace. Returns
     * null when there are no children or the index is out of range.
     */
    private fun selectedDeviceId(s: ParentHomeUiState = _state.value): String? =
        s.children.getOrNull(s.selectedIndex)?.deviceId

    /** Runs [block] in the view model scope; a failure becomes a toast, or nothing when [errorText] is null. */
    private fun launchApi(errorText: String?, block: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                // Rethrown so that cancelling viewModelScope ends the work quietly instead of
                // showing a toast.
                throw e
            } catch (e: Exception) {
                // The toast joins the given text and the exception message, as "Не удалось
                // обновить: <message>".
                if (errorText != null) _state.update { it.copy(toast = "$errorText: ${e.message}") }
            }
        }
    }

    fun refresh() {
        // One block covers every step, so the first failure stops the remaining loads and shows a
        // single toast.
        launchApi("Не удалось обновить") {
            val children = api.getParentChildren()
            _state.update {
                it.copy(
                    children = children,
                    selectedIndex = it.selectedIndex.coerceIn(0, maxOf(children.size - 1, 0)),
                    overviewUsage = emptyMap(),
                )
            }
            val whitelist = api.getParentRequests(WHITELIST)
            val proctor = api.getParentRequests(LESSON_PROCTOR)
            _state.update { it.copy(whitelistRequests = whitelist, lessonProctorRequests = proctor) }
            // Runs in the same launch after the lists, so it sees the corrected selectedIndex.
            loadSelectedChild()
        }
    }

    fun selectChild(index: Int) {
        // An out-of-range index is ignored without a toast.
        if (index !in _state.value.children.indices) return
        _state.update {
            // The previous child's data is cleared before loading, so it is not shown while the
            // new child's answers are on the way.
            it.copy(selectedIndex = index, safetyLatest = null, safetyDangerCount = 0, overviewUsage = emptyMap())
        }
        launchApi("Не удалось загрузить данные ребёнка") { loadSelectedChild() }
    }

    fun consumeToast() {
        _state.update { it.copy(toast = null) }
    }

    /**
     * Suspends and returns a failure as a Result rather than a toast. The pair is the token, then
     * the minutes, matching the arguments approveWhitelistRequest takes.
     */
    suspend fun fetchWhitelistApproveChallenge(requestId: Int): Result<Pair<String, Int>> =
        fetchChallenge(WHITELIST, requestId)

    fun approveWhitelistRequest(requestId: Int, token: String, minutes: Int) =
        approve(WHITELIST, requestId, token, minutes)

    fun dismissWhitelistRequest(requestId: Int) = dismiss(WHITELIST, requestId)

    suspend fun fetchLessonProctorApproveChallenge(requestId: Int): Result<Pair<String, Int>> =
        fetchChallenge(LESSON_PROCTOR, requestId)

    fun approveLessonProctorRequest(requestId: Int, token: String, minutes: Int) =
        approve(LESSON_PROCTOR, requestId, token, minutes)

    fun dismissLessonProctorRequest(requestId: Int) = dismiss(LESSON_PROCTOR, requestId)

    fun ackSafetyDangerAndRefresh() {
        // The device id is taken before the launch, so the acknowledgement goes to the child who
        // was selected at the tap.
        val did = selectedDeviceId() ?: return
        launchApi("Не удалось отметить") {
            api.ackSafetyDanger(did)
            loadSafety(did)
        }
    }

    fun refreshSafetyLatest() {
        val did = selectedDeviceId() ?: return
        launchApi("Не удалось обновить безопасность") { loadSafety(did) }
    }

    /** Период трека; карта трека строится экраном по нему. */
    fun setTrackPeriod(period: TrackPeriod) {
        _state.update { it.copy(trackPeriod = period) }
    }

    fun setOverviewScreenTimeDate(date: LocalDate) {
        _state.update { it.copy(overviewDate = date) }
        // The date changes even with no child selected; only the load is skipped.
        val did = selectedDeviceId() ?: return
        // A date already in overviewUsage is not reloaded. A date whose load is still running is
        // not in the map yet, so a repeated call starts a second load.
        if (date !in _state.value.overviewUsage) {
            launchApi("Не удалось загрузить экранное время") { loadUsage(did, date) }
        }
    }

    fun shiftOverviewScreenTimeByDays(days: Int) {
        // Negative days move back. The new date goes through the same cache check and load as a
        // direct set.
        setOverviewScreenTimeDate(_state.value.overviewDate.plusDays(days.toLong()))
    }

    /** Loads the days before and after the shown one (not future ones) quietly, for the carousel. */
    fun prefetchOverviewUsageAroundCurrent() {
        val s = _state.value
        val did = selectedDeviceId(s) ?: return
        // With today shown, only yesterday is loaded, because tomorrow is after today. With a date
        // three days back shown, both neighbours are loaded unless they are already cached.
        val today = LocalDate.now()
        listOf(s.overviewDate.minusDays(1), s.overviewDate.plusDays(1))
            .filter { !it.isAfter(today) && it !in s.overviewUsage }
            .forEach { day -> launchApi(null) { loadUsage(did, day) } }
    }

    private suspend fun fetchChallenge(kind: String, requestId: Int): Result<Pair<String, Int>> =
        runCatching { api.getParentRequestChallenge(kind, requestId).let { it.token to it.minutes } }

    private fun approve(kind: String, requestId: Int, token: String, minutes: Int) {
        launchApi("Не удалось одобрить") {
            api.approveParentRequest(kind, requestId, ApproveRequestBody(token, minutes))
            // The request leaves the local list only after the server has accepted it. On failure
            // the list stays as it was and the error toast is shown.
            removeRequest(kind, requestId, "Одобрено: $minutes мин.")
        }
    }

    private fun dismiss(kind: String, requestId: Int) {
        launchApi("Не удалось отклонить") {
            api.dismissParentRequest(kind, requestId)
            removeRequest(kind, requestId, "Запрос отклонён")
        }
    }

    private fun removeRequest(kind: String, requestId: Int, toast: String) {
        _state.update {
            // Any kind other than WHITELIST is treated as a lesson-proctor request.
            if (kind == WHITELIST) {
                it.copy(whitelistRequests = it.whitelistRequests.filterNot { r -> r.id == requestId }, toast = toast)
            } else {
                it.copy(lessonProctorRequests = it.lessonProctorRequests.filterNot { r -> r.id == requestId }, toast = toast)
            }
        }
    }

    private suspend fun loadSelectedChild() {
        val did = selectedDeviceId() ?: return
        loadSafety(did)
        // Loads only the date currently shown. Its neighbours come from
        // prefetchOverviewUsageAroundCurrent.
        loadUsage(did, _state.value.overviewDate)
    }

    // Answers that arrive after another child was selected are dropped.
    private suspend fun loadSafety(did: String) {
        val r = api.getSafetyLatest(did)
        _state.update {
            if (selectedDeviceId(it) != did) it else it.copy(safetyLatest = r.latest, safetyDangerCount = r.dangerCount)
        }
    }

    private suspend fun loadUsage(did: String, date: LocalDate) {
        // LocalDate.toString gives the ISO form yyyy-MM-dd.
        val day = api.getScreenTimeDay(did, date.toString())
        _state.update {
            // Adds one day to the map, replacing any entry for the same date.
            if (selectedDeviceId(it) != did) it else it.copy(overviewUsage = it.overviewUsage + (date to day))
        }
    }

    private companion object {
        /**
         * Each constant is passed as the kind on every request call and also picks the list in
         * removeRequest.
         */
        const val WHITELIST = "whitelist-requests"
        const val LESSON_PROCTOR = "lesson-proctor-requests"
    }
}

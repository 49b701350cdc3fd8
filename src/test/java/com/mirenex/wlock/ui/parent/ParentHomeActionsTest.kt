package com.mirenex.wlock.ui.parent

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.mirenex.wlock.AppStandInTest
import com.mirenex.wlock.security.ParentAppLockStore
import com.mirenex.wlock.awaitMain
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The parent home actions on [ParentHomeViewModel] against the stand-in, behind [ParentPinGate]. */
@RunWith(RobolectricTestRunner::class)
class ParentHomeActionsTest : AppStandInTest() {

    /**
     * JUnit creates the class anew per test, so view model state does not carry over.
     */
    private val vm = ParentHomeViewModel()
    private val asked = mutableListOf<Pair<String, () -> Unit>>()
    /**
     * The PIN callback records the label and action instead of prompting, so a test can check what
     * was asked and run it later.
     */
    private val gate by lazy { ParentPinGate(ParentAppLockStore(app)) { what, action -> asked += what to action } }
    private val today = LocalDate.now()
    private var whitelist = 0
    private var proctor = 0

    private fun state() = vm.state.value

    /** Runs the main looper (the view model's dispatcher) until the view model's jobs have all ended. */
    private fun awaitJobs() = awaitMain("view model jobs") { vm.viewModelScope.coroutineContext.job.children.none() }

    @Before fun seed() {
        s.user("kid2", "kid2-pass", "child")
        s.links += "parent" to "kid2"
        s.device("d1").child = "kid"
        s.device("d2").child = "kid2"
        // Both requests and the danger shot are on d1; d2 has only a safe shot with a known URL.
        whitelist = s.addRequest("whitelist-requests", "d1", "YouTube", 30).id
        proctor = s.addRequest("lesson-proctor-requests", "d1", "Урок 3", 15).id
        s.addShot("d1", danger = true)
        s.addShot("d2", danger = false, shotUrl = "/shots/2.jpg")
        // d1 has 25 minutes today; d2 only 40 minutes yesterday, so its today total is 0.
        s.screenTime["d1"] = mutableMapOf(today.toString() to listOf(Triple("com.game", "Игра", 25)))
        s.screenTime["d2"] = mutableMapOf(today.minusDays(1).toString() to listOf(Triple("com.read", "Книги", 40)))
        login("parent", "parent-pass")
        // With the PIN off the gate runs the refresh at once; filled overview usage shows it has
        // finished.
        gate.runIfAuthed("Обновить", RefreshAction(vm))
        awaitMain("refresh") { state().overviewUsage.isNotEmpty() }
    }

    @Test
    fun pinOffRunsRefreshAndApprovalsAndDismissalsThatTheServerApplies() = runBlocking {
        assertEquals(listOf("d1", "d2"), state().children.map { it.deviceId })
        assertEquals(listOf("YouTube", "Урок 3"), (state().whitelistRequests + state().lessonProctorRequests).map { it.title })
        assertEquals(1, state().safetyDangerCount)
        assertEquals(25, state().overviewUsage[today]!!.totalMinutes)

        // The challenge returns a token and the minutes asked for; approval may grant fewer, here
        // 20 of 30.
        val (token, minutes) = FetchWhitelistApproveChallengeAction(vm)(whitelist).getOrThrow()
        assertEquals(30, minutes)
        gate.runIfAuthed("Одобрить") { ApproveWhitelistRequestAction(vm)(whitelist, token, 20) }
        awaitMain("approved") { state().toast != null }
        assertEquals("Одобрено: 20 мин.", state().toast)
        assertTrue(state().whitelistRequests.isEmpty())
        val until = stand { device("d1").until!! }
        // 19 or 20 whole minutes, since toMinutes truncates and time passes after the approval.
        assertTrue(Duration.between(Instant.now(), until).toMinutes() in 19L..20L)
        // Clearing the toast makes the next awaitMain wait for a new one.
        ConsumeToastAction(vm)()

        // A made-up token is rejected with HTTP 403, shown in the toast, and the request stays
        // listed.
        gate.runIfAuthed("Одобрить") { ApproveLessonProctorRequestAction(vm)(proctor, "bad-token", 15) }
        awaitMain("refused") { state().toast != null }
        assertTrue(state().toast!!, state().toast!!.startsWith("Не удалось одобрить: HTTP 403"))
        assertEquals(1, state().lessonProctorRequests.size)
        ConsumeToastAction(vm)()
        val t2 = FetchLessonProctorApproveChallengeAction(vm)(proctor).getOrThrow().first
        // Approving with a real token credits 15 minutes to the balance; afterwards the request
        // can no longer be challenged.
        ApproveLessonProctorRequestAction(vm)(proctor, t2, 15)
        awaitMain("balance") { stand { device("d1").balance } == 15 }
        assertTrue(FetchLessonProctorApproveChallengeAction(vm)(proctor).isFailure)

        val later = s.addRequest("whitelist-requests", "d1", "Карты", 10).id
        val quiz = s.addRequest("lesson-proctor-requests", "d1", "Урок 4", 10).id
        RefreshAction(vm)()
        awaitMain("new requests") { state().whitelistRequests.size == 1 && state().lessonProctorRequests.size == 1 }
        DismissWhitelistRequestAction(vm)(later)
        DismissLessonProctorRequestAction(vm)(quiz)
        awaitMain("dismissed") { state().whitelistRequests.isEmpty() && state().lessonProctorRequests.isEmpty() }
        assertEquals("Запрос отклонён", state().toast)
        assertEquals(listOf("dismissed", "dismissed"), stand { requests.filter { it.id == later || it.id == quiz }.map { it.status } })
    }

    @Test
    fun childSelectionSafetyTrackAndOverviewDaysLoadForTheSelectedChild() {
        // An out-of-range index is ignored and the selection stays at 0.
        SelectChildAction(vm)(5)
        assertEquals(0, state().selectedIndex)
        SelectChildAction(vm)(1)
        awaitMain("child 2") { state().safetyLatest != null && today in state().overviewUsage }
        assertEquals("/shots/2.jpg", state().safetyLatest!!.shotUrl)
        assertEquals(0, state().overviewUsage[today]!!.totalMinutes)
        ShiftOverviewScreenTimeByDaysAction(vm)(-1)
        awaitMain("yesterday") { today.minusDays(1) in state().overviewUsage }
        assertEquals(40, state().overviewUsage[today.minusDays(1)]!!.totalMinutes)
        // Prefetch around the shown day (yesterday) loads the day before.
        PrefetchOverviewUsageAroundCurrentAction(vm)()
        awaitMain("day before") { today.minusDays(2) in state().overviewUsage }
        // Back on today both neighbours are known or in the future: no fetch.
        SetOverviewScreenTimeDateAction(vm)(today)
        PrefetchOverviewUsageAroundCurrentAction(vm)()
        awaitJobs()
        // Exactly three fetches for d2, in order, without repeats and none for a future day.
        val days = calls("GET /api/parent/children/d2/screen-time").map { it.path.substringAfter("date=") }
        assertEquals(listOf(today, today.minusDays(1), today.minusDays(2)).map { it.toString() }, days)

        SelectChildAction(vm)(0)
        awaitMain("child 1") { state().safetyDangerCount == 1 }
        // Acknowledging marks all of d1's shots checked on the server and clears the count on
        // refresh.
        AckSafetyDangerAndRefreshAction(vm)()
        awaitMain("acknowledged") { state().safetyDangerCount == 0 }
        assertTrue(stand { device("d1").safety.all { it.checked } })
        s.addShot("d1", danger = true, shotUrl = "/shots/new.jpg")
        RefreshSafetyLatestAction(vm)()
        awaitMain("new shot") { state().safetyDangerCount == 1 }
        assertEquals("/shots/new.jpg", state().safetyLatest!!.shotUrl)
    }

    @Test
    fun pinOnHandsTheActionToTheRequestInsteadOfRunningIt() {
        // Turns the PIN on in the app lock's own preferences file, after seed already used the
        // gate with it off.
        app.getSharedPreferences("wlock_parent_app_lock", Context.MODE_PRIVATE).edit().putBoolean("pin_enabled", true).commit()
        assertTrue(asked.isEmpty())
        gate.runIfAuthed("Отклонить") { DismissWhitelistRequestAction(vm)(whitelist) }
        awaitJobs()
        // The gate prefixes the label with "PIN: " and hands the action over unrun, so the request
        // is still pending.
        assertEquals(listOf("PIN: Отклонить"), asked.map { it.first })
        assertEquals("pending", stand { requests.first { it.id == whitelist }.status })
        // Running the stored action later performs the dismissal.
        asked.single().second()
        awaitMain("dismissed after PIN") { state().whitelistRequests.isEmpty() }
        assertEquals("dismissed", stand { requests.first { it.id == whitelist }.status })
    }
}

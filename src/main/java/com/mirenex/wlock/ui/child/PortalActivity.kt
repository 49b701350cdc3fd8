/*
 * Draws the child's state from the local cache and offers the child's actions: spending
 * accumulated minutes, pausing a bonus, redeeming an unlock PIN, logging out, and switching to or
 * back from a parent's login. Each action runs on the IO dispatcher, shows its result text as a
 * toast and then redraws through show(). On resume the screen draws the cached state at once,
 * requests a status report and draws again when that report ends. show() also picks the visible
 * parent or child controls from the stored mode and from whether a child-session backup exists.
 */
package com.mirenex.wlock.ui.child

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.mirenex.wlock.WLockApplication
import com.mirenex.wlock.cache.CacheService
import com.mirenex.wlock.databinding.ActivityPortalBinding
import com.mirenex.wlock.debug.WlockClientEventLog
import com.mirenex.wlock.prefs.WlockPrefs
import com.mirenex.wlock.service.DeviceMonitorService
import com.mirenex.wlock.session.ChildSessionRestore
import com.mirenex.wlock.session.SessionSync
import com.mirenex.wlock.sync.PauseBonusSync
import com.mirenex.wlock.sync.UnlockPinSync
import com.mirenex.wlock.sync.UseAccumulatedSync
import com.mirenex.wlock.ui.auth.AuthActivity
import com.mirenex.wlock.ui.auth.logoutToAuth
import com.mirenex.wlock.ui.parent.ParentHomeActivity
import com.mirenex.wlock.util.DeviceId
import java.time.Instant
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Портал ребёнка: состояние из кэша ([buildChildUiState]), накопленное время, пауза бонуса и PIN разблокировки.
 * В режиме родителя (вход родителя на устройстве ребёнка) строки ребёнка скрыты.
 */
class PortalActivity : AppCompatActivity() {

    private lateinit var b: ActivityPortalBinding
    /**
     * Created on first use, once the activity has a context.
     */
    private val cache by lazy { CacheService(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityPortalBinding.inflate(layoutInflater)
        setContentView(b.root)
        // Screens this app does not hold.
        listOf(b.portalChildShortcutsSection, b.portalParentInvitesButton, b.portalParanoidSeedsButton, b.portalAdminButton)
            .forEach { it.visibility = View.GONE }
        b.portalLockInfoNoCacheText.text = "Нет данных с сервера: нужен хотя бы один успешный опрос."
        // The debug section is always shown on this screen.
        b.portalDebugSection.visibility = View.VISIBLE
        b.portalUseAccumulatedBtn.setOnClickListener {
            // Input that is not a number becomes 0 minutes and is passed on unchanged.
            ask("Сколько минут использовать?", InputType.TYPE_CLASS_NUMBER) { text ->
                runAndShow { UseAccumulatedSync.runUseAccumulated(this, deviceId(), cache, text.trim().toIntOrNull() ?: 0).text() }
            }
        }
        b.portalPauseBonusBtn.setOnClickListener { runAndShow { PauseBonusSync.runPauseBonusUnlock(this, deviceId(), cache).text() } }
        b.portalUnlockPinBtn.setOnClickListener {
            // The code is passed to the redeem call untrimmed.
            ask("Код разблокировки", InputType.TYPE_CLASS_NUMBER) { code ->
                runAndShow { UnlockPinSync.runRedeemUnlockPin(this, deviceId(), cache, code).text() }
            }
        }
        b.portalLogoutButton.setOnClickListener {
            b.portalLogoutButton.isEnabled = false
            lifecycleScope.launch { logoutToAuth() }
        }
        b.portalParentLoginButton.setOnClickListener {
            // The child's session is backed up before the parent logs in, so exit-parent-mode can
            // restore it later.
            ChildSessionRestore.backupBeforeParentLogin(this)
            // The extra makes the login screen show its form even though a session is stored.
            startActivity(Intent(this, AuthActivity::class.java).putExtra(AuthActivity.EXTRA_PARENT_LOGIN, true))
        }
        // Restores the backed-up child session, then redraws.
        b.portalExitParentModeButton.setOnClickListener { ChildSessionRestore.restoreChildSession(this) { show() } }
        b.portalNativeParentButton.setOnClickListener { startActivity(Intent(this, ParentHomeActivity::class.java)) }
        b.portalDebugCopyAllButton.setOnClickListener {
            getSystemService(ClipboardManager::class.java)
                ?.setPrimaryClip(ClipData.newPlainText("debug", WlockClientEventLog.formatAppendix()))
        }
        b.portalDebugClearButton.setOnClickListener {
            // Clears the event log and redraws so the debug text shows the empty log.
            WlockClientEventLog.clear()
            show()
        }
    }

    override fun onResume() {
        super.onResume()
        show()
        // The report runs in the application scope, so leaving the screen does not stop it; only
        // the wait below is tied to this activity and is dropped when the activity is destroyed.
        val report = DeviceMonitorService.requestImmediateStatusReport(this)
        lifecycleScope.launch {
            // join returns when the report finishes, fails or is cancelled, so the second draw
            // happens in each of those cases.
            report.join()
            show()
        }
    }

    override fun onRestart() {
        super.onRestart()
        // onRestart runs only on return from the stopped state, so a fresh launch does not sync
        // the session here.
        lifecycleScope.launch { withContext(Dispatchers.IO) { SessionSync.runOnce(application as WLockApplication) } }
    }

    /**
     * Looked up again on each action rather than stored.
     */
    private fun deviceId() = DeviceId.forServer(this)

    /** Runs one of the child's calls off the main thread, shows its result text, then the new state. */
    private fun runAndShow(call: suspend () -> String) {
        lifecycleScope.launch {
            // The call runs off the main thread; the toast and redraw follow on the main thread
            // after it returns.
            val text = withContext(Dispatchers.IO) { call() }
            Toast.makeText(this@PortalActivity, text, Toast.LENGTH_LONG).show()
            show()
        }
    }

    /**
     * onOk receives the raw text only on OK; Cancel closes the dialog without calling it.
     */
    private fun ask(title: String, inputType: Int, onOk: (String) -> Unit) {
        val input = EditText(this).also { it.inputType = inputType }
        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(input)
            .setPositiveButton("OK") { _, _ -> onOk(input.text.toString()) }
            .setNegativeButton("Отмена", null)
            .show()
    }

    /**
     * Reads the whole state again on each call, so it can be called after any change.
     */
    private fun show() {
        val s = buildChildUiState(this, cache)
        val prefs = getSharedPreferences(WlockPrefs.NAME, MODE_PRIVATE)
        // Parent mode hides the child's lock info and the parent-login button, and shows the
        // button to the native parent screen.
        val parentMode = prefs.getString(WlockPrefs.USER_MODE, null) == WlockPrefs.MODE_PARENT
        // Times are formatted in the state's zone, which need not be the device's zone.
        val time = DateTimeFormatter.ofPattern("HH:mm").withZone(s.zone)
        b.portalSubtitleText.text = s.loggedUsername.orEmpty()
        // Zero or less means no successful contact has been recorded yet.
        b.portalServerConnectionText.text = if (s.lastServerContactMs > 0) {
            "Связь с сервером: ${time.format(Instant.ofEpochMilli(s.lastServerContactMs))}"
        } else {
            "Связь с сервером: ещё не было успешного обмена"
        }
        b.portalLockInfoSection.visibility = if (parentMode) View.GONE else View.VISIBLE
        b.portalParentLoginButton.visibility = if (parentMode) View.GONE else View.VISIBLE
        b.portalNativeParentButton.visibility = if (parentMode) View.VISIBLE else View.GONE
        // Exit-parent-mode is offered only while a child-session backup exists.
        b.portalExitParentModeButton.visibility = if (ChildSessionRestore.hasBackup(this)) View.VISIBLE else View.GONE

        val cached = s.cached
        b.portalLockInfoNoCacheText.visibility = if (cached == null) View.VISIBLE else View.GONE
        b.portalUnlockStatusText.text = s.statusLine
        // With no cached state the schedule title is blank.
        b.portalScheduleSectionTitle.text = if (cached == null) "" else "Расписание"
        b.portalScheduleContentText.text = s.scheduleText
        b.portalSleepInfoText.text = s.sleepLine.orEmpty()
        b.portalAccumulatedText.text = "Накоплено: ${s.getAccumulatedMinutes()} мин."
        // The remaining part is added only when the state has a value; 30 used and 15 left reads
        // "Сегодня использовано: 30 мин., осталось на сегодня: 15 мин.".
        b.portalAccumulatedDailyInfoText.text = "Сегодня использовано: ${s.getAccumulatedUsedToday()} мин." +
            (s.dailyRemainingMinutes?.let { ", осталось на сегодня: $it мин." } ?: "")
        // The bonus end is shown only when the state reports an active bonus and an end time is
        // present; otherwise the text is "Бонуса нет".
        b.portalBonusActiveText.text = s.getBonusUntil()?.takeIf { s.hasBonus }
            ?.let { "Бонус активен до ${time.format(it)}" } ?: "Бонуса нет"
        b.portalDebugInfoText.text = WlockClientEventLog.formatAppendix()
    }

    /**
     * This mapper and the two below have no else branch, so each names every result case of its
     * sync type, and a new case needs its own branch here.
     */
    private fun UseAccumulatedSync.RunResult.text() = when (this) {
        UseAccumulatedSync.RunResult.OnlineOk -> "Время активировано"
        is UseAccumulatedSync.RunResult.OfflineOk -> "Нет связи: списано $spent мин., сервер узнает позже"
        is UseAccumulatedSync.RunResult.Failed -> message
    }

    private fun PauseBonusSync.RunResult.text() = when (this) {
        PauseBonusSync.RunResult.OnlineOk -> "Бонус на паузе"
        is PauseBonusSync.RunResult.OfflineOk -> "Нет связи: бонус на паузе, возвращено $creditedFullMinutes мин."
        is PauseBonusSync.RunResult.Failed -> message
    }

    private fun UnlockPinSync.RunResult.text() = when (this) {
        UnlockPinSync.RunResult.OnlineOk -> "Код принят"
        UnlockPinSync.RunResult.OfflineOk -> "Нет связи: код принят, сервер узнает позже"
        is UnlockPinSync.RunResult.Failed -> message
    }
}

/*
 * Hosts the parent's Compose home screen: a tab bar for overview, requests, safety and settings, a
 * drawer of service entries, and a confirmation dialog. State comes from the view model's state
 * flow, and changes go through action objects that are built around the view model and invoked at
 * once. Approve, dismiss and danger-acknowledge actions are handed to the PIN gate; when the gate
 * asks for confirmation, it stores a title and an action in pinRequest, which shows the dialog,
 * and that action runs only when the parent confirms. The view model refreshes on each resume, and
 * the session is synced on restart.
 */
package com.mirenex.wlock.ui.parent

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.mirenex.wlock.WLockApplication
import com.mirenex.wlock.network.models.ParentApprovalRequest
import com.mirenex.wlock.security.ParentAppLockStore
import com.mirenex.wlock.session.ChildSessionRestore
import com.mirenex.wlock.session.SessionSync
import com.mirenex.wlock.ui.auth.logoutToAuth
import com.mirenex.wlock.ui.child.PortalActivity
import com.mirenex.wlock.ui.theme.WlockTheme
import com.mirenex.wlock.util.ServerTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Главный экран родителя (Compose): дети, экранное время, запросы, безопасность; службы в боковой панели
 * и на вкладке настроек. Одобрение, отклонение и отметка опасных снимков идут через [ParentPinGate].
 */
class ParentHomeActivity : ComponentActivity() {

    /**
     * The view model outlives configuration changes, so its state survives rotation.
     */
    private val vm: ParentHomeViewModel by viewModels()
    /**
     * Title and action waiting for confirmation; because this is Compose state, setting it shows
     * the dialog and clearing it hides it.
     */
    private var pinRequest by mutableStateOf<Pair<String, () -> Unit>?>(null)
    /**
     * Created on first use; the lambda is how the gate asks for confirmation, by filling
     * pinRequest.
     */
    private val gate by lazy { ParentPinGate(ParentAppLockStore(this)) { text, action -> pinRequest = text to action } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { WlockTheme { ParentHomeScreen() } }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the view model's data each time the screen becomes visible.
        RefreshAction(vm)()
    }

    override fun onRestart() {
        super.onRestart()
        // Runs only on return from the stopped state, with the sync on the IO dispatcher.
        lifecycleScope.launch { withContext(Dispatchers.IO) { SessionSync.runOnce(application as WLockApplication) } }
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun ParentHomeScreen() {
        val state by vm.state.collectAsState()
        val drawerState = rememberDrawerState(DrawerValue.Closed)
        val scope = rememberCoroutineScope()
        // The chosen tab survives recreation and starts on Highlights.
        var tab by rememberSaveable { mutableStateOf(ParentTab.Highlights) }
        // Keyed on the toast text, so it runs when that text changes; consuming it after display
        // resets it, so the same message arriving again later counts as a new change.
        LaunchedEffect(state.toast) {
            state.toast?.let {
                Toast.makeText(this@ParentHomeActivity, it, Toast.LENGTH_SHORT).show()
                ConsumeToastAction(vm)()
            }
        }
        // Confirm clears the request before running the action, while dismiss and tapping outside
        // only clear it.
        pinRequest?.let { (title, action) ->
            AlertDialog(
                onDismissRequest = { pinRequest = null },
                title = { Text(title) },
                confirmButton = { TextButton({ pinRequest = null; action() }) { Text("Подтвердить") } },
                dismissButton = { TextButton({ pinRequest = null }) { Text("Отмена") } },
            )
        }
        // Picking a drawer entry starts closing the drawer and then runs the entry's action.
        ModalNavigationDrawer(
            drawerState = drawerState,
            drawerContent = { ModalDrawerSheet { ServiceItems { scope.launch { closeDrawer(drawerState) } } } },
        ) {
            Scaffold(
                topBar = {
                    TopAppBar(
                        title = { Text("WLock") },
                        navigationIcon = {
                            IconButton({ scope.launch { openDrawer(drawerState) } }) { Icon(Icons.Outlined.Menu, "Меню") }
                        },
                    )
                },
                bottomBar = {
                    NavigationBar {
                        ParentTab.entries.forEach { t ->
                            NavigationBarItem(t == tab, { tab = t }, { Icon(t.icon, null) }, label = { Text(t.label) })
                        }
                    }
                },
            ) { padding ->
                Column(Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState())) {
                    // The child chips show on every tab except Settings.
                    if (tab != ParentTab.Settings) Children(state)
                    when (tab) {
                        ParentTab.Highlights -> Overview(state)
                        ParentTab.Controls -> Requests(state)
                        ParentTab.Monitoring -> Safety(state)
                        // The Settings tab reuses the drawer entries with a no-op onPicked, since
                        // there is no drawer to close there.
                        ParentTab.Settings -> ServiceItems {}
                    }
                }
            }
        }
    }

    @Composable
    private fun Children(state: ParentHomeUiState) {
        // With no children, only this message shows and the Row below stays empty.
        if (state.children.isEmpty()) Text("Нет привязанных детей")
        Row {
            // A chip shows the child's name, or the device id when the name is null; tapping it
            // selects by index.
            state.children.forEachIndexed { i, c ->
                FilterChip(i == state.selectedIndex, { SelectChildAction(vm)(i) }, { Text(c.name ?: c.deviceId) })
            }
        }
    }

    @Composable
    private fun Overview(state: ParentHomeUiState) {
        if (state.children.isEmpty()) return
        // With no entry for the selected date yet, the screen shows "Загрузка…" and no app rows.
        val day = state.overviewUsage[state.overviewDate]
        Text("Экранное время за ${state.overviewDate}", style = MaterialTheme.typography.titleMedium)
        Text(day?.let { "Всего: ${it.totalMinutes} мин." } ?: "Загрузка…")
        day?.apps?.forEach { Text("${it.label ?: it.packageName}: ${it.minutes} мин.") }
        Row {
            TextButton({ shiftOverview(-1) }) { Text("← Раньше") }
            TextButton({ shiftOverview(1) }) { Text("Позже →") }
        }
    }

    /**
     * Moves the overview date by the given number of days, negative for earlier, and starts the
     * prefetch only after the date has moved.
     */
    private fun shiftOverview(days: Int) {
        ShiftOverviewScreenTimeByDaysAction(vm)(days)
        PrefetchOverviewUsageAroundCurrentAction(vm)()
    }

    @Composable
    private fun Requests(state: ParentHomeUiState) {
        Text("Запросы приложений", style = MaterialTheme.typography.titleMedium)
        // Approval goes through approve() below, and dismissal through the gate inside
        // RequestRows.
        RequestRows(
            state.whitelistRequests,
            { id -> approve(id, FetchWhitelistApproveChallengeAction(vm), ApproveWhitelistRequestAction(vm)) },
            DismissWhitelistRequestAction(vm),
        )
        Spacer(Modifier.height(16.dp))
        Text("Проверка уроков", style = MaterialTheme.typography.titleMedium)
        RequestRows(
            state.lessonProctorRequests,
            { id -> approve(id, FetchLessonProctorApproveChallengeAction(vm), ApproveLessonProctorRequestAction(vm)) },
            DismissLessonProctorRequestAction(vm),
        )
    }

    @Composable
    private fun RequestRows(requests: List<ParentApprovalRequest>, approve: (Int) -> Unit, dismiss: (Int) -> Unit) {
        if (requests.isEmpty()) Text("Нет запросов")
        // A missing title reads as "Запрос" and missing minutes as 0.
        requests.forEach { r ->
            Text("${r.title ?: "Запрос"}: ${r.minutes ?: 0} мин.")
            Row {
                TextButton({ approve(r.id) }) { Text("Одобрить") }
                // Dismissal runs only through the gate.
                TextButton({ gate.runIfAuthed("Отклонить") { dismiss(r.id) } }) { Text("Отклонить") }
            }
        }
    }

    /** Fetches the request's challenge, then approves it with the challenge's token and minutes. */
    private fun approve(id: Int, fetch: suspend (Int) -> Result<Pair<String, Int>>, approve: (Int, String, Int) -> Unit) =
        gate.runIfAuthed("Одобрить") {
            // The challenge is fetched only after the gate lets the action through. The approval
            // uses the token and minutes from the challenge, not the minutes shown on the request
            // row; a failed fetch shows a toast and approves nothing.
            lifecycleScope.launch {
                fetch(id)
                    .onSuccess { (token, minutes) -> approve(id, token, minutes) }
                    .onFailure {
                        Toast.makeText(this@ParentHomeActivity, "Не удалось одобрить: ${it.message}", Toast.LENGTH_SHORT).show()
                    }
            }
        }

    @Composable
    private fun Safety(state: ParentHomeUiState) {
        if (state.children.isEmpty()) return
        // The snapshot time is parsed and shown in the device's default zone.
        val zone = ZoneId.systemDefault()
        val shot = state.safetyLatest
        Text("Безопасность", style = MaterialTheme.typography.titleMedium)
        Text(
            shot?.let {
                // An unparsable time shows "—", and no snapshot at all shows "Снимков нет".
                val at = ServerTime.parseInstant(it.createdAt, zone)
                "Последний снимок: ${at?.let { t -> DateTimeFormatter.ofPattern("dd.MM HH:mm").withZone(zone).format(t) } ?: "—"}"
            } ?: "Снимков нет",
        )
        Text("Опасных снимков: ${state.safetyDangerCount}")
        Row {
            // Acknowledging danger snapshots goes through the gate; the refresh next to it does
            // not.
            TextButton({ gate.runIfAuthed("Отметить просмотренным", AckSafetyDangerAndRefreshAction(vm)) }) {
                Text("Отметить просмотренным")
            }
            TextButton(RefreshSafetyLatestAction(vm)) { Text("Обновить") }
        }
    }

    /** The service entries that have behaviour here; [onPicked] runs before the entry's own action. */
    @Composable
    private fun ServiceItems(onPicked: () -> Unit) {
        // Return-to-child is listed only while a child-session backup exists.
        listOfNotNull(
            ParentServiceItem.LegacyPortal,
            ParentServiceItem.DebugToast,
            ParentServiceItem.ReturnToChild.takeIf { ChildSessionRestore.hasBackup(this) },
            ParentServiceItem.Logout,
        ).forEach { item ->
            NavigationDrawerItem(
                label = { Text(item.label) },
                selected = false,
                onClick = { onPicked(); serve(item) },
                icon = { Icon(item.icon, null) },
            )
        }
    }

    private fun serve(item: ParentServiceItem) {
        // Entries not named here do nothing.
        when (item) {
            ParentServiceItem.LegacyPortal -> startActivity(Intent(this, PortalActivity::class.java))
            // Sends the test message to the selected child's device; if no child is at the
            // selected index, nothing happens.
            ParentServiceItem.DebugToast -> vm.state.value.let { it.children.getOrNull(it.selectedIndex) }?.let { child ->
                lifecycleScope.launch { sendDebugToast(child.deviceId, "Тестовое сообщение от родителя", this@ParentHomeActivity) }
            }
            // Once the child session is restored, the portal is brought forward with CLEAR_TOP,
            // which removes activities above it, and this screen finishes.
            ParentServiceItem.ReturnToChild -> ChildSessionRestore.restoreChildSession(this) {
                startActivity(Intent(this, PortalActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                finish()
            }
            ParentServiceItem.Logout -> lifecycleScope.launch { logoutToAuth() }
            else -> Unit
        }
    }
}

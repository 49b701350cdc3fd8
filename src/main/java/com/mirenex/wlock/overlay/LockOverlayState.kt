/*
 * Builds the lock-overlay screen state from a server CheckResponse by copying the schedule, sleep
 * and temporary-unlock fields and turning the app policies into whitelist tiles. Policies first
 * pass showOnLockScreenGrid, which relies on includeInLockWhitelist and sumUsageTodayByMode. They
 * are then deduplicated by appPath and given per-mode usage lines, taken from the server map or
 * from formatWhitelistModeUsageLine. All helpers are pure and keep no state between calls.
 */
package com.mirenex.wlock.overlay

import com.mirenex.wlock.network.models.AppPolicy
import com.mirenex.wlock.network.models.CheckResponse

data class LockOverlayState(
    val accumulatedMinutes: Int,
    val tempUnlockUntil: String?,
    val tempUnlockFromAccumulated: Boolean,
    /** PIN-сеанс временной разблокировки (не связан с «минуты становятся разблоком»). */
    val tempUnlockFromPin: Boolean,
    val schedule: List<String>,
    val isSleepTime: Boolean,
    val sleepTimeStart: String?,
    val sleepTimeEnd: String?,
    val description: String?,
    /** Приложения whitelist на блок-оверлее. */
    val whitelistApps: List<WhitelistOverlayApp>,
) {
    companion object {
        /**
         * Использованное время в виде «Xч Yм Zс»; меньше минуты — только секунды.
         */
        private fun fmtUsedVerbose(sec: Int): String {
            // Negative input is clamped to 0. Example: 3725 gives h=1, m=2, r=5, so the result is
            // "1ч 2м 5с".
            val s = sec.coerceAtLeast(0)
            if (s < 60) return "${s}с"
            if (s < 3600) {
                val m = s / 60
                val r = s % 60
                return if (r == 0) "${m}м" else "${m}м ${r}с"
            }
            val h = s / 3600
            val m = (s % 3600) / 60
            val r = s % 60
            return when {
                m == 0 && r == 0 -> "${h}ч"
                r == 0 -> "${h}ч ${m}м"
                else -> "${h}ч ${m}м ${r}с"
            }
        }

        /**
         * Unlike fmtUsedVerbose, this has no seconds-only branch, so 45 gives m=0, r=45 and the
         * result "0м 45с", and 0 gives "0м".
         */
        private fun fmtLimVerbose(sec: Int): String {
            val s = sec.coerceAtLeast(0)
            if (s < 3600) {
                val m = s / 60
                val r = s % 60
                return if (r == 0) "${m}м" else "${m}м ${r}с"
            }
            val h = s / 3600
            val m = (s % 3600) / 60
            val r = s % 60
            return when {
                m == 0 && r == 0 -> "${h}ч"
                r == 0 -> "${h}ч ${m}м"
                else -> "${h}ч ${m}м ${r}с"
            }
        }

        private fun formatWhitelistModeUsageLine(deviceMode: String, p: AppPolicy): String {
            // The rule is compared case-insensitively, and a null rule becomes empty so it falls
            // through to the fallback branches.
            val access = p.ruleAccess?.lowercase().orEmpty()
            val used = p.usedSeconds ?: 0
            val lim = p.limitSeconds
            // Example: limit with used 90 and limit 3600 gives "1м 30с/1ч". A limit rule with null
            // limitSeconds skips this branch and ends up at the "~" fallback.
            if (access == "limit" && lim != null) {
                return "${fmtUsedVerbose(used)}/${fmtLimVerbose(lim)}"
            }
            if (access == "allow") {
                return "${fmtUsedVerbose(used)}/∞"
            }
            if (access == "deny") {
                return "✕"
            }
            // The raw device mode (already defaulted to "unlocked" when blank) must equal
            // "unlocked" exactly for a default rule to show ○; otherwise it shows ….
            if (access == "default" && deviceMode == "unlocked") {
                return "○"
            }
            if (access == "default") {
                return "…"
            }
            // ruleAccess неизвестен, но есть лимит/остаток — считаем как limit
            if (lim != null && p.remainingSeconds != null) {
                return "${fmtUsedVerbose(used)}/${fmtLimVerbose(lim)}"
            }
            // This is the last resort when there is no recognised rule and no limit with a
            // remaining value: only the used time, prefixed with ~.
            return "~${fmtUsedVerbose(used)}"
        }

        /**
         * Whitelist на блок-оверлее: разрешённые приложения, а также с положительным лимитом,
         * если остаток исчерпан или правило — **limit**.
         */
        private fun includeInLockWhitelist(p: AppPolicy): Boolean {
            // Allowed apps are always kept. Others need a positive limit and either a remaining
            // value of exactly 0 or a limit rule, so a null remaining value does not count as
            // exhausted.
            if (p.allowed) {
                return true
            }
            val lim = p.limitSeconds ?: return false
            if (lim <= 0) {
                return false
            }
            if (p.remainingSeconds == 0) {
                return true
            }
            return p.ruleAccess?.lowercase() == "limit"
        }

        /** Время из usage_today с отдельным разбиением по режиму (sleep / locked / unlocked). */
        private fun sumUsageTodayByMode(p: AppPolicy): Int {
            // Only the sleep, locked and unlocked keys are summed, and missing keys are skipped
            // via continue. A null map counts as no usage.
            val m = p.usageTodayByMode ?: return 0
            var s = 0
            for (k in listOf("sleep", "locked", "unlocked")) {
                s += (m[k] ?: continue).toInt()
            }
            return s
        }

        /**
         * Плиточная решётка на блок-экране: явная политика, использование по [usageTodayByMode]
         * или usedSeconds больше 0, либо политика не указана.
         */
        private fun showOnLockScreenGrid(p: AppPolicy): Boolean {
            // The whitelist gate runs first, so usage alone never brings a non-whitelisted app
            // onto the grid.
            if (!includeInLockWhitelist(p)) {
                return false
            }
            if (p.hasExplicitPolicy == true) {
                return true
            }
            if (sumUsageTodayByMode(p) > 0) {
                return true
            }
            if ((p.usedSeconds ?: 0) > 0) {
                return true
            }
            // An explicit false with no usage hides the app, while an unknown (null) flag still
            // shows it.
            if (p.hasExplicitPolicy == null) {
                return true
            }
            return false
        }

        fun fromCheckResponse(state: CheckResponse): LockOverlayState {
            // A blank mode is treated as "unlocked" for both the default-rule symbol and the
            // choice of fallback line.
            val mode = state.deviceMode.ifBlank { "unlocked" }
            return LockOverlayState(
                accumulatedMinutes = state.accumulatedMinutes,
                tempUnlockUntil = state.tempUnlockUntil,
                tempUnlockFromAccumulated = state.tempUnlockFromAccumulated,
                tempUnlockFromPin = state.tempUnlockFromPin == true,
                schedule = state.schedule,
                isSleepTime = state.isSleepTime,
                sleepTimeStart = state.sleepTimeStart,
                sleepTimeEnd = state.sleepTimeEnd,
                description = state.description,
                whitelistApps = state.appsPolicies
                    .asSequence()
                    .filter { showOnLockScreenGrid(it) }
                    .distinctBy { it.appPath }
                    .map { p ->
                        val linesByMode = p.usageLinesByMode
                        // This is computed once per app, but it is only used when the server sent
                        // no per-mode line map.
                        val single = formatWhitelistModeUsageLine(mode, p)
                        val modeLower = mode.lowercase()
                        fun lineFor(modeKey: String): String? {
                            // Blank entries in the map are treated as absent. When the map exists
                            // but lacks a mode, that mode gets null rather than the locally
                            // formatted line.
                            val fromMap = linesByMode?.get(modeKey)?.takeIf { it.isNotBlank() }
                            if (fromMap != null) {
                                return fromMap
                            }
                            // Без карты строк — только текущий режим, не фейковые нули.
                            if (linesByMode == null && modeLower == modeKey) {
                                return single
                            }
                            return null
                        }
                        WhitelistOverlayApp(
                            appPath = p.appPath,
                            displayName = p.displayName,
                            usageLineSleep = lineFor("sleep"),
                            usageLineLocked = lineFor("locked"),
                            usageLineUnlocked = lineFor("unlocked"),
                            allowed = p.allowed,
                        )
                    }
                    .toList(),
            )
        }
    }
}

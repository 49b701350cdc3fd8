/*
 * Renders small Compose pieces under Robolectric and checks what they produce: connection badges
 * built from a last-success time, an epoch time or an ISO string, PNG icons decoded from Base64,
 * the status bar that WlockTheme sets on the window, a tap detector on a box, and the key and
 * content-type functions for the child home list. Each test sets content once, collects results
 * into outer variables from inside composition, and asserts once composition has settled.
 */
package com.mirenex.wlock.ui

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import com.mirenex.wlock.ui.child.ChildHomeItemContentType
import com.mirenex.wlock.ui.child.ChildHomeItemKey
import com.mirenex.wlock.ui.child.ChildHomeNoContentType
import com.mirenex.wlock.ui.common.ConnectionBadge
import com.mirenex.wlock.ui.common.ConnectionBadgeUi
import com.mirenex.wlock.ui.common.rememberConnectionBadgeUiFromEpochMs
import com.mirenex.wlock.ui.common.rememberConnectionBadgeUiFromIsoInstant
import com.mirenex.wlock.ui.common.rememberConnectionBadgeUiFromLastOkMs
import com.mirenex.wlock.ui.parent.detectShotTap
import com.mirenex.wlock.ui.parent.rememberDecodedPngBase64
import com.mirenex.wlock.ui.theme.FlBackgroundDark
import com.mirenex.wlock.ui.theme.FlBackgroundLight
import com.mirenex.wlock.ui.theme.FlOutlineDark
import com.mirenex.wlock.ui.theme.WlockTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class ComposePiecesTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val green = Color(0xFF1B5E20)
    private val orange = Color(0xFFE65100)
    private val red = Color(0xFFB71C1C)

    /**
     * Writes a blank ARGB image of the given size as PNG and Base64-encodes it, so the decoded
     * width and height can be checked against w and h.
     */
    private fun png(w: Int, h: Int) = ByteArrayOutputStream().let {
        ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), "png", it)
        Base64.getEncoder().encodeToString(it.toByteArray())
    }

    @Test
    fun themedBadgeAndDecodedIconShow() {
        val now = 1_700_000_000_000L
        rule.setContent {
            WlockTheme(darkTheme = false) {
                Column {
                    // 3_725_000 ms before now is 3725 s, which the expected text shows as 1 h 2
                    // min 5 s.
                    ConnectionBadge(rememberConnectionBadgeUiFromLastOkMs(now - 3_725_000, now))
                    ConnectionBadge(null)
                    val img = rememberDecodedPngBase64(png(3, 2))
                    Text("icon ${img?.width}x${img?.height}")
                }
            }
        }
        rule.onNodeWithText("Связь: 1ч 2м 5с назад").assertExists()
        rule.onNodeWithText("icon 3x2").assertExists()
        val window = rule.activity.window
        // The light theme paints the status bar with the light background colour and asks for dark
        // icons on it.
        assertEquals(FlBackgroundLight.toArgb(), window.statusBarColor)
        assertTrue(WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars)
    }

    @Test
    fun badgeAgeBandsAndMissingInputs() {
        val now = 1_736_510_400_000L // 2025-01-10T12:00:00Z
        // Cleared at the start of each composition pass, so a recomposition cannot append a second
        // set of results.
        val out = mutableListOf<ConnectionBadgeUi?>()
        var png: List<Boolean> = emptyList()
        rule.setContent {
            WlockTheme(darkTheme = true) {
                out.clear()
                // Ages in ms before now: the expectations show 0 as 1 s, seconds truncated (59_999
                // is 59 s, 300_001 is 5 min), orange from 60_000 through 300_000, red beyond, and
                // a future time (-5_000) as 1 s and green.
                listOf(0L, 59_999L, 60_000L, 61_000L, 300_000L, 300_001L, 86_401_000L, -5_000L)
                    .forEach { out += rememberConnectionBadgeUiFromLastOkMs(now - it, now) }
                // A last-success time of 0 means no successful exchange yet, with the outline
                // colour as its dot.
                out += rememberConnectionBadgeUiFromLastOkMs(0L, now)
                // A time without zone 90 s before now; the expected "1 мин. 30 сек." shows it is
                // read in UTC like now.
                out += rememberConnectionBadgeUiFromIsoInstant("2025-01-10T11:58:30", now)
                // Unparseable text gives the no-data badge; a null epoch uses the fallback text
                // passed in.
                out += rememberConnectionBadgeUiFromIsoInstant("yesterday", now)
                out += rememberConnectionBadgeUiFromEpochMs(null, now, "нет связи")
                out += rememberConnectionBadgeUiFromEpochMs(now - 1_000, now)
                // Empty, blank and non-PNG input all decode to null instead of throwing.
                png = listOf("", " ", "A").map { rememberDecodedPngBase64(it) == null }
            }
        }
        rule.waitForIdle()
        assertEquals(
            listOf("1 сек.", "59 сек.", "1 мин.", "1 мин. 1 сек.", "5 мин.", "5 мин.", "1дн 1с", "1 сек.").map { "Связь: $it назад" } +
                listOf("Связь с сервером: ещё не было успешного обмена", "Связь: 1 мин. 30 сек. назад", "Связь: нет данных", "нет связи", "Связь: 1 сек. назад"),
            out.map { it!!.text },
        )
        // 86_401_000 ms is 86401 s, one day and one second, shown in the short "1дн 1с" form with
        // a red dot.
        assertEquals(listOf(green, green, orange, orange, orange, red, red, green), out.take(8).map { it!!.dotColor })
        assertEquals(listOf(FlOutlineDark, orange, FlOutlineDark, FlOutlineDark, green), out.drop(8).map { it!!.dotColor })
        assertEquals(listOf(true, true, true), png)
        assertEquals(FlBackgroundDark.toArgb(), rule.activity.window.statusBarColor)
    }

    @Test
    fun shotTapAndListKeys() {
        val shot = mutableStateOf<Pair<String, Long>?>(null)
        val items = listOf("a", "b")
        rule.setContent {
            WlockTheme(darkTheme = false) {
                Column {
                    LazyColumn {
                        // Both helpers turn a per-item lambda into a function of the row index,
                        // the shape LazyColumn's items expects.
                        items(items.size, key = ChildHomeItemKey({ "k-$it" }, items), contentType = ChildHomeItemContentType(ChildHomeNoContentType, items)) {
                            Text("row ${items[it]}")
                        }
                    }
                    // The Unit key keeps one detector for the box's lifetime; a tap must write the
                    // URL and id pair into shot.
                    Box(Modifier.size(40.dp).testTag("shot").pointerInput(Unit) { detectShotTap("https://s/1.png", 7L, shot) })
                }
            }
        }
        rule.onNodeWithTag("shot").performClick()
        assertEquals("https://s/1.png" to 7L, shot.value)
        listOf("row a", "row b").forEach { rule.onNodeWithText(it).assertExists() }
        // Index 1 reaches the lambda as item "b", so keys come from the item, not the index.
        assertEquals("k-b", ChildHomeItemKey({ "k-$it" }, items)(1))
        assertEquals("t-b", ChildHomeItemContentType({ "t-$it" }, items)(1))
    }
}

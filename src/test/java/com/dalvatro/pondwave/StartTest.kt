/*
 * Launches MainActivity under Robolectric, checks that the Explore and Community labels are
 * present, and can optionally save a PNG of the whole window to the path given in a system
 * property.
 */
package com.dalvatro.pondwave

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnSoundIdWithTabs() {
        rule.onNodeWithText("Explore").assertExists()
        rule.onNodeWithText("Community").assertExists()
        // The README's start command sets pondwave.screenshot to a PNG path under target/.
        val out = System.getProperty("pondwave.screenshot").orEmpty()
        // A blank value, or one beginning with "$", skips the screenshot.
        if (out.isNotBlank() && !out.startsWith("$")) {
            val root = rule.activity.window.decorView
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(android.graphics.Canvas(bmp))
            // Missing parent directories are created before the PNG is written.
            File(out).apply { parentFile?.mkdirs() }.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}

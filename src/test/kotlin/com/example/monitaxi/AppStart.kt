/*
 * Starts MainActivity through the compose rule, moves the test clock on three seconds and waits
 * for idle before reading anything. The texts come from a depth-first walk of the unmerged
 * semantics tree. The screenshot is the window's decor view drawn into a bitmap, which holds real
 * pixels only because the graphics mode is native.
 */
package com.example.monitaxi

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (not part of the test run): Robolectric starts MainActivity from the
 * launcher intent, lets it settle, prints the texts on the screen and saves a screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.mainClock.advanceTimeBy(3000)
        compose.waitForIdle()
        // Each node gives its Text values and any EditableText, parent before children.
        fun texts(node: SemanticsNode): List<String> =
            listOfNotNull(node.config.getOrNull(SemanticsProperties.Text), node.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it) })
                .flatten().map { it.text } + node.children.flatMap(::texts)
        println("Screen texts: " + texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).filter { it.isNotBlank() })
        // The screenshot system property overrides the path; a relative path resolves against the
        // working directory.
        val file = File(System.getProperty("screenshot", "target/monitaxi-start.png")).absoluteFile
        compose.runOnUiThread {
            val root = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // PNG is lossless, so the quality of 100 has no effect.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screenshot saved to $file")
    }
}

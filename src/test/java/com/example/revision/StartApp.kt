/*
 * Builds and sets up MainActivity, then runs the main looper for about three seconds. Next it
 * prints every shown text and each spinner's items, and draws the whole window into a bitmap at
 * the fixed 411 × 891 dp screen size. Nothing is asserted.
 */
package com.example.revision

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.io.FileOutputStream

/** The app's start: MainActivity under Robolectric; prints the first screen and saves it to target/start.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @Test
    fun start() {
        ShadowEnvironment.addExternalDir("storage") // the phone's shared storage, which Login asks about
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Thirty rounds of idling the main looper with 100 ms pauses let work done on other
        // threads post its results before the screen is read.
        repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
        println("Screen: ${activity.supportActionBar?.title}")
        printViews(activity.window.decorView)
        val root = activity.window.decorView
        // The bitmap matches the decor view's laid-out size.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target").mkdirs()
        FileOutputStream("target/start.png").use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start.png")
    }

    private fun printViews(view: View) {
        when {
            // Spinner is a ViewGroup, so it is tested first: its items print on one line and its
            // children are not walked.
            view is Spinner -> println("[" + (0 until view.count).joinToString(" | ") { "${view.getItemAtPosition(it)}" } + "]")
            // Buttons and edit fields are TextViews too, so their text prints here when they are
            // shown and not empty.
            view is TextView && view.isShown && view.text.isNotEmpty() -> println(view.text)
            view is ViewGroup -> (0 until view.childCount).forEach { printViews(view.getChildAt(it)) }
        }
    }
}

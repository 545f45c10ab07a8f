/*
 * Finds the launcher activity by asking the package manager for a MAIN/LAUNCHER intent in the
 * app's own package. It then takes that activity through Robolectric's full setup and drains the
 * main looper, so posted work has settled before anything is read. The text listing and the image
 * both start from the activity window's decor view, so dialogs in other windows appear in neither.
 */
package com.evmeren.Droplet

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app the way a device's launcher does: Robolectric is the host. It boots
 * MainApplication, opens the manifest's launcher activity, prints the visible screen's text and
 * writes a screenshot. Run by the README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        // first() throws if no activity declares the launcher filter.
        val info = context.packageManager.queryIntentActivities(launcher, 0).first().activityInfo
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(info.name) as Class<out Activity>
        val activity = Robolectric.buildActivity(activityClass, launcher).setup().get()
        // Without this, work posted during setup, such as fragment transactions, would not be on
        // screen yet.
        shadowOf(Looper.getMainLooper()).idle()

        val root = activity.window.decorView
        println("Visible screen (${activityClass.simpleName}):")
        printText(root)

        // The bitmap matches the laid-out decor view; at xhdpi (2 px per dp) the qualifiers give
        // up to 822 by 1462 pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The screenshot system property overrides the default path; a relative path resolves
        // against the working directory.
        val file = File(System.getProperty("screenshot", "target/screenshot.png")).absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
    }

    private fun printText(view: View) {
        // isShown is false when the view or any ancestor is not visible, so whole hidden subtrees
        // are skipped.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printText(view.getChildAt(it)) }
    }
}

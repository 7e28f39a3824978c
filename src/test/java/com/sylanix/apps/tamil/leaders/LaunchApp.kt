/*
 * Follows the chain of activities from the launch intent until one starts nothing, then prints
 * where the reader landed. When native graphics are on, it also renders the window into a PNG. The
 * last activity built is kept in activity, and the code then casts it to the reader, so a chain
 * that ends anywhere else fails with a cast error.
 */
package com.sylanix.apps.tamil.leaders

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.Button
import com.sylanix.apps.tamil.leaders.dialog.TourDialog
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Starts the app as Android would: the launcher from the manifest, then each activity it starts.
 * On a first run the gesture tour is closed as a user would. The screen is written to
 * target/screen.png. Run it with `mvn -q test -Dtest=LaunchApp`.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {

    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity: Activity? = null
        // Each round builds the class named in the intent and idles so its startup work runs, then
        // takes the next intent it started. A null intent ends the loop.
        while (intent != null) {
            println("Starting ${intent.component!!.className}")
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(type, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            intent = shadowOf(activity).nextStartedActivity
        }
        // The tour is closed only when it was the last dialog shown and is still open, so a
        // returning run skips this step.
        val tour = ShadowDialog.getLatestDialog()
        if (tour is TourDialog && tour.isShowing) {
            println("Closing the gesture tour")
            tour.findViewById<Button>(R.id.tour_close).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        val reader = activity as BookReaderActivity
        // pageId is zero-based, hence the + 1 in the printed text.
        println("Showing book ${reader.bookId}, section ${reader.sectionId}, chapter ${reader.chapterId}, page ${reader.pageId + 1} of ${reader.chapter?.pages?.size}")

        // Without native graphics the canvas holds no real pixels, so the test returns before
        // drawing.
        if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) != GraphicsMode.Mode.NATIVE) {
            println("Native graphics are not available on this machine: no PNG was written")
            return
        }
        val view = reader.window.decorView
        // The bitmap takes the decor view's laid-out size. PNG is lossless, so the quality
        // argument of 100 has no effect.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${png.absolutePath}")
    }
}

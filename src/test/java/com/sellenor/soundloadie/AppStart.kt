package com.sellenor.soundloadie

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.response_view.view.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.StandInServers

/**
 * The start: runs the app as its host would, against the server stand-ins. Prints the chart rows
 * and draws the screen to target/screen.png. Not a test (its name keeps `mvn test` off it):
 * mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        StandInServers.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { (activity.recyclerview.adapter?.itemCount ?: 0) > 0 }
        // Lets Glide fetch and show the covers.
        waitUntil(2000) { false }
        for (i in 0 until activity.recyclerview.childCount) {
            val row = activity.recyclerview.getChildAt(i)
            println("${row.song_title.text} — ${row.artist.text}")
        }
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: target/screen.png")
        StandInServers.stop()
    }
}

/** Runs the main looper, where Volley and Glide deliver, until [done] or the time is up. */
fun waitUntil(millis: Long = 10000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + millis
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

package com.sellenor.soundloadie

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import com.android.volley.NetworkDispatcher
import java.time.Duration
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.response_view.view.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import stubs.StandInServers

/**
 * rows() reads only laid-out children, so the 1000dp tall screen is what lets all six chart rows
 * be laid out and counted.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class MainActivityTest {
    private val chart = listOf("Lo Fi Morning — beanbeats", "Bassline Theory — dubcraft", "Night Drive — neonpilot",
        "Lo Fi Evening — beanbeats", "Rain on Glass — mira_k", "Paper Lanterns — sofiaruns")

    @After
    fun stopServers() = StandInServers.stop()

    @Test
    fun launchShowsChartInPlaysOrder() {
        StandInServers.start()
        val activity = launch().get()
        assertEquals(chart, rows(activity))
        assertEquals("Search tracks", activity.searchBar.hint)
        assertEquals(View.VISIBLE, activity.howtox.visibility)
    }

    @Test
    fun chartErrorsShowToast() {
        // Only the music API is missing here, so the chart request finds nothing listening on
        // 127.0.0.1.
        StandInServers.start(music = false)
        assertEquals(emptyList<String>(), rows(launch().get()))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "))

        StandInServers.start()
        StandInServers.catalogue.getJSONObject(0).remove("artwork_url") // Night Drive, third by plays
        val activity = launch().get()
        // Rows stop just before the track that lacks artwork rather than skipping it, and an error
        // toast is shown as well.
        assertEquals(chart.take(2), rows(activity))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "))
    }

    @Test
    fun searchReplacesRowsAndEmptyQueryKeepsThem() {
        StandInServers.start()
        val activity = launch().get()
        submit(activity, "")
        assertEquals(chart, rows(activity))
        // Counts Volley's dispatcher threads before searching, to compare with the count
        // afterwards.
        val dispatchers = Thread.getAllStackTraces().keys.count { it is NetworkDispatcher }
        submit(activity, "lo fi")
        waitUntil { activity.recyclerview.adapter != null }
        assertEquals(listOf("Lo Fi Morning — beanbeats", "Lo Fi Evening — beanbeats"), rows(activity))
        // The search reuses the activity's request queue and starts no new threads.
        assertEquals(dispatchers, Thread.getAllStackTraces().keys.count { it is NetworkDispatcher })
    }

    @Test
    fun tappedRowPlaysWithProgress() {
        StandInServers.start()
        val activity = launch().get()
        play(activity)
        assertEquals(View.VISIBLE, activity.play_bar.visibility)
        assertEquals("Lo Fi Morning", activity.musc_title.text)
        assertEquals("beanbeats", activity.song_artist.text)
        // The 180000 ms duration given to the media player in play() becomes the bar's maximum;
        // the bar stays indeterminate while buffering.
        assertEquals(180000, activity.progress.max)
        assertTrue(activity.progress.isIndeterminate)
        val notification = shadowOf(activity.getSystemService(android.app.NotificationManager::class.java)).allNotifications.single()
        assertEquals("Lo Fi Morning", shadowOf(notification).contentTitle)
        // Prepared at 500 ms, the stub posts positions at 500, 1500, 2500 and 3500 ms, about 0,
        // 1000, 2000 and 3000 ms, so at least 2000 holds with margin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500))
        assertFalse(activity.progress.isIndeterminate)
        assertTrue(activity.progress.progress >= 2000)
    }

    @Test
    fun stoppedActivityGetsNoPlaybackCallbacks() {
        StandInServers.start()
        val controller = launch()
        play(controller.get())
        controller.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500))
        // Still indeterminate after 3.5 s: no playing state reached the stopped activity, though
        // the track would have been prepared at 500 ms.
        assertTrue(controller.get().progress.isIndeterminate)
    }

    @Test
    fun helpOpensVideoElseWeb() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = "http://www.youtube.com/watch?v=4SoRsEtgYrk"
        // The YouTube app's URI is tried first; once only the web address resolves, the web
        // address is opened instead.
        assertEquals(listOf("vnd.youtube:4SoRsEtgYrk", web), startedUris(web) { activity.howtox.performClick() })
    }

    private fun launch(): ActivityController<MainActivity> {
        // Clears any toast of an earlier launch in the same test, so the wait below only sees this
        // launch's toast.
        ShadowToast.reset()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil { controller.get().recyclerview.adapter != null || ShadowToast.getLatestToast() != null }
        return controller
    }

    private fun submit(activity: MainActivity, query: String) {
        activity.searchBar.text.setText(query)
        // The stub SearchBar turns this IME search action into onQueryTextSubmit with the text set
        // just above.
        activity.searchBar.text.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }
}

fun rows(activity: MainActivity): List<String> {
    // Runs the looper for 200 ms first, so late responses are delivered and the rows laid out
    // before they are read.
    waitUntil(200) { false }
    val list = activity.recyclerview
    return (0 until list.childCount).map { list.getChildAt(it).run { "${song_title.text} — ${artist.text}" } }
}

/** Taps the first row, whose stream the media player is told about: 180 s, ready after 500 ms. */
fun play(activity: MainActivity) {
    // Must equal the data source the app passes to the player, or the media info registered below
    // does not apply.
    val stream = "https://api.soundcloud.com/tracks/102/stream?client_id=placeholder-client-id"
    // 180000 ms of audio, ready 500 ms after prepareAsync.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), ShadowMediaPlayer.MediaInfo(180000, 500))
    activity.recyclerview.getChildAt(0).performClick()
}

/** Runs [open] with every intent taken, then with only [web] taken; returns the URIs started. */
fun startedUris(web: String, open: () -> Unit): List<String?> {
    val app = shadowOf(RuntimeEnvironment.getApplication())
    open()
    // Robolectric by default records a started activity without checking whether anything resolves
    // it, so this is the first URI tried.
    val first = app.nextStartedActivity.dataString
    // From here a start that nothing resolves throws ActivityNotFoundException; only the web URI
    // gets a resolver, so the second call has to take its fallback.
    app.checkActivities(true)
    shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(
        Intent(Intent.ACTION_VIEW, Uri.parse(web)),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
    open()
    return listOf(first, app.nextStartedActivity.dataString)
}

package com.sellenor.soundloadie

import android.Manifest
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import com.sellenor.soundloadie.korex.Korex
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StandInServers

@RunWith(RobolectricTestRunner::class)
class StadiaTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The permalink of track 102, Lo Fi Morning, the same track play() starts.
     */
    private val permalink = "https://soundcloud.com/beanbeats/lo-fi-morning"

    @After
    fun stopServers() = StandInServers.stop()

    @Test
    fun saveButtonSavesPlayedTrack() {
        StandInServers.start()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { main.recyclerview.childCount > 0 }
        play(main)
        main.save_btn.performClick()
        // The save button starts an activity whose text is the played track's permalink; that very
        // intent is then fed to Stadia.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(permalink, intent.getStringExtra(Intent.EXTRA_TEXT))
        // Granted before Stadia is built, so it queues at once instead of waiting on a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val stadia = Robolectric.buildActivity(Stadia::class.java, intent).setup().get()
        // The file name is the title with its spaces dropped: "Lo Fi Morning" gives
        // soundcloud_LoFiMorning.mp3.
        assertSaved("https://info-service.example/audio/102.mp3", "Lo Fi Morning", "soundcloud_LoFiMorning.mp3")
        assertEquals(app.getString(R.string.starty), ShadowToast.getTextOfLatestToast())
        assertTrue(stadia.isFinishing)
    }

    @Test
    fun infoServiceDownFallsBackToMusicApi() {
        StandInServers.start(info = false)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        Robolectric.buildActivity(Stadia::class.java, Intent().putExtra(Intent.EXTRA_TEXT, permalink)).setup()
        // With the info service down the URL is the http_mp3_128_url the music API's streams path
        // answers with.
        assertSaved("https://api.soundcloud.com/audio/102.mp3", "Lo Fi Morning", "soundcloud_LoFiMorning.mp3")

        // The streams answer fails: nothing is saved and nothing crashes.
        val crashes = mutableListOf<Throwable>()
        // Robolectric delivers main-looper callbacks on this thread, so an exception thrown in a
        // response handler is collected here.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        // Not streamable makes the streams path answer 404.
        StandInServers.catalogue.getJSONObject(1).put("streamable", false)
        Robolectric.buildActivity(Stadia::class.java, Intent().putExtra(Intent.EXTRA_TEXT, permalink)).setup()
        waitUntil(3000) { crashes.isNotEmpty() }
        Thread.currentThread().uncaughtExceptionHandler = null
        assertEquals(emptyList<Throwable>(), crashes)
        // Still the single request from the first launch: the failed second launch queued nothing.
        assertEquals(1, shadowOf(downloads()).requestCount)
    }

    @Test
    fun sharedLinkIsSaved() {
        // Text without a link, or no text at all, closes the activity.
        val plain = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "no link here")
        assertTrue(Robolectric.buildActivity(Stadia::class.java, plain).setup().get().isFinishing)
        assertTrue(Robolectric.buildActivity(Stadia::class.java, Intent()).setup().get().isFinishing)

        StandInServers.start()
        StandInServers.catalogue.getJSONObject(1).put("title", "Lo Fi/Morning\\Live")
        val share = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Listen: $permalink and https://soundcloud.com/mira_k/rain-on-glass")
        // The manifest declares exactly one activity for a plain-text share, and it is Stadia.
        val target = app.packageManager.queryIntentActivities(share, 0).single().activityInfo
        assertEquals(Stadia::class.java.name, target.name)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        Robolectric.buildActivity(Stadia::class.java, share.setComponent(ComponentName(app, target.name))).setup()
        // The request title keeps the slash and backslash, while in the file name each becomes an
        // underscore and the spaces are dropped.
        assertSaved("https://info-service.example/audio/102.mp3", "Lo Fi/Morning\\Live", "soundcloud_LoFi_Morning_Live.mp3")
    }

    @Test
    fun saveWaitsForStoragePermission() {
        StandInServers.start()
        val write = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val stadia = Robolectric.buildActivity(Stadia::class.java, Intent().putExtra(Intent.EXTRA_TEXT, permalink)).setup().get()
        // No permission was granted, so creating Stadia asked for storage access.
        assertTrue(shadowOf(stadia).lastRequestedPermission.requestedPermissions.contains(write[0]))
        stadia.onRequestPermissionsResult(1, write, intArrayOf(PackageManager.PERMISSION_DENIED))
        waitUntil(1000) { false }
        // After a denial and a second of running the looper, nothing has been queued.
        assertEquals(0, shadowOf(downloads()).requestCount)
        // Granted in the shadow before the result is delivered, since a check of the app's
        // permission state would otherwise still see it denied.
        shadowOf(app).grantPermissions(*write)
        stadia.onRequestPermissionsResult(1, write, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertSaved("https://info-service.example/audio/102.mp3", "Lo Fi Morning", "soundcloud_LoFiMorning.mp3")
    }

    @Test
    fun readJsonFileJoinsLines() {
        // The expected text is the asset's lines run together with no line breaks between them.
        assertEquals("{\"name\": \"korex\",\"lines\": 4}", Korex().readJsonFile("sample.json", app))
    }

    @Test
    fun rateOpensStoreElseWeb() {
        val stadia = Robolectric.buildActivity(Stadia::class.java, Intent().putExtra(Intent.EXTRA_TEXT, permalink)).setup().get()
        val web = "http://play.google.com/store/apps/details?id=com.sellenor.tiksaver"
        // The store's market URI is tried first; when only the web page resolves, that is opened
        // instead.
        assertEquals(listOf("market://details?id=com.sellenor.tiksaver", web), startedUris(web) { stadia.rateApp() })
    }

    private fun downloads() = app.getSystemService(DownloadManager::class.java)

    private fun assertSaved(url: String, title: String, file: String) {
        // Waits up to 10 s for a request; only the first one queued is checked.
        waitUntil { shadowOf(downloads()).requestCount > 0 }
        val request = shadowOf(shadowOf(downloads()).getRequest(0))
        assertEquals(url, request.uri.toString())
        assertEquals(title, request.title)
        assertEquals(app.getString(R.string.saving), request.description)
        // Only the ending is compared, so the check holds for any storage root, as long as the
        // file lands in Download.
        assertTrue(request.destination.toString().endsWith("/Download/$file"))
    }
}

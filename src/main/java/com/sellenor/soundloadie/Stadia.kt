/*
 * Takes text shared into the activity, picks its first web URL, finds the track's title and audio
 * link, and has the system DownloadManager save the audio as an MP3 in Downloads before closing
 * the task. The lookup first asks an info service through Volley, and only if that request fails
 * does resolveTrack ask the SoundCloud API and then fetch the stream link with OkHttp inside a
 * coroutine. Both paths fill the shared track fields and end in keepAudio. Work starts only once
 * storage-write permission is held, and each start also loads an interstitial ad. onDestroy stops
 * the Volley queue and cancels any pending coroutine.
 */
package com.sellenor.soundloadie

import android.Manifest
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Patterns
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.pedro.library.AutoPermissions
import com.pedro.library.AutoPermissionsListener
import java.io.IOException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

class Stadia: AppCompatActivity(), AutoPermissionsListener, CoroutineScope {

    var job: Job? = null
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope, and launched blocks run
     * on the main thread unless they switch context.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.Main + SupervisorJob()
    /**
     * Set by whichever lookup answers and then passed to keepAudio.
     */
    var fileDownloadLink = ""
    /**
     * Read from resources in onCreate and added to both SoundCloud queries.
     */
    var clientID = ""
    var imageUrl = ""
    var uploader = ""
    var trackTitle = ""
    var mainURL = ""
    var id = ""
    // One queue serves both lookups, made at the first one; onDestroy stops its threads.
    private val queueMaker = lazy { Volley.newRequestQueue(this) }
    val queue: RequestQueue by queueMaker

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.stadium)
        clientID = getString(R.string.client_id)

        // Only the first web URL in the shared text is used and later ones are ignored. Without
        // one there is nothing to save, so the activity closes.
        mainURL = scrapeLinks(intent.extras?.getString(Intent.EXTRA_TEXT) ?: "").firstOrNull() ?: return finish()

        // With permission already held, work starts at once. Otherwise AutoPermissions asks the
        // user, and onGranted starts the same two calls.
        if(Permitted()){
            fetchUrl(mainURL)
            loadAds()
        }else{
            AutoPermissions.loadActivityPermissions(this, 1)
        }
    }

    /**
     * Only storage writing is checked, because keepAudio saves into the public Downloads
     * directory.
     */
    fun Permitted():Boolean{
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes the result to AutoPermissions, which calls back onGranted or onDenied on this
        // activity.
        AutoPermissions.parsePermissions(this, requestCode, permissions, this)
    }

    fun fetchUrl(link: String){
        // The shared link is URL-encoded so that its own '?' and '&' stay inside the single url
        // parameter.
        val url = "https://info-service.example/api/info?url=${Uri.encode(link)}"

        val stringRequest = object : StringRequest(
            Method.GET,
            url,
            Response.Listener { response ->
                try{
                    val jsonObject = JSONObject(response)
                    // All four fields must be present under "info". A missing one throws
                    // JSONException, which is caught below, so nothing is saved and the activity
                    // stays open.
                    val info = jsonObject.getJSONObject("info")
                    imageUrl = info.getString("thumbnail")
                    trackTitle = info.getString("title")
                    fileDownloadLink = info.getString("url")
                    uploader = info.getString("uploader")

                    keepAudio(fileDownloadLink, trackTitle) // close activity so order is important here
                }catch (e: JSONException){
                    e.printStackTrace()
                }
            },
            Response.ErrorListener {
                // Any request error from the info service falls back to resolveTrack. A JSONException
                // while parsing does not.
                resolveTrack(link)
            })
        {
        }
        queue.add(stringRequest)
    }

    override fun onGranted(requestCode: Int, permissions: Array<String>) {
        fetchUrl(mainURL)
        loadAds()
    }

    override fun onDenied(requestCode: Int, permissions: Array<String>) {

    }

    var mInterstitialAd: InterstitialAd? = null
    fun loadAds(){
        mInterstitialAd = InterstitialAd(this, getString(R.string.intersistals))
        // The ad is shown as soon as it loads, and every other ad event is ignored.
        mInterstitialAd!!.setAdListener(object : InterstitialAdListener {
            override fun onAdLoaded(ad: Ad?) {
                mInterstitialAd!!.show()
            }

            override fun onAdClicked(ad: Ad?) {}

            override fun onLoggingImpression(ad: Ad?) {}

            override fun onError(ad: Ad?, adError: AdError?) {}

            override fun onInterstitialDisplayed(ad: Ad?) {}

            override fun onInterstitialDismissed(ad: Ad?) {}
        })
        mInterstitialAd!!.loadAd()
    }

    fun scrapeLinks(strings: String): Array<String> {
        val links = ArrayList<String>()
        val m = Patterns.WEB_URL.matcher(strings)
        while (m.find()) {
            val url = m.group()
            links.add(url)
        }
        // An empty array means no link was found, and onCreate then finishes the activity.
        return links.toTypedArray()
    }

    // fallback: resolves the track through the SoundCloud API
    fun resolveTrack(link: String){
        // The query sends mainURL, URL-encoded, together with the client ID.
        val url = "https://api-v2.soundcloud.com/resolve?url=${Uri.encode(mainURL)}&client_id=${clientID}"
        val stringRequest = object : StringRequest(
            Method.GET,
            url,
            Response.Listener { response ->
                try {
                    val soundjson = JSONObject(response)
                    // The numeric id is needed to build the streams query below.
                    val trackId = soundjson.getInt("id")
                    trackTitle = soundjson.getString("title")
                    imageUrl = soundjson.getString("artwork_url")
                    val user = soundjson.getJSONObject("user")
                    uploader = user.getString("full_name")
                    val secondUrl = "https://api.soundcloud.com/i1/tracks/${trackId}/streams?client_id=${clientID}"

                    launch {
                        // execute() blocks, so it runs off the main thread. Once withContext
                        // returns, keepAudio runs back on Main, where the Toast needs to be. A
                        // failed or unexpected streams answer saves nothing.
                        try {
                            withContext(Dispatchers.Default) {
                                val json = JSONObject(fetchJson(secondUrl))
                                fileDownloadLink = json.getString("http_mp3_128_url")
                            }
                            keepAudio(fileDownloadLink, trackTitle)
                        } catch (e: IOException) {
                            e.printStackTrace()
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }catch (e: JSONException){
                    e.printStackTrace()
                }
            },
            Response.ErrorListener {
            })
        {
        }
        queue.add(stringRequest)
    }

    fun rateApp(){ //not being used
        val uri = Uri.parse("market://details?id=com.sellenor.tiksaver")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
        try{
            startActivity(intent)
        }catch (e: ActivityNotFoundException){
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.sellenor.tiksaver")))
        }
    }

    /**
     * The network call blocks the calling thread, so callers must be off the main thread, as
     * resolveTrack is. A new client is made on each call.
     */
    fun fetchJson(url: String): String {
        val client = OkHttpClient()
        val request = Request.Builder()
            .url(url)
            .build()

        // use closes the response once its body has been read into a String.
        client.newCall(request).execute().use { response -> return response.body!!.string() }
    }

    fun keepAudio(downloadString: String, nameString: String){
        // This runs on the main thread from both callers, which the Toast requires.
        Toast.makeText(this, getString(R.string.starty), Toast.LENGTH_LONG).show()
        // Spaces are removed and slashes replaced so the title forms a single file name. For
        // example, "My Song/Live" gives "soundcloud_MySong_Live.mp3".
        val name = "soundcloud_${nameString.replace(" ", "").replace('/', '_').replace('\\', '_')}.mp3"
        val description = getString(R.string.saving)

        val downloadManager: DownloadManager =
            getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        val uri: Uri = Uri.parse(downloadString)

        val request: DownloadManager.Request = DownloadManager.Request(uri)

        // The notification shows the unmodified track title.
        request.setTitle(nameString)

        request.setDescription(description)

        // The download may use either Wi-Fi or mobile data.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)

        request.allowScanningByMediaScanner()

        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)

        // Once enqueued, the download belongs to the system service and keeps going after this
        // activity closes.
        downloadManager.enqueue(request)

        // This ends the activity and removes its task from recents, which is why both callers set
        // every field before calling here.
        finishAndRemoveTask()

    }

    override fun onDestroy() {
        super.onDestroy()
        // The isInitialized check keeps an unused lazy queue from being created only to be
        // stopped.
        if (queueMaker.isInitialized()) queue.stop()
        // Cancels the scope's job, so a streams fetch still running is dropped and keepAudio is
        // not called afterwards.
        cancel()
    }
}

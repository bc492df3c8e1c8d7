/*
 * Shows SoundCloud tracks, first the top chart and then search results, and plays a tapped track
 * through AudioStreamingManager. onCreate sets up the streaming manager, wires the search bar and
 * sends the chart request. Each response listener parses JSON into parallel local lists and then
 * builds a KoreAdapter whose lambda reads those lists by row index. Tapping a row starts playback
 * and fills the bottom play bar, and CurrentSessionCallback events then drive the progress bar on
 * the UI thread. The callback is subscribed in onStart and removed in onStop, so playback events
 * reach the activity only between those calls.
 */
package com.sellenor.soundloadie

import android.content.ActivityNotFoundException
import android.content.Intent
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.recyclerview.widget.LinearLayoutManager

import com.android.volley.AuthFailureError
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.request.RequestOptions
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.lapism.searchview.Search
import com.sellenor.soundloadie.korex.GlideApp
import com.sellenor.soundloadie.korex.KoreAdapter
import com.sellenor.soundloadie.korex.Songs

import dm.audiostreamer.AudioStreamingManager
import dm.audiostreamer.CurrentSessionCallback
import dm.audiostreamer.MediaMetaData

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.response_view.view.*
import kotlinx.coroutines.Job

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MainActivity : AppCompatActivity(), CurrentSessionCallback {
    private lateinit var navController: NavController
    /**
     * Assigned in onCreate; row taps dereference it with !!, so it must be set before any list is
     * shown.
     */
    var streamingManager: AudioStreamingManager? = null
    /**
     * Holds the last non-empty query submitted from the search bar.
     */
    var queryString = ""
    /**
     * Read from resources in onCreate before chartFinder runs, because it is concatenated raw into
     * every API and stream URL.
     */
    var clientID=""
    /**
     * Replaced with a new list at the start of each request and filled in the same order as the
     * parallel lists.
     */
    var songs: ArrayList<Songs>? = null
    /**
     * Row index of the last tapped track within whichever list was on screen at the time.
     */
    var playingPosition = 0
    var job: Job? = null
    /**
     * Replaced by a new interstitial each time a chart response is handled.
     */
    var mInterstitialAd: InterstitialAd?=null
    // One queue serves every chart and search request, and onDestroy stops its threads.
    val requestQueue: RequestQueue by lazy { Volley.newRequestQueue(this) }

    override
    /**
     * The streaming manager and client ID are set up before chartFinder, because the chart URL
     * needs the ID and row taps call the manager.
     */
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        streamingManager = AudioStreamingManager.getInstance(this)
        clientID=getString(R.string.client_id)
        streamingManager!!.setPlayMultiple(false)
        streamingManager!!.setShowPlayerNotification(true)
        showSoundbar()
        chartFinder()
        // Opens the help video by its YouTube id, in the app if possible.
        howtox.setOnClickListener { youtubeLink("4SoRsEtgYrk") }


    }



    /**
     * Sets the search bar's logo and hint and routes submitted queries to soundFind.
     */
    fun showSoundbar(){
        val hint=getString(R.string.hint)

        searchBar.setLogoIcon(R.drawable.ic_soundcloud)
        searchBar.hint=hint


        searchBar.setOnQueryTextListener(object : Search.OnQueryTextListener{
            override fun onQueryTextSubmit(query: CharSequence?): Boolean {
                // An empty query sends no request and only drops focus, so the current list stays
                // on screen.
                if (query.toString()!=""){


                    val view = recyclerview
                    // Drops the old rows at once so stale results are not tapped while the new
                    // request runs.
                    view.adapter = null
                    queryString = query.toString()

                    soundFind(queryString)

                    searchBar.clearFocus()

                }else{
                    searchBar.clearFocus()

                }

                // Returning true marks the submit as handled.
                return true
            }

            override fun onQueryTextChange(newText: CharSequence?) {

            }

        })



    }
    /**
     * Searches tracks for the query and shows them. The seven lists are local, so each request
     * gets fresh lists, and the adapter built from them keeps its own copies even if another
     * search starts later.
     */
    fun soundFind(query: String){
        var titleList:ArrayList<String> = ArrayList()
        val artistList:ArrayList<String> = ArrayList()
        val artList: ArrayList<String> = ArrayList()
        val urlList:ArrayList<String> = ArrayList()
        val playLinkList:ArrayList<String> = ArrayList()
        val durationList:ArrayList<Int> = ArrayList()
        val albumList:ArrayList<String> = ArrayList()
        songs = ArrayList()
        // The refresh spinner stays on until the success or error listener clears it.
        refresh.isRefreshing=true
        val view = recyclerview
        view.adapter = null
        refresh.isRefreshing=true
        // The query is URL-encoded. For example, "lo fi" becomes "lo%20fi" and "&" becomes "%26".
        val encodedQuery= Uri.encode(query)
        // Asks for at most 200 tracks. The client ID is inserted as it is, while only the query is
        // encoded.
        val searchUrl="https://api.soundcloud.com/tracks.json?client_id="+clientID+"&q=$encodedQuery&limit=200"
        val stringRequest: StringRequest = object : StringRequest(Method.GET, searchUrl,
                Response.Listener {
                    try {

                            // The search endpoint returns a bare JSON array of track objects.
                            val jsonArray = JSONArray(it)
                            // This holds the last index. For an empty array it is -1, and 0..-1 is
                            // an empty range, so no rows are added.
                            val length = jsonArray.length() - 1
                            for (position in 0..length){
                                val myobj = jsonArray.getJSONObject(position)

                                val title = myobj.getString("title")

                                // The artist name is nested under the track's user object.
                                val artistName=myobj.getJSONObject("user").getString("username")
                                val artwork=myobj.getString("artwork_url")
                                val urlLink=myobj.getString("permalink_url")
                                val album=myobj.getString("genre")
                                val duration=myobj.getInt("duration")
                                val trackId=myobj.getInt("id")
                                // The stream URL is built from the numeric track id and the client
                                // ID rather than taken from the response.
                                val playLink = "https://api.soundcloud.com/tracks/"+trackId+"/stream?client_id="+clientID
                                // All reads come before these adds, so a field that fails to parse
                                // never leaves the lists with different lengths.
                                titleList.add(title)
                                artistList.add(artistName)
                                artList.add(artwork)
                                urlList.add(urlLink)
                                playLinkList.add(playLink)
                                durationList.add(duration)
                                albumList.add(album)


                                songs!!.add(Songs(title, artistName, artwork, trackId,duration,urlLink,playLink,album))

                        }

                    } catch (e: JSONException) {
                        // A JSONException ends the loop at the failing track. Tracks already added
                        // stay in every list and are still shown after the toast.
                        e.printStackTrace()
                        Toast.makeText(this@MainActivity, "Error: " + e.message, Toast.LENGTH_SHORT).show()
                    }
                    // The row count comes from titleList, which always matches the other lists'
                    // length.
                    val size = titleList.size
                    // The lambda reads every value by holder.adapterPosition, so row i shows entry
                    // i of each parallel list.
                    val adapter = KoreAdapter(R.layout.response_view,size) { holder ->

                        val linkSound = urlList[holder.adapterPosition]
                        val artUrl = artList[holder.adapterPosition]
                        // The index is captured here and reused inside the click listener below.
                        val position = holder.adapterPosition

                        val requestOptions = RequestOptions()
                        requestOptions.placeholder(R.drawable.ic_place)
                        holder.itemView.song_title.text=titleList[holder.adapterPosition]
                        holder.itemView.artist.text=artistList[holder.adapterPosition]


                            // The placeholder image shows until Glide finishes loading the artwork
                            // URL.
                            GlideApp.with(holder.itemView.context).load(artUrl).apply(requestOptions).into(holder.itemView.album_cover)

                        holder.itemView.setOnClickListener {
                            val metaData = MediaMetaData()
                            // The media id is the row index as a string, not the track id.
                            metaData.mediaId = position.toString()
                            metaData.mediaUrl = playLinkList[position]
                            metaData.mediaTitle = titleList[position]
                            metaData.mediaArtist = artistList[position]
                            metaData.mediaAlbum = albumList[position]
                            // The composer field carries the artwork URL, the same value as
                            // mediaArt.
                            metaData.mediaComposer = artList[position]
                            metaData.mediaDuration = durationList[position].toString()
                            metaData.mediaArt = artList[position]
                            streamingManager!!.onPlay(metaData)
                            streamingManager!!.setShowPlayerNotification(true)
                            play_bar.visibility=View.VISIBLE
                            // The bar's maximum is the track's duration value, so it fills when
                            // currentSeekBarPosition reports that value.
                            progress.max=durationList[position]
                            // The bar stays indeterminate until a seek position or a playing state
                            // clears it.
                            progress.isIndeterminate=true
                            song_artist.text=artistList[position]
                            musc_title.text=titleList[position]
                            playingPosition=position


                            GlideApp.with(it.context).load(artUrl).apply(requestOptions).into(play_cover)

                            // The save listener is replaced on every tap, so it always sends the
                            // permalink of the track tapped last.
                            save_btn.setOnClickListener {

                                val intent =Intent(this,Stadia::class.java)
                                intent.putExtra(Intent.EXTRA_TEXT,linkSound)
                                startActivity(intent)
                            }
                            // The help button is hidden while a track is chosen and shown again
                            // each time a new list loads.
                            howtox.visibility=View.GONE



                        }

                    }

                    howtox.visibility=View.VISIBLE
                    recyclerview.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
                    recyclerview.adapter = adapter
                    adapter.notifyDataSetChanged()
                    // Runs after both success and a parse error, so the spinner always stops once
                    // a response arrives.
                    refresh.isRefreshing=false
                }, Response.ErrorListener {
            // On a network or HTTP error the adapter stays null from the start of the request, so
            // the list remains empty.
            Toast.makeText(this, "Error: " + it.toString(), Toast.LENGTH_SHORT).show()
            refresh.isRefreshing=false
        }){
            @Throws(AuthFailureError::class)
            override fun getHeaders(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["User-agent"] = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/75.0.3770.27 Safari/537.36"
                return params
            }
        }

        // The request runs on the shared queue and its listeners run back on the main thread.
        requestQueue.add(stringRequest)

    }
    /**
     * Loads the top chart and shows it, in the same way as soundFind but from a differently shaped
     * response. Each chart load also requests an interstitial ad.
     */
    fun chartFinder(){
        var titleList:ArrayList<String> = ArrayList()
        val artistList:ArrayList<String> = ArrayList()
        val artList: ArrayList<String> = ArrayList()
        val urlList:ArrayList<String> = ArrayList()
        val playLinkList:ArrayList<String> = ArrayList()
        val durationList:ArrayList<Int> = ArrayList()
        val albumList:ArrayList<String> = ArrayList()
        songs = ArrayList()
        refresh.isRefreshing=true
        val view = recyclerview
        view.adapter = null
        refresh.isRefreshing=true
        // Fixed query: the top chart for the all-music genre (the %3A is an encoded colon), first
        // 50 entries.
        val chartUrl="https://api-v2.soundcloud.com/charts?kind=top&genre=soundcloud%3Agenres%3Aall-music&client_id="+clientID+"&limit=50&offset=0"

        val stringRequest: StringRequest = object : StringRequest(Method.GET, chartUrl,
                Response.Listener {
                    try {

                        // The chart response is an object whose collection array wraps each track
                        // under a track key.
                        val jsonObj=JSONObject(it)
                        val jsonArray=jsonObj.getJSONArray("collection")
                        val length = jsonArray.length() - 1
                        for (position in 0..length){
                            val myobj = jsonArray.getJSONObject(position)

                            val title = myobj.getJSONObject("track").getString("title")
                            val artistName=myobj.getJSONObject("track").getJSONObject("user").getString("username")
                            val artwork=myobj.getJSONObject("track").getString("artwork_url")
                            val duration=myobj.getJSONObject("track").getInt("duration")
                            val trackId=myobj.getJSONObject("track").getInt("id")
                            val urlLink=myobj.getJSONObject("track").getString("permalink_url")
                            val playLink = "https://api.soundcloud.com/tracks/$trackId/stream?client_id=$clientID"
                            // The genre uses optString, so a missing genre does not throw. Every
                            // other field uses a get call and jumps to the catch when absent.
                            val album = myobj.getJSONObject("track").optString("genre")

                            titleList.add(title)
                            artistList.add(artistName)
                            artList.add(artwork)
                            urlList.add(urlLink)
                            playLinkList.add(playLink)
                            durationList.add(duration)
                            albumList.add(album)


                            songs!!.add(Songs(title, artistName, artwork, trackId,duration,urlLink,playLink,album))

                        }

                    } catch (e: JSONException) {
                        e.printStackTrace()
                        Toast.makeText(this@MainActivity, "Error: " + e.message, Toast.LENGTH_SHORT).show()
                    }
                    // All seven lists are filled together in each loop pass, so this count fits
                    // all of them.
                    val size = titleList.size
                    val adapter = KoreAdapter(R.layout.response_view,size) { holder ->
                        var linkSound = urlList[holder.adapterPosition]
                        var artUrl = artList[holder.adapterPosition]
                        var position = holder.adapterPosition

                        val requestOptions = RequestOptions()
                        requestOptions.placeholder(R.drawable.ic_place)
                        holder.itemView.song_title.text=titleList[holder.adapterPosition]
                        holder.itemView.artist.text=artistList[holder.adapterPosition]
                        GlideApp.with(holder.itemView.context).load(artUrl).apply(requestOptions).into(holder.itemView.album_cover)

                        holder.itemView.setOnClickListener {
                            val metaData = MediaMetaData()
                            // As in soundFind, the media id is the row index, not the track id.
                            metaData.mediaId = position.toString()
                            metaData.mediaUrl = playLinkList[position]
                            metaData.mediaTitle = titleList[position]
                            metaData.mediaArtist = artistList[position]
                            metaData.mediaAlbum = albumList[position]
                            metaData.mediaComposer = artList[position]
                            metaData.mediaDuration = durationList[position].toString()
                            metaData.mediaArt = artList[position]
                            streamingManager!!.onPlay(metaData)
                            play_bar.visibility=View.VISIBLE
                            // The maximum comes from the chart entry's duration, the value that
                            // later seek positions are measured against.
                            progress.max=durationList[position]
                            progress.isIndeterminate=true
                            song_artist.text=artistList[position]
                            musc_title.text=titleList[position]
                            streamingManager!!.setShowPlayerNotification(true)
                            playingPosition=position



                            GlideApp.with(it.context).load(artUrl).apply(requestOptions).into(play_cover)

                            // Rebound on each tap, so saving always uses the last tapped chart
                            // track's permalink.
                            save_btn.setOnClickListener {

                                val intent =Intent(this,Stadia::class.java)
                                intent.putExtra(Intent.EXTRA_TEXT,linkSound)
                                startActivity(intent)
                            }
                            howtox.visibility=View.GONE
                        }


                    }

                    // Ads are requested only here, after a chart response or parse error, never
                    // after a search.
                    loadAds()

                    howtox.visibility=View.VISIBLE
                    recyclerview.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
                    recyclerview.adapter = adapter
                    adapter.notifyDataSetChanged()
                    refresh.isRefreshing=false
                }, Response.ErrorListener {
            Toast.makeText(this, "Error: " + it.toString(), Toast.LENGTH_SHORT).show()
            refresh.isRefreshing=false
        })
        {
            @Throws(AuthFailureError::class)
            override fun getHeaders(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["User-agent"] = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/75.0.3770.27 Safari/537.36"
                return params
            }
        }

        requestQueue.add(stringRequest)
    }

    override fun playCurrent(indexP: Int, currentAudio: MediaMetaData?) {

    }

    override fun playNext(indexP: Int, currentAudio: MediaMetaData?) {

    }

    override fun playPrevious(indexP: Int, currentAudio: MediaMetaData?) {

    }

    /**
     * The manager may call this off the main thread, so the view changes are posted to the UI
     * thread. Setting a value also makes the bar determinate.
     */
    override fun currentSeekBarPosition(progressInt: Int) {
        runOnUiThread{
            progress.isIndeterminate=false
            progress.progress=progressInt

        }

    }

    override fun playSongComplete() {

    }

    /**
     * Buffering shows an indeterminate bar and playing shows a determinate one. Paused, stopped
     * and none leave the bar as it was.
     */
    override fun updatePlaybackState(state: Int) {
        when(state){
            PlaybackState.STATE_BUFFERING->{
              runOnUiThread{
                  progress.isIndeterminate=true

              }

            }
            PlaybackState.STATE_PLAYING->{
                runOnUiThread{
                    progress.isIndeterminate=false
                }

            }
            PlaybackState.STATE_NONE, PlaybackState.STATE_STOPPED, PlaybackState.STATE_PAUSED->{


            }

        }

    }

    /**
     * Registers this activity with the manager so progress and state events reach it while
     * visible.
     */
    override fun onStart() {
        super.onStart()
        if (streamingManager!= null){
            streamingManager!!.subscribesCallBack(this)
        }
    }

    /**
     * Unsubscribes so a stopped activity receives no further playback callbacks.
     */
    override fun onStop() {
        super.onStop()
        if (streamingManager!= null){
            streamingManager!!.unSubscribeCallBack()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the shared request queue's dispatch threads when the activity is destroyed.
        requestQueue.stop()
    }
    /**
     * Tries the YouTube app's vnd.youtube scheme first. If no activity handles it, the same video
     * opens as a web URL.
     */
    fun youtubeLink(id:String){
        val appIntent = Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:$id"))
        val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v="+id))
        try{startActivity(appIntent)} catch (ex: ActivityNotFoundException){startActivity(webIntent)
        }

    }
    /**
     * Creates an interstitial from the placement id in resources and loads it. Every listener
     * method except onAdLoaded is empty, so load errors and dismissals are ignored.
     */
    fun loadAds(){
        mInterstitialAd = InterstitialAd(this, getString(R.string.intersistals))
        mInterstitialAd!!.setAdListener(object : InterstitialAdListener{
            override fun onAdLoaded(ad: Ad?) {
                // The ad is shown as soon as it finishes loading, over whatever is on screen.
                mInterstitialAd!!.show()

            }

            override fun onAdClicked(ad: Ad?) {

            }

            override fun onLoggingImpression(ad: Ad?) {

            }

            override fun onInterstitialDisplayed(ad: Ad?) {

            }

            override fun onInterstitialDismissed(ad: Ad?) {

            }

            override fun onError(ad: Ad?, adError: AdError?) {

            }

        })
        mInterstitialAd!!.loadAd()
    }



}

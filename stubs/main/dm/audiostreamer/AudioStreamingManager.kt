// Stand-in for the DMAudioStreamer library, which no registry serves: streams a track's URL with
// android.media.MediaPlayer and reports its state, position and end to the subscribed callback.
package dm.audiostreamer

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.MediaPlayer
import android.media.session.PlaybackState
import android.os.Build
import android.os.Handler
import android.os.Looper

class AudioStreamingManager private constructor() {
    private lateinit var context: Context
    private val handler = Handler(Looper.getMainLooper())
    private var player: MediaPlayer? = null
    private var callback: CurrentSessionCallback? = null
    private var showNotification = false

    private val positionTicker = object : Runnable {
        override fun run() {
            val playing = player?.takeIf { it.isPlaying } ?: return
            callback?.currentSeekBarPosition(playing.currentPosition)
            handler.postDelayed(this, 1000)
        }
    }

    /** There is no queue here: one track plays at a time either way. */
    fun setPlayMultiple(playMultiple: Boolean) {}

    fun setShowPlayerNotification(show: Boolean) {
        showNotification = show
    }

    fun subscribesCallBack(callback: CurrentSessionCallback) {
        this.callback = callback
    }

    fun unSubscribeCallBack() {
        callback = null
    }

    fun onPlay(audio: MediaMetaData) {
        handler.removeCallbacks(positionTicker)
        player?.release()
        callback?.updatePlaybackState(PlaybackState.STATE_BUFFERING)
        player = MediaPlayer().apply {
            setDataSource(audio.mediaUrl)
            setOnPreparedListener {
                it.start()
                callback?.updatePlaybackState(PlaybackState.STATE_PLAYING)
                positionTicker.run()
            }
            setOnCompletionListener {
                handler.removeCallbacks(positionTicker)
                callback?.playSongComplete()
            }
            prepareAsync()
        }
        if (showNotification) notify(audio)
    }

    private fun notify(audio: MediaMetaData) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL, "Player", NotificationManager.IMPORTANCE_LOW))
            android.app.Notification.Builder(context, CHANNEL)
        } else {
            @Suppress("DEPRECATION") android.app.Notification.Builder(context)
        }
        manager.notify(1, builder.setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(audio.mediaTitle).setContentText(audio.mediaArtist).build())
    }

    companion object {
        private const val CHANNEL = "player"
        private var instance: AudioStreamingManager? = null

        fun getInstance(context: Context): AudioStreamingManager =
            (instance ?: AudioStreamingManager().also { instance = it })
                .also { it.context = context.applicationContext }
    }
}

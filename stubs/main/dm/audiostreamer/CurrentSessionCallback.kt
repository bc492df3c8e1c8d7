// Stand-in for the DMAudioStreamer library, which no registry serves: what a player reports.
package dm.audiostreamer

interface CurrentSessionCallback {
    /** 6 while preparing (buffering), 3 while playing. */
    fun updatePlaybackState(state: Int)
    fun playSongComplete()
    /** The playing position, in ms. */
    fun currentSeekBarPosition(progress: Int)
    fun playCurrent(indexP: Int, currentAudio: MediaMetaData?)
    fun playNext(indexP: Int, currentAudio: MediaMetaData?)
    fun playPrevious(indexP: Int, currentAudio: MediaMetaData?)
}

// Stand-in for the DMAudioStreamer library, which no registry serves: a track to play.
package dm.audiostreamer

class MediaMetaData {
    var mediaId: String? = null
    var mediaUrl: String? = null
    var mediaTitle: String? = null
    var mediaArtist: String? = null
    var mediaAlbum: String? = null
    var mediaComposer: String? = null
    var mediaDuration: String? = null
    var mediaArt: String? = null
}

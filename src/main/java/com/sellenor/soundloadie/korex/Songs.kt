/*
 * Mutable record of one song's metadata, with value-based equals, hashCode and copy from the data
 * class.
 */
package com.sellenor.soundloadie.korex

data class Songs(
    var songName: String,
    var artisteTitle: String,
    var albumCover: String,
    var songID: Int,
    var duration: Int,
    var soundLink: String,
    var playLink: String,
    var albumLink: String

)

/*
 * Loads one file from the app's packaged assets into a single in-memory string.
 */
package com.sellenor.soundloadie.korex

import android.content.Context
import java.io.BufferedReader

class Korex {

    // Reads an asset file as UTF-8, joining its lines without separators
    fun readJsonFile(fileName: String, context: Context): String {
        var jsonString: String = ""
        // The stream is opened before the try, so a missing asset throws before there is anything
        // to close.
        val bufferReader: BufferedReader = context.assets.open(fileName).bufferedReader()

        try {
            while(true) {
                val line: String? = bufferReader.readLine()
                if(line != null) { jsonString += line }
                else { break }
            }
        } finally {
            // This runs even if readLine throws, so the asset stream is released.
            bufferReader.close()
        }
        return jsonString
    }
}

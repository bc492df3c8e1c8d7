// Stand-ins for the music API (api.soundcloud.com and api-v2.soundcloud.com) and the info service
// (info-service.example), which can't be reached here. Each answer is computed from the request
// and the track catalogue in stubs/catalogue.json. They serve HTTPS on 127.0.0.1:443 and
// 127.0.0.2:443, which stubs/hosts (surefire's jdk.net.hosts.file) points those names at, with a
// certificate signed by a CA made for this JVM and trusted through javax.net.ssl.trustStore.
package stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

object StandInServers {
    /** The tracks served, read anew at each start; a test may change them after start. */
    lateinit var catalogue: JSONArray
    private val servers = mutableListOf<MockWebServer>()
    private val art = File("stubs/art.png").readBytes()
    private val certificates: HandshakeCertificates

    init {
        val ca = HeldCertificate.Builder().certificateAuthority(0).build()
        val names = listOf("api.soundcloud.com", "api-v2.soundcloud.com", "info-service.example")
        val site = HeldCertificate.Builder().signedBy(ca).apply { names.forEach(::addSubjectAlternativeName) }.build()
        certificates = HandshakeCertificates.Builder().heldCertificate(site).build()
        val password = "stand-ins"
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("ca", ca.certificate) }
        val file = File.createTempFile("stand-ins", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, password.toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", password)
    }

    /** Starts the music API and, unless [info] is false (the service down), the info service. */
    fun start(music: Boolean = true, info: Boolean = true) {
        stop()
        catalogue = JSONArray(File("stubs/catalogue.json").readText())
        if (music) serve("127.0.0.1", ::music)
        if (info) serve("127.0.0.2", ::info)
    }

    fun stop() {
        servers.forEach { it.shutdown() }
        servers.clear()
    }

    private fun serve(address: String, answer: (RecordedRequest) -> Any?) {
        val server = MockWebServer()
        server.useHttps(certificates.sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (val body = answer(request)) {
                null -> MockResponse().setResponseCode(404)
                is MockResponse -> body
                else -> MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())
            }
        }
        server.start(InetAddress.getByName(address), 443)
        servers += server
    }

    private fun tracks() = (0 until catalogue.length()).map { catalogue.getJSONObject(it) }

    private fun track(permalink: String?) = tracks().find { it.getString("permalink_url") == permalink }

    private fun music(request: RecordedRequest): Any? {
        val url = request.requestUrl!!
        val path = url.encodedPath
        if (path.startsWith("/artwork/")) return MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(art))
        if (url.queryParameter("client_id") == null) return MockResponse().setResponseCode(401)
        val limit = url.queryParameter("limit")?.toInt() ?: Int.MAX_VALUE
        val streams = Regex("/i1/tracks/(\\d+)/streams").matchEntire(path)
        return when {
            // The stub ranks by playback_count and reads only offset and limit, unlike the real
            // charts, which are selected by their kind and genre parameters.
            path == "/charts" -> JSONObject().put("collection", JSONArray(
                tracks().sortedByDescending { it.getInt("playback_count") }
                    .drop(url.queryParameter("offset")?.toInt() ?: 0).take(limit)
                    .map { JSONObject().put("track", it) }))
            path == "/tracks.json" -> {
                val q = url.queryParameter("q").orEmpty()
                JSONArray(tracks().filter { t ->
                    listOf(t.getString("title"), t.getJSONObject("user").getString("username"), t.getString("genre"))
                        .any { it.contains(q, ignoreCase = true) }
                }.take(limit))
            }
            // The stub answers /resolve with the track itself, where the real API replies with a
            // redirect to the track's URL.
            path == "/resolve" -> track(url.queryParameter("url"))
            streams != null -> tracks().find { it.getInt("id") == streams.groupValues[1].toInt() && it.optBoolean("streamable", true) }
                ?.let { JSONObject().put("http_mp3_128_url", "https://api.soundcloud.com/audio/${it.getInt("id")}.mp3") }
            else -> null
        }
    }

    private fun info(request: RecordedRequest): Any? {
        val url = request.requestUrl!!
        val track = track(url.queryParameter("url")).takeIf { url.encodedPath == "/api/info" } ?: return null
        return JSONObject().put("info", JSONObject()
            .put("title", track.getString("title"))
            .put("uploader", track.getJSONObject("user").getString("full_name"))
            .put("thumbnail", track.optString("artwork_url"))
            .put("url", "https://info-service.example/audio/${track.getInt("id")}.mp3"))
    }
}

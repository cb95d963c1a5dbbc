// A plain stand-in for the face cloud of the Cyphy SDK (com.drametia.cyphysdk), for tests and the
// start only. Face recognition is not rebuilt: detectFace answers one level face as wide as the
// image for any data that decodes as an image (and no face otherwise), and recogFace matches a
// stored person only by the very same image. Tokens, persons and their custom data are kept for
// real, in memory. It serves https on 127.0.0.1 with a self-signed certificate for "localhost".
package cyphy

import java.io.ByteArrayInputStream
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.UUID
import javax.imageio.ImageIO
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject

/**
 * The face cloud: POST https://localhost:PORT/api/v1/cloud/{getToken, detectFace, recogFace,
 * addPerson, updatePerson, getCustom, deletePerson}, JSON in and out, every answer
 * `{"status": 0, "data": {...}}` on success and a non-zero status otherwise. A missing or
 * unknown token is HTTP 401.
 *
 * [start] makes this JVM trust the certificate (the default SSL socket factory of
 * HttpsURLConnection), [shutdown] puts the previous factory back.
 */
class CyphyCloudStub {
    private class Person(var name: String, var custom: String, var image: ByteArray)

    private val certificate = HeldCertificate.Builder()
        .commonName("localhost")
        .addSubjectAlternativeName("localhost")
        .addSubjectAlternativeName("127.0.0.1")
        .build()
    private val server = MockWebServer()
    private val lock = Any()
    private val tokens = HashMap<String, Long>()              // token -> expiry (ms)
    private val persons = LinkedHashMap<String, Person>()     // cyphyId -> person
    private val calls = ArrayList<String>()
    private val failing = HashSet<String>()                   // calls that fail once
    private var nextId = 1
    private var previousFactory: SSLSocketFactory? = null

    /** Starts serving and trusts the certificate in this JVM; returns the host, "localhost:PORT". */
    fun start(): String {
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(clientSocketFactory())
        return "localhost:${server.port}"
    }

    fun shutdown() {
        previousFactory?.let { HttpsURLConnection.setDefaultSSLSocketFactory(it) }
        previousFactory = null
        server.shutdown()
    }

    /** A socket factory that trusts this stand-in and the platform's usual authorities. */
    private fun clientSocketFactory(): SSLSocketFactory = HandshakeCertificates.Builder()
        .addTrustedCertificate(certificate.certificate)
        .addPlatformTrustedCertificates()
        .build()
        .sslSocketFactory()

    // ----- test hooks -----

    /** Endpoint names called so far, in order (e.g. "getToken", "detectFace"). */
    fun calls(): List<String> = synchronized(lock) { ArrayList(calls) }

    /** Ids of the stored persons. */
    fun personIds(): List<String> = synchronized(lock) { ArrayList(persons.keys) }

    /** Name of a stored person, or null. */
    fun nameOf(cyphyId: String): String? = synchronized(lock) { persons[cyphyId]?.name }

    /** Custom data of a stored person as the SDK sent it (base64 text), or null. */
    fun customOf(cyphyId: String): String? = synchronized(lock) { persons[cyphyId]?.custom }

    /** Stores a person directly (as if registered from another device); returns its id. */
    fun addPerson(name: String, imageBase64: String): String = synchronized(lock) {
        newPerson(Person(name, "", decode(imageBase64) ?: ByteArray(0)))
    }

    /** The next call of this endpoint answers a non-zero status, as the cloud does when it fails. */
    fun failOnce(name: String) = synchronized(lock) { failing.add(name) }

    // ----- the service -----

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.path.orEmpty().substringBefore('?')
        val prefix = "/api/v1/cloud/"
        if (request.method != "POST" || !path.startsWith(prefix)) {
            return MockResponse().setResponseCode(404)
        }
        val name = path.removePrefix(prefix)
        val body = try {
            JSONObject(request.body.readUtf8())
        } catch (e: Exception) {
            return json(status(2, "the body is not JSON"))
        }
        synchronized(lock) {
            calls.add(name)
            if (failing.remove(name)) return json(status(1, "failure"))
            if (name != "getToken" && !tokenValid(request.getHeader("Authorization"))) {
                return json(status(401, "invalid or expired token"), 401)
            }
            return json(
                when (name) {
                    "getToken" -> getToken(body)
                    "detectFace" -> detectFace(body)
                    "recogFace" -> recogFace(body)
                    "addPerson" -> addPerson(body)
                    "updatePerson" -> updatePerson(body)
                    "getCustom" -> getCustom(body)
                    "deletePerson" -> deletePerson(body)
                    else -> return MockResponse().setResponseCode(404)
                }
            )
        }
    }

    private fun getToken(body: JSONObject): JSONObject {
        if (field(body, "appId").isEmpty()) return status(2, "appId is missing")
        val token = UUID.randomUUID().toString()
        val expire = System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS
        tokens[token] = expire
        // The SDK parses this with SimpleDateFormat("yyyy-MM-dd HH:mm:ss") in the default time zone.
        val expireText = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(expire))
        return ok(JSONObject().put("token", token).put("expire", expireText))
    }

    private fun detectFace(body: JSONObject): JSONObject {
        val bytes = decode(field(body, "image")) ?: return ok(JSONObject().put("faces", JSONArray()))
        val image = try {
            ImageIO.read(ByteArrayInputStream(bytes))
        } catch (e: Exception) {
            null
        }
        val faces = JSONArray()
        if (image != null) {
            faces.put(
                JSONObject()
                    .put("posx0", 0).put("posy0", 0)
                    .put("posx1", image.width).put("posy1", image.height)
                    .put("pitch", 0.0).put("roll", 0.0).put("yaw", 0.0)
                    .put("glasses", 0).put("respirator", 0)
            )
        }
        return ok(JSONObject().put("faces", faces))
    }

    private fun recogFace(body: JSONObject): JSONObject {
        val bytes = decode(field(body, "image")) ?: return status(2, "image is missing")
        val found = persons.entries.firstOrNull { it.value.image.contentEquals(bytes) }?.key ?: ""
        return ok(JSONObject().put("recogFace", JSONObject().put("cyphyId", found)))
    }

    private fun addPerson(body: JSONObject): JSONObject {
        val image = decode(field(body, "image")) ?: return status(2, "image is missing")
        val id = newPerson(Person(field(body, "name"), field(body, "custom"), image))
        return ok(JSONObject().put("cyphyId", id))
    }

    private fun updatePerson(body: JSONObject): JSONObject {
        val id = field(body, "cyphyId")
        val person = persons[id] ?: return status(3, "no such person")
        if (body.has("name") || hasData(body, "name")) person.name = field(body, "name")
        if (body.has("custom") || hasData(body, "custom")) person.custom = field(body, "custom")
        decode(field(body, "image"))?.let { person.image = it }
        return ok(JSONObject().put("cyphyId", id))
    }

    private fun getCustom(body: JSONObject): JSONObject {
        val person = persons[field(body, "cyphyId")] ?: return status(3, "no such person")
        return ok(JSONObject().put("custom", person.custom))
    }

    private fun deletePerson(body: JSONObject): JSONObject {
        persons.remove(field(body, "cyphyId")) ?: return status(3, "no such person")
        return JSONObject().put("status", 0)
    }

    // ----- helpers -----

    private fun newPerson(person: Person): String {
        val id = "cyphy-%04d".format(nextId++)
        persons[id] = person
        return id
    }

    private fun tokenValid(header: String?): Boolean {
        val token = header?.removePrefix("Bearer ")?.trim() ?: return false
        val expire = tokens[token] ?: return false
        return expire > System.currentTimeMillis()
    }

    /** A string field of the body, or of its "data" object (detectFace and recogFace wrap theirs). */
    private fun field(body: JSONObject, name: String): String =
        if (body.has(name)) body.optString(name) else body.optJSONObject("data")?.optString(name) ?: ""

    private fun hasData(body: JSONObject, name: String) = body.optJSONObject("data")?.has(name) == true

    /** Base64 (with or without line breaks) to bytes; null when empty or not base64. */
    private fun decode(text: String): ByteArray? {
        if (text.isEmpty()) return null
        return try {
            Base64.getMimeDecoder().decode(text).takeIf { it.isNotEmpty() }
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    private fun ok(data: JSONObject) = JSONObject().put("status", 0).put("data", data)

    private fun status(code: Int, message: String) = JSONObject().put("status", code).put("message", message)

    private fun json(body: JSONObject, code: Int = 200) = MockResponse()
        .setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(body.toString())

    private companion object {
        /** Lifetime of a new token. */
        const val TOKEN_LIFETIME_MILLIS = 60 * 60 * 1000L
    }
}

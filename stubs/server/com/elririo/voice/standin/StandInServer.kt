// Stand-in for the app's own server (the AlertVoiceApiService REST API, the chat/incident socket and the
// profile-image store), which cannot be had here: answers from memory and voice-data.json.
package com.elririo.voice.standin

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.net.InetAddress
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** The app's R.string.deviceid_mismatch; MapActivity logs out when a checkCall errorMessage contains it. */
const val DEVICE_MISMATCH = "You are logged in on another device"
private const val TOKEN_LIFETIME_MS = 3_600_000L
private val STATUSES = listOf("Published", "Active", "Closed", "Cancelled", "Time Out", "Pending Closure Report")
private val NOTIFICATION_STATUSES = listOf("SENT", "ACCEPTED", "REJECTED")

class Account(val json: JsonObject) {
    val id get() = json.get("id").asInt
    var deviceId = ""
    var mutedUntil = 0L
    var signupCode = ""
    var latitude: Double? = null
    var longitude: Double? = null
}

class Notice(val id: Int, val userId: Int, val sentAt: Long) {
    var status = "SENT"
    var isMaster = false
    var respondedAt: Long? = null
}

class Incident(val id: Int, val type: JsonObject, val createdBy: Int, val latitude: String, val longitude: String,
               val languageId: Int?, val createdAt: Long) {
    var status = "Published"
    var updatedAt = createdAt
    var cancellingReasonId: Int? = null
    var closingReasonId: Int? = null
    val notified = ArrayList<Notice>()
    val chat = ArrayList<JsonObject>()
    val closure = ArrayList<JsonObject>()
    /** Prescriptions ({id, incidentId, fileName, bucketName, uuid, updatedAt}); the web form that uploads them is not here. */
    val attachments = ArrayList<JsonObject>()
}

private class Login(val userId: Int, val refreshToken: String, val expiresAt: Long)

class StandInServer(private val data: JsonObject = JsonParser.parseReader(
    StandInServer::class.java.getResourceAsStream("/voice-data.json")!!.reader()).asJsonObject) {
    private val gson = Gson()
    private val random = SecureRandom()
    private val server = MockWebServer()
    private var nextId = 1
    val users = LinkedHashMap<Int, Account>()
    val incidents = LinkedHashMap<Int, Incident>()
    private val codes = HashMap<String, String>()
    private val challenges = HashMap<String, Pair<Int, String>>()
    private val idTokens = HashMap<String, Login>()
    private val refreshTokens = HashMap<String, Int>()
    private val images = HashMap<String, ByteArray>()
    private val sockets = HashMap<WebSocket, Int>()
    private val pushes = HashMap<Int, MutableList<Map<String, String>>>()
    private val gatewayErrors = HashMap<String, MockResponse>()

    val port get() = server.port
    val baseUrl get() = "http://127.0.0.1:$port/"
    val socketUrl get() = "ws://127.0.0.1:$port/socket"
    val profileImgUrl get() = "http://127.0.0.1:$port/images/"

    init {
        for (v in list("volunteers")) {
            val a = newUser(v.str("userName"), v.str("phoneNumber"))
            volunteer(a, v, v.str("status"))
            a.json.add("userProfileLevel", obj("id" to a.id, "profileLevelId" to v.int("profileLevel"),
                "profileLevel" to list("profileLevel").firstOrNull { it.int("id") == v.int("profileLevel") }))
            a.json.addProperty("alertVoiceId", v.str("alertVoiceId"))
            locate(a, v.o("lastKnownLocation").get("latitude").asDouble, v.o("lastKnownLocation").get("longitude").asDouble)
        }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@StandInServer) {
                try {
                    route(request)
                } catch (e: Exception) {
                    fail(400, "Bad request: $e")
                }
            }
        }
    }

    fun start(port: Int = 0): StandInServer = apply { server.start(InetAddress.getByName("127.0.0.1"), port) }
    fun shutdown() = server.shutdown()

    /** Sets voice.baseUrl, voice.socketUrl and voice.profileImgUrl (read once, when BuildConfig is loaded). */
    fun setSystemProperties() {
        System.setProperty("voice.baseUrl", baseUrl)
        System.setProperty("voice.socketUrl", socketUrl)
        System.setProperty("voice.profileImgUrl", profileImgUrl)
    }

    /** The latest sign-up or login code sent to this phone number ("+91..." or the ten digits). */
    @Synchronized fun lastCode(phone: String): String? = codes[phone] ?: codes["+91$phone"]
    @Synchronized fun user(phone: String): Account? = users.values.firstOrNull { it.json.str("phoneNumber").endsWith(phone) }
    /** The incident as api/incident/{id} answers it. */
    @Synchronized fun incidentJson(id: Int): JsonObject? = incidents[id]?.let { incidentJson(it) }
    /** The push notifications a user was sent: the extras "incident" and "body" that open MapActivity. */
    @Synchronized fun notifications(userId: Int): List<Map<String, String>> = pushes[userId].orEmpty().toList()
    /** Makes every issued idToken stale, so the next call answers 401 and the app refreshes its session. */
    @Synchronized fun expireIdTokens() = idTokens.clear()
    /** The next request to [path] (e.g. "login") gets what a gateway in front of the API answers when
     *  the API is down: [code] with [body] (an HTML error page) in place of the API's JSON. */
    @Synchronized fun gatewayError(path: String, code: Int = 502, body: String = "<html><body><h1>502 Bad Gateway</h1></body></html>") {
        gatewayErrors[path] = MockResponse().setResponseCode(code).setHeader("Content-Type", "text/html").setBody(body)
    }

    private fun route(r: RecordedRequest): MockResponse {
        if (r.getHeader("Upgrade").equals("websocket", true)) return MockResponse().withWebSocketUpgrade(ChatSocket())
        val url = r.requestUrl!!
        val path = url.encodedPath.removePrefix("/")
        gatewayErrors.remove(path)?.let { return it }
        val m = r.method
        val b by lazy { r.body.readUtf8().let { if (it.isBlank()) JsonObject() else JsonParser.parseString(it).asJsonObject } }
        when {
            m == "POST" && path == "api/v2/session/signup" -> return signup(b)
            m == "POST" && path == "verifyUser" -> return verifyUser(b)
            m == "POST" && path == "login" -> return login(b)
            m == "POST" && path == "api/session/verifyLoginOtp" -> return verifyLogin(b)
            m == "POST" && path == "refreshSession" -> return refresh(b)
        }
        val login = idTokens[r.getHeader("Authorization")]?.takeIf { it.expiresAt > now() } ?: return fail(401, "Unauthorized")
        val me = users[login.userId] ?: return fail(401, "Unauthorized")
        val id = path.split("/").firstNotNullOfOrNull { it.toIntOrNull() } ?: 0
        return when {
            path.startsWith("images/") -> {
                val key = path.removePrefix("images/") + "/" + url.queryParameter("key")
                if (m == "PUT") {
                    images[key] = r.body.readByteArray(); ok(obj("key" to key))
                } else images[key]?.let { MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(it)) }
                    ?: fail(404, "No image under $key")
            }
            m == "POST" && path == "logout" -> {
                idTokens.remove(r.getHeader("Authorization")); refreshTokens.remove(login.refreshToken)
                ok(obj("message" to "Signed out"))
            }
            m == "GET" && path == "api/common/staticData" -> ok(JsonObject().apply {
                url.queryParameter("query").orEmpty().split(",").map { it.trim() }.forEach { k ->
                    if (k == "incidentType") add(k, JsonArray().apply { list(k).forEach { add(typeJson(it)) } })
                    else data.get(k)?.let { add(k, it) }
                }
            })
            m == "GET" && path == "api/user/self" -> ok(me.json)
            m == "PATCH" && path.matches(Regex("api/user/\\d+/profilePic")) -> {
                val u = users[id] ?: return fail(404, "User not found")
                listOf("dpFileName", "dpBucketName", "dpUuid").forEach { u.json.addProperty(it, b.str(it)) }
                ok(u.json)
            }
            m == "PATCH" && path == "api/v2/user/registerVolunteer" -> {
                volunteer(me, b, "WAITING_FOR_APPROVAL"); ok(obj("data" to me.json.toString()))
            }
            m == "POST" && path.matches(Regex("api/v1/user/\\d+/mute")) -> {
                val u = users[id] ?: return fail(404, "User not found")
                when (val h = b.int("hours")) {
                    4, 8, 24 -> u.mutedUntil = now() + h * 3_600_000L
                    -1 -> u.mutedUntil = 0
                    else -> return fail(400, "hours must be 4, 8, 24 or -1")
                }
                ok(obj("isMuted" to (u.mutedUntil > now())))
            }
            m == "PUT" && path == "api/checkCall" -> checkCall(me, b)
            m == "POST" && path == "api/v2/incidents" -> createIncident(me, b)
            m == "GET" && path == "api/incidents/self" -> ok(JsonArray().apply {
                val accepted = url.queryParameter("include") == "accepted"
                incidents.values.reversed().filter {
                    if (accepted) it.notified.any { n -> n.userId == me.id && n.status == "ACCEPTED" } else it.createdBy == me.id
                }.forEach { add(incidentJson(it)) }
            })
            m == "GET" && path == "api/incident/chat" ->
                ok(array(url.queryParameter("incidentId")?.toIntOrNull()?.let { incidents[it] }?.chat))
            m == "GET" && path.matches(Regex("api/incident/-?\\d+/closureResponse")) -> ok(array(incidents[id]?.closure))
            m == "POST" && path == "api/incident/closureReport" -> closureReport(b)
            m == "PATCH" && path == "api/incident/status" -> updateStatus(b)
            m == "GET" && path.matches(Regex("api/incident/-?\\d+")) ->
                ok(incidents[id]?.let { incidentJson(it) } ?: err("NotFound", "Incident $id not found"))
            m == "PATCH" && path == "api/notification/status" -> answerNotification(me, b)
            else -> fail(404, "No route for $m /$path")
        }
    }

    private fun signup(b: JsonObject): MockResponse {
        val phone = b.str("phoneNumber")
        if (users.values.any { it.json.str("phoneNumber") == phone })
            return ok(err("UsernameExistsException", "An account with the given phone number already exists."))
        val a = newUser(b.str("userName"), phone)
        a.signupCode = newCode(phone, "sign-up")
        return ok(obj("id" to a.id, "userName" to a.json.str("userName"), "phoneNumber" to phone,
            "cognitoUserName" to a.json.str("cognitoUserName"), "errorType" to "", "errorMessage" to ""))
    }

    private fun verifyUser(b: JsonObject): MockResponse {
        val a = users.values.firstOrNull { it.json.str("cognitoUserName") == b.str("cognitoUserName") }
            ?: return ok(err("UserNotFoundException", "User does not exist."))
        if (a.signupCode != b.str("code")) return ok(err("CodeMismatchException", "Incorrect verification code"))
        return ok(obj("cognitoUserName" to b.str("cognitoUserName"), "code" to b.str("code"), "errorType" to "", "errorMessage" to ""))
    }

    private fun login(b: JsonObject): MockResponse {
        val phone = b.str("phoneNumber")
        val a = users.values.firstOrNull { it.json.str("phoneNumber") == phone }
            ?: return ok(err("UserNotFoundException", "User does not exist."))
        val session = token()
        challenges[session] = a.id to newCode(phone, "login")
        return ok(obj("ChallengeName" to "CUSTOM_CHALLENGE", "Session" to session,
            "ChallengeParameters" to obj("USERNAME" to a.json.str("cognitoUserName"), "phone_number" to phone),
            "user" to a.json, "errorType" to "", "errorMessage" to ""))
    }

    private fun verifyLogin(b: JsonObject): MockResponse {
        val p = b.o("params")
        val answer = p.o("ChallengeResponses")
        val (userId, code) = challenges[p.str("Session")] ?: (0 to "")
        val a = users[userId]?.takeIf { it.json.str("cognitoUserName") == answer.str("USERNAME") }
            ?: return ok(err("NotAuthorizedException", "Invalid session for the user, session is expired."))
        if (answer.str("ANSWER") != code) return ok(err("NotAuthorizedException", "Incorrect code, please try again."))
        challenges.remove(p.str("Session"))
        a.deviceId = b.str("deviceId")
        val refreshToken = token()
        refreshTokens[refreshToken] = a.id
        return ok(obj("session" to session(a, refreshToken), "errorType" to "", "errorMessage" to ""))
    }

    private fun refresh(b: JsonObject): MockResponse {
        val rt = b.str("refreshToken")
        val a = refreshTokens[rt]?.let { users[it] } ?: return ok(err("NotAuthorizedException", "Invalid Refresh Token"))
        idTokens.values.removeIf { it.refreshToken == rt }
        return ok(obj("session" to session(a, rt), "errorType" to "", "errorMessage" to ""))
    }

    private fun session(a: Account, refreshToken: String): JsonObject {
        val idToken = token()
        idTokens[idToken] = Login(a.id, refreshToken, now() + TOKEN_LIFETIME_MS)
        return obj("idToken" to idToken, "accessToken" to token(), "refreshToken" to refreshToken, "user" to a.json)
    }

    private fun checkCall(me: Account, b: JsonObject): MockResponse {
        if (b.str("deviceId") != me.deviceId) return ok(err("DeviceMismatch", "$DEVICE_MISMATCH. Please log in again."))
        val loc = b.o("location")
        locate(me, loc.str("latitude").toDouble(), loc.str("longitude").toDouble())
        val near = nearby(me, me.latitude!!, me.longitude!!)
        return ok(obj("isMuted" to (me.mutedUntil > now()), "errorType" to "", "errorMessage" to "",
            "configuration" to data.o("configuration"), "nearestVoices" to near.size,
            "nearestVoicesLocations" to JsonArray().apply { near.forEach { add(it.json.o("lastKnownLocation")) } }))
    }

    private fun createIncident(me: Account, b: JsonObject): MockResponse {
        val type = list("incidentType").firstOrNull { it.int("id") == b.int("incidentTypeId") && it.get("isActive").asBoolean }
            ?: return ok(err("BadRequest", "Unknown incident type ${b.int("incidentTypeId")}"))
        val lang = b.get("preferedLanguageId")?.takeIf { !it.isJsonNull }?.asInt
        val i = Incident(incidents.size + 1, type, me.id, b.str("latitude"), b.str("longitude"), lang, now())
        incidents[i.id] = i
        for (v in nearby(me, i.latitude.toDouble(), i.longitude.toDouble())) {
            i.notified.add(Notice(nextId++, v.id, i.createdAt))
            val incident = obj("incidentId" to i.id, "incidentType" to type.str("type"),
                "location" to obj("latitude" to i.latitude, "longitude" to i.longitude).toString())
            pushes.getOrPut(v.id) { ArrayList() }.add(mapOf("incident" to incident.toString(),
                "body" to "${me.json.str("userName")} needs help: ${type.str("displayName")} alert #${i.id} near you"))
        }
        return ok(obj("id" to i.id, "status" to 1, "createdBy" to me.id, "incidentLocation" to i.id,
            "incidentType" to obj("id" to i.id, "incidentTypeId" to type.int("id"), "incidentId" to i.id),
            "notifiedVoices" to notifiedJson(i), "errorType" to "", "errorMessage" to ""))
    }

    private fun answerNotification(me: Account, b: JsonObject): MockResponse {
        val i = b.str("incidentId").toIntOrNull()?.let { incidents[it] } ?: return ok(err("NotFound", "Incident not found"))
        val n = i.notified.firstOrNull { it.userId == me.id } ?: return ok(err("NotNotified", "You were not notified of this alert"))
        timeOut(i)
        if (i.status != "Published" && i.status != "Active") return ok(err("IncidentNotOpen", "This alert is ${i.status}"))
        n.status = b.str("status")
        n.respondedAt = now()
        if (n.status == "ACCEPTED") {
            n.isMaster = i.notified.none { it.isMaster }
            i.status = "Active"
            i.updatedAt = now()
        }
        return ok(err("", ""))
    }

    private fun updateStatus(b: JsonObject): MockResponse {
        val i = incidents[b.int("incidentId")] ?: return ok(err("NotFound", "Incident ${b.int("incidentId")} not found"))
        timeOut(i)
        val to = b.str("status")
        val from = when (to) {
            "Cancelled" -> listOf("Published", "Active")
            "Time Out" -> listOf("Published", "Time Out")
            "Closed" -> listOf("Active")
            else -> return ok(err("BadRequest", "Unknown status $to"))
        }
        if (i.status !in from) return ok(err("InvalidStatus", "This alert is ${i.status}"))
        i.status = to
        if (to == "Cancelled") i.cancellingReasonId = b.o("incidentCancellingReason").int("configurationCancellingReasonId")
        if (to == "Closed") {
            i.closingReasonId = b.int("incidentClosingReason")
            if (i.type.str("closureFormUrl").isNotEmpty()) i.status = "Pending Closure Report"
        }
        i.updatedAt = now()
        return ok(err("", ""))
    }

    private fun closureReport(b: JsonObject): MockResponse {
        val i = incidents[b.int("incidentId")] ?: return ok(err("NotFound", "Incident ${b.int("incidentId")} not found"))
        val questions = data.o("configuration").getAsJsonArray("configurationClosureReportQuestion").map { it.asJsonObject }
        for (a in b.getAsJsonArray("closingQuestions").map { it.asJsonObject }) {
            val q = questions.firstOrNull { it.str("id") == a.str("configurationClosingId") }
            i.closure.add(obj("id" to nextId++, "incidentId" to i.id, "closureQuestion" to (q?.str("questionTitle") ?: a.str("configurationClosingId")),
                "closureResponse" to a.str("response")))
        }
        if (i.status == "Pending Closure Report") i.status = "Closed"
        i.updatedAt = now()
        return ok(err("", ""))
    }

    /** A Published incident that nobody accepted within its type's timeout has timed out. */
    private fun timeOut(i: Incident) {
        val end = i.createdAt + i.type.int("timeout") * 1000L
        if (i.status == "Published" && now() > end) { i.status = "Time Out"; i.updatedAt = end }
    }

    private fun incidentJson(i: Incident): JsonObject {
        timeOut(i)
        val sid = STATUSES.indexOf(i.status) + 1
        return obj("id" to i.id, "status" to sid, "incidentLocation" to i.id, "createdBy" to i.createdBy,
            "createdAt" to date(i.createdAt), "updatedAt" to date(i.updatedAt),
            "location" to obj("id" to i.id, "latitude" to i.latitude, "longitude" to i.longitude),
            "createdByUser" to users[i.createdBy]!!.json, "notifiedVoices" to notifiedJson(i, accepted = true),
            "incidentStatus" to obj("id" to sid, "status" to i.status), "incidentType" to typeJson(i.type),
            "preferedLanguageId" to i.languageId, "attachments" to array(i.attachments))
    }

    /** An incident lists as notifiedVoices only the voices that accepted it (its responders). */
    private fun notifiedJson(i: Incident, accepted: Boolean = false) = JsonArray().apply {
        for (n in i.notified.filter { !accepted || it.status == "ACCEPTED" }) {
            val sid = NOTIFICATION_STATUSES.indexOf(n.status) + 1
            add(obj("id" to n.id, "userId" to n.userId, "incidentId" to i.id, "notificationStatusId" to sid,
                "sentAt" to date(n.sentAt), "deliveredAt" to date(n.sentAt), "readAt" to (n.respondedAt?.let { date(it) } ?: ""),
                "respondedAt" to (n.respondedAt?.let { date(it) } ?: ""), "isActive" to true, "isMaster" to n.isMaster,
                "notifiedUser" to users[n.userId]!!.json, "notificationStatus" to obj("id" to sid, "status" to n.status)))
        }
    }

    /** An incident type as the app reads it: the type, with its closure form and closing questions nested. */
    private fun typeJson(t: JsonObject): JsonObject = t.deepCopy().apply {
        remove("closureFormUrl"); remove("closingQuestion")
        add("incidentType", obj("type" to t.str("type"), "displayName" to t.str("displayName"),
            "closureFormUrl" to t.str("closureFormUrl"), "closingQuestion" to JsonArray().apply {
                t.getAsJsonArray("closingQuestion").map { it.asInt }.forEach { q ->
                    add(obj("isActive" to true, "id" to q, "incidenTypetId" to t.int("id"), "closingQuestionId" to q,
                        "closingQuestion" to list("closingQuestion").first { it.int("id") == q }))
                }
            }))
    }

    private fun newUser(name: String, phone: String): Account {
        val id = users.size + 1
        val created = date(now())
        val user = list("profileType").first { it.str("type") == "User" }
        val a = Account(obj("id" to id, "userName" to name, "phoneNumber" to phone, "email" to "",
            "cognitoUserName" to UUID.randomUUID().toString(), "isFirstLogin" to true, "isDeleted" to false,
            "dpFileName" to "", "dpBucketName" to "", "alertVoiceId" to "", "isResponder" to false, "transportMode" to "",
            "createdAt" to created, "updatedAt" to created, "expirationDate" to "",
            "userProfileType" to obj("id" to id, "profileTypeId" to user.int("id"), "userId" to id, "createdAt" to created,
                "updatedAt" to created, "userVoiceType" to JsonArray(), "profileType" to user),
            "userProfileLevel" to obj("id" to 0, "profileLevelId" to 0, "profileLevel" to obj("id" to 0, "level" to "")),
            "userStatus" to obj("id" to id, "userId" to id, "isActive" to true, "userStatus" to obj("status" to "REGISTERED")),
            "userLocation" to obj("id" to id, "baseLocation1" to obj("id" to 0, "latitude" to "", "longitude" to ""),
                "baseLocation2" to obj("id" to 0, "latitude" to "", "longitude" to "")),
            "userTransportMode" to obj("id" to 0, "mode" to "")))
        users[id] = a
        return a
    }

    /** Makes the user a Volunteer from a RegisterAsVolunteer body (email, transportMode, voiceType, baseLocations). */
    private fun volunteer(a: Account, req: JsonObject, status: String) {
        val u = a.json
        val mode = list("transportMode").firstOrNull { it.int("id") == req.int("transportMode") }
        u.addProperty("email", req.str("email"))
        u.addProperty("transportMode", mode?.str("mode") ?: "")
        u.add("userTransportMode", mode ?: obj("id" to 0, "mode" to ""))
        val type = list("profileType").first { it.str("type") == "Volunteer" }
        u.o("userProfileType").addProperty("profileTypeId", type.int("id"))
        u.o("userProfileType").add("profileType", type)
        u.o("userProfileType").add("userVoiceType", JsonArray().apply {
            req.getAsJsonArray("voiceType").map { it.asJsonObject.int("id") }.distinct().forEach { v ->
                list("voiceType").firstOrNull { it.int("id") == v }?.let { add(obj("id" to nextId++, "voiceTypeId" to v, "voiceType" to it)) }
            }
        })
        u.o("userStatus").o("userStatus").addProperty("status", status)
        val locations = req.getAsJsonArray("baseLocations").map { it.asJsonObject }
        for (n in 0..1) locations.getOrNull(n)?.let {
            u.o("userLocation").add("baseLocation${n + 1}", obj("id" to nextId++, "latitude" to it.str("latitude"), "longitude" to it.str("longitude")))
        }
        u.addProperty("updatedAt", date(now()))
    }

    private fun locate(a: Account, latitude: Double, longitude: Double) {
        a.latitude = latitude
        a.longitude = longitude
        a.json.add("lastKnownLocation", obj("latitude" to latitude, "longitude" to longitude))
    }

    /** The other users whose last known location lies within the configuration's distanceCoverage (km). */
    private fun nearby(me: Account, latitude: Double, longitude: Double): List<Account> {
        val km = data.o("configuration").int("distanceCoverage")
        return users.values.filter { it !== me && it.latitude != null && km(latitude, longitude, it.latitude!!, it.longitude!!) <= km }
    }

    private fun km(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val (p1, p2) = Math.toRadians(lat1) to Math.toRadians(lat2)
        val h = sin((p2 - p1) / 2).pow(2) + cos(p1) * cos(p2) * sin(Math.toRadians(lng2 - lng1) / 2).pow(2)
        return 2 * 6371.0 * asin(sqrt(h))
    }

    /** One socket connection: initializechat ties it to an incident, sendmessage goes to every socket of the incident. */
    private inner class ChatSocket : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(this@StandInServer) {
            val m = JsonParser.parseString(text).asJsonObject
            val d = m.o("data")
            val incidentId = d.str("incidentId").toIntOrNull() ?: 0
            when (m.str("action")) {
                "initializechat" -> sockets[webSocket] = incidentId
                "sendmessage" -> {
                    if (d.str("eventType") == "CHAT_MESSAGE") incidents[incidentId]?.chat?.add(obj("id" to nextId++,
                        "incidentId" to incidentId, "senderId" to (d.str("senderId").toIntOrNull() ?: 0), "eventType" to "CHAT_MESSAGE",
                        "message" to d.str("message"), "messageId" to d.str("messageId"), "fileName" to "", "bucketName" to "", "uuid" to "",
                        "user" to (d.str("senderId").toIntOrNull()?.let { users[it] }?.json ?: d.get("user")), "createdAt" to date(now())))
                    val frame = obj("data" to obj("S" to obj("data" to d, "action" to "sendmessage").toString()).toString())
                    sockets.filterValues { it == incidentId }.keys.forEach { it.send(frame.toString()) }
                }
            }
            Unit
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(this@StandInServer) { sockets.remove(webSocket) }
            webSocket.close(code, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) {
            synchronized(this@StandInServer) { sockets.remove(webSocket) }
        }
    }

    private fun newCode(phone: String, what: String): String {
        val code = "%06d".format(random.nextInt(1_000_000))
        codes[phone] = code
        println("[stand-in server] $what code for $phone: $code")
        return code
    }

    private fun token() = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "")
    private fun now() = System.currentTimeMillis()
    private fun date(ms: Long) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms))
    private fun list(key: String) = data.getAsJsonArray(key).map { it.asJsonObject }
    private fun array(items: List<JsonObject>?) = JsonArray().apply { items?.forEach { add(it) } }
    private fun obj(vararg pairs: Pair<String, Any?>): JsonObject = gson.toJsonTree(linkedMapOf(*pairs)).asJsonObject
    private fun err(type: String, message: String) = obj("errorType" to type, "errorMessage" to message)
    private fun ok(body: JsonElement) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())
    private fun fail(code: Int, message: String) = ok(obj("message" to message, "errorMessage" to message)).setResponseCode(code)
    private fun JsonObject.str(k: String) = get(k)?.takeIf { !it.isJsonNull }?.asString ?: ""
    private fun JsonObject.int(k: String) = get(k)?.takeIf { !it.isJsonNull }?.asInt ?: 0
    private fun JsonObject.o(k: String): JsonObject = getAsJsonObject(k)
}

/**
 * Starts the stand-in alone on a free port, or on -Dvoice.standin.port (or the first argument):
 * `mvn -q -o compile exec:java -Dexec.mainClass=com.elririo.voice.standin.StandInServerKt -Dvoice.standin.port=8080`.
 */
fun main(args: Array<String>) {
    val s = StandInServer().start((args.firstOrNull() ?: System.getProperty("voice.standin.port"))?.toInt() ?: 0)
    println("Stand-in server listening at ${s.baseUrl}")
    println("Point the app at it: -Dvoice.baseUrl=${s.baseUrl} -Dvoice.socketUrl=${s.socketUrl} -Dvoice.profileImgUrl=${s.profileImgUrl}")
    Thread.currentThread().join()
}

/*
 * Runs the chat screen for one incident. When the device is online, onCreate reads the user name,
 * incident id, token and user JSON from default shared preferences, then starts two independent
 * paths: checkIncidentStatus asks the server whether the incident is active and only then loads
 * history over REST, while loadChatView opens an OkHttp WebSocket whose onOpen sends an
 * "initializechat" frame. Typed messages go out as "sendmessage" frames, and incoming frames are
 * unpacked through nested data/S/data JSON. Chat messages from other senders are added to the
 * ChatView on the UI thread, and an INCIDENT_CLOSE event clears the stored incident and returns to
 * MapActivity.
 */
package com.elririo.voice

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ProcessLifecycleOwner

import co.intentservice.chatui.ChatView
import co.intentservice.chatui.models.ChatMessage

import com.elririo.voice.interfaces.AlertVoiceApiService
import com.elririo.voice.interfaces.ApiUtils
import com.elririo.voice.map.MapActivity
import com.elririo.voice.models.ChatHistoryResponse
import com.elririo.voice.models.Data
import com.elririo.voice.models.IncidentCreateChatRequest
import com.elririo.voice.models.IncidentDatas
import com.elririo.voice.models.InitialiseChatRequest
import com.elririo.voice.models.User
import com.elririo.voice.util.Util
import com.google.gson.Gson

import java.util.UUID

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Being a LifecycleObserver lets the activity add itself to the process lifecycle in onCreate and
 * remove itself in onDestroy; in the offline path most of the fields below stay null.
 */
class ChatActivity : AppCompatActivity(), LifecycleObserver {
    var apiService: AlertVoiceApiService? = null
    var client: OkHttpClient? = null
    var connectionRequest: Request? = null
    /**
     * Assigned in openVolunteerChatConnection; while it is null, the safe calls in the send
     * listener and in onDestroy do nothing.
     */
    var webSocket: WebSocket? = null
    var wsl: WebSocketListener? = null
    var count = 0
    var prefs: SharedPreferences? = null
    var name: String? = ""
    var receiverId: String? = null
    /**
     * receivedTextMsg and receivedName are scratch fields: printOutput writes them and printText
     * then reads them, so printText shows whatever frame was parsed last.
     */
    var receivedTextMsg = ""
    var receivedName = ""
    var eventType: String? = ""
    var toolbarTitle: TextView? = null
    /**
     * getInt falls back to 0 when no incident is stored, so requests then carry incident id 0.
     */
    var incidentId: Int? = null
    var user: String? = null
    /**
     * Parsed from the "userData" JSON; its id decides whether a message is shown as sent or
     * received.
     */
    var userObj: User? = null
    val gson = Gson()
    var idToken = ""
    /**
     * History rows are appended here by getChatHistory; the private setter means only this class
     * can replace the list.
     */
    var chatData: ArrayList<ChatHistoryResponse>? = null
        private set
    var toolbar: Toolbar? = null
    var chatView: ChatView? = null
    var appBackgrounded = false
    var progressBar: ProgressBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The observer is added before the online check, so the removal in onDestroy matches it on
        // both paths.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        if (Util.isOnline(applicationContext)) {
            setContentView(R.layout.activity_chat)
            apiService = ApiUtils.apiService
            this.prefs = PreferenceManager.getDefaultSharedPreferences(this.applicationContext)
            name = this.prefs?.getString("userName", "")
            incidentId = this.prefs?.getInt("incidentId", 0)
            // The !! only guards the nullable prefs reference; with a "" default, getString
            // returns a non-null value.
            idToken = this.prefs?.getString("idToken", "")!!
            progressBar = findViewById(R.id.progressBar)
            chatView = findViewById(R.id.chat_view)
            toolbar = findViewById(R.id.toolbar)
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
            toolbarTitle = toolbar?.findViewById(R.id.toolbarTitle)
            toolbarTitle?.text = getString(R.string.chat)
            user = this.prefs?.getString("userData", "")
            userObj = gson.fromJson(user,User::class.java)
            // checkIncidentStatus only enqueues a request, so loadChatView runs at once and the
            // socket opens without waiting for the status result.
            checkIncidentStatus()
            loadChatView()
        } else {
            // Offline, no layout is set; only this dialog is shown.
            val dialogBuilder = AlertDialog.Builder(this)
            dialogBuilder.setTitle("No internet Connection")
            dialogBuilder.setMessage("Please turn on internet connection to continue!")
            dialogBuilder.setPositiveButton("TURN ON"
            ) { dialog, which ->
                val intent = Intent(Settings.ACTION_WIRELESS_SETTINGS)
                startActivity(intent)
            }
            val alert = dialogBuilder.create()
            alert.show()
            // Together with setCancelable(false), neither back nor an outside tap dismisses the
            // dialog, so the settings button is the only exit.
            alert.setCanceledOnTouchOutside(false)
            alert.setCancelable(false)
        }
    }

    /**
     * Builds the client and socket request, prepares the init frame that onOpen will send, and
     * installs the send handler on the ChatView.
     */
    fun loadChatView(){
        client = OkHttpClient()
            .newBuilder()
            .build()

        connectionRequest = Request.Builder()
            .url(BuildConfig.SOCKET_URL)
            .build()
        val socketRequest = InitialiseChatRequest()
        socketRequest.action = "initializechat"
        val data = Data()
        // toString on the nullable Int gives a string such as "42"; a null id would give "null".
        data.incidentId = incidentId.toString()
        data.senderId =  userObj?.id.toString()
        // The !! throws if the stored user JSON did not parse into a User.
        data.user = userObj!!
        socketRequest.data = data
        val request = gson.toJson(socketRequest)
        // The JSON string is captured by the listener and sent only once the handshake completes.
        openVolunteerChatConnection(request)
        // The outgoing text is read from the input field. Returning true lets ChatView add the
        // message itself as sent, and printOutput skips our own echo, so each message appears
        // once.
        chatView?.setOnSentMessageListener { message -> //perform actual message sending
            val socketRequest = IncidentCreateChatRequest()
            socketRequest.action = "sendmessage"
            val data =
                Data()
            data.incidentId = incidentId.toString()
            data.senderId =
               userObj?.id.toString()
            data.eventType = "CHAT_MESSAGE"
            // Each send gets a fresh random UUID as its messageId.
            val uuid = UUID.randomUUID()
            data.messageId = uuid.toString()
            data.message = chatView?.getInputEditText()?.text.toString()
            data.user =
                userObj!!
            socketRequest.data = data
            val incidentCreate = gson.toJson(socketRequest)
            Log.d(
                "chatRequestData",
                incidentCreate
            )
            // send only queues the frame; if the socket is null nothing goes out, but the listener
            // still returns true.
            webSocket?.send(incidentCreate)
            true
        }
    }

    //get chat history for created incidents
    fun getChatHistory() {
        // Clears any rows held from a previous load, then fetches the incident's full history and
        // adds each chat row to the view in server order.
        progressBar?.visibility = View.VISIBLE
        chatData?.clear()
        apiService
            ?.getChatHistory(
                incidentId!!,
                idToken
            )
            ?.enqueue(object :
                Callback<ArrayList<ChatHistoryResponse>?> {
                // Retrofit on Android calls this on the main thread, so the views can be changed
                // directly.
                override fun onResponse(
                    call: Call<ArrayList<ChatHistoryResponse>?>,
                    response: Response<ArrayList<ChatHistoryResponse>?>
                ) {
                    if (response.isSuccessful) {
                        val chatHistoryData = response.body()
                        // Every row is stored in chatData, but only CHAT_MESSAGE rows are shown.
                        for (data in chatHistoryData!!) {
                            chatData?.add(data)
                            if (data.eventType == "CHAT_MESSAGE") {
                                // Rows from this user show as SENT and all others as RECEIVED. For
                                // example, if this user's id is 7, a row with senderId 7 goes on
                                // the sent side.
                                if (data.senderId == userObj?.id) {
                                    chatView?.addMessage(
                                        ChatMessage(data.message,
                                            System.currentTimeMillis(),
                                            ChatMessage.Type.SENT,data.user.userName)
                                    )
                                } else {
                                    chatView?.addMessage(
                                        ChatMessage(
                                            data.message,
                                            System.currentTimeMillis(),
                                            ChatMessage.Type.RECEIVED,data.user.userName
                                        )
                                    )
                                }
                            }
                        }
                        progressBar?.visibility = View.GONE
                    } else {
                        progressBar?.visibility = View.GONE
                        // The error body's "message" is shown; a body that is not JSON with one (a
                        // gateway's error page, say) shows the general failure message.
                        try {
                            val jsontring = response.errorBody()?.string()
                            val jsonobj = JSONObject(jsontring!!)
                            Log.d(
                                "error: ",
                                "$jsonobj"
                            )
                            Toast.makeText(
                                this@ChatActivity,
                                jsonobj.getString("message"),
                                Toast.LENGTH_LONG
                            )
                                .show()
                        } catch (e: Exception) {
                            Log.d("exception", e.toString())
                            Toast.makeText(this@ChatActivity, getString(R.string.on_failure_message), Toast.LENGTH_LONG).show()
                        }
                    }
                }

                // Called when no HTTP response was received at all, for example on a network
                // error, rather than on an error status.
                override fun onFailure(
                    call: Call<ArrayList<ChatHistoryResponse>?>,
                    t: Throwable
                ) {
                    Log.e(
                        "error:",
                        t.toString()
                    )
                    progressBar?.visibility = View.GONE
                    Toast.makeText(
                        this@ChatActivity,
                        getString(R.string.on_failure_message),
                        Toast.LENGTH_LONG
                    )
                        .show()
                }
            })
    }



    /**
     * The body is empty, so non-chat frames handed to it have no effect.
     */
    internal fun output(txt: String?) {
    }

    /**
     * Builds the listener and starts the connection. OkHttp calls the listener on its own
     * background thread, which is why UI work below goes through runOnUiThread.
     */
    fun openVolunteerChatConnection(socketRequest: String) {
        wsl = object : WebSocketListener() {
            override fun onOpen(webSocketinOpen: WebSocket, response: okhttp3.Response) {
                Log.d(
                    "Ready for Connection",
                    response.code.toString()
                )
                // The init frame is sent as soon as the handshake succeeds, before any chat
                // frames.
                webSocketinOpen.send(socketRequest)
            }

            override fun onMessage(webSocket: WebSocket, txt: String) {
                Log.d(
                    "text in chat",
                    txt
                )
                try {
                    // Frames nest like {"data": {"S": {"action", "data": {...}}}}. Each level is
                    // read with getString and parsed again, which works whether the level arrives
                    // as a JSON string or as an object.
                    val msgObj = JSONObject(txt)
                    val dataObj = JSONObject(msgObj.getString("data"))
                    val innerDataObj =
                        JSONObject(dataObj.getString("S"))
                    val broadcastData = JSONObject(innerDataObj.getString("data"))
                    val broadcastAction = innerDataObj.getString("action")
                    // This local shadows the eventType property, so the UI task below reads this
                    // frame's own event type even when the next frame arrives before it runs.
                    val eventType = broadcastData.getString("eventType")
                    // getString throws when "message" is missing, so such a frame skips both
                    // branches below, including INCIDENT_CLOSE handling.
                    broadcastData.getString("message")
                    if (eventType.equals("CHAT_MESSAGE")) {
                        // printOutput parses the frame again on the UI thread and does its own
                        // sender and type filtering.
                        this@ChatActivity.runOnUiThread {  printOutput(txt) }

                    } else {
                        output(txt)
                    }
                    runOnUiThread {
                        if (eventType.equals("INCIDENT_CLOSE")) {
                            // After removal, getInt("incidentId", 0) returns 0 until a new
                            // incident is stored.
                            prefs?.edit()?.remove("incidentId")?.apply()
                            val intent = Intent(
                                this@ChatActivity,
                                MapActivity::class.java
                            )
                            startActivity(intent)
                            finish()
                        }
                    }
                } catch (e: Exception) {
                    Log.d(
                        "Exception",
                        e.message
                    )
                }
            }

            // onClosing, onClosed and onFailure only log; nothing here reconnects.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                Log.d(
                    "On Closing",
                    reason
                )
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.d(
                    "On Closed",
                    reason
                )
            }

            // response is null when the failure happened without an HTTP response, in which case
            // the log shows "null".
            override fun onFailure(
                webSocket: WebSocket,
                t: Throwable,
                response: okhttp3.Response?
            ) {
                Log.d(
                    "On failure",
                    response.toString()
                )
            }
        }

        // newWebSocket returns at once and connects in the background, so webSocket is set before
        // onOpen fires.
        webSocket = client?.newWebSocket(connectionRequest!!, wsl!!)
    }

    /**
     * Called on the UI thread. It adds the message only when the sender is someone else and the
     * type is CHAT_MESSAGE.
     */
    internal fun printOutput(txt: String) {
        val msgObj = JSONObject(txt)
        val dataObj = JSONObject(msgObj.getString("data"))
        val innerDataObj =
            JSONObject(dataObj.getString("S"))
        val broadcastData = JSONObject(innerDataObj.getString("data"))
        // printOutput reads the frame's own eventType, and skips frames whose senderId equals this
        // user's id, so our own messages echoed back are not added as received.
        if (broadcastData.getString("senderId") != userObj?.id.toString() && broadcastData.getString("eventType").equals(
                "CHAT_MESSAGE"
            )
        ) {
            // Despite its name, receiverId holds the id of the user who sent this frame.
            receiverId = broadcastData.getString("senderId")
            receivedTextMsg = broadcastData.getString("message")
            // This local JSONObject shadows the userObj property for the rest of the block; only
            // the sender's "userName" is taken from it.
            val userObj = JSONObject(broadcastData.getString("user"))
            receivedName = userObj.getString("userName")
            Log.d(
                "senderidsname",
                "$receiverId$receivedTextMsg$receivedName"
            )
            printText()
        }
    }

    /**
     * Shows the message last stored by printOutput as received, stamped with the current time.
     */
    fun printText() {
        chatView?.addMessage(
            ChatMessage(
                receivedTextMsg,
                System.currentTimeMillis(),
                ChatMessage.Type.RECEIVED,receivedName
            )
        )
    }

    /**
     * Up opens MapActivity and finishes the chat; returning true marks the navigation as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        val intent = Intent(this, MapActivity::class.java)
        startActivity(intent)
        finish()
        return true
    }

    /**
     * As with Up navigation, MapActivity is started and this chat is finished.
     */
    override fun onBackPressed() {
        val intent = Intent(this, MapActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * A chat that is left closes its socket and stops observing the process lifecycle.
     */
    override fun onDestroy() {
        super.onDestroy()
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
        // Code 1000 is the WebSocket normal-closure status; the call does nothing when no socket
        // was opened.
        webSocket?.close(1000, "Closing chat")
    }

    /**
     * Loads chat history only if the server reports the incident as "Active"; otherwise it returns
     * to the map.
     */
    fun checkIncidentStatus() {
        progressBar?.visibility = View.VISIBLE
        apiService
            ?.getIncidentsById(
                incidentId!!,
                idToken
            )
            ?.enqueue(object :
                Callback<IncidentDatas> {
                override fun onFailure(call: Call<IncidentDatas>, t: Throwable) {
                    progressBar?.visibility = View.GONE
                    Log.e("error:",t.toString())
                }

                override fun onResponse(call: Call<IncidentDatas>, response: Response<IncidentDatas>) {
                    // The body is read before the success check; on an error status it is null and
                    // the error body is used instead.
                    val incidentData = response.body()
                    if (response.isSuccessful) {
                        progressBar?.visibility = View.GONE
                        val status = incidentData?.incidentStatus?.status
                        // Any other value, including a null status in a successful response, is
                        // treated as a closed incident.
                        if(status == "Active"){
                            getChatHistory()
                        }else{
                            val intent = Intent(this@ChatActivity, MapActivity::class.java)
                            startActivity(intent)
                            // The toast is created after MapActivity is started but before finish,
                            // so it shows over the map.
                            Toast.makeText(this@ChatActivity, "This incident has been closed", Toast.LENGTH_LONG)
                                .show()
                            finish()
                        }
                    } else {
                        progressBar?.visibility = View.GONE
                        // The body's "errorMessage" is shown when it has one, else its "message";
                        // a body that is not such JSON shows the general failure message.
                        try {
                            val jsontring = response.errorBody()?.string()
                            val jsonobj = JSONObject(jsontring!!)
                            Log.d(
                                "error: ",
                                "$jsonobj"
                            )
                            if (jsonobj.has("errorMessage")){
                                Toast.makeText(
                                    this@ChatActivity,
                                    jsonobj.getString("errorMessage"),
                                    Toast.LENGTH_LONG
                                )
                                    .show()
                            }else{
                                Toast.makeText(
                                    this@ChatActivity,
                                    jsonobj.getString("message"),
                                    Toast.LENGTH_LONG
                                )
                                    .show()
                            }
                        } catch (e: Exception) {
                            Log.d("exception", e.toString())
                            Toast.makeText(this@ChatActivity, getString(R.string.on_failure_message), Toast.LENGTH_LONG).show()
                        }
                    }
                }
            })
    }
}

/*
 * Holds the app's fixed endpoint addresses and builds the API service. URL constants and read-only
 * properties, all set once in the init block, give image, socket, document and form addresses.
 * apiService pairs AlertVoiceApiService with RetrofitClient's client for BuildConfig.BASE_URL.
 */
package com.elririo.voice.interfaces

import com.elririo.voice.BuildConfig

object ApiUtils {
    /**
     * Each image host ends in a slash, so a relative key can be appended directly.
     */
    const val PROFILE_IMG_PROD_URL = "https://images.helpdesk.example/prod/"
    const val PROFILE_IMG_DEV_URL = "https://images-dev.helpdesk.example/dev/"
    const val PROFILE_IMG_QA_URL = "https://images-qa.helpdesk.example/qa/"

    private const val BASE_PROD_URL = "https://api.helpdesk.example/prod/"
    private const val BASE_DEV_URL = "https://api-dev.helpdesk.example/dev/"
    /**
     * The socket addresses use the wss scheme and, unlike the HTTP bases, have no trailing slash.
     */
    const val SOCKET_DEV_URL = "wss://socket-dev.helpdesk.example/dev"
    const val SOCKET_PROD_URL = "wss://socket.helpdesk.example/prod"
    /**
     * These can be read anywhere but assigned only inside this object.
     */
    var voiceRegistrationUrl: String
        private set
    var voiceRegistrationDevUrl: String
        private set
    var onlinePdfUrl: String
        private set
    var initiatorNeedHelpUrl: String
        private set
    var responderNeedHelpUrl: String
        private set
    var voiceRegistrationDoneUrl: String
        private set
    var prescriptionFormUrl: String
        private set
    var privacyPolicyUrl: String
        private set
    var prescriptionBaseUrl: String
        private set
    var inviteUrl: String
        private set
    var closureBaseUrl: String
        private set
    var exoTelNumber: String
        private set

    /*
     * apiService : API Calls, against BuildConfig.BASE_URL
     * */
    val apiService: AlertVoiceApiService
        get() = RetrofitClient.getClient(BuildConfig.BASE_URL)!!.create(AlertVoiceApiService::class.java)

    /**
     * Values ending in id=, name= or url= are prefixes to which the caller appends a value. A
     * document URL appended to onlinePdfUrl should be URL-encoded, since it becomes a query value.
     */
    init {
        voiceRegistrationUrl = "https://dashboard.helpdesk.example/public/register"
        voiceRegistrationDevUrl = "https://dashboard-dev.helpdesk.example/public/register?id="
        onlinePdfUrl = "https://docs.google.com/gview?embedded=true&url="
        initiatorNeedHelpUrl =
            "https://docs.helpdesk.example/Need+Help+-+Initiator.pdf"
        responderNeedHelpUrl =
            "https://docs.helpdesk.example/Need+Help+-+Responders.pdf"
        voiceRegistrationDoneUrl =
            "https://dashboard-dev.helpdesk.example/public/register/done"
        prescriptionFormUrl = "https://forms.helpdesk.example/prescription?name="
        privacyPolicyUrl = "https://www.helpdesk.example/privacy-policy"
        prescriptionBaseUrl =
            "https://attachments.helpdesk.example/incidents/"
        inviteUrl = "https://invite.helpdesk.example/app"
        closureBaseUrl = "https://forms.helpdesk.example/closure?id="
        exoTelNumber = "00000000000,"
    }

}

/*
 * Declares the app's HTTP endpoints as a Retrofit interface, which ApiUtils.apiService turns into
 * an implementation on the shared client from RetrofitClient. Each method only builds a Call, so
 * nothing is sent until the caller runs execute or enqueue, and Gson parses the reply into the
 * declared type. Most calls take the Authorization header as a parameter. Login, signup, OTP
 * verification and session refresh send none. When an authorized call gets a 401,
 * TokenAuthenticator calls refreshSession and retries with the new token.
 */
package com.elririo.voice.interfaces

import com.elririo.voice.models.AlertData
import com.elririo.voice.models.ChatHistoryResponse
import com.elririo.voice.models.CheckCallRequest
import com.elririo.voice.models.CheckCallRespose
import com.elririo.voice.models.ClosureRequest
import com.elririo.voice.models.ClosureResponse
import com.elririo.voice.models.IncidentDatas
import com.elririo.voice.models.IncidentRequest
import com.elririo.voice.models.IncidentRequestByType
import com.elririo.voice.models.IncidentRequestByTypeWithoutLang
import com.elririo.voice.models.IncidentResponse
import com.elririo.voice.models.IncidentResponseByType
import com.elririo.voice.models.IncidentStatus
import com.elririo.voice.models.IncidentStatusUpdate
import com.elririo.voice.models.LanguageData
import com.elririo.voice.models.LoginRequest
import com.elririo.voice.models.LoginResult
import com.elririo.voice.models.NotificationAcceptResponse
import com.elririo.voice.models.RegisterAsVolunteer
import com.elririo.voice.models.RegistrationOtpResult
import com.elririo.voice.models.SignupResult
import com.elririo.voice.models.StaticData
import com.elririo.voice.models.UpdateUser
import com.elririo.voice.models.User
import com.elririo.voice.models.VerifyLoginOTPResult

import java.util.ArrayList
import java.util.HashMap

import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

interface AlertVoiceApiService {
    /**
     * A path without a leading slash resolves against the full base URL and keeps any path segment
     * the base ends with. A leading slash would drop that segment.
     */
    @POST("api/incidents")
    fun createIncident(@Body body: IncidentRequest, @Header("Authorization") authHeader: String): Call<IncidentResponse>

    /**
     * Page and include go out as query parameters, such as page=2&include=x. The reply is a bare
     * JSON array of incidents.
     */
    @GET("api/incidents/self")
    fun getIncidentsCreatedByMe(
        @Query("page") page: Int, @Query(
            "include"
        ) includes: String, @Header("Authorization") authHeader: String
    ): Call<List<IncidentDatas>>

    /**
     * The id is substituted into the path, so 42 gives api/incident/42, which uses singular
     * incident unlike the creation path.
     */
    @GET("api/incident/{id}")
    fun getIncidentsById(
        @Path("id") incidentId: Int,
        @Header("Authorization") authHeader: String
    ): Call<IncidentDatas>

    /**
     * These three methods hit the same endpoint and differ only in the type Gson maps the reply
     * to. Each must be given a query whose reply fits its type.
     */
    @GET("api/common/staticData")
    fun getUserStaticData(
        @Query(
            "query"
        ) query: String, @Header("Authorization") authHeader: String
    ): Call<StaticData>

    @GET("api/common/staticData")
    fun getAlertStaticData(
        @Query(
            "query"
        ) query: String, @Header("Authorization") authHeader: String
    ): Call<AlertData>

    @GET("api/common/staticData")
    fun getLanguageStaticData(
        @Query(
            "query"
        ) query: String, @Header("Authorization") authHeader: String
    ): Call<LanguageData>

    @GET("api/user/self")
    fun getUserForSelf(@Header("Authorization") authHeader: String): Call<User>

    /**
     * Sends an UpdateUser body to the profilePic path and parses the reply as a User.
     */
    @PATCH("api/user/{id}/profilePic")
    fun updateUserValues(
        @Path("id") userId: Int,
        @Body body: UpdateUser,
        @Header("Authorization") authHeader: String
    ): Call<User>

    /**
     * This form names the user in the path, while registerAsVoiceV2 below sends no id and relies
     * on the token alone.
     */
    @PATCH("api/user/{id}/volunteerRegistration")
    fun registerAsVoice(
        @Path("id") userId: Int,
        @Body body: RegisterAsVolunteer,
        @Header("Authorization") authHeader: String
    ): Call<ResponseBody>

    @PATCH("api/v2/user/registerVolunteer")
    fun registerAsVoiceV2(
        @Body body: RegisterAsVolunteer,
        @Header("Authorization") authHeader: String
    ): Call<ResponseBody>

    @PUT
    fun putProfileImg(
        @Url url: String,
        @Body streamBody: RequestBody,
        @Query(
            "key",
            encoded = true
        ) key: String,
        @Header("Authorization") authHeader: String
    ): Call<ResponseBody>

    /**
     * Returns the raw ResponseBody, so the caller reads the bytes itself. The content-type header
     * is taken from the content argument.
     */
    @GET
    fun getProfileImg(
        @Url url: String,
        @Query(
            "key",
            encoded = true
        ) key: String,
        @Header("Authorization") authHeader: String,
        @Header("content-type") content: String
    ): Call<ResponseBody>

    /**
     * Has the same request shape as getProfileImg, and the raw body is left to the caller.
     */
    @GET
    fun getAttachment(
        @Url url: String,
        @Query(
            "key",
            encoded = true
        ) key: String,
        @Header("Authorization") authHeader: String,
        @Header("content-type") content: String
    ): Call<ResponseBody>

    @POST("logout")
    fun logoutUser(@Header("Authorization") authHeader: String): Call<ResponseBody>

    /**
     * Gson serializes the string-to-int map as a JSON object, so mapOf("x" to 1) becomes {"x":1}.
     */
    @POST("api/v1/user/{id}/mute")
    fun muteNotification(
        @Path(value = "id") id: Int, @Body body: Map<String, Int>,
        @Header("Authorization") authHeader: String
    ): Call<ResponseBody>

    /**
     * The JSON array reply is parsed into a mutable ArrayList.
     */
    @GET("api/incident/{id}/closureResponse")
    fun getClosureResponse(
        @Path(value = "id") id: Int,
        @Header("Authorization")
        authHeader: String
    ): Call<ArrayList<ClosureResponse>>

    @POST("api/incident/closureReport")
    fun sendClosureReport(
        @Body body: ClosureRequest,
        @Header("Authorization") authHeader: String
    ): Call<ResponseBody>

    @PUT("api/checkCall")
    fun checkLocationCall(
        @Body body: CheckCallRequest,
        @Header("Authorization") authHeader: String
    ): Call<CheckCallRespose>

    /**
     * Login and the signup calls take untyped string maps and send no Authorization header.
     */
    @POST("login")
    fun loginPost(@Body body: Map<String, String>): Call<LoginResult>

    @POST("api/session/verifyLoginOtp")
    fun verifyLoginOtp(@Body body: LoginRequest): Call<VerifyLoginOTPResult>
    /**
     * Both v2 creation methods post to the same path but differ in body type and reply type.
     */
    @POST("api/v2/incidents")
    fun createIncidentBasedOnTypeWithoutLang(@Body body: IncidentRequestByTypeWithoutLang, @Header("Authorization") authHeader: String): Call<IncidentResponse>
    @POST("api/v2/incidents")
    fun createIncidentBasedOnType(@Body body: IncidentRequestByType, @Header("Authorization") authHeader: String): Call<IncidentResponseByType>

    @GET("api/incident/chat")
    fun getChatHistory(@Query(value = "incidentId") id: Int, @Header("Authorization") authHeader: String): Call<ArrayList<ChatHistoryResponse>>

    @POST("signup")
    fun registrationPost(@Body body: Map<String, String>): Call<SignupResult>
    @POST("api/v2/session/signup")
    fun registrationV2(@Body body: Map<String,String>):Call<SignupResult>
    @PATCH("api/incident/status")
    fun updateIncidentStatus(@Body body: IncidentStatus, @Header("Authorization") authHeader: String): Call<IncidentStatusUpdate>

    @POST("verifyUser")
    fun verifyRegistrationOtp(@Body body: HashMap<String, String>): Call<RegistrationOtpResult>

    /**
     * TokenAuthenticator calls this with cognitoUserName and refreshToken, then stores the reply's
     * session.idToken as the new token.
     */
    @POST("refreshSession")
    fun refreshSession(@Body body: HashMap<String, String>): Call<VerifyLoginOTPResult>


    /**
     * The status update body is a plain string map.
     */
    @PATCH("api/notification/status")
    fun updateNotificationStatus(
        @Body body: HashMap<String, String>,
        @Header("Authorization") authHeader: String
    ): Call<NotificationAcceptResponse>


}

/*
 * Lazily builds one shared Retrofit on an OkHttp client with logging and token refresh, then
 * returns that same instance.
 */
package com.elririo.voice.interfaces

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    /**
     * Stays null until the first getClient. After that, later calls ignore their baseUrl argument.
     */
    var retrofit: Retrofit? = null
    fun getClient(baseUrl: String): Retrofit? {
        if (retrofit == null) {
            val logging = HttpLoggingInterceptor()
            // BASIC logs request and response lines without headers or bodies.
            logging.level = HttpLoggingInterceptor.Level.BASIC
            val okClient = OkHttpClient.Builder()
                .addInterceptor(logging)
                .authenticator(TokenAuthenticator())
                .connectTimeout(100, TimeUnit.SECONDS)
                .readTimeout(100, TimeUnit.SECONDS)
                .build()
            retrofit = Retrofit.Builder()
                .client(okClient)
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        }
        return retrofit
    }
}

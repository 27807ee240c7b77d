/*
 * Retrofit interface for the ad server: a GET fetches a MainResponse for a unit key and size, and
 * a POST reports an EventInfo body tagged with a numeric type. Callers obtain an instance through
 * Factory.create.
 */
package com.tellerix.model

import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

const val SERVER_URL = "https://ads.example/"

interface RequestApi{
    @GET("ex")
    fun exchange(@Query("unitkey") floor:String,
                    @Query("width") width:Int,
                 @Query("height") height:Int):Call<MainResponse>

    @POST("event")
    fun event(@Query("type") type:Int,@Body adinfo: EventInfo): Call<Void>

    companion object Factory{
        fun create(): RequestApi {
            // Every request passes through UserAgentInterceptor before it is sent.
            val client= OkHttpClient().newBuilder().addInterceptor(UserAgentInterceptor()).build()
            val retrofit = Retrofit.Builder()
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(SERVER_URL).client(client).build()
            return retrofit.create(RequestApi::class.java);
        }
    }
}

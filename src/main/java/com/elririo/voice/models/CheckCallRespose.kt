/*
 * Response to a call check, holding a mute flag, error details, a configuration and nearest voice
 * data.
 */
package com.elririo.voice.models

import com.google.gson.annotations.SerializedName

class CheckCallRespose {

   /**
    * Other Kotlin code can read this flag but cannot assign it.
    */
   var isMuted:Boolean = false
        private set
   @SerializedName("errorType")
   val errorType:String=""
   @SerializedName("errorMessage")
   val errorMessage:String=""
   var configuration:Configuration = Configuration()
   var nearestVoices:Int = 13
   var nearestVoicesLocations:Array<NearestVoicesLocations> = emptyArray()
}

package br.com.velvidor.audiomp3

import android.content.Context
import com.yausername.youtubedl_android.YoutubeDL

/** Updates yt-dlp through youtubedl-android; null when the library reports no status. */
class MediaEngineUpdate(private val context: Context) {
    fun update(): YoutubeDL.UpdateStatus? = YoutubeDL.updateYoutubeDL(context)
}

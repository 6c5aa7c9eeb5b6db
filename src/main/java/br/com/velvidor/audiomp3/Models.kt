/*
 * Reads JSON strings treating null or blank as absent, and sanitizes folder names.
 */
package br.com.velvidor.audiomp3

import org.json.JSONObject

fun JSONObject.nullableString(key:String): String? = if (isNull(key)) null else optString(key).takeIf(String::isNotBlank)

fun safeFolderName(value:String): String = value.replace(Regex("[\\p{Cntrl}\\\\/:*?\"<>|]"), "_").trim().trimEnd('.').take(100).ifBlank { "Playlist" }

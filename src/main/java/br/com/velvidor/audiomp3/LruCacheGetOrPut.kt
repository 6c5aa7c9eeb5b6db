package br.com.velvidor.audiomp3

import android.util.LruCache

internal inline fun <K : Any, V : Any> LruCache<K, V>.getOrPut(key: K, create: () -> V): V =
    get(key) ?: create().also { put(key, it) }

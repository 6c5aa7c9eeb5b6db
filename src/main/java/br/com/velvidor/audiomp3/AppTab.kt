/*
 * Lists the app's four tabs: download, queue, library and settings.
 */
package br.com.velvidor.audiomp3

enum class AppTab { DOWNLOAD, QUEUE, LIBRARY, SETTINGS }

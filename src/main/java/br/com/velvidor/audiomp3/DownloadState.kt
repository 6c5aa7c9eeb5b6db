/*
 * Lists the eight named states that a download can be tagged with.
 */
package br.com.velvidor.audiomp3

enum class DownloadState { WAITING, WAITING_NETWORK, DOWNLOADING, CONVERTING, SAVING, COMPLETED, FAILED, CANCELLED }

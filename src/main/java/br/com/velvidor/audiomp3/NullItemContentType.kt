/*
 * Content-type lambda that ignores its item and always returns null.
 */
package br.com.velvidor.audiomp3

private val NullItemContentType: (Any?) -> Any? = { null }

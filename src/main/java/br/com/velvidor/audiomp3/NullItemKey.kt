/*
 * Key lambda that ignores its argument and returns null for every item.
 */
package br.com.velvidor.audiomp3

private val NullItemKey: (Any?) -> Any? = { null }

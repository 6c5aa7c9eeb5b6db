package br.com.velvidor.audiomp3

/**
 * Optional fields stay null when absent; a null nextPage means there is no further page to
 * request.
 */
data class SearchResult(
    val title: String,
    val videos: List<Video>,
    val playlist: Boolean,
    /** Single URL to offer directly, if any. */
    val singleUrl: String? = null,
    /** Message for the user, if any. */
    val notice: String? = null,
    /** URL/query associated with this page, if any. */
    val sourceUrl: String? = null,
    /** Next page to request, if any. */
    val nextPage: Int? = null,
)

package br.com.velvidor.audiomp3

/** When LibraryRepository reads an item's metadata or looks up its cover again. */
internal object LibraryEnrichmentPolicy {
    fun needsMetadata(item: LibraryItem, now: Long): Boolean =
        (!item.metadataRead || item.metadataVersion < 1) && item.metadataRetryAt <= now

    /** Only after the file itself was read without a cover. */
    fun needsArtwork(item: LibraryItem, now: Long): Boolean =
        item.localArtwork == null && item.artworkRead && item.artworkRetryAt <= now

    /** Doubles from one minute per failed attempt, up to one day. */
    fun retryAfter(attempts: Int): Long =
        (60_000L shl (attempts.coerceIn(1, 10) - 1)).coerceAtMost(86_400_000L)
}

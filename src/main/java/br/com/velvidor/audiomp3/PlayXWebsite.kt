package br.com.velvidor.audiomp3

/** Public site address of the app. */
object PlayXWebsite {
    /**
     * Appended as the last line of SHARE_TEXT.
     */
    const val URL = "https://app-site.example/"

    /** Share payload, with the site address on its own line. */
    const val SHARE_TEXT = "PlayX — Sua mídia, do seu jeito.\n\n" +
        "Conheça e baixe o app para Android:\n" +
        URL
}

/*
 * Turns arbitrary exceptions and raw downloader log lines into short Portuguese texts for the
 * user. friendlyError first passes through messages already on the allow-list, then checks a few
 * exception types, then matches substrings of the raw message in a fixed order, so earlier rules
 * win when a message fits several. downloadProgressMessage reads one log line at a time and
 * prefers a speed/ETA summary, falling back to coarse stage messages.
 */
package br.com.velvidor.audiomp3

import java.io.InterruptedIOException

/** Converts technical failures into neutral messages that are safe for every user. */
@Suppress("CyclomaticComplexMethod", "ReturnCount")
fun friendlyError(error: Throwable): String {
    val raw = error.message.orEmpty()
    // An exact match against the allow-list keeps app-raised messages with their specific wording;
    // a null message becomes empty and simply falls through to the rules below.
    if (raw in publicErrorMessages) return raw
    // Exception types are checked before any text matching, so their messages never reach the
    // substring rules.
    if (error is InternetUnavailableException) return CONNECTION_FAILURE
    if (error is SecurityException) return PERMISSION_FAILURE
    return when {
        // Storage exhaustion is detected by text, matching either the human-readable phrase or the
        // ENOSPC errno name.
        raw.contains("No space left", ignoreCase = true) ||
            raw.contains("ENOSPC", ignoreCase = true) ->
            STORAGE_FAILURE

        error is InterruptedIOException || raw.contains("timed out", ignoreCase = true) ->
            CONNECTION_FAILURE

        raw.contains("Sign in", ignoreCase = true) || raw.contains("bot", ignoreCase = true) ->
            VERIFICATION_REQUIRED

        raw.contains("Unsupported URL", ignoreCase = true) ||
            raw.contains("No video formats", ignoreCase = true) ||
            raw.contains("No suitable extractor", ignoreCase = true) ->
            MEDIA_FAILURE

        // Checked before the availability phrases, so a message mentioning both a private video
        // and unavailability maps to PRIVATE_MEDIA.
        raw.contains("private", ignoreCase = true) -> PRIVATE_MEDIA
        raw.contains("not available", ignoreCase = true) ||
            raw.contains("Video unavailable", ignoreCase = true) ->
            UNAVAILABLE_MEDIA

        // These generic phrases sit after the specific cases, so "Unable to download: Video
        // unavailable" has already returned UNAVAILABLE_MEDIA above.
        raw.contains("Unable to download", ignoreCase = true) ||
            raw.contains("Unable to extract", ignoreCase = true) ->
            MEDIA_FAILURE

        // Only reached when no text rule matched; any other exception type ends as
        // GENERAL_FAILURE.
        error is IllegalArgumentException -> INVALID_INPUT
        else -> GENERAL_FAILURE
    }
}

/**
 * The extension compiles to the same static signature as the top-level function, so a distinct JVM
 * name avoids the clash; it just delegates.
 */
@JvmName("friendlyErrorOf")
fun Throwable.friendlyError(): String = friendlyError(this)

/** Maps a raw download log line to a short progress message for the user. */
fun downloadProgressMessage(line: String): String {
    // Exact equality with the waiting-for-connection line swaps in the 45-second notice.
    if (line == "Aguardando conexão…") {
        return "Aguardando internet por até 45 segundos…"
    }
    // Captures speed and ETA: "[download] 42.0% of 10.00MiB at 1.50MiB/s ETA 00:05" yields
    // "1.50MiB/s · tempo estimado: 00:05".
    val match =
        Regex(
            pattern = """\bat\s+([0-9]+(?:\.[0-9]+)?(?:[KMGTPE]?i?B)/s)""" +
                """\s+ETA\s+([0-9]{1,2}:[0-9]{2}(?::[0-9]{2})?)\b""",
            option = RegexOption.IGNORE_CASE,
        ).find(line)
    if (match != null) {
        val speed = match.groupValues[1]
        val eta = match.groupValues[2]
        return "$speed · tempo estimado: $eta"
    }
    return when {
        // The 100% test must come before the generic download case, otherwise a finished transfer
        // would still read as downloading.
        line.startsWith("[download]") && line.contains("100%") ->
            "Transferência concluída. Preparando o arquivo…"

        line.startsWith("[download]") -> "Baixando o arquivo…"
        else -> "Preparando o download…"
    }
}

/**
 * Every constant below also appears verbatim in publicErrorMessages, so a message already
 * translated and rethrown passes straight through the allow-list check.
 */
private const val CONNECTION_FAILURE =
    "Não foi possível conectar. Confira a internet e tente novamente."
private const val GENERAL_FAILURE =
    "Não foi possível concluir. Confira as informações e tente novamente."
private const val STORAGE_FAILURE = "Espaço insuficiente no aparelho ou no destino."
private const val PERMISSION_FAILURE = "Sem acesso à pasta. Selecione o destino novamente."
private const val MEDIA_FAILURE = "Não foi possível obter mídia deste link."
private const val PRIVATE_MEDIA = "Vídeo privado ou indisponível."
private const val UNAVAILABLE_MEDIA = "Este vídeo não está disponível."
private const val VERIFICATION_REQUIRED =
    "O site pediu uma verificação de acesso. Tente novamente mais tarde."
private const val INVALID_INPUT = "Confira os dados informados e tente novamente."

/** Exact allow-list of messages produced and already sanitized inside the app. */
private val publicErrorMessages =
    setOf(
        "Não foi possível concluir. Confira as informações e tente novamente.",
        "Não foi possível conectar. Confira a internet e tente novamente.",
        "Espaço insuficiente no aparelho ou no destino.",
        "Sem acesso à pasta. Selecione o destino novamente.",
        "Não foi possível obter mídia deste link.",
        "Vídeo privado ou indisponível.",
        "Este vídeo não está disponível.",
        "O site pediu uma verificação de acesso. Tente novamente mais tarde.",
        "Confira os dados informados e tente novamente.",
        "Cole um link válido.",
        "Cole um link válido do YouTube.",
        "Cole um link válido de um vídeo ou playlist do YouTube.",
        "Use um link de vídeo ou playlist. Links de canais não são aceitos.",
        "Selecione um arquivo no aparelho.",
        "Selecione um arquivo MP3, MP4 ou MKV.",
        "Selecione um arquivo do mesmo tipo da faixa original.",
        "Selecione um arquivo de vídeo.",
        "Selecione um vídeo do aparelho.",
        "Selecione novamente o vídeo do aparelho.",
        "Qualidade de áudio inválida.",
        "Este recurso precisa do PlayX VIP.",
        "Este recurso não está disponível no momento.",
        "O arquivo não está mais na biblioteca.",
        "A faixa não está mais na biblioteca.",
        "Não foi possível excluir o arquivo.",
        "Não foi possível abrir o arquivo selecionado.",
        "Não foi possível ler a mídia. Selecione um arquivo válido.",
        "A pasta ou pendrive não está disponível para gravação.",
        "O arquivo salvo está incompleto. Tente salvar novamente.",
        "O destino não permite concluir o arquivo. Escolha outra pasta.",
        "Espaço insuficiente. Libere espaço no armazenamento interno ou escolha outro destino.",
        "Esta playlist está vazia, privada ou sem vídeos disponíveis.",
        "Vídeo indisponível.",
        "Ao vivo ou ainda não iniciado",
        "Sem acesso à internet. Confira a conexão e tente novamente.",
        "Sem acesso à internet após 45 segundos. O progresso foi preservado. " +
            "Toque em Tentar novamente quando a conexão voltar.",
        "Interrompido ao encerrar o aplicativo. Toque em Tentar novamente.",
        "Tempo limite atingido. O progresso recuperável foi preservado. " +
            "Toque em Tentar novamente.",
        "O Android interrompeu a tarefa. Toque em Tentar novamente para recuperar o progresso.",
        "Tarefa interrompida. Toque em Tentar novamente para recuperar o progresso.",
    )

package br.com.velvidor.audiomp3

/** Result of LibraryRepository.deleteAll: the URIs actually deleted and one message per failure. */
data class LibraryDeleteResult(val deleted: Set<String>, val failures: List<String>)

package galvinix.desktop.web

import kotlinx.serialization.Serializable

// Текстовый пакет: язык, key->value словарь строк и словари форм множественного числа.
@Serializable
data class TextsDto(
    val lang: String,
    val strings: Map<String, String>,
    val plurals: Map<String, Map<String, String>>,
)

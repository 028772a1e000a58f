package i18n

import java.util.Locale

/**
 * English is the source language: a phrase with no translation is shown as it is.
 */
object Translator {
    var translations: Map<String, String> = emptyMap()

    fun translateOrNull(phrase: String): String? = translations[phrase]

    fun translate(phrase: String): String = translateOrNull(phrase) ?: phrase

    fun format(pattern: String, arg: Any?): String = translate(pattern).replace("{0}", arg.toString())

    fun languageCode(): String? = Locale.getDefault().language.ifEmpty { null }

    fun normalizeLanguage(lang: String): String = lang.lowercase(Locale.ROOT).substringBefore('-').substringBefore('_')
}

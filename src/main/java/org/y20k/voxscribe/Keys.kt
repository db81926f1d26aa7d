package org.y20k.voxscribe

/**
 * Keys object
 *
 * Constants shared across the app.
 */
object Keys {

    /* Language codes offered by the two language lists in the settings (the defaults en and de among them) */
    val SUPPORTED_LANGUAGE_CODES: List<String> = listOf("en", "de", "es", "fr", "it", "nl", "pl", "pt", "sv", "tr")

}

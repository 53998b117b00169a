/*
 * Hands its constructor text to TextHolder and defines nothing further itself.
 */
package app.compose2

class ComposeWarning(text: String) : TextHolder(text)

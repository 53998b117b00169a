/*
 * Only forwards the given text to TextHolder; it declares no members of its own.
 */
package app.compose2

class ComposeInfo(text: String) : TextHolder(text)

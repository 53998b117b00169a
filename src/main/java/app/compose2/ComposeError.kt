/*
 * Passes its text to the TextHolder constructor and adds nothing else.
 */
package app.compose2

class ComposeError(text: String) : TextHolder(text)

/*
 * A TextHolder that takes its text at construction and adds no behaviour.
 */
package app.compose2

class ComposeNote(text: String) : TextHolder(text)

/*
 * Abstract base holding one immutable string, exposed to Java as a field.
 */
package app.compose2

abstract class TextHolder(text: String) {
    @JvmField
    val text: String = text
}

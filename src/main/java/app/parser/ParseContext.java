/*
 * Gives a parse step access to the active Parser and its input text.
 */
package app.parser;

public interface ParseContext {
    Parser getParser();
    CharSequence getText();
}

/*
 * A location in source text: line, column, index, end flag and owning parser.
 */
package app.parser;

public interface SourcePosition {
    Parser getParser();
    int getLine();
    int getColumn();
    int getIndex();
    boolean isEnd();
    CharSequence getText();
    int getLength();
}

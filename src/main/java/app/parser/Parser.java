/*
 * Contract for a parser: it takes a source, parses from a position, and accepts tokens and token
 * events.
 */
package app.parser;

import tokens.Token;

import events.TokenEvent;

public interface Parser {
    void reset();
    void setSource(CharSequence source);
    ParseResult parse(SourcePosition pos);
    boolean isActive();
    boolean isDone();
    boolean accept(Token token);
    Token getCurrentToken();
    void handleEvent(TokenEvent event);
}

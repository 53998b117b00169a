/*
 * Default Parser whose state hooks do nothing and whose queries all answer false; subclasses still
 * have to supply parse and getCurrentToken.
 */
package app.parser;

import tokens.Token;

import events.TokenEvent;

public abstract class BaseParser implements Parser {
    @Override
    public void reset() {

    }

    @Override
    public void setSource(CharSequence source) {

    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean isDone() {
        return false;
    }

    @Override
    public boolean accept(Token token) {
        return false;
    }

    @Override
    public void handleEvent(TokenEvent event) {

    }
}

/*
 * Builds a ParserInstance for a given position and parse context.
 */
package app.parser;

public interface ParserFactory {
    ParserInstance create(SourcePosition pos, ParseContext ctx);
}

/*
 * Maps a token, given its origin string, to a character sequence.
 */
package app.text2;

public interface StringMapper
{
    CharSequence map(String origin,
                     String token);
}

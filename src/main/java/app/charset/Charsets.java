/*
 * Exposes the two charsets from CharsetRegistry as constants, read once during static
 * initialization.
 */
package app.charset;

import java.nio.charset.Charset;

import text.CharsetRegistry;

public abstract class Charsets
{
    public static final Charset primaryCharset;
    public static final Charset secondaryCharset;

    static
    {
        primaryCharset = CharsetRegistry.primary;
        secondaryCharset = CharsetRegistry.secondary;
    }
}

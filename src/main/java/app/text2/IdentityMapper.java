/*
 * A mapper that returns the token unchanged and ignores the origin string.
 */
package app.text2;

public class IdentityMapper implements StringMapper
{
    @Override
    public CharSequence map(String origin,
                            String token)
    {
        return token;
    }
}

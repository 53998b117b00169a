/*
 * Adds no members to v7.d_2 and only names a subtype of it.
 */
package j8;

public interface o_2 extends v7.d_2 {
}

/*
 * Extends v7.d_2 with an invoke taking five Objects, returning Object.
 */
package j8;

public interface s_2 extends v7.d_2 {
    Object invoke(Object p0, Object p1, Object p2, Object p3, Object p4);
}

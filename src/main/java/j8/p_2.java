/*
 * Extends v7.d_2 with an invoke taking two Objects, returning Object.
 */
package j8;

public interface p_2 extends v7.d_2 {
    Object invoke(Object p0, Object p1);
}

/*
 * Extends v7.d_2 with an invoke taking three Objects, returning Object.
 */
package j8;

public interface q_2 extends v7.d_2 {
    Object invoke(Object p0, Object p1, Object p2);
}

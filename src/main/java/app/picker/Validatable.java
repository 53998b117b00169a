/*
 * Lets an object report through one call whether its current state is valid.
 */
package app.picker;

public interface Validatable {
    boolean isValid();
}

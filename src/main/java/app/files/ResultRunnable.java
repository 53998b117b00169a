/*
 * A Runnable base with no members of its own; resolvePath takes one as its last argument.
 */
package app.files;

public abstract class ResultRunnable implements Runnable {
}

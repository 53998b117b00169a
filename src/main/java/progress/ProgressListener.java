package progress;

/**
 * Listener for upload progress; NetworkRequest takes one but reports no progress.
 */
public interface ProgressListener {
}

/*
 * Receives the outcome of an activity launch started by a LauncherBase, reported as either a
 * parsed result or a failure.
 */
package app.picker;

import androidx.activity.result.ActivityResult;

public interface ResultHandler {
    void onResult(final LauncherBase launcher, final ActivityResult result, final LauncherResult data);
    void onResultFailed(final LauncherBase launcher, final ActivityResult result);
}

/*
 * Fills a dashboard card with the current user's language and, when asked, that user's avatar.
 * loadContent sets the language text. Only when a transition name is wanted and a user is logged
 * in does it name the thumbnail "avatar" and start a load through a loader created on first use.
 * The loader reports back through avatarCallback, which tints the thumbnail and sets the bitmap
 * while the holder's item uid equals the view's tag.
 */
package app.dashboard.holder;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.auth2.SessionManager;
import app.avatar.AvatarCallback;
import app.avatar.AvatarCallbackAdapter;
import app.avatar.AvatarLoader;
import app.module.dashboard.ModuleAdapter.ModuleItemListener;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.modules.dashboard.XwModuleDashboardItem;

public class AvatarDashboardHolder extends DashboardItemHolder {

    /**
     * Created on first use by getAvatarLoader and reused afterwards; stays null until an avatar is
     * first requested.
     */
    public AvatarLoader avatarLoader;
    /**
     * Shared by every load this holder starts. A result is dropped when the holder has no item or
     * the item's uid differs from the view's tag.
     */
    public final AvatarCallback avatarCallback = new AvatarCallbackAdapter() {
        @Override
        public void onAvatarReady(@NonNull Bitmap bitmap, boolean isDefaultAvatar, boolean fromCache, @Nullable String callTag) {
            // check holder item and view tag
            if (item != null && item.getUid().equals(itemView.getTag())) {
                // set default thumbnail appearance
                thumbnailView.setImageTintList(
                        ColorStateList.valueOf(
                                context.getResources().getColor(R.color.colorTextPrimary, context.getTheme())
                        )
                );
                // Both branches set the same bitmap; only a bitmap not from the cache gets the
                // fade, so cached avatars appear at once.
                if (fromCache) {
                    thumbnailView.setImageBitmap(bitmap);
                } else {
                    thumbnailView.setImageBitmap(bitmap);
                    Animation anim = new AlphaAnimation(0.0f, 1.0f);
                    anim.setInterpolator(new DecelerateInterpolator());
                    // Fades from transparent to fully opaque over 200 ms, slowing down towards the
                    // end.
                    anim.setDuration(200);
                    thumbnailView.setAnimation(anim);
                }
            }
        }
    };

    public AvatarDashboardHolder(@NonNull View itemView, @Nullable ModuleItemListener listener) {
        super(itemView, listener);
    }

    private AvatarLoader getAvatarLoader() {
        if (this.avatarLoader != null) {
            return this.avatarLoader;
        }
        // Built with the holder's own context field, not the context passed to loadContent, and
        // the callback is set before the loader is returned.
        this.avatarLoader = new AvatarLoader(this.context);
        this.avatarLoader.setCallback(this.avatarCallback);
        return this.avatarLoader;
    }

    @Override
    public void loadContent(@NonNull XwModuleDashboardItem item, @NonNull Context context, boolean showTransitionName) {
        // Stays empty when no user is logged in, so setText clears any earlier text on the label.
        String language = "";
        XwUser user = SessionManager.getCurrentUser();
        if (user != null) {
            language = user.getLanguage();
        }
        this.info1Label.setText(language);
        // Unless both conditions hold, no avatar load starts and the thumbnail is left as it was.
        if (showTransitionName && user != null) {
            this.thumbnailView.setTransitionName("avatar");
            this.getAvatarLoader().loadAvatar();
        }
    }

    @Override
    public void showDetails(@NonNull XwModuleDashboardItem item, @NonNull Context context) {
        // nothing here, yet
    }

}

/*
 * Shows a wallpaper image as the header of the module grid. onCreate reads a module and a drawable
 * resource id from the arguments. Once the view exists, it asks a CacheManager to load the
 * background for that resource, or with no session user it sets the resource directly. Bitmaps
 * come back through imageCallback and are set on the image view only while the fragment is
 * attached.
 */
package app.modules;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;

import app.cache.loader.CacheManager;
import app.cache.loader.CacheListener;
import app.cache.loader.CacheListenerAdapter;
import app.ui2.BaseFragment;
import app.auth2.SessionManager;

/**
 * The current wallpaper of the user.
 *
 * <p>This is used as header for the module folders.
 *
 * <p>By him/her self, this fragment does not do much.
 */
public class ModuleWallpaperFragment extends BaseFragment {
  /**
   * Argument keys are prefixed with the simple class name.
   */
  public static final String MODULE_ARG = ModuleWallpaperFragment.class.getSimpleName() + ".module";
  public static final String WALLPAPER_ARG = ModuleWallpaperFragment.class.getSimpleName() + ".wallpaper_default";

  public XwModule module;
  public int wallpaperRes;

  public CacheManager imageLoader;
  public ImageView wallpaperView;

  public final CacheListener imageCallback =
      new CacheListenerAdapter() {
        @Override
        public void onBackgroundLoaded(@Nullable Bitmap bitmap) {
          // Drops bitmaps that arrive after the fragment was removed.
          if (!isAdded()) return;

          wallpaperView.setImageBitmap(bitmap);
        }
      };

  public static ModuleWallpaperFragment newInstance(XwModule folder, int wallpaperRes) {
    ModuleWallpaperFragment fragment = new ModuleWallpaperFragment();

    Bundle args = new Bundle();
    args.putParcelable(MODULE_ARG, folder);
    args.putInt(WALLPAPER_ARG, wallpaperRes);

    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();

    if (args != null) {
      module = args.getParcelable(MODULE_ARG);
      // Without arguments, module stays null and wallpaperRes keeps its default of 0.
      wallpaperRes = args.getInt(WALLPAPER_ARG);
    }
  }

  @Nullable
  @Override
  public View onCreateView(
      LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // Inflated without a parent, so no layout params from the container are applied to the root
    // view.
    View view = inflater.inflate(R.layout.fragment_advertising_space, null);

    wallpaperView = view.findViewById(R.id.wallpaper_view);

    return view;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    XwUser aUser = SessionManager.getCurrentUser();
    if (aUser != null) loadWallpaper(aUser, false);
    else wallpaperView.setImageResource(wallpaperRes);
  }

  public CacheManager getImageLoader() {
    // The loader is created once, but the listener and timestamp are set again on every call, so
    // each load carries a fresh timestamp.
    if (imageLoader == null) imageLoader = new CacheManager(context);
    imageLoader.setListener(imageCallback);
    imageLoader.setTimestamp(System.currentTimeMillis());

    return imageLoader;
  }

  public void loadWallpaper(XwUser aUser, boolean forceReload) {
    // aUser is not used; only wallpaperRes and forceReload reach the loader.
    getImageLoader().loadBackground(wallpaperRes, forceReload);
  }
}

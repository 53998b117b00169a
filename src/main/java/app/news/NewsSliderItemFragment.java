/*
 * Shows one news item as a slider page. The item is looked up in onCreate by the id that
 * newInstance stored in the arguments, and onCreateView binds the layout views. onViewCreated then
 * fills title, date and content, wires taps to open the item's link or its provider's link, and
 * starts the wallpaper and avatar loads. The context captured in onAttach is shared by the loader,
 * the intent builders and the toast, so these work only after attachment. Wallpaper bitmaps come
 * back through imageListener, which writes into the bound view.
 */
package app.news;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolix.directbox.R;

import app.core.DateFormatter;
import app.core.UrlIntentAction;
import app.image.loader.AvatarLoadTask;
import app.news.loader.ImageLoader;
import app.news.loader.NewsCallback;
import app.news.loader.NewsLoader;
import app.news.loader.SimpleImageListener;
import app.ui2.BaseDialogFragment;

import de.almelor.project.android.xworks.components.news.cache.XwNewsItem;
import de.almelor.project.android.xworks.components.news.cache.XwNewsItemTable;
import de.almelor.project.android.xworks.view.XwInteractiveTextView;

import java.util.Locale;

public class NewsSliderItemFragment extends BaseDialogFragment {
	public XwInteractiveTextView dateView;
	public ImageView wallpaperView;
	public ImageView avatarView;
	public TextView titleView;
	public TextView contentView;
	public XwInteractiveTextView linkView;
	public ProgressBar progressBar;


	public XwNewsItem newsItem;

	public Context context;

	/**
	 * The progress bar is hidden for any image kind, but only wallpaper bitmaps are displayed.
	 */
	public final NewsCallback imageListener = new SimpleImageListener() {
		@Override
		public void onImage(XwNewsItem item, Bitmap bitmap, ImageLoader.ImageKind kind, boolean isCached) {
			// A result can arrive after the fragment has been removed, when its views are no
			// longer shown, so it is dropped.
			if (!isAdded()) {
				return;
			}
			progressBar.setVisibility(View.INVISIBLE);
			if (kind == ImageLoader.ImageKind.WALLPAPER) {
				wallpaperView.setImageBitmap(bitmap);
			}
		}
	};

	public NewsLoader wallpaperLoader;

	/**
	 * Created once on first use and reused afterwards; it needs the context set in onAttach.
	 */
	private NewsLoader getWallpaperLoader() {
		if (wallpaperLoader != null) {
			return wallpaperLoader;
		}
		wallpaperLoader = new NewsLoader(context);
		wallpaperLoader.setListener(imageListener);
		return wallpaperLoader;
	}

	public static NewsSliderItemFragment newInstance(String newsItemId) {
		NewsSliderItemFragment fragment = new NewsSliderItemFragment();
		Bundle args = new Bundle();
		args.putString("newsItemId", newsItemId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public boolean isPermissionFlowActive() {
		return true;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Both overloads store the context, so it is set whichever one the platform calls.
		this.context = context;
	}

	@Override
	public void onAttach(Activity context) {
		super.onAttach(context);
		this.context = context;
	}


	public final Intent createLinkIntent(XwNewsItem item) {
		// Null when the item has no link; every caller checks for null before starting an
		// activity.
		if (newsItem.getLink() == null) {
			return null;
		}

		UrlIntentAction action = new UrlIntentAction(item.getLink());
		return action.createIntent(context);
	}

	public final Intent createAuthorIntent(XwNewsItem item) {
		if (newsItem.getProviderLink() == null) {
			return null;
		}

		UrlIntentAction action = new UrlIntentAction(item.getProviderLink());
		return action.createIntent(context);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			XwNewsItemTable newsItemTable = new XwNewsItemTable();
			// newsItem stays null when no arguments were passed or no item matches the id;
			// onViewCreated then shows an error.
			newsItem = newsItemTable.findById(args.getString("newsItemId"));
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_news_slider_item, container, false);

		wallpaperView = rootView.findViewById(R.id.wallpaper_view);
		avatarView = rootView.findViewById(R.id.avatar_view);
		titleView = rootView.findViewById(R.id.lbl_title);
		contentView = rootView.findViewById(R.id.lbl_content_text);
		dateView = rootView.findViewById(R.id.lbl_date);
		linkView = rootView.findViewById(R.id.lbl_link);
		progressBar = rootView.findViewById(R.id.activity_indicator);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (newsItem == null) {

			// Returning early leaves every view empty and sets no click handlers.
			Toast.makeText(context, R.string.lblActionError, Toast.LENGTH_SHORT).show();
			return;
		}

		DateFormatter df = new DateFormatter();

		String datePublished = df.formatTimeAgo(context.getResources(), newsItem.getDatePublished(),
				R.string.formatDateTimeShort);

		// For a relative date "2h" and provider "Feed" the text reads "2h, aus Feed", with "Feed"
		// tappable to open the provider link.
		dateView.setClickableSubstring(String.format(Locale.getDefault(), "%s, aus %s", datePublished,
						newsItem.getProviderName()),
				newsItem.getProviderName(),
				false,
				() -> {
					Intent authorIntent = createAuthorIntent(newsItem);
					if (authorIntent != null) {
						try {
							// Starting the activity can throw when no app handles the intent; the
							// error is printed and the tap is ignored.
							startActivity(authorIntent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
		});

		wallpaperView.setOnClickListener(v -> {
			Intent linkIntent = createLinkIntent(newsItem);
			if (linkIntent != null) {
				try {
					startActivity(linkIntent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		avatarView.setOnClickListener(this::onAvatarClicked);

		titleView.setText(newsItem.getName());
		if (newsItem.getDescription() != null && newsItem.getContent() != null) {
			// Do not add description twice.
			newsItem.setContent(newsItem.getContent().replace(newsItem.getDescription(), ""));
			contentView.setText(Html.fromHtml("<i>" + newsItem.getDescription() + "</i><br/><br/>"));
			contentView.append(newsItem.getContent());
		} else {
			// If either part is missing, only the description is shown.
			contentView.setText(newsItem.getDescription());
		}


		linkView.setClickableSubstring(context.getResources().getString(R.string.lblNewsLink),
				context.getResources().getString(R.string.lblNewsLinkSelector),
				true,
				this::onLinkClicked);

		getWallpaperLoader().loadImage(newsItem, ImageLoader.ImageKind.WALLPAPER);

		AvatarLoadTask loadTask = new AvatarLoadTask(getActivity(), avatarView, 0, newsItem);
		// The thread pool lets the avatar load run alongside other tasks instead of queuing behind
		// them on the default serial executor.
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public final void onLinkClicked() {
		Intent linkIntent = createLinkIntent(newsItem);
		if (linkIntent != null) {
			try {
				startActivity(linkIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void onAvatarClicked(View v) {
		Intent authorIntent = createAuthorIntent(newsItem);
		if (authorIntent != null) {
			try {
				startActivity(authorIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}

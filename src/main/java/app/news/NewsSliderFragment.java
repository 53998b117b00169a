/*
 * Full-screen pager over the news ids passed in the arguments, with one NewsSliderItemFragment per
 * page created on demand. The share button opens a bottom sheet. While the sheet is expanded the
 * pager swallows touches, and back collapses the sheet before leaving. Scrolling rotates the share
 * button, and on phones a page transformer shifts each page's wallpaper view against the slide.
 * sheetBehavior is created in onViewCreated and used by onStart, the click listener, the sheet
 * callback and onBackPressed, so they all depend on the view existing.
 */
package app.news;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melrolix.directbox.R;

import java.util.List;

public class NewsSliderFragment extends NewsFragmentBase {

    /**
     * Argument keys are the class simple name followed directly by a suffix.
     */
    public static final String NEWS_ITEM_ID_KEY = NewsSliderFragment.class.getSimpleName() + "news_item_id";
    public static final String NEWS_ITEM_ID_LIST_KEY = NewsSliderFragment.class.getSimpleName() + "news_item_id_list";
    public static final String NEWS_ITEM_INDEX_KEY = NewsSliderFragment.class.getSimpleName() + "news_item_index";

    public final int maxVisibleItems = 6;

    public ViewPager pager;
    public FloatingActionButton shareButton;
    public boolean ready;
    public NewsPagerAdapter pagerAdapter;
    public String newsId;
    public String[] newsIds;
    public int startIndex;
    public BottomSheetBehavior sheetBehavior;

    public ValueAnimator animator = new ValueAnimator();

    public final View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.btn_share) {
                // The peek height is reset before expanding.
                sheetBehavior.setPeekHeight((int) getResources().getDimension(R.dimen.default_bottom_sheet_peek_height));
                sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }
    };

    public ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            final int deviceWidth = getView().getWidth();
            // The rotation is proportional to the pixel offset, using integer division. Example:
            // 301 px gives 100 degrees.
            shareButton.setRotation(positionOffsetPixels / 3);
        }

        @Override
        public void onPageSelected(int i) {
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    };

    public BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {

            switch (newState) {
                case BottomSheetBehavior.STATE_EXPANDED:
                    // While expanded, pager touches are swallowed so swipes on the sheet do not
                    // turn pages.
                    updatePagerTouch(false);
                    break;
                case BottomSheetBehavior.STATE_COLLAPSED:
                    updatePagerTouch(true);

                    // The peek height is restored on every collapse.
                    sheetBehavior.setPeekHeight((int) getResources().getDimension(R.dimen.default_bottom_sheet_peek_height));
                    break;
            }
        }

        @Override
        public void onSlide(@NonNull View view, float v) {
            // The material slide offset is 0 when collapsed and 1 when expanded, so the button
            // shows only past the halfway point.
            if (v > 0.5) {
                shareButton.show();
            } else {
                shareButton.hide();
            }
        }
    };


    public NewsSliderFragment() {

    }

    public static NewsSliderFragment newInstance(boolean isTablet, String newsId, String[] newsIds, int startIndex) {
        final NewsSliderFragment fragment = new NewsSliderFragment();
        final Bundle args = new Bundle();
        args.putBoolean(NewsSliderFragment.ARG_IS_TABLET, isTablet);
        args.putString(NEWS_ITEM_ID_KEY, newsId);
        args.putStringArray(NEWS_ITEM_ID_LIST_KEY, newsIds);
        args.putInt(NEWS_ITEM_INDEX_KEY, startIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            newsId = args.getString(NEWS_ITEM_ID_KEY);
            newsIds = args.getStringArray(NEWS_ITEM_ID_LIST_KEY);
            startIndex = args.getInt(NEWS_ITEM_INDEX_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout root's own layout_ attributes are not
        // applied.
        final View view = layoutInflater.inflate(R.layout.fragment_news_slider, null);
        toolbar = view.findViewById(R.id.toolbar);
        pager = view.findViewById(R.id.news_pager);
        shareButton = view.findViewById(R.id.btn_share);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs after onViewCreated, so sheetBehavior exists here. Each start returns the
        // sheet to collapsed.
        sheetBehavior.setPeekHeight((int) getResources().getDimension(R.dimen.default_bottom_sheet_peek_height));
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Share url");
        sendIntent.setType("text/plain");

        // Lists the activities that can handle a plain-text send. Each one is logged at debug
        // level.
        List<ResolveInfo> resInfos = context.getPackageManager().queryIntentActivities(sendIntent,0);
        for(ResolveInfo info : resInfos){
            Log.d(getClass().getSimpleName(), info.toString());
            if(info.activityInfo.packageName.toLowerCase().contains("facebook")){

            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ready = true;
        pagerAdapter = new NewsPagerAdapter(getChildFragmentManager(), newsIds);
        // Keeps two pages alive on each side of the current page.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(pagerAdapter);
        // ViewPager clamps an index outside the page range.
        pager.setCurrentItem(startIndex);
        shareButton.setOnClickListener(shareClickListener);


        // The transformer and the scroll listener are attached only when there is at least one
        // page.
        if (pagerAdapter.getCount() > 0 && ready) {
            // The transformer shift is enabled only on phones. False keeps the normal drawing
            // order.
            pager.setPageTransformer(false, new SliderPageTransformer(!isTablet));
            pager.addOnPageChangeListener(pageChangeListener);
        }

        Toolbar bottomSheetToolbar = view.findViewById(R.id.bottom_sheet_toolbar);
        bottomSheetToolbar.setTitle(getResources().getString(R.string.STR_Browser_Share));

        View bottomSheet = view.findViewById(R.id.bottom_sheet);
        sheetBehavior = BottomSheetBehavior.from(bottomSheet);
        sheetBehavior.setBottomSheetCallback(sheetCallback);

        // The sheet starts hidden. Its state is still set to collapsed in onStart.
        bottomSheet.setVisibility(View.GONE);
    }

    public final void updatePagerTouch(boolean touchEnabled) {
        if (!touchEnabled) {
            // consumeTouch returns true, so every touch event stops at this listener and the pager
            // never scrolls.
            pager.setOnTouchListener((v, event) -> consumeTouch(v, event));
        } else {
            pager.setOnTouchListener(null);
        }
    }

    public static boolean consumeTouch(View v, MotionEvent event) {
        // Consume touch
        return true;
    }

    @Override
    public boolean onBackPressed() {
        // When the sheet is anywhere other than collapsed, back collapses it instead of leaving
        // the screen.
        if (sheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            return super.onBackPressed();
        } else {
            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            return false;
        }
    }

    @Override
    public void onPaddingChanged(int padding) {
        // Only on tablets, padding is applied equally on the left and right.
        if (isTablet && pager != null) {
            pager.setPadding(padding, 0, padding, 0);
        }
    }

    public static class NewsPagerAdapter extends FragmentStatePagerAdapter {

        public final String[] newsIds;

        public NewsPagerAdapter(FragmentManager fm, String[] newsIds) {
            // Only the current page fragment reaches RESUMED, and removed pages keep their saved
            // state.
            super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.newsIds = newsIds;
        }

        @Override
        public int getCount() {
            return newsIds == null ? 0 : newsIds.length;
        }

        @Override
        public Fragment getItem(int i) {
            // A new fragment is built per call. The adapter asks only when no existing instance is
            // restored for that position.
            return NewsSliderItemFragment.newInstance(newsIds[i]);
        }
    }

    public static class SliderPageTransformer implements ViewPager.PageTransformer {

        public final boolean enabled;

        public SliderPageTransformer(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * position is the page's offset from the centred slot: 0 is centred and ±1 is one full
         * page away. Alpha is 1 on every branch. Example: position 0.4 with width 1000 shifts the
         * wallpaper by -200 px.
         */
        @Override
        public void transformPage(View view, float position) {

            // When enabled, every page layout must contain this view, because it is used without a
            // null check.
            final ImageView overlayView = view.findViewById(R.id.wallpaper_view);

            float alpha = 0;
            int pageWidth = view.getWidth();
            if (position < -1) {
                alpha = 1;
            } else if (position <= 1) {
                alpha = 1;
                if (enabled) {
                    // Counter the default slide transition
                    overlayView.setTranslationX(-position * (pageWidth * 0.5f));
                }
            } else {
                alpha = 1;
            }
            view.setAlpha(alpha);
        }
    }
}

/*
 * Binds one search-filter row of a RecyclerView list, with the layout chosen by item view type:
 * type 1 shows a text title, type 2 fills a chip group with date or content-type choices, type 3
 * shows a switch for the exclude filter, and type 4 shows a coloured tag with a selection mark.
 * bindState passes the adapter's parcelable state into bindFilter, which asks the FilterListener
 * for the current selection while binding. User input goes back the other way: row clicks, switch
 * changes and chip changes each report to that same listener with the adapter position, and a null
 * listener silences all three.
 */
package app.cloud.list;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Parcelable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import app.recycler.StatefulViewHolder;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.cloud.cache.XwTag;
import de.almelor.project.android.xworks.components.cloud.search.filters.XwCloudContentTypeFilter;
import de.almelor.project.android.xworks.components.cloud.search.filters.XwCloudContentTypeFilterCollection;
import de.almelor.project.android.xworks.components.cloud.search.filters.XwCloudDateFilter;
import de.almelor.project.android.xworks.components.cloud.search.filters.XwCloudDateFilterCollection;
import de.almelor.project.android.xworks.components.cloud.search.filters.XwCloudExcludeFilter;
import de.almelor.project.android.xworks.components.xmodular.search.IXwSearchFilter;

import app.core.FileIconHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FilterViewHolder
  extends StatefulViewHolder
  implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

  /**
   * isFilterSelected is queried while binding; the other three callbacks report user actions with
   * the bound filter and its adapter position.
   */
  public interface FilterListener {

    boolean isFilterSelected(IXwSearchFilter filter, int position);

    void onFilterToggled(View view, IXwSearchFilter filter, int position, boolean isSelected);

    void onFilterClicked(View view, IXwSearchFilter filter, int position);

    /**
     * filterCollection is the chip row's own collection filter, and filters holds the filters of
     * the currently checked chips, which is empty when none is checked.
     */
    void onFiltersSelected(View view, IXwSearchFilter filterCollection, int position, List filters);
  }

  public final Context context;

  /**
   * findViewById returns null when the row's layout lacks an id, so any of these views may be
   * null; bindFilter only touches the views that its view type uses.
   */
  public final View thumbnailView;
  public final ImageView selectedIcon;
  public final TextView titleView;
  public final MaterialSwitch toggleSwitch;
  public final ChipGroup chipGroup;

  public final FilterListener listener;

  public final FileIconHelper fileIconHelper;

  public FilterViewHolder(Context context, FileIconHelper fileIconHelper, View itemView, FilterListener listener) {
    super(itemView);

    this.context = context;
    this.fileIconHelper = fileIconHelper;
    this.listener = listener;

    thumbnailView = itemView.findViewById(R.id.thumbnail_view);
    selectedIcon = (ImageView) itemView.findViewById(R.id.icon_selected);
    titleView = (TextView) itemView.findViewById(R.id.lbl_title);
    toggleSwitch = (MaterialSwitch) itemView.findViewById(R.id.toggle_switch);
    chipGroup = (ChipGroup) itemView.findViewById(R.id.chip_group);

    // Only the whole row gets a click listener here; the switch listener is attached while a
    // type-3 row is being bound.
    itemView.setOnClickListener(this);
  }

  @Override
  public void bindState(Parcelable state, int position, int activePosition, Resources resources) {
    // The cast requires the adapter to store IXwSearchFilter objects as row state; any other
    // Parcelable throws ClassCastException.
    bindFilter((IXwSearchFilter) state, position, activePosition, resources);
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    if (listener == null) {
      return;
    }

    // getAbsoluteAdapterPosition returns RecyclerView.NO_POSITION (-1) once the holder is no
    // longer tied to an adapter item, and that value is passed on unchanged.
    final int position = getAbsoluteAdapterPosition();
    // savedState is the state field inherited from StatefulViewHolder, read here as this row's
    // filter.
    listener.onFilterToggled(itemView, (IXwSearchFilter) savedState, position, isChecked);
  }

  @Override
  public void onClick(View v) {
    if (listener == null) {
      return;
    }

    final int position = getAbsoluteAdapterPosition();
    listener.onFilterClicked(itemView, (IXwSearchFilter) savedState, position);
  }

  public void bindFilter(IXwSearchFilter filter, int position, int activePosition, Resources resources) {
    // The superclass receives the state before the null check, so a null filter still reaches it,
    // while the row's views keep whatever an earlier binding left.
    super.bindState(filter, position, activePosition, resources);

    if (filter == null) {
      return;
    }

    // Arrow cases do not fall through, and an unknown view type binds nothing beyond the
    // superclass state.
    switch (getItemViewType()) {
      case 1 -> {
        // An item that is not a String gives a null title, which shows as empty text.
        String filterTitle = (filter.getItem() instanceof String ? ((String) filter.getItem()) : null);
        titleView.setText(filterTitle);
      }
      case 2 -> populateChips(filter, position);
      // Without a listener the switch is shown unchecked, as in the other branches.
      case 3 -> {
        // Any other filter type in a type-3 row leaves the title and the switch untouched.
        if (filter instanceof XwCloudExcludeFilter) {
          titleView.setText(resources.getString(R.string.actionIncludeTags));
          // The listener is removed before setChecked so that restoring the bound value does not
          // reach onCheckedChanged and report a toggle the user never made; it is put back right
          // after.
          toggleSwitch.setOnCheckedChangeListener(null);
          toggleSwitch.setChecked(listener != null && listener.isFilterSelected(filter, position));
          toggleSwitch.setOnCheckedChangeListener(this);
        }
      }
      case 4 -> {

        // A missing or non-XwTag item returns from bindFilter, leaving the title, colour and
        // selection mark from any earlier binding.
        final XwTag tag = (filter.getItem() instanceof XwTag ? ((XwTag) filter.getItem()) : null);
        if (tag == null) {
          return;
        }

        titleView.setText(tag.getVisible()
          ? String.format(Locale.getDefault(), resources.getString(R.string.lblTagsDisabledF), tag.getName())
          : tag.getName());

        // The tag's title is read as a colour string; Color.parseColor throws
        // IllegalArgumentException for text it cannot parse.
        thumbnailView.setBackgroundTintList(ColorStateList.valueOf(
          Color.parseColor(tag.getTitle())));

        // The mark shows when the listener reports the filter as selected or when this row is the
        // active position. For example, with activePosition 3, row 3 shows the mark even if
        // isFilterSelected returns false. INVISIBLE keeps the icon's space, so the title does not
        // shift.
        if ((listener != null && listener.isFilterSelected(filter, position)) || position == activePosition) {
          selectedIcon.setVisibility(View.VISIBLE);
        }
        else {
          selectedIcon.setVisibility(View.INVISIBLE);
        }
      }
    }
  }

  /**
   * The chip is checkable but shows no checked icon or chip icon, so selection shows only through
   * the background colours. It is built with the holder's context and is not added to any group
   * here.
   */
  public final Chip createChip(String text, boolean isChecked, ColorStateList colors) {
    final Chip chip = new Chip(this.context);
    chip.setCheckedIcon(null);
    chip.setChipIcon(null);
    chip.setText(text);
    chip.setCheckable(true);
    chip.setChecked(isChecked);
    chip.setChipBackgroundColor(colors);
    return chip;
  }

  public final void populateChips(IXwSearchFilter filter, int position) {
    // With no listener, or no chip group in the layout, the chips from an earlier binding stay as
    // they are.
    if (chipGroup == null || listener == null) {
      return;
    }

    // Add chips to the chip group.
    chipGroup.removeAllViews();
    // The chips from any earlier binding of this recycled holder were just removed. Single
    // selection allows at most one checked chip, so the checked-id lists given to the change
    // handlers hold zero or one id.
    chipGroup.setSingleSelection(true);

    // A ColorStateList takes the first state set that matches the chip, and a negative attribute
    // means that state must be absent. An enabled unchecked chip matches the first row, a checked
    // one the second, and a disabled one the third.
    final int[][] states = new int[][] {
      new int[] { android.R.attr.state_enabled, -android.R.attr.state_checked }, // Unchecked
      new int[] { android.R.attr.state_enabled, android.R.attr.state_checked }, // Checked
      new int[] { -android.R.attr.state_enabled }, // Disabled
    };

    // Colours pair with the state rows by index: unchecked and disabled share the secondary
    // background, while checked uses the cloud colour passed through withAlpha with 0.33f.
    final int[] colors = new int[] {
      ResourcesCompat.getColor(this.context.getResources(), R.color.colorBackgroundSecondary, this.context.getTheme()),
      fileIconHelper.withAlpha(ResourcesCompat.getColor(this.context.getResources(), R.color.colorCloud, this.context.getTheme()), 0.33f),
      ResourcesCompat.getColor(this.context.getResources(), R.color.colorBackgroundSecondary, this.context.getTheme())
    };

    final ColorStateList colorStateList = new ColorStateList(states, colors);

    // Each chip's tag holds its own filter so the change handler can map checked chip ids back to
    // filters. Selection is read through isFilterSelected with a newly built filter, so the
    // listener has to compare filters by value for a chip to show as checked.
    if (filter instanceof XwCloudDateFilterCollection) {
      XwCloudDateFilter dateFilter = new XwCloudDateFilter(XwCloudDateFilter.Timespan.YESTERDAY);
      Chip chip = createChip(context.getResources().getString(R.string.filterDateYesterday), listener.isFilterSelected(dateFilter, position), colorStateList);
      chip.setTag(dateFilter);
      chipGroup.addView(chip);

      dateFilter = new XwCloudDateFilter(XwCloudDateFilter.Timespan.LAST_7_DAYS);
      chip = createChip(context.getResources().getString(R.string.filterDateWeek), listener.isFilterSelected(dateFilter, position), colorStateList);
      chip.setTag(dateFilter);
      chipGroup.addView(chip);

      // The lambda captures this binding's filter and position and replaces any listener set by an
      // earlier binding.
      chipGroup.setOnCheckedStateChangeListener((group, checkedIds) -> onDateChipsChanged(filter, position, group, checkedIds));

      // Returning here keeps a date collection from also being tested as a content-type
      // collection; a filter of neither type ends with an empty group.
      return;
    }

    if (filter instanceof XwCloudContentTypeFilterCollection) {
      // The four content types are the top-level MIME types image, video, audio and application,
      // and the last is labelled as documents.
      XwCloudContentTypeFilter contentTypeFilter = new XwCloudContentTypeFilter("image");
      Chip chip = createChip(context.getResources().getString(R.string.filterImage), listener.isFilterSelected(contentTypeFilter, position), colorStateList);
      chip.setTag(contentTypeFilter);
      chipGroup.addView(chip);

      contentTypeFilter = new XwCloudContentTypeFilter("video");
      chip = createChip(context.getResources().getString(R.string.filterVideo), listener.isFilterSelected(contentTypeFilter, position), colorStateList);
      chip.setTag(contentTypeFilter);
      chipGroup.addView(chip);

      contentTypeFilter = new XwCloudContentTypeFilter("audio");
      chip = createChip(context.getResources().getString(R.string.filterAudio), listener.isFilterSelected(contentTypeFilter, position), colorStateList);
      chip.setTag(contentTypeFilter);
      chipGroup.addView(chip);

      contentTypeFilter = new XwCloudContentTypeFilter("application");
      chip = createChip(context.getResources().getString(R.string.filterDocument), listener.isFilterSelected(contentTypeFilter, position), colorStateList);
      chip.setTag(contentTypeFilter);
      chipGroup.addView(chip);

      chipGroup.setOnCheckedStateChangeListener((group, checkedIds) -> onContentTypeChipsChanged(filter, position, group, checkedIds));
    }
  }

  /**
   * listener is used without a null check because populateChips installs this callback only after
   * confirming it is non-null. Checked ids that no longer resolve to a chip, and chips without a
   * filter tag, are skipped, so unchecking the only chip reports an empty list.
   */
  public final void onDateChipsChanged(IXwSearchFilter filter, int position, ChipGroup group, List checkedIds) {
    final List selectedFilters = new ArrayList();
    for (Integer checkedId : (List<Integer>) checkedIds) {
      Chip chip = group.findViewById(checkedId);
      if (chip != null && chip.getTag() instanceof IXwSearchFilter) {
        selectedFilters.add(((IXwSearchFilter) chip.getTag()));
      }
    }

    listener.onFiltersSelected(itemView, filter, position, selectedFilters);
  }

  /**
   * Uses the same mapping as the date handler, applied to content-type chips: the tagged filter of
   * each checked chip is collected and sent along with the collection filter.
   */
  public final void onContentTypeChipsChanged(IXwSearchFilter filter, int position, ChipGroup group, List checkedIds) {
    final List selectedFilters = new ArrayList();
    for (Integer checkedId : (List<Integer>) checkedIds) {
      Chip chip = group.findViewById(checkedId);
      if (chip != null && chip.getTag() instanceof IXwSearchFilter) {
        selectedFilters.add(((IXwSearchFilter) chip.getTag()));
      }
    }

    listener.onFiltersSelected(itemView, filter, position, selectedFilters);
  }
}

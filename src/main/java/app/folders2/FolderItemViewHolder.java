/*
 * Binds one folder-like entry to a RecyclerView row and forwards its clicks, long clicks and
 * checkbox changes to a FolderActionListener. bind first clears the listeners a recycled row may
 * still hold and reattaches them by view type. It then resets background and font, and applies
 * selection and checked highlighting. Finally a branch on the item's concrete class sets icon,
 * tint, indentation, counter and the section button text. The click handlers read the bound item
 * back from savedState and the row index from getAbsoluteAdapterPosition, so bind must have run
 * before any of them fire.
 */
package app.folders2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import app.core.FileIconHelper;
import app.recycler.StatefulViewHolder;
import app.auth2.SessionManager;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.backup.XwBackupContext;
import de.almelor.project.android.xworks.components.calendar.cache.XwCalendar;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFolder;
import de.almelor.project.android.xworks.components.folder.IXwFolder;
import de.almelor.project.android.xworks.components.folder.cache.XwFolder;
import de.almelor.project.android.xworks.components.folder.model.XwInjectedMenuItem;
import de.almelor.project.android.xworks.components.messagefolder.cache.XwMessageFolder;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;

import java.util.Locale;

public class FolderItemViewHolder extends StatefulViewHolder implements
        View.OnClickListener, View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {
    public final Context context;
    public Button sectionButton;
    public TextView titleView;
    public TextView infoView;
    public ImageView iconView;
    public ImageButton actionButton;
    public MaterialCheckBox checkBox;
    public final FileIconHelper fileIconHelper;
    /**
     * Compared in bind to decide whether type 21 rows show the action button.
     */
    public final long moduleId;
    /**
     * Supplies selection, checked and permission state during bind and receives every user action;
     * the three handlers return early when it is null.
     */
    public final FolderActionListener listener;

    public interface FolderActionListener {
        boolean isSelectionMode();

        void onItemLongClick(View view, IXwFolder item, int position);

        boolean isItemSelected(int position);

        void onItemClick(View view, IXwFolder item, int position);

        boolean isItemChecked(int position);

        XwModule.Permissions getPermissions();

        void onItemCheckedChanged(View view,
                                  IXwFolder item,
                                  int position,
                                  boolean isChecked);
    }


    /**
     * itemViewType is not stored here; bind reads the type back through getItemViewType.
     */
    public FolderItemViewHolder(@NonNull final Context context,
                                final int itemViewType,
                                @NonNull final View itemView,
                                final FolderActionListener listener,
                                final FileIconHelper fileIconHelper,
                                final long moduleId) {
        super(itemView);
        this.fileIconHelper = fileIconHelper;
        this.context = context;
        this.listener = listener;
        this.moduleId = moduleId;

        // Any of these views may be absent from a given row layout, so bind null-checks most of
        // them before use.
        sectionButton = itemView.findViewById(R.id.btn_section);
        titleView = itemView.findViewById(R.id.lbl_title);
        infoView = itemView.findViewById(R.id.lbl_info);
        iconView = itemView.findViewById(R.id.icon_view);
        actionButton = itemView.findViewById(R.id.btn_action);
        checkBox = itemView.findViewById(R.id.check_box);
    }

    public void bind(final IXwFolder item,
                     final int position,
                     final int selectedIndex,
                     final boolean isSelectionMode,
                     final Resources resources) {
        // Runs before the null check. A null item therefore returns right after it, leaving the
        // previous listeners in place.
        super.bindState(item, position, selectedIndex, resources);
        if (item == null) return;

        // Listeners are cleared first because a recycled holder still has those of its previous
        // row, and the setChecked calls below must not reach onCheckedChanged.
        if (sectionButton != null) sectionButton.setOnClickListener(null);
        if (actionButton != null) {
            actionButton.setVisibility(View.GONE);
            actionButton.setOnClickListener(null);
        }
        if (checkBox != null) {
            checkBox.setOnCheckedChangeListener(null);
            // The checkbox cannot be toggled directly while selection mode is on.
            checkBox.setEnabled(!isSelectionMode);
        }
        itemView.setOnLongClickListener(null);
        itemView.setOnClickListener(null);

        // View type 20 is the section header row with the edit button
        if (getItemViewType() == 20 &&
            sectionButton != null) {
            sectionButton.setOnClickListener(this);
            // The header button shows if any one of create, update, move or delete is permitted.
            // When none is, INVISIBLE keeps its space in the layout.
            sectionButton.setVisibility(listener.getPermissions().canCreate() ||
                                        listener.getPermissions().canUpdate() ||
                                        listener.getPermissions().canMove() ||
                                        listener.getPermissions().canDelete() ?
                    View.VISIBLE :
                    View.INVISIBLE);
        } else if (getItemViewType() != 20) {
            itemView.setOnLongClickListener(this);
            itemView.setOnClickListener(this);

            // Type 21 rows show the action button only for module ids 1 and 6; otherwise it stays
            // GONE from the reset above.
            if (getItemViewType() == 21 &&
                actionButton != null) {
                if (this.moduleId == 1L ||
                    this.moduleId == 6L) {
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setOnClickListener(this);
                }
            }
        }

        // Loaded on every bind and used for both the normal and the bold title.
        final Typeface appFont = ResourcesCompat.getFont(context, R.font.app_font);
        // A row counts as selected if the listener reports it or if its position equals
        // selectedIndex.
        boolean isSelected = (listener != null && listener.isItemSelected(position)) ||
                             position == selectedIndex;

        // Resetting background and font clears any highlight a recycled row may carry from its
        // previous item.
        itemView.setBackground(null);
        titleView.setTypeface(appFont, Typeface.NORMAL);

        if (isSelected) {
            // Type 22 rows show selection by checking their checkbox and fall back to the
            // highlight only when the layout has no checkbox. The check runs while no
            // checked-change listener is attached, so it raises no callback.
            if (getItemViewType() == 22) {
                if (checkBox != null) {
                    checkBox.setChecked(true);
                } else {
                    itemView.setBackgroundResource(R.drawable.bg_folder_selected);
                    titleView.setTypeface(appFont, Typeface.BOLD);
                }
            } else {
                itemView.setBackgroundResource(R.drawable.bg_folder_selected);
                titleView.setTypeface(appFont, Typeface.BOLD);
            }
        } else {
            if (getItemViewType() == 22) {
                if (checkBox != null) {
                    checkBox.setChecked(false);
                }
            }
        }

        final boolean isChecked = listener != null &&
                                  listener.isItemChecked(position);
        // In selection mode, checked rows get the highlight whatever the selection result above
        // was.
        if (isSelectionMode && isChecked) {
            itemView.setBackgroundResource(R.drawable.bg_folder_selected);
            titleView.setTypeface(appFont, Typeface.BOLD);
        }

        titleView.setText(item.getName());

        if (item instanceof XwFolder folder) {
            if (iconView != null) {
                // These three fixed ids get their own icons and, in selection mode, no row click.
                // Other folders stay clickable in selection mode only while collapsed.
                if (item.getId() == -98L) {
                    iconView.setImageResource(R.drawable.va_ic_person_circle_black_32dp);
                    if (isSelectionMode) {
                        itemView.setOnClickListener(null);
                    }
                } else if (item.getId() == -97L) {
                    iconView.setImageResource(R.drawable.va_ic_smartphone_black_32dp);
                    if (isSelectionMode) {
                        itemView.setOnClickListener(null);
                    }
                } else if (item.getId() == -96L) {
                    iconView.setImageResource(R.drawable.ic_app_button);
                    if (isSelectionMode) {
                        itemView.setOnClickListener(null);
                    }
                } else {
                    iconView.setImageResource(R.drawable.va_ic_folder_list_item);
                    if (isSelectionMode) {
                        itemView.setOnClickListener(folder.isExpanded() ? null : this);
                    }
                }

                // Expanded items are greyed in selection mode. All others reset to the primary
                // color so a recycled row does not keep the grey.
                if (isSelectionMode && item.isExpanded()) {
                    iconView.setImageTintList(ColorStateList.valueOf(ResourcesCompat.getColor(resources,
                            R.color.colorGray,
                            context.getTheme())));
                    titleView.setTextColor(ColorStateList.valueOf(ResourcesCompat.getColor(resources,
                            R.color.colorGray,
                            context.getTheme())));
                } else {
                    iconView.setImageTintList(ColorStateList.valueOf(ResourcesCompat.getColor(resources,
                            R.color.colorTextPrimary,
                            context.getTheme())));
                    titleView.setTextColor(ColorStateList.valueOf(ResourcesCompat.getColor(resources,
                            R.color.colorTextPrimary,
                            context.getTheme())));
                }

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) iconView.getLayoutParams();
                // Indents the icon one spacing step per level below the top. For example, position
                // 3 with a 16px spacing gives max(2,0)*16 = 32px, and positions 0 or 1 give 0. The
                // dimension is cast to int before multiplying, so 16.5 counts as 16 per step.
                lp.setMarginStart(Math.max(folder.getPosition() - 1,
                                           0) * (int) resources.getDimension(R.dimen.largerElementSpacing));
                iconView.setLayoutParams(lp);
            }

            // Header rows show Done during selection mode and Edit otherwise; the same rule
            // repeats in the branches below.
            if (isSelectionMode && sectionButton != null) {
                sectionButton.setText(context.getString(R.string.STR_Done));
            } else if (sectionButton != null) {
                sectionButton.setText(context.getString(R.string.STR_Edit));
            }
        } else if (item instanceof XwMessageFolder) {
            XwMessageFolder folder = (XwMessageFolder) item;

            titleView.setText(folder.getName());

            if (infoView != null) {
                infoView.setVisibility(View.VISIBLE);
                // The label first turns visible, then the count decides: it stays only when above
                // zero and outside selection mode, so 0 messages hides it.
                int messageCount = folder.getMessageCount();
                infoView.setText(String.format(Locale.getDefault(), "%d", messageCount));
                infoView.setVisibility(messageCount > 0 && !isSelectionMode ?
                        View.VISIBLE :
                        View.GONE);
            }

            if (iconView != null) {
                // XwMessageFolder.getChildCount returns the drawable of the folder's type.
                iconView.setImageResource(folder.getChildCount());

                if (isSelectionMode) {
                    // As with plain folders, an expanded message folder is not clickable during
                    // selection mode.
                    itemView.setOnClickListener(folder.isExpanded() ? null : this);
                }

                if (isSelectionMode && item.isExpanded()) {
                    iconView.setImageTintList(ColorStateList.valueOf(ResourcesCompat.getColor(resources,
                            R.color.colorGray,
                            context.getTheme())));
                    titleView.setTextColor(ColorStateList.valueOf(ResourcesCompat.getColor(resources,
                            R.color.colorGray,
                            context.getTheme())));
                } else {
                    iconView.setImageTintList(ColorStateList.valueOf(ResourcesCompat.getColor(resources,
                            R.color.colorTextPrimary,
                            context.getTheme())));
                    titleView.setTextColor(ColorStateList.valueOf(ResourcesCompat.getColor(resources,
                            R.color.colorTextPrimary,
                            context.getTheme())));
                }

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) iconView.getLayoutParams();
                lp.setMarginStart(Math.max(folder.getPosition() - 1,
                                           0) * (int) resources.getDimension(R.dimen.largerElementSpacing));
                iconView.setLayoutParams(lp);
            }

            if (isSelectionMode && sectionButton != null) {
                sectionButton.setText(context.getString(R.string.STR_Done));
            } else if (sectionButton != null) {
                sectionButton.setText(context.getString(R.string.STR_Edit));
            }
        } else if (item instanceof XwCloudFolder folder) {
            if (infoView != null) {
                infoView.setVisibility(View.GONE);
            }

            if (iconView != null) {
                iconView.setImageResource(R.drawable.va_ic_folder_list_item);
                // Only these two types are indented by depth; other cloud folders keep whatever
                // start margin the view already has.
                if (item.getType() == 13 ||
                    item.getType() == 27) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) iconView.getLayoutParams();
                    lp.setMarginStart(Math.max(folder.getPosition() - 1,
                                               0) * (int) resources.getDimension(R.dimen.largerElementSpacing));
                    iconView.setLayoutParams(lp);
                }
            }

            if (isSelectionMode && sectionButton != null) {
                sectionButton.setText(context.getString(R.string.STR_Done));
            } else if (sectionButton != null) {
                sectionButton.setText(context.getString(R.string.STR_Edit));
            }
        } else if (item instanceof XwBackupContext folder) {
            if (infoView != null) {
                infoView.setVisibility(View.GONE);
            }

            // Ids 1 to 5 each pick an icon; any other id leaves the icon as it was.
            switch ((int) folder.getId()) {
                case 1 -> {
                    iconView.setImageResource(R.drawable.va_ic_info_black_32dp);
                }
                case 2 -> {
                    iconView.setImageResource(R.drawable.va_ic_image_black_32dp);
                }
                case 3 -> {
                    iconView.setImageResource(R.drawable.va_ic_video_black_32dp);
                }
                case 4 -> {
                    iconView.setImageResource(R.drawable.va_ic_person_black_32dp);
                }
                case 5 -> {
                    iconView.setImageResource(R.drawable.va_ic_event_black_32dp);
                }
            }
        } else if (item instanceof XwInjectedMenuItem folder) {
            if (infoView != null) {
                infoView.setVisibility(View.GONE);
            }

            // Icon and indentation are applied only when an icon loads. The indentation here steps
            // by largeElementSpacing rather than the largerElementSpacing used elsewhere.
            @Nullable Drawable module_icon = folder.loadIcon(context);
            if (module_icon != null && iconView != null) {
                iconView.setImageDrawable(module_icon);

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) iconView.getLayoutParams();
                lp.setMarginStart(Math.max(folder.getPosition() - 1,
                                           0) * (int) resources.getDimension(R.dimen.largeElementSpacing));
                iconView.setLayoutParams(lp);
            }
        } else if (item instanceof XwCalendar) {
            XwCalendar folder = (XwCalendar) item;

            if (infoView != null) {
                infoView.setVisibility(View.GONE);
            }

            // Only positive ids get the checked-change listener. It is attached after the
            // setChecked calls above, so binding itself raises no callback.
            if (checkBox != null && item.getId() > 0) {
                checkBox.setOnCheckedChangeListener(FolderItemViewHolder.this);

                // A brand check through SessionManager picks a fixed tint; otherwise the checkbox
                // takes the calendar's own color.
                if (SessionManager.isBrand("vodafone")) {
                    checkBox.setButtonTintList(ColorStateList.valueOf(Color.parseColor("#1B8298")));
                } else {
                    checkBox.setButtonTintList(ColorStateList.valueOf(((XwCalendar) item).getColor()));
                }
            }

            if (iconView != null) {
                // Each of these fixed ids maps to its own icon; every other calendar gets the list
                // icon.
                if (folder.getId() == 9223372036854775806L) {
                    iconView.setImageResource(R.drawable.va_ic_agenda_black_32dp);
                } else if (folder.getId() == 9223372036854775805L) {
                    iconView.setImageResource(R.drawable.va_ic_feed_black_32dp);
                } else if (folder.getId() == 9223372036854775804L) {
                    iconView.setImageResource(R.drawable.va_ic_columns_black_32dp);
                } else if (folder.getId() == 9223372036854775802L) {
                    iconView.setImageResource(R.drawable.va_ic_tile_black_32dp);
                } else if (folder.getId() == 9223372036854775796L) {
                    iconView.setImageResource(R.drawable.va_ic_star_black_32dp);
                } else if (folder.getId() == 9223372036854775795L) {
                    iconView.setImageResource(R.drawable.va_ic_lock_black_32dp);
                } else if (folder.getId() == 9223372036854775794L) {
                    iconView.setImageResource(R.drawable.va_ic_event_black_32dp);
                } else if (folder.getId() == 9223372036854775793L) {
                    iconView.setImageResource(R.drawable.va_ic_time_black_32dp);
                } else if (folder.getId() == 9223372036854775792L) {
                    iconView.setImageResource(R.drawable.va_ic_spam_black_32dp);
                } else {
                    iconView.setImageResource(R.drawable.va_ic_list_black_32dp);
                }
            }

            if (isSelectionMode && sectionButton != null) {
                sectionButton.setText(context.getString(R.string.STR_Done));
            } else if (sectionButton != null) {
                sectionButton.setText(context.getString(R.string.STR_Edit));
            }

            // Expanded calendars cannot be clicked during selection mode, which overrides the row
            // listener set earlier.
            if (isSelectionMode && item.isExpanded()) {
                itemView.setOnClickListener(null);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView,
                                 boolean isChecked) {
        if (listener == null) return;

        // getAbsoluteAdapterPosition can return RecyclerView.NO_POSITION while the holder's
        // position is unknown, for example during removal; the value is passed on as is.
        final int position = getAbsoluteAdapterPosition();
        listener.onItemCheckedChanged(buttonView,
                                      (IXwFolder) savedState,
                                      position,
                                      isChecked);
    }

    @Override
    public void onClick(View v) {
        if (listener == null) return;
        final int position = getAbsoluteAdapterPosition();

        // Outside selection mode, a type 22 row click toggles its checkbox. That toggle reaches
        // onCheckedChanged only if bind attached the listener. In selection mode, the click goes
        // to onItemClick instead. A type 22 row without a checkbox does nothing outside selection
        // mode.
        if (getItemViewType() == 22) {
            if (checkBox != null && !listener.isSelectionMode()) {
                checkBox.setChecked(!checkBox.isChecked());
            } else if (listener.isSelectionMode()) {
                listener.onItemClick(v, (IXwFolder) savedState, position);
            }
        } else {
            listener.onItemClick(v, (IXwFolder) savedState, position);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (listener == null) return false;
        final int position = getAbsoluteAdapterPosition();
        // Passes the whole row view rather than v. Returning true consumes the event, so no click
        // follows the long press.
        listener.onItemLongClick(itemView, (IXwFolder) savedState, position);
        return true;
    }
}

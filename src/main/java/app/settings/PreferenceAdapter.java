package app.settings;

import android.content.Context;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.recycler.SelectableListAdapter;
import app.recycler.StatefulViewHolder;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.preferences.XwPreferenceItem;
import de.almelor.project.android.xworks.components.preferences.cache.XwUserPreference;

/**
 * Rows of a settings screen. The position of a preference item is its row type: 1 is a section
 * title, 2 an entry with a description, 3 a plain entry, and 4 and 5 an entry with a switch.
 * Clicks, switch changes and context menus of a row go to the listener, the settings screen.
 */
public class PreferenceAdapter extends SelectableListAdapter {

    public interface AdapterListener {

        void onItemClicked(View view, XwPreferenceItem item, int position);

        void onToggled(View view, XwPreferenceItem item, int position, boolean isChecked);

        void onItemContextMenu(View view, XwPreferenceItem item, int position, ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo);

        /**
         * @return   the user whose preferences the rows show, or null while none is loaded
         */
        XwUser getUser();
    }

    public final AdapterListener listener;

    public PreferenceAdapter(Context context, AdapterListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        XwPreferenceItem item = (XwPreferenceItem) getItem(position);
        // A missing item is shown as a plain entry, type 3.
        return item == null ? 3 : item.getPosition();
    }

    @Override
    public long getItemId(int position) {
        XwPreferenceItem item = (XwPreferenceItem) getItem(position);
        if (item == null) {
            // Without an item the row falls back to the default id.
            return super.getItemId(position);
        }
        // The ids of the rows of one screen differ, so they serve as stable ids.
        return item.getId();
    }

    @NonNull
    @Override
    public StatefulViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view;
        // Types 2, 3 and any unknown type share the plain list layout. 4 and 5 share the switch
        // layout.
        switch (viewType) {
            case 1:
                view = inflater.inflate(R.layout.generic_list_item_section, parent, false);
                break;
            case 4:
            case 5:
                view = inflater.inflate(R.layout.fragment_task_edit_item_toggle, parent, false);
                break;
            default:
                view = inflater.inflate(R.layout.list_item_search, parent, false);
                break;
        }
        return new PreferenceViewHolder(view, viewType);
    }

    @Override
    public void onBindItem(final StatefulViewHolder holder, final int position) {
        // The base class binds first, and then the row's own views are set.
        super.onBindItem(holder, position);
        ((PreferenceViewHolder) holder).bind((XwPreferenceItem) getItem(position));
    }

    /**
     * A switch row is on when its preference holds a positive number, the way the toggles store
     * "1" and "0".
     */
    public static boolean isChecked(XwPreferenceItem item) {
        final XwUserPreference preference = item.getPreference();
        // A missing preference, or any value that is not an Integer above zero, counts as off.
        final Object value = preference == null ? null : preference.resolveValue(0);
        return value instanceof Integer && (Integer) value > 0;
    }

    public final class PreferenceViewHolder extends StatefulViewHolder {

        public final TextView titleView;
        public final TextView subtitleView;
        public final CompoundButton toggleView;
        /**
         * The item is replaced on every bind of a recycled holder. The listeners read it when they
         * fire, so they act on the item shown at that time.
         */
        public XwPreferenceItem item;

        public PreferenceViewHolder(@NonNull View itemView, int viewType) {
            super(itemView);
            // Depending on the layout, some of these are absent: section rows have no switch, and
            // switch rows have no leading icon. bind() checks the subtitle and the switch for
            // null.
            this.titleView = itemView.findViewById(R.id.lbl_title);
            this.subtitleView = itemView.findViewById(R.id.lbl_subtitle);
            this.toggleView = itemView.findViewById(R.id.toggle_switch);

            // The switch rows have no icon.
            final View icon = itemView.findViewById(R.id.icon_leading);
            if (icon != null) {
                icon.setVisibility(View.GONE);
            }

            // Section titles only group the rows below them.
            if (viewType != 1) {
                // The position is read at click time. It can be RecyclerView.NO_POSITION if the
                // row is being removed.
                itemView.setOnClickListener(v -> listener.onItemClicked(v, item, getBindingAdapterPosition()));
                itemView.setOnCreateContextMenuListener((menu, v, menuInfo) ->
                        listener.onItemContextMenu(v, item, getBindingAdapterPosition(), menu, menuInfo));
            }
        }

        public void bind(XwPreferenceItem item) {
            this.item = item;
            if (item == null) {
                return;
            }

            titleView.setText(item.getTitle());
            if (subtitleView != null) {
                subtitleView.setText(item.getSubtitle());
                // With no subtitle the line is hidden, so the row shows no empty second line.
                subtitleView.setVisibility(item.getSubtitle() == null ? View.GONE : View.VISIBLE);
            }

            if (toggleView != null) {
                // The listener is set after the state, so binding reports no change.
                toggleView.setOnCheckedChangeListener(null);
                toggleView.setChecked(isChecked(item));
                // The lambda captures the item bound now. Toggling a recycled row reports that
                // row's current item.
                toggleView.setOnCheckedChangeListener((button, isChecked) ->
                        listener.onToggled(button, item, getBindingAdapterPosition(), isChecked));
            }
        }
    }
}

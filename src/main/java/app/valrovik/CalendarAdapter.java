/*
 * Supplies XwCalendar entries to a dropdown, showing each entry's name in the platform's simple
 * dropdown row. The adapter keeps its own list, which setCalendars replaces, and getCount, getItem
 * and getView all read that list rather than the base adapter's storage. Its filter ignores the
 * typed text and always hands back the whole list, so an auto-complete field shows every calendar.
 */
package app.valrovik;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import de.almelor.project.android.xworks.components.calendar.cache.XwCalendar;

import java.util.ArrayList;
import java.util.List;

public class CalendarAdapter extends ArrayAdapter {

    /**
     * Must hold only XwCalendar objects, because getItem and getView cast each element to that
     * type.
     */
    public final List calendars;
    public final Context context;
    public CalendarAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_dropdown_item);
        this.context = context;
        calendars = new ArrayList();
    }

    /**
     * Clears and refills the same list object in place; no change notification is sent from here.
     */
    public void setCalendars(List values) {
        calendars.clear();
        calendars.addAll(values);
    }

    @Override
    public XwCalendar getItem(int position) {
        return (XwCalendar) calendars.get(position);
    }

    @Override
    public int getCount() {
        return calendars.size();
    }

    @Override
    public Filter getFilter() {
        return itemFilter;
    }

    public Filter itemFilter = new Filter() {

        // Gives the calendar's name as the text an auto-complete field writes in once an entry is
        // picked.
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return ((XwCalendar) resultValue).getName();
        }

        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            filterResults.values = calendars;
            filterResults.count = calendars.size();
            return filterResults;
        }

        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            notifyDataSetChanged();
        }
    };

    @Override
    public View getView(int pos, View cView, ViewGroup parent) {
        CalendarViewHolder holder;
        // A recycled row brings its holder in the tag, so findViewById runs only when a new row
        // has to be inflated.
        if(cView == null) {
            holder = new CalendarViewHolder();
            cView = LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            holder.label = cView.findViewById(android.R.id.text1);
            cView.setTag(holder);
        }
        else {
            holder = (CalendarViewHolder) cView.getTag();
        }
        final XwCalendar c = (XwCalendar) calendars.get(pos);
        holder.label.setText(c.getName());
        return cView;
    }

    public static class CalendarViewHolder {
        public TextView label;
    }
}

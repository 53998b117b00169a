/*
 * Binds one note widget to a list row, showing a relative or absolute date, the title and the
 * body, and forwarding clicks and long clicks to an ItemActionListener. When the widget's body is
 * empty, the row tags itself with the widget id and asks the API for the widget through a lazily
 * created RequestManager. onSuccess decodes the returned base64 body and checks that the tag still
 * matches the bound widget, so a recycled row is not overwritten. It then updates the view and the
 * widget, and starts SaveBodyTask to write the body into the local widget table. The click and
 * response handlers read the bound widget from the base class's savedState.
 */
package app.notes;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.recycler.StatefulViewHolder;

import api.request.ApiRequest;
import api.request.RequestManager;

import app.auth2.SessionManager;

import app.core.MailboxApi;
import app.core.FileIconHelper;

import app.jalrerex.WidgetTable;

import app.util2.DateUtils;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.notes.cache.XwWidget;

import org.json.JSONObject;

public class NoteViewHolder extends StatefulViewHolder implements RequestManager.ResponseListener, View.OnClickListener, View.OnLongClickListener {

    /**
     * Implemented by the owning adapter; isSelected also decides whether the row shows the
     * selected background.
     */
    public interface ItemActionListener {

        /**
         * action item click listener
         */
        void onItemClick(@NonNull View view, XwWidget data, int position);

        /**
         * action item long click listener
         */
        void onItemLongClick(@NonNull View view, XwWidget data, int position);

        /**
         * check if item is selected
         */
        boolean isSelected(int position);
    }

    /** context */
    public final Context context;

    /** item action listener object */
    public final ItemActionListener listener;

    public final FileIconHelper selectionState;

    /** view references **/
    public TextView dateLabel, subjectLabel, bodyLabel;

    /**
     * Created on first use by getPresenter and reused for every later request from this holder.
     */
    public RequestManager presenter;

    public final long listId;

    public final int sortMode;

    /**
     * constructor
     */
    public NoteViewHolder(Context context, int type, @NonNull View view, long listId, int sortMode, ItemActionListener listener, FileIconHelper selectionState) {
        super(view);
        this.selectionState = selectionState;
        this.context = context;
        this.listener = listener;
        this.listId = listId;
        this.sortMode = sortMode;

        dateLabel = view.findViewById(R.id.lbl_date);
        subjectLabel = view.findViewById(R.id.lbl_subject);
        bodyLabel = view.findViewById(R.id.lbl_body);
    }

    @Override
    public void bindState(Parcelable widget, int itemPosition, int selectedPosition, Resources resources) {
        // Narrows the parcelable to XwWidget and delegates, so any other state type throws
        // ClassCastException.
        bindWidget((XwWidget) widget, itemPosition, selectedPosition, resources);
    }

    /**
     * bind view with data and binds long click and click listener
     */
    public void bindWidget(XwWidget widget, int itemPosition, int selectedPosition, Resources res) {
        super.bindState(widget, itemPosition, selectedPosition, res);

        // Clearing the tag makes a pending body response be ignored; the listeners and labels keep
        // whatever an earlier bind set.
        if(widget == null) {
            itemView.setTag(null);
            return;
        }

        // set long click listener
        itemView.setOnLongClickListener(this);
        // set click listener
        itemView.setOnClickListener(this);

        // update view if item is selected
        if(((listener != null) && (listener.isSelected(itemPosition))) || (itemPosition == selectedPosition)) {
            // Highlighted when the listener reports the position selected or it equals
            // selectedPosition; otherwise the background is cleared so a recycled row loses an old
            // highlight.
            itemView.setBackgroundResource(R.drawable.bg_list_item_selected_margin);
        }
        else {
            itemView.setBackground(null);
        }

        // The difference is first counted with period code 6: zero shows the date formatted with
        // the first flag true; -1 gives STR_Day with 1, and -4 gives STR_Days with 4.
        long diff = DateUtils.countPeriodsUntil(widget.getTimestamp(), 6);
        if(diff == 0) {
            dateLabel.setText(DateUtils.formatDisplayDate(widget.getTimestamp(), true, false));
        }
        else if((diff < 0) && (diff > -7)) {
            if(diff == -1) {
                dateLabel.setText(String.format(res.getString(R.string.STR_Day), Math.abs(diff)));
            }
            else {
                dateLabel.setText(String.format(res.getString(R.string.STR_Days), Math.abs(diff)));
            }
        }
        else {
            // Otherwise the difference is counted again with period code 3: -1 uses STR_Week and
            // -2 uses STR_Weeks. Anything else, future values included, shows the date with both
            // flags false.
            diff = DateUtils.countPeriodsUntil(widget.getTimestamp(), 3);
            if((diff < 0) && (diff > -3)) {
                if(Math.abs(diff) == 1) {
                    dateLabel.setText(String.format(res.getString(R.string.STR_Week), Math.abs(diff)));
                }
                else {
                    dateLabel.setText(String.format(res.getString(R.string.STR_Weeks), Math.abs(diff)));
                }
            }
            else {
                dateLabel.setText(DateUtils.formatDisplayDate(widget.getTimestamp(), false, false));
            }
        }

        subjectLabel.setText(widget.getTitle());
        bodyLabel.setText(widget.getLabel());

        String body = widget.getLabel();
        if((body == null) || (body.isEmpty())) {
            bodyLabel.setText(null);
            // The tag records which widget the request is for, so onSuccess can tell whether the
            // row was rebound in the meantime.
            itemView.setTag(widget.getId());
            // read from API
            ApiRequest request = ApiRequest.widgetRequest(widget.getId(), 4L);
            // Every bind of a row with an empty body sends a new request, even if one is already
            // pending.
            this.getPresenter().execute(request);
        }
        else {
            bodyLabel.setText(body);
            // Clearing the tag drops any response still pending for a widget this row showed
            // earlier.
            itemView.setTag(null);
            bodyLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * item view click
     */
    @Override
    public void onClick(View view) {

        if(listener == null) {
            return;
        }

        // Can be RecyclerView.NO_POSITION while the row is being removed; it is passed on
        // unchanged.
        int itemPosition = getAdapterPosition();
        listener.onItemClick(itemView, (XwWidget) savedState, itemPosition);
    }

    /**
     * item view long click
     */
    @Override
    public boolean onLongClick(View view) {

        if(listener == null) {
            return false;
        }

        int itemPosition = getAdapterPosition();
        listener.onItemLongClick(itemView, (XwWidget) savedState, itemPosition);

        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }

    @Override
    public void onSuccess(ApiRequest request, JSONObject response) {
        // Only responses for request method 30 are handled.
        if(request.getMethod() != 30) {
            return;
        }

        JSONObject wgtObject = response.optJSONObject("widget");
        if((wgtObject == null) || wgtObject.isNull("body")) {
            return;
        }

        // Decoding happens before the recycling check, and a null result ends handling.
        String body = MailboxApi.base64Decode(wgtObject.optString("body", null));
        if(body == null) {
            return;
        }

        // check for view recycling
        Object tag = itemView.getTag();
        // The unboxed tag is compared by value with the bound widget's primitive id, so a row
        // rebound to another widget, or cleared, ignores the response.
        if(!(tag instanceof Long) || ((Long) tag != ((XwWidget) savedState).getId())) {
            return;
        }

        bodyLabel.setText(body);
        bodyLabel.setVisibility(View.VISIBLE);
        // update data object
        ((XwWidget) savedState).setLabel(body);

        // start async task to update local cache
        SaveBodyTask task = new SaveBodyTask((XwWidget) savedState);
        // The body is the task's single argument and reaches saveBody as body[0].
        task.execute(body);
    }

    @Override
    public void onFailure(ApiRequest request, JSONObject response, String message) {
    }

    public final RequestManager getPresenter() {
        if(this.presenter != null) {
            return this.presenter;
        }

        // initialize api task manager
        this.presenter = new RequestManager(context);
        // Registering this holder routes every response from the manager to onSuccess or onFailure
        // here.
        this.presenter.setListener(this);

        return this.presenter;
    }

    /**
     * Holds the widget captured when the response arrived, so rebinding the row later does not
     * change which cache entry is updated.
     */
    public class SaveBodyTask extends AsyncTask<String, Void, Void> {

        public final XwWidget widget;

        public SaveBodyTask(XwWidget widget) {
            this.widget = widget;
        }

        public Void saveBody(String... body) {
            XwUser user = SessionManager.getCurrentUser();
            // Nothing is written without a current user, an argument or a widget.
            if((user == null) || (body == null) || (body.length == 0) || (widget == null)) {
                return null;
            }

            // get local cache
            WidgetTable table = new WidgetTable();
            // update body in cache
            table.updateBody(SessionManager.getWritableDatabase(), widget.getId(), user.getId(), body[0]);

            return null;
        }

        /**
         * Empty hook, called from onPostExecute after the save.
         */
        public void onSaved(Void v) {
        }

        @Override
        public Void doInBackground(String... params) {
            // Runs on the AsyncTask worker thread, keeping the database write off the main thread.
            return saveBody(params);
        }

        @Override
        public void onPostExecute(Void aVoid) {
            onSaved(aVoid);
        }
    }
}

/*
 * Binds one editable contact property row in a recycler list and pushes the user's edits back out.
 * bindProperty chooses icons, hints, field values and listeners from the property's numeric type.
 * Edits then return through the text watcher, click, date-set and item-click callbacks. Name, job
 * and note rows write into the shared XwContact, while the other types write into the
 * XwContactProperty that the callbacks read back from the inherited savedState field. Every route
 * reports through the ContactPropertyListener with the row's adapter position, so a property must
 * be bound before any callback can use savedState.
 */
package app.contact;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;

import app.core.FileIconHelper;
import app.recycler.StatefulViewHolder;

import com.google.android.material.textfield.TextInputLayout;
import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.contact.cache.XwContact;
import de.almelor.project.android.xworks.components.contact.cache.XwContactProperty;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Holds the content for adding / updating contact property instance
 */
public class ContactPropertyViewHolder extends StatefulViewHolder implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener, DatePickerDialog.OnDateSetListener {


    /**
     * Receives row edits and removal requests, together with the item view, the bound property and
     * the row's adapter position.
     */
    public interface ContactPropertyListener {

        /**
         * Fires after each stored edit, including every keystroke in a watched field, so
         * implementations should be cheap.
         */
        void onPropertyUpdated(View targetView, XwContactProperty property, int position);

        /**
         * Fires when the close icon of an unselected row is tapped; the holder removes nothing
         * itself and leaves that to the listener.
         */
        void onPropertyRemoved(View targetView, XwContactProperty property, int position);
    }


    /**
     * Android's stock patterns that onTextChanged uses to validate e-mail, URL and phone input; an
     * empty value is accepted separately.
     */
    public final static Pattern EMAIL_PATTERN = Patterns.EMAIL_ADDRESS;
    public final static Pattern WEB_URL_PATTERN = Patterns.WEB_URL;
    public final static Pattern PHONE_PATTERN = Patterns.PHONE;


    public final FileIconHelper presenter;

    public final Context context;
    public final ContactPropertyListener listener;

    /**
     * Shared contact that name, job and note rows edit directly; it is not final so setContact can
     * swap it.
     */
    public XwContact contact;

    /**
     * The primary field holds the main value; the secondary field holds the label, last name or
     * job title; the third to fifth fields hold the zip code, city and country for addresses.
     */
    public final TextInputLayout primaryLayout;
    public final ImageView leadingIcon;
    public final ImageView trailingIcon;
    public final TextInputLayout secondaryLayout;
    public final TextInputLayout thirdLayout;
    public final TextInputLayout fourthLayout;
    public final TextInputLayout fifthLayout;

    /**
     * Looks up all views once per holder; the context is kept for the date dialog, the label
     * adapter and error strings.
     */
    public ContactPropertyViewHolder(Context context, int viewType, View itemView, XwContact contact, ContactPropertyListener listener, FileIconHelper presenter) {
        super(itemView);

        this.presenter = presenter;
        this.context = context;
        this.listener = listener;
        this.contact = contact;

        primaryLayout = itemView.findViewById(R.id.tfd_1);
        secondaryLayout = itemView.findViewById(R.id.tfd_2);
        leadingIcon = itemView.findViewById(R.id.icon_leading);
        trailingIcon = itemView.findViewById(R.id.icon_trailing);
        thirdLayout = itemView.findViewById(R.id.tfd_3);
        fourthLayout = itemView.findViewById(R.id.tfd_4);
        fifthLayout = itemView.findViewById(R.id.tfd_5);
    }


    /**
     * Adapter entry point; the saved state must be an XwContactProperty, or the cast throws
     * ClassCastException.
     */
    @Override
    public void bindState(Parcelable savedState, int selectionState, int position, Resources resources) {

        bindProperty((XwContactProperty) savedState, selectionState, position, resources);
    }


    /**
     * Rebinds a possibly recycled row. The base bind runs before the null check, so a null
     * property still reaches it, while the views keep whatever the previous bind left in them.
     */
    public void bindProperty(final XwContactProperty property, final int selectionState, final int position, final Resources resources) {
        super.bindState(property, selectionState, position, resources);

        if (property == null) {

            return;
        }



        // Type codes: 2 is name, 3 is job, 4 is note, 16 is date, 17 is e-mail, 18 is URL, 19 is
        // phone and 22 is address; any other code gets a generic single-line field.
        switch (property.getType()) {

            case 2: // name
            case 3: // job

                // Name and job share the two-field layout and differ only in the icon, the hints
                // and which contact getters fill the fields.
                if (property.getType() == 3) {
                    leadingIcon.setImageResource(R.drawable.va_ic_job_black_32dp);
                    trailingIcon.setImageBitmap(null);

                    primaryLayout.setHint(resources.getString(R.string.lblContactsCompany));
                    primaryLayout.getEditText().setText(contact.getCompany());
                    secondaryLayout.setHint(resources.getString(R.string.lblContactsJobPosition));
                    secondaryLayout.getEditText().setText(contact.getJobTitle());
                } else {
                    leadingIcon.setImageResource(R.drawable.va_ic_person_black_32dp);
                    trailingIcon.setImageBitmap(null);

                    primaryLayout.setHint(resources.getString(R.string.lblContactsFirstName));
                    primaryLayout.getEditText().setText(contact.getFirstName());
                    secondaryLayout.setHint(resources.getString(R.string.lblContactsLastName));
                    secondaryLayout.getEditText().setText(contact.getLastName());
                }

                // Removing before adding keeps one copy of this watcher on the field across
                // rebinds; adding it alone on every bind would stack copies and run onTextChanged
                // several times per keystroke.
                primaryLayout.getEditText().removeTextChangedListener(this);
                primaryLayout.getEditText().addTextChangedListener(this);

                secondaryLayout.getEditText().removeTextChangedListener(this);
                secondaryLayout.getEditText().addTextChangedListener(this);

                break;

            case 4: // note

                leadingIcon.setImageResource(R.drawable.va_ic_info_black_32dp);
                trailingIcon.setImageBitmap(null);

                primaryLayout.setHint(resources.getString(R.string.lblContactsNote));
                primaryLayout.getEditText().setText(contact.getNote());

                // Same remove-then-add step, so the note field carries one copy of the watcher.
                primaryLayout.getEditText().removeTextChangedListener(this);
                primaryLayout.getEditText().addTextChangedListener(this);

                break;

            default:

                // Selected properties get no close icon and no click handler, so their row cannot
                // request removal; the others show a close icon that reaches onClick.
                if (property.isSelected()) {

                    trailingIcon.setImageBitmap(null);
                    trailingIcon.setOnClickListener(null);
                } else {

                    trailingIcon.setImageResource(R.drawable.va_ic_close_black_32dp);
                    trailingIcon.setOnClickListener(this);
                }

                secondaryLayout.setHint(resources.getString(R.string.lblContactsLabel));

                // A fresh adapter is made on each bind, but it is filled and attached only when
                // the label field is an AutoCompleteTextView.
                final ContactPropertyTypeAdapter typeAdapter = new ContactPropertyTypeAdapter(context);

                if (property.getType() == 17) { // e-mail

                    leadingIcon.setImageResource(R.drawable.va_ic_email_black_32dp);

                    primaryLayout.setHint(resources.getString(R.string.lblContactsEmail));
                    // requireNonNull fails at once with a NullPointerException if the layout holds
                    // no EditText.
                    Objects.requireNonNull(primaryLayout.getEditText()).setLines(1);
                    primaryLayout.getEditText().setText(property.getDisplayText());
                    primaryLayout.getEditText().setFocusableInTouchMode(true);
                    primaryLayout.getEditText().setOnClickListener(null);
                } else if (property.getType() == 19) { // phone

                    leadingIcon.setImageResource(R.drawable.va_ic_phone_black_32dp);

                    primaryLayout.setHint(resources.getString(R.string.lblContactsPhone));
                    Objects.requireNonNull(primaryLayout.getEditText()).setLines(1);
                    primaryLayout.getEditText().setText(property.getDisplayText());
                    primaryLayout.getEditText().setFocusableInTouchMode(true);
                    primaryLayout.getEditText().setOnClickListener(null);
                } else if (property.getType() == 18) { // url

                    leadingIcon.setImageResource(R.drawable.va_ic_internet_black_32dp);

                    primaryLayout.setHint(resources.getString(R.string.lblContactsUrl));
                    Objects.requireNonNull(primaryLayout.getEditText()).setLines(1);
                    primaryLayout.getEditText().setText(property.getDisplayText());
                    primaryLayout.getEditText().setFocusableInTouchMode(true);
                    primaryLayout.getEditText().setOnClickListener(null);
                } else if (property.getType() == 22) { // address

                    // The street goes in the primary field and the zip code, city and country go
                    // in the third to fifth fields, each with its own watcher; onTextChanged tells
                    // them apart by which layout has focus.
                    leadingIcon.setImageResource(R.drawable.va_ic_location_black_32dp);

                    primaryLayout.setHint(resources.getString(R.string.lblContactsStreet));
                    primaryLayout.getEditText().setLines(1);

                    thirdLayout.setHint(resources.getString(R.string.lblContactsZipCode));
                    thirdLayout.getEditText().setLines(1);

                    fourthLayout.setHint(resources.getString(R.string.lblContactsCity));
                    fourthLayout.getEditText().setLines(1);

                    fifthLayout.setHint(resources.getString(R.string.lblContactsCountry));
                    fifthLayout.getEditText().setLines(1);

                    primaryLayout.getEditText().setText(property.getStreet());
                    primaryLayout.getEditText().setFocusableInTouchMode(true);
                    primaryLayout.getEditText().setOnClickListener(null);

                    thirdLayout.getEditText().setText(property.getZipCode());
                    fourthLayout.getEditText().setText(property.getCity());
                    fifthLayout.getEditText().setText(property.getCountry());

                    // Remove-then-add again, so recycled address rows keep a single watcher per
                    // sub-field.
                    thirdLayout.getEditText().removeTextChangedListener(this);
                    thirdLayout.getEditText().addTextChangedListener(this);

                    fourthLayout.getEditText().removeTextChangedListener(this);
                    fourthLayout.getEditText().addTextChangedListener(this);

                    fifthLayout.getEditText().removeTextChangedListener(this);
                    fifthLayout.getEditText().addTextChangedListener(this);
                } else if (property.getType() == 16) { // date

                    leadingIcon.setImageResource(R.drawable.va_ic_event_black_32dp);

                    primaryLayout.setHint(resources.getString(R.string.lblContactsDate));
                    primaryLayout.getEditText().setLines(1);
                    primaryLayout.getEditText().setText(property.getDisplayText());
                    // The date field cannot take focus, so a tap reaches onClick and opens a
                    // DatePickerDialog instead of a keyboard; the new value comes back through
                    // onDateSet.
                    primaryLayout.getEditText().setFocusable(false);
                    primaryLayout.getEditText().setOnClickListener(this);
                } else {

                    leadingIcon.setImageBitmap(null);

                    // Unknown types get a literal hint and no leading icon.
                    primaryLayout.setHint("Property");
                    primaryLayout.getEditText().setLines(1);
                    primaryLayout.getEditText().setText(property.getDisplayText());
                    primaryLayout.getEditText().setFocusableInTouchMode(true);
                    primaryLayout.getEditText().setOnClickListener(null);
                }

                final EditText contactLabelEditText = secondaryLayout.getEditText();
                // Shows the label's display name; picking another label replaces this text in
                // onItemClick.
                contactLabelEditText.setText(property.getContactLabel().getDisplayName(false, resources));

                if (contactLabelEditText instanceof AutoCompleteTextView) {

                    final AutoCompleteTextView autoEdit = (AutoCompleteTextView) contactLabelEditText;
                    // Offers only the labels getAvailableLabels returns for this contact and type.
                    // Because the field is made non-focusable, a label changes through a picked
                    // item in onItemClick rather than through typing.
                    autoEdit.setThreshold(1);

                    typeAdapter.setItems(XwContactProperty.ContactLabel.getAvailableLabels(contact, property.getType()));
                    autoEdit.setAdapter(typeAdapter);
                    autoEdit.setOnItemClickListener(this);
                    contactLabelEditText.setFocusable(false);
                }

                // The watcher is removed from the label field and not added back, so label text
                // changes never reach onTextChanged; onItemClick is where the label is stored.
                secondaryLayout.getEditText().removeTextChangedListener(this);

                // The primary field gets the usual remove-then-add, so every property type edits
                // its main value through onTextChanged.
                primaryLayout.getEditText().removeTextChangedListener(this);
                primaryLayout.getEditText().addTextChangedListener(this);

                break;
        }

    }


    /**
     * Only the close icon and the date field get this click listener in bindProperty, so anything
     * that is not the close icon is treated as the date field.
     */
    @Override
    public void onClick(View v) {

        // Without a listener, neither removal nor the date dialog happens.
        if (listener == null) {

            return;
        }

        if (v.getId() == R.id.icon_trailing) {

            // Hands the removal request to the listener with the current adapter position.
            listener.onPropertyRemoved(itemView, ((XwContactProperty) savedState), getAdapterPosition());
            return;
        }

        // The calendar starts at the current time. If the stored data is not a millisecond string,
        // the parse throws, the exception is printed and the dialog opens on today. For example,
        // data "86400000" opens one day after the epoch in local time.
        final Calendar cal = Calendar.getInstance(Locale.getDefault());

        try {

            cal.setTime(new Date(Long.parseLong(((XwContactProperty) savedState).getData())));
        } catch (Exception ex) {

            ex.printStackTrace();
        }

        // Calendar.MONTH is zero-based, which is the same convention DatePickerDialog expects, so
        // no adjustment is needed.
        final int y = cal.get(Calendar.YEAR);
        final int m = cal.get(Calendar.MONTH);
        final int d = cal.get(Calendar.DAY_OF_MONTH);
        new DatePickerDialog(context, R.style.XwTheme_PickerDialog_Overlay, this, y, m, d).show();
    }


    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

        // Starts from the current instant and overwrites only the day, month and year, so the
        // stored value keeps today's time of day.
        final Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.YEAR, year);

        // Stored as a decimal millisecond string, the same form onClick parses when the dialog
        // reopens.
        final long millis = cal.getTimeInMillis();

        ((XwContactProperty) savedState).setData(String.valueOf(millis));

        // Refreshes the shown text from the property's display text. The field is not focusable,
        // so this setText stores nothing through onTextChanged.
        primaryLayout.getEditText().setText(((XwContactProperty) savedState).getDisplayText());
    }




    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Uses the adapter of the AutoCompleteTextView that raised the event, which is the
        // ContactPropertyTypeAdapter set in bindProperty.
        final XwContactProperty.ContactLabel item = ((ContactPropertyTypeAdapter) parent.getAdapter()).getItem(position);
        secondaryLayout.getEditText().setText(item.getDisplayName(false, context.getResources()));

        ((XwContactProperty) savedState).setContactLabel(item);
        // Stores the picked label on the property and reports the change.
        listener.onPropertyUpdated(itemView, ((XwContactProperty) savedState), getAdapterPosition());
    }



    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * One watcher serves several fields, so the property type and the focused layout decide where
     * each new text belongs. This runs on every keystroke and also on a programmatic setText while
     * the watcher is attached.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        if (listener == null) {

            return;
        }

        switch (((XwContactProperty) savedState).getType()) {

            case 4: // note

                // The note is stored, trimmed, only while the primary field has focus, but the
                // listener is notified even when it does not.
                if (primaryLayout.hasFocus()) {

                    contact.setNote(s.toString().trim());
                }

                listener.onPropertyUpdated(itemView, ((XwContactProperty) savedState), getAbsoluteAdapterPosition());
                break;

            case 3: // job
            // First and last names are stored untrimmed, while company and job title are trimmed.
            // The listener is notified even when neither field has focus.
            case 2: // name

                if (primaryLayout.hasFocus()) {

                    if (((XwContactProperty) savedState).getType() == 3) {

                        contact.setCompany(s.toString().trim());
                    } else {

                        contact.setFirstName(s.toString());
                    }
                } else if (secondaryLayout.hasFocus()) {

                    if (((XwContactProperty) savedState).getType() == 3) {

                        contact.setJobTitle(s.toString().trim());
                    } else {

                        contact.setLastName(s.toString());
                    }
                }

                listener.onPropertyUpdated(itemView, ((XwContactProperty) savedState), getAbsoluteAdapterPosition());
                break;

            case 17: // e-mail

                // The trimmed text is stored and reported even when it is invalid; validity only
                // controls the error shown.
                if (primaryLayout.hasFocus()) {

                    boolean valid = false;
                    final String sanitizedString = s.toString().trim();

                    if (EMAIL_PATTERN.matcher(s).matches() || sanitizedString.isEmpty()) {

                        valid = true;
                    }

                    ((XwContactProperty) savedState).setData(sanitizedString);
                    listener.onPropertyUpdated(itemView, ((XwContactProperty) savedState), getAbsoluteAdapterPosition());

                    // Turning the error off clears the message from an earlier invalid entry once
                    // the input becomes valid.
                    primaryLayout.setErrorEnabled(!valid);

                    if (!valid) {

                        primaryLayout.setError(context.getResources().getString(R.string.STR_InvalidInput));
                    }
                }
                break;

            case 18: // url

                // Same flow as e-mail: the trimmed text is stored and reported, and the untrimmed
                // text is tested against the web URL pattern.
                if (primaryLayout.hasFocus()) {

                    boolean valid = false;

                    final String sanitizedString = s.toString().trim();
                    if (WEB_URL_PATTERN.matcher(s).matches() || sanitizedString.isEmpty()) {

                        valid = true;
                    }

                    ((XwContactProperty) savedState).setData(sanitizedString);
                    listener.onPropertyUpdated(itemView, ((XwContactProperty) savedState), getAbsoluteAdapterPosition());

                    primaryLayout.setErrorEnabled(!valid);

                    if (!valid) {

                        primaryLayout.setError(context.getResources().getString(R.string.STR_InvalidInput));
                    }
                }
                break;

            case 19: // phone

                // Same flow as e-mail, using the phone pattern.
                if (primaryLayout.hasFocus()) {

                    boolean valid = false;

                    final String sanitizedString = s.toString().trim();
                    if (PHONE_PATTERN.matcher(s).matches() || sanitizedString.isEmpty()) {

                        valid = true;
                    }

                    ((XwContactProperty) savedState).setData(sanitizedString);
                    listener.onPropertyUpdated(itemView, ((XwContactProperty) savedState), getAbsoluteAdapterPosition());

                    primaryLayout.setErrorEnabled(!valid);

                    if (!valid) {

                        primaryLayout.setError(context.getResources().getString(R.string.STR_InvalidInput));
                    }
                }
                break;

            case 22: // address

                // Each address part is stored only while its own layout has focus. The null checks
                // cover item layouts that lack the extra fields.
                if (primaryLayout.hasFocus()) {

                    ((XwContactProperty) savedState).setStreet(s.toString().trim());
                    listener.onPropertyUpdated(itemView, ((XwContactProperty) savedState), getAbsoluteAdapterPosition());
                } else if (thirdLayout != null && thirdLayout.hasFocus()) {

                    ((XwContactProperty) savedState).setZipCode(s.toString().trim());
                    listener.onPropertyUpdated(itemView, ((XwContactProperty) savedState), getAbsoluteAdapterPosition());
                } else if (fourthLayout != null && fourthLayout.hasFocus()) {

                    ((XwContactProperty) savedState).setCity(s.toString().trim());
                    listener.onPropertyUpdated(itemView, ((XwContactProperty) savedState), getAbsoluteAdapterPosition());
                } else if (fifthLayout != null && fifthLayout.hasFocus()) {

                    ((XwContactProperty) savedState).setCountry(s.toString().trim());
                    listener.onPropertyUpdated(itemView, ((XwContactProperty) savedState), getAbsoluteAdapterPosition());
                }
                break;

            default:

                // Covers date and unknown types. The date field never takes focus, so dates are
                // stored only through onDateSet and not here.
                if (primaryLayout.hasFocus()) {

                    ((XwContactProperty) savedState).setData(s.toString().trim());
                    listener.onPropertyUpdated(itemView, ((XwContactProperty) savedState), getAbsoluteAdapterPosition());
                }
                break;
        }

    }

    @Override
    public void afterTextChanged(Editable s) {

    }


    /**
     * Replaces the contact used by later binds and edits; fields already on screen keep their text
     * until the row is bound again.
     */
    public void setContact(XwContact contact) {

        this.contact = contact;
    }
}

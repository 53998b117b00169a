/*
 * Holds one contact's scalar fields and its detail properties grouped by integer type code, and
 * serves as a list item that can be diffed, sorted, searched and parceled. Detail properties are
 * added through addProperty or the getOrAdd methods, which append a default entry with placeholder
 * labels. markDeleted moves an entry from propertiesByType into deletedPropertiesByType and flags
 * it primary. getSections turns the current property counts into an ordered list of editor
 * sections. toJson serializes the names, the birthday and each property list, appending deleted
 * entries with their data blanked.
 */
package de.almelor.project.android.xworks.components.contact.cache;

import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.almelor.project.android.xworks.components.xmodular.search.IXwSearchable;
import de.almelor.project.android.xworks.recycler.IXwDiffableItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util2.DateUtils;

public class XwContact implements IXwDiffableItem, Comparable<XwContact>, IXwSearchable {
    public long contactId = 0;             // unique id of the contact
    public long accountId = 0;
    public long folderId = 0;
    public String jobTitle;
    public String company;
    public String firstName;
    public String middleName;
    public String lastName;
    public String nickName;
    public String prefix;
    public String suffix;
    public String note;
    public int sortOrder;
    public long updatedAt;
    public long created;
    public boolean favorite;

    /**
     * Compared first in isContentChanged, so any revision difference marks the item as changed
     * regardless of names.
     */
    public long revision;
    public String photoUri;

    // detail data
    public Map<Integer, List<XwContactProperty>> deletedPropertiesByType = null;
    /**
     * Keyed by property type code (17 emails, 19 numbers, 18 urls, 22 addresses, 16 dates). It
     * stays null until the first addProperty call, which is why every list getter checks it for
     * null; entries removed by markDeleted are kept in deletedPropertiesByType instead.
     */
    public Map<Integer, List<XwContactProperty>> propertiesByType;

    public XwContact() {
        super();
    }

    /**
     * Null is mapped to an empty string so getDisplayName, compareTo and toJson can call isEmpty
     * or serialize without null checks.
     */
    @NonNull
    public String getFirstName() {
        return (firstName != null ? firstName : "");
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public long getFolderId() {
        return folderId;
    }

    public void setFolderId(long folderId) {
        this.folderId = folderId;
    }

    @NonNull
    public String getJobTitle() {
        return (jobTitle != null ? jobTitle : "");
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    @NonNull
    public String getCompany() {
        return (company != null ? company : "");
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    /**
     * The recycler's item identity is the contact id, the same key equals and hashCode use.
     */
    @Override
    public long getId() {
        return getContactId();
    }

    /**
     * The subtitle is the job title and company summary, not a second name line.
     */
    @NonNull
    @Override
    public String getSubtitle() {
        return getSummary();
    }

    @Nullable
    @Override
    public String getName() {
        return getDisplayName();
    }

    /**
     * The item must be an XwContact or the cast throws. Only revision, first name and last name
     * are compared, and each name only when this side is non-null: a null firstName here against
     * "Anna" there reports no change.
     */
    @Override
    public boolean isContentChanged(IXwDiffableItem item) {
        XwContact contact = (XwContact) item;
        if (revision != contact.revision) {
            return true;
        }
        if (firstName != null && !firstName.equals(contact.firstName)) {
            return true;
        }
        if (lastName != null && !lastName.equals(contact.lastName)) {
            return true;
        }
        return false;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    /**
     * Builds "first last" when both exist, else whichever name is present, else the company.
     * Example: first "Anna", last "Berg" gives "Anna Berg"; both names empty with a company set
     * gives the company; all empty gives "".
     */
    @NonNull
    public String getDisplayName() {
        String name = "";
        if (!getLastName().isEmpty()) {
            name = getLastName();
            if (!getFirstName().isEmpty()) {
                name = getFirstName() + " " + name;
            }
        } else if (!getFirstName().isEmpty()) {
            name = getFirstName();
        }
        if (name.isEmpty() && !getCompany().isEmpty()) {
            name = getCompany();
        }
        return name;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /**
     * Equality rests on contactId alone, so two unsaved contacts that both still have id 0 compare
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        XwContact account = (XwContact) o;
        return contactId == account.contactId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(contactId);
    }

    /**
     * Joins job title and company with ", " when both are set. Example: "Engineer" with an empty
     * company returns "Engineer"; both empty returns "".
     */
    public String getSummary() {
        String jobTitle = getJobTitle();
        String company = getCompany();
        if (!jobTitle.isEmpty()) {
            if (!company.isEmpty()) {
                return jobTitle + ", " + company;
            } else {
                return jobTitle;
            }
        } else {
            return company;
        }
    }

    /**
     * Bolds the first case-insensitive occurrence of the last name inside the display name.
     * Example: "Anna Berg" with last name "Berg" gives index 5 and a bold span 5 to 9. With an
     * empty last name, indexOf returns 0 and the span has zero length.
     */
    public Spannable highlightMatch() {
        SpannableStringBuilder builder;

        builder = new SpannableStringBuilder(getDisplayName());
        final String highlightText = getLastName();
        int matchedIndex = getDisplayName().toLowerCase().indexOf(highlightText.toLowerCase());
        int matchedLen = highlightText.length();
        if (matchedIndex >= 0) {
            StyleSpan bss = new StyleSpan(Typeface.BOLD);
            builder.setSpan(bss, matchedIndex, matchedIndex + matchedLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getRevision() {
        return revision;
    }

    public void setRevision(long revision) {
        this.revision = revision;
    }

    /**
     * Creates the map and the per-type list on demand and appends without a duplicate check, so
     * adding the same property twice stores it twice under its type.
     */
    public void addProperty(XwContactProperty property) {
        if(propertiesByType == null) {
            propertiesByType = new HashMap<>();
        }
        List<XwContactProperty> properties = propertiesByType.get(property.getType());
        if(properties == null) {
            properties = new ArrayList<>();
        }
        properties.add(property);
        propertiesByType.put(property.getType(), properties);
    }

    /**
     * Expects propertiesByType to be non-null. Only when List.remove finds an equal entry is the
     * property moved to deletedPropertiesByType; a property not in the live list is ignored.
     */
    public void markDeleted(XwContactProperty property) {
        List<XwContactProperty> properties = propertiesByType.get(property.getType());
        // let's see if we still have this property
        if(properties != null && properties.remove(property)) {
            propertiesByType.put(property.getType(), properties);
            if(deletedPropertiesByType == null) {
                deletedPropertiesByType = new HashMap<>();
            }
            List<XwContactProperty> deletes = deletedPropertiesByType.get(property.getType());
            if(deletes == null) {
                deletes = new ArrayList<>();
            }
            // The primary flag marks the entry as deleted for toJson, which blanks the data of
            // primary entries.
            property.setPrimary(true);
            deletes.add(property);
            deletedPropertiesByType.put(property.getType(), deletes);
        }
    }

    /**
     * Looks only in the live map, so a property already moved by markDeleted is reported as
     * absent.
     */
    public boolean containsProperty(XwContactProperty property) {
        if(propertiesByType == null || propertiesByType.isEmpty()) {
            return false;
        }
        List<XwContactProperty> properties = propertiesByType.get(property.getType());
        if(properties == null || properties.isEmpty()) {
            return false;
        }
        return properties.contains(property);
    }

    /**
     * The write order must match the Parcel constructor's read order exactly. The favorite flag
     * travels as an int 1 or 0. The property maps are not written, so a copy rebuilt from the
     * parcel starts with both maps null.
     */
    @CallSuper
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(contactId);
        dest.writeLong(accountId);
        dest.writeLong(folderId);
        dest.writeString(jobTitle);
        dest.writeString(company);
        dest.writeString(firstName);
        dest.writeString(middleName);
        dest.writeString(lastName);
        dest.writeString(nickName);
        dest.writeString(prefix);
        dest.writeString(suffix);
        dest.writeString(note);
        dest.writeInt(sortOrder);
        dest.writeLong(updatedAt);
        dest.writeLong(revision);
        dest.writeInt(favorite ? 1 : 0);
        dest.writeString(photoUri);
    }

    /**
     * Reads fields in the same sequence writeToParcel wrote them; any reordering on one side
     * shifts every later field.
     */
    public XwContact(Parcel in) {
        contactId = in.readLong();
        accountId = in.readLong();
        folderId = in.readLong();
        jobTitle = in.readString();
        company = in.readString();
        firstName = in.readString();
        middleName = in.readString();
        lastName = in.readString();
        nickName = in.readString();
        prefix = in.readString();
        suffix = in.readString();
        note = in.readString();
        sortOrder = in.readInt();
        updatedAt = in.readLong();
        revision = in.readLong();
        favorite = (in.readInt() == 1);
        photoUri = in.readString();
    }

    /**
     * Lets the Android framework rebuild contacts from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<XwContact> CREATOR = new Parcelable.Creator<XwContact>() {
        @Override
        public XwContact createFromParcel(Parcel in) {
            return new XwContact(in);
        }

        @Override
        public XwContact[] newArray(int size) {
            return new XwContact[size];
        }
    };

    /**
     * Sorts by last name, using first name as the key when the last name is empty, ignoring case.
     * Example: "Berg" against a contact with no last name and first name "Carl" compares "Berg"
     * with "Carl" and returns a negative value. The id is not consulted, so equal names return 0
     * for different contacts.
     */
    @Override
    public int compareTo(XwContact xwContact) {
        if(!getLastName().isEmpty()) {
            return (!xwContact.getLastName().isEmpty() ? this.getLastName().compareToIgnoreCase(xwContact.getLastName()) : this.getLastName().compareToIgnoreCase(xwContact.getFirstName()));
        } else {
            return (!xwContact.getLastName().isEmpty() ? this.getFirstName().compareToIgnoreCase(xwContact.getLastName()) : this.getFirstName().compareToIgnoreCase(xwContact.getFirstName()));
        }
    }

    public List<XwContactProperty> getUrls() {
        return getOrAddUrls(false);
    }

    /**
     * With add true, appends a default URL first. Returns the live list stored in the map, not a
     * copy, or null when no property of type 18 was ever added.
     */
    public List<XwContactProperty> getOrAddUrls(boolean add) {
        if(add) {
            addProperty(newDefaultUrl());
        }
        return (propertiesByType == null ? null : propertiesByType.get(18));
    }

    /**
     * A list left empty after markDeleted removed all its entries counts as having no URLs.
     */
    public boolean hasUrls() {
        return (getUrls() != null && !getUrls().isEmpty());
    }

    public List<XwContactProperty> getDates() {
        return getOrAddDates(false);
    }

    /**
     * With add true, the new date is labeled as an anniversary when a birthday with data already
     * exists, otherwise as a birthday. Its empty data means getBirthdayProperty ignores it until a
     * value is filled in.
     */
    public List<XwContactProperty> getOrAddDates(boolean add) {
        if(add) {
            XwContactProperty date = new XwContactProperty();
            if(hasBirthday()) {
                date.setValue("_$!<ANNIVERSARY>!$_");
                date.setLabel("_$!<ANNIVERSARY>!$_");
            } else {
                date.setValue("_$!<BIRTHDAY>!$_");
                date.setLabel("_$!<BIRTHDAY>!$_");
            }
            date.setData("");
            // The property's folder id is set to this contact's id.
            date.setFolderId(getContactId());
            date.setType(16);
            // The new entry starts selected, which toJson checks before emitting an extra entry
            // for a modified label.
            date.setSelected(true);
            addProperty(date);
        }
        return (propertiesByType == null ? null : propertiesByType.get(16));
    }

    public boolean hasDates() {
        return (getDates() != null && !getDates().isEmpty());
    }

    public List<XwContactProperty> getAddresses() {
        return getOrAddAddresses(false);
    }

    /**
     * With add true, appends a home address whose data is a JSON object with five empty fields,
     * the same keys toJson strips from deleted addresses.
     */
    public List<XwContactProperty> getOrAddAddresses(boolean add) {
        if(add) {
            XwContactProperty address = new XwContactProperty();
            address.setValue("_$!<HOME>!$_");
            address.setLabel("_$!<HOME>!$_");
            // The data must stay parseable JSON because toJson builds each address object directly
            // from this string.
            address.setData("{\"zipCode\":\"\",\"street\":\"\",\"city\":\"\",\"country\":\"\",\"region\":\"\"}");
            address.setFolderId(getContactId());
            address.setType(22);
            address.setSelected(true);
            addProperty(address);
        }
        return (propertiesByType == null ? null : propertiesByType.get(22));
    }

    public boolean hasAddresses() {
        return (getAddresses() != null && !getAddresses().isEmpty());
    }

    public List<XwContactProperty> getEmails() {
        return getOrAddEmails(false);
    }

    /**
     * With add true, appends the entry built by newDefaultEmail and returns the live list of type
     * 17, or null when the map was never created.
     */
    public List<XwContactProperty> getOrAddEmails(boolean add) {
        if(add) {
            XwContactProperty email = newDefaultEmail();
            addProperty(email);
        }
        return (propertiesByType == null ? null : propertiesByType.get(17));
    }

    /**
     * Builds an unsaved email property with the home label marker, empty data and selected set; it
     * is not added to the contact until passed to addProperty.
     */
    public XwContactProperty newDefaultEmail() {
        XwContactProperty email = new XwContactProperty();
        email.setValue("_$!<HOME>!$_");
        email.setLabel("_$!<HOME>!$_");
        email.setData("");
        email.setFolderId(getContactId());
        email.setType(17);
        email.setSelected(true);
        return email;
    }

    public boolean hasEmails() {
        return (getEmails() != null && !getEmails().isEmpty());
    }

    public List<XwContactProperty> getNumbers() {
        return getOrAddNumbers(false);
    }

    /**
     * Same add-then-return pattern as emails, for type 19.
     */
    public List<XwContactProperty> getOrAddNumbers(boolean add) {
        if(add) {
            XwContactProperty number = newDefaultNumber();
            addProperty(number);
        }
        return (propertiesByType == null ? null : propertiesByType.get(19));
    }

    public boolean hasNumbers() {
        return (getNumbers() != null && !getNumbers().isEmpty());
    }

    /**
     * Like newDefaultEmail but typed 19.
     */
    public XwContactProperty newDefaultNumber() {
        XwContactProperty number = new XwContactProperty();
        number.setValue("_$!<HOME>!$_");
        number.setLabel("_$!<HOME>!$_");
        number.setData("");
        number.setFolderId(getContactId());
        number.setType(19);
        number.setSelected(true);
        return number;

    }

    /**
     * Like newDefaultEmail but typed 18.
     */
    public XwContactProperty newDefaultUrl() {
        XwContactProperty url = new XwContactProperty();
        url.setValue("_$!<HOME>!$_");
        url.setLabel("_$!<HOME>!$_");
        url.setData("");
        url.setFolderId(getContactId());
        url.setType(18);
        url.setSelected(true);
        return url;

    }

    /**
     * Returns "" for null, unlike the middle name, nickname, note and prefix getters below, which
     * return the raw field.
     */
    public String getLastName() {
        return (lastName != null ? lastName : "");
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Scans the date list for an entry with the birthday label and non-empty data. Returns null
     * when there are no dates or no such entry.
     */
    public XwContactProperty getBirthdayProperty() {
        List<XwContactProperty> dates = getDates();
        if(dates == null) {
            return null;
        }
        XwContactProperty birthday = null;
        // The loop does not stop at the first hit, so with several matching entries the last one
        // in the list wins.
        for(XwContactProperty date : dates) {
            if("_$!<BIRTHDAY>!$_".equalsIgnoreCase(date.getLabel()) && !date.getData().isEmpty()) {
                birthday = date;
            }
        }
        return birthday;
    }

    /**
     * A freshly added birthday entry with empty data does not count, so getOrAddDates keeps
     * offering the birthday label until data is set.
     */
    public boolean hasBirthday() {
        return (getBirthdayProperty() != null);
    }

    // sections by property type: 2 first name, 3 last name, 17 emails, 19 numbers, 18 urls, 22 addresses, 16 dates, 4 note
    public List<Section> getSections(boolean insert){
        // Name sections are always present with count 1. Each list section carries its current
        // size, or a single placeholder row when insert is true and the list is empty. Example:
        // two emails, no note, insert false gives types 2, 3, 17(2); with insert true it gives 2,
        // 3, 17(2), 19(1), 18(1), 22(1), 16(1), 4(1).
        List<Section> sections = new ArrayList<>();
        sections.add(new Section(2, null, 1));
        sections.add(new Section(3, null, 1));
        if(this.hasEmails()) {
            sections.add(new Section(17, null, this.getEmails().size()));
        } else if(insert) {
            sections.add(new Section(17, null, 1));
        }
        if(this.hasNumbers()) {
            sections.add(new Section(19, null, this.getNumbers().size()));
        } else if(insert) {
            sections.add(new Section(19, null, 1));
        }
        if(this.hasUrls()) {
            sections.add(new Section(18, null, this.getUrls().size()));
        } else if(insert) {
            sections.add(new Section(18, null, 1));
        }
        if(this.hasAddresses()) {
            sections.add(new Section(22, null, this.getAddresses().size()));
        } else if(insert) {
            sections.add(new Section(22, null, 1));
        }
        if(this.hasDates()) {
            sections.add(new Section(16, null, this.getDates().size()));
        } else if(insert) {
            sections.add(new Section(16, null, 1));
        }
        // The note section appears in insert mode even for an empty note, otherwise only when the
        // note has text.
        if(insert || (this.getNote() != null && !this.getNote().isEmpty())) {
            sections.add(new Section(4, null, 1));
        }
        return sections;
    }

    /**
     * A row group for the editor: type is the property code and count the number of rows;
     * getSections always passes a null label.
     */
    public static class Section {
        public int type;
        public String label;
        public int count;

        public Section(int type, String label, int count) {
            this.type = type;
            this.label = label;
            this.count = count;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * Serializes in a fixed order: scalar fields, birthday, emails, numbers, urls, addresses, then
     * other dates under "fields". A JSONException stops the remaining steps, and the object
     * returned then holds only the keys put so far.
     */
    public JSONObject toJson() {
        JSONObject data = new JSONObject();
        try {
            data.put("folderId", this.getFolderId());
            // Prefix, middle name, nickname and note come from getters that can return null;
            // putting a null value removes the key in org.json, so those keys are left out instead
            // of being sent empty.
            data.put("prefix", this.getPrefix());
            data.put("firstName", this.getFirstName());
            data.put("lastName", this.getLastName());
            data.put("middleName", this.getMiddleName());
            data.put("nickName", this.getNickName());
            data.put("company", this.getCompany());
            data.put("jobTitle", this.getJobTitle());
            data.put("note", this.getNote());
            XwContactProperty birthday = this.getBirthdayProperty();
            // Birthday data must parse as a long for DateUtils.formatTimestamp; a
            // NumberFormatException from parsing is not caught by the JSONException handler.
            data.put("birthday", birthday != null ? DateUtils.formatTimestamp(Long.parseLong(birthday.getData())) : "");

            // Emails + deleted
            List<XwContactProperty> emails = this.getEmails();
            // Deleted entries of the same type are sent along so the receiver can see them, each
            // flagged primary by markDeleted.
            List<XwContactProperty> deleted = (deletedPropertiesByType != null ? deletedPropertiesByType.get(17) : null);
            if(deleted != null) {
                // Copies the live list before appending so the contact's own email list is not
                // changed by serialization.
                emails = new ArrayList<>(emails);
                emails.addAll(deleted);
            }
            if (emails != null) {
                JSONArray emailsJsonArray = new JSONArray();
                for (XwContactProperty email : emails) {
                    JSONObject emailJson = new JSONObject();
                    // Deleted entries are sent with an empty address and their label; live entries
                    // carry their data.
                    emailJson.put("address", (email.isPrimary() ? "" : email.getData()));
                    emailJson.put("status", 0);
                    emailJson.put("preference", 0);
                    emailJson.put("labels", email.getContactLabel().toJsonLabels());
                    emailsJsonArray.put(emailJson);
                    // A changed label on a live, unselected entry also emits a second object with
                    // the old label from getValueLabel.
                    if(email.isLabelModified() && !email.isPrimary() && !email.isSelected()) {
                        JSONObject oldEmailJson = new JSONObject();
                        // Inside this branch isPrimary is false, so the old entry's address is
                        // always empty and only its labels differ.
                        oldEmailJson.put("address", (email.isPrimary() ? email.getData() : ""));
                        oldEmailJson.put("status", 0);
                        oldEmailJson.put("preference", 0);
                        oldEmailJson.put("labels", email.getValueLabel().toJsonLabels());
                        emailsJsonArray.put(oldEmailJson);
                    }
                }
                data.put("emails", emailsJsonArray);
            } else {
                data.put("emails", new JSONArray());
            }
            // Numbers + deleted
            List<XwContactProperty> numbers = this.getNumbers();
            List<XwContactProperty> deletedNumbers = (deletedPropertiesByType != null ? deletedPropertiesByType.get(19) : null);
            if(deletedNumbers != null) {
                numbers = new ArrayList<>(numbers);
                numbers.addAll(deletedNumbers);
            }
            if (numbers != null) {
                JSONArray numbersJsonArray = new JSONArray();
                for (XwContactProperty number : numbers) {
                    JSONObject numberJson = new JSONObject();
                    // Same rule as emails: deleted numbers are sent without their data.
                    numberJson.put("number", (number.isPrimary() ? "" : number.getData()));
                    numberJson.put("status", 0);
                    numberJson.put("preference", 0);
                    numberJson.put("labels", number.getContactLabel().toJsonLabels());
                    numbersJsonArray.put(numberJson);
                    // Same extra old-label entry as for emails, with the number always empty
                    // inside this branch.
                    if(number.isLabelModified() && !number.isPrimary() && !number.isSelected()) {
                        JSONObject oldNumberJson = new JSONObject();
                        oldNumberJson.put("number", (number.isPrimary() ? number.getData() : ""));
                        oldNumberJson.put("status", 0);
                        oldNumberJson.put("preference", 0);
                        oldNumberJson.put("labels", number.getValueLabel().toJsonLabels());
                        numbersJsonArray.put(oldNumberJson);
                    }
                }
                data.put("numbers", numbersJsonArray);
            } else {
                data.put("numbers", new JSONArray());
            }
            // URL
            List<XwContactProperty> urls = this.getUrls();
            List<XwContactProperty> deletedUrls = (deletedPropertiesByType != null ? deletedPropertiesByType.get(18) : null);
            if(deletedUrls != null) {
                urls = new ArrayList<>(urls);
                urls.addAll(deletedUrls);
            }
            if (urls != null) {
                JSONArray urlsJsonArray = new JSONArray();
                for (XwContactProperty url : urls) {
                    JSONObject urlJson = new JSONObject();
                    // Same rule as emails: deleted URLs are sent without their data.
                    urlJson.put("url", (url.isPrimary() ? "" : url.getData()));
                    urlJson.put("status", 0);
                    urlJson.put("preference", 0);
                    urlJson.put("labels", url.getContactLabel().toJsonLabels());
                    urlsJsonArray.put(urlJson);
                    // Same extra old-label entry as for emails, with the url always empty inside
                    // this branch.
                    if(url.isLabelModified() && !url.isPrimary() && !url.isSelected()) {
                        JSONObject oldUrlJson = new JSONObject();
                        oldUrlJson.put("url", (url.isPrimary() ? url.getData() : ""));
                        oldUrlJson.put("status", 0);
                        oldUrlJson.put("preference", 0);
                        oldUrlJson.put("labels", url.getValueLabel().toJsonLabels());
                        urlsJsonArray.put(oldUrlJson);
                    }
                }
                data.put("urls", urlsJsonArray);
            } else {
                data.put("urls", new JSONArray());
            }
            // Addresses + Deleted
            List<XwContactProperty> addresses = this.getAddresses();
            List<XwContactProperty> deletedAddresses = (deletedPropertiesByType != null ? deletedPropertiesByType.get(22) : null);
            if(deletedAddresses != null) {
                addresses = new ArrayList<>(addresses);
                addresses.addAll(deletedAddresses);
            }
            if (addresses != null) {
                JSONArray addressesJsonArray = new JSONArray();
                for (XwContactProperty address : addresses) {
                    // Entries with no data are skipped entirely rather than sent as empty objects.
                    if(address.getData().isEmpty()) {
                        continue;
                    }
                    // The data is parsed as a JSON object; malformed data throws JSONException and
                    // ends serialization of every later section.
                    JSONObject addressJson = new JSONObject(address.getData());
                    // For a deleted entry the five address fields are removed, leaving only
                    // status, preference and labels.
                    if(address.isPrimary()) {
                        addressJson.remove("zipCode");
                        addressJson.remove("street");
                        addressJson.remove("city");
                        addressJson.remove("country");
                        addressJson.remove("region");
                    }
                    addressJson.put("status", 0);
                    addressJson.put("preference", 0);
                    addressJson.put("labels", address.getContactLabel().toJsonLabels());
                    addressesJsonArray.put(addressJson);
                    // The old-label entry is built from the same data but always stripped of
                    // address fields, so it carries only the previous labels.
                    if(address.isLabelModified() && !address.isPrimary() && !address.isSelected()) {
                        JSONObject oldAddressJson = new JSONObject(address.getData());
                        oldAddressJson.remove("zipCode");
                        oldAddressJson.remove("street");
                        oldAddressJson.remove("city");
                        oldAddressJson.remove("country");
                        oldAddressJson.remove("region");
                        oldAddressJson.put("status", 0);
                        oldAddressJson.put("preference", 0);
                        oldAddressJson.put("labels", address.getValueLabel().toJsonLabels());
                        addressesJsonArray.put(oldAddressJson);
                    }
                }
                data.put("addresses", addressesJsonArray);
            } else {
                data.put("addresses", new JSONArray());
            }
            // Dates + deleted (the birthday is sent on its own above)
            List<XwContactProperty> dates = this.getDates();
            List<XwContactProperty> deletedDates = (deletedPropertiesByType != null ? deletedPropertiesByType.get(16) : null);
            if(deletedDates != null) {
                dates = new ArrayList<>(dates);
                dates.addAll(deletedDates);
            }
            if (dates != null) {
                JSONArray fieldsJsonArray = new JSONArray();
                for (XwContactProperty date : dates) {
                    // Birthday-labeled dates are skipped because the birthday already went out
                    // under its own key, and empty dates are skipped too.
                    if(date.getData().isEmpty() || "_$!<BIRTHDAY>!$_".equalsIgnoreCase(date.getLabel())) {
                        continue;
                    }
                    JSONObject dateJson = new JSONObject();
                    // Date data must parse as a long for DateUtils.formatTimestamp. A parse failure is
                    // not a JSONException and so is not caught below.
                    dateJson.put("value", (date.isPrimary() ? "" : DateUtils.formatTimestamp(Long.parseLong(date.getData()))));
                    dateJson.put("name", "date");
                    dateJson.put("status", 0);
                    dateJson.put("labels", date.getContactLabel().toJsonLabels());
                    fieldsJsonArray.put(dateJson);
                }
                data.put("fields", fieldsJsonArray);
            } else {
                data.put("fields", new JSONArray());
            }
        } catch (JSONException e) {
            // After a failure the partially filled object is still returned, so callers receive no
            // error signal beyond the printed stack trace.
            e.printStackTrace();
        }

        return data;
    }
}

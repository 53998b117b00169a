/*
 * Represents one row in a task's property list as a type constant plus a reference to its owning
 * XwTask, and the row reads the task's fields instead of holding its own copies. equals and
 * hashCode use only the type and the task id, so a list differ matches the same row again after
 * buildProperties rebuilds the list. isContentChanged always reports a change, so every matched
 * row is bound again. The nested Category class turns a comma-separated category value into a JSON
 * array of names or into a localized label taken from the first entry.
 */
package de.almelor.project.android.xworks.components.tasks.cache;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.recycler.IXwDiffableItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;

public class XwTaskProperty implements IXwDiffableItem {

    // Task property types
    public final static int TYPE_STATUS = 1;
    public final static int TYPE_SUMMARY = 2;
    public final static int TYPE_TIME_ZONE = 3;
    public final static int TYPE_CATEGORY = 4;
    public final static int TYPE_ORGANIZER = 5;
    public final static int TYPE_DESCRIPTION = 6;
    public final static int TYPE_LOCATION = 7;
    public final static int TYPE_DATE = 8;
    public final static int TYPE_RECURRENCE_RULE = 9;
    public final static int TYPE_PRIVATE = 10;
    public final static int TYPE_REMINDER = 11;

    public long id;
    /**
     * A shared reference to the owning task, so edits to the task show through every row built
     * from it.
     */
    public XwTask task;
    public int type;
    /**
     * buildProperties never sets this; it is still written to and read from the Parcel.
     */
    public String value;

    public static final Parcelable.Creator<XwTaskProperty> CREATOR = new Parcelable.Creator<XwTaskProperty>() {
        public XwTaskProperty createFromParcel(Parcel in) {
            return new XwTaskProperty(in);
        }

        public XwTaskProperty[] newArray(int size) {
            return new XwTaskProperty[size];
        }
    };

    public XwTaskProperty() {

    }

    public long getTaskId() {
        // Returns 0 when no task is set, so two task-less rows of the same type count as equal.
        return (this.task == null ? 0 : this.task.getId());
    }

    public void setTask(XwTask task) {
        this.task = task;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        XwTaskProperty that = (XwTaskProperty) o;
        // id and value are ignored; for example, two TYPE_DATE rows of task 7 are equal even if
        // their values differ.
        return type == that.type &&
                getTaskId() == that.getTaskId();
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getId() {
        return this.id;
    }

    public int getType() {
        return this.type;
    }

    @Override
    public int hashCode() {

        return Objects.hash(type, getTaskId());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        // The task is written as a nested Parcelable, so it carries only the fields that
        // XwTask.writeToParcel writes.
        dest.writeParcelable(this.task, flags);
        dest.writeInt(this.type);
        dest.writeString(this.value);
    }

    public XwTaskProperty(Parcel in) {
        this.id = in.readLong();
        // The XwTask class loader is passed so that readParcelable can find XwTask.CREATOR.
        this.task = in.readParcelable(XwTask.class.getClassLoader());
        this.type = in.readInt();
        this.value = in.readString();
    }

    @Override
    public boolean isContentChanged(IXwDiffableItem it) {

        // Properties are always reported as changed
        return true;
    }

    /**
     * value holds comma-separated entries, for example the text that XwTask.getCategory gives
     * after stripping the brackets.
     */
    public static class Category {

        public final String value;

        public Category(String cat) {
            this.value = cat;
        }

        /**
         * Returns a fresh array of eleven fixed entries, with NONE first; the order of the list is
         * the order of the array.
         */
        public static Category[] getAll(XwTask task) {

            List<Category> categories = new ArrayList<Category>();

            categories.add(new Category("_$!<NONE>!$_"));
            categories.add(new Category("_$!<IMPORTANT>!$_"));
            categories.add(new Category("_$!<HOLIDAY>!$_"));
            categories.add(new Category("_$!<ANNIVERSARY>!$_"));
            categories.add(new Category("_$!<BIRTHDAY>!$_"));
            categories.add(new Category("_$!<BUSINESS>!$_"));
            categories.add(new Category("_$!<PRIVATE>!$_"));
            categories.add(new Category("_$!<PARTICIPATION>!$_"));
            categories.add(new Category("_$!<PREPARATION>!$_"));
            categories.add(new Category("_$!<PHONECALL>!$_"));
            categories.add(new Category("_$!<TRAVEL>!$_"));


            return categories.toArray(new Category[categories.size()]);
        }



        public JSONArray toJsonArray() {
            // Splitting on commas gives one entry per category; a null value returns an empty
            // array.
            String[] catList =  this.value == null ? new String[]{} : this.value.split(",");


            if (catList == null || catList.length == 0) {
                return new JSONArray();
            }

            JSONArray array = new JSONArray();

            for (String cat : catList) {
                // Entries with ">!$_" after at least four leading characters give the marked name,
                // for "_$!<TRAVEL>!$_" this gives "TRAVEL". Other entries lose their first and last
                // character like in getDisplayName. Leading spaces after a comma are not trimmed.
                int end = cat.indexOf(">!$_");
                String name = end >= 4 ? cat.substring(4, end)
                        : (cat.length() >= 2 ? cat.substring(1, cat.length() - 1) : cat);

                // NONE entries are dropped regardless of case, so "_$!<NONE>!$_,_$!<BUSINESS>!$_"
                // gives ["BUSINESS"].
                if (!name.equalsIgnoreCase("NONE")) {
                    array.put(name);
                }
            }

            return array;
        }

        public String getDisplayName(Resources res) {

            String[] catList =  this.value == null ? new String[]{} : this.value.split(",");

            // Only the first comma-separated entry is shown, and a null value falls back to the
            // NONE label.
            String categoriestoBeDisplayed = catList.length > 0 ? catList[0] : "_$!<NONE>!$_";

            String catName;

            if(categoriestoBeDisplayed.indexOf(">!$_") >= 0){
                catName = categoriestoBeDisplayed.substring(4, categoriestoBeDisplayed.indexOf(">!$_"));
            }else{
                // Values without the marker, such as a quoted "Work", lose their first and last
                // character, which gives Work. A value shorter than two characters is kept as is.
                catName = categoriestoBeDisplayed.length() >= 2
                        ? categoriestoBeDisplayed.substring(1, categoriestoBeDisplayed.length() - 1)
                        : categoriestoBeDisplayed;
            }


            // Known names map to string resources regardless of case; any other name is returned
            // as extracted, so "_$!<GARDEN>!$_" gives "GARDEN".
            if (catName.equalsIgnoreCase("IMPORTANT")) {
                return res.getString(R.string.lblCalendarAppointmentCategoryImportant);
            } else if (catName.equalsIgnoreCase("HOLIDAY")) {
                return res.getString(R.string.lblCalendarAppointmentCategoryHolidays);
            } else if (catName.equalsIgnoreCase("ANNIVERSARY")) {
                return res.getString(R.string.lblCalendarAppointmentCategoryAnniversary);
            } else if (catName.equalsIgnoreCase("BIRTHDAY")) {
                return res.getString(R.string.lblCalendarAppointmentCategoryBirthday);
            } else if (catName.equalsIgnoreCase("BUSINESS")) {
                return res.getString(R.string.lblCalendarAppointmentCategoryBusiness);
            } else if (catName.equalsIgnoreCase("PRIVATE")) {
                return res.getString(R.string.lblCalendarAppointmentCategoryPrivate);
            } else if (catName.equalsIgnoreCase("PARTICIPATION")) {
                return res.getString(R.string.lblCalendarAppointmentCategoryParticipation);
            } else if (catName.equalsIgnoreCase("PREPARATION")) {
                return res.getString(R.string.lblCalendarAppointmentCategoryPreparation);
            } else if (catName.equalsIgnoreCase("PHONECALL")) {
                return res.getString(R.string.lblCalendarAppointmentCategoryPhoneCall);
            } else if (catName.equalsIgnoreCase("TRAVEL")) {
                return res.getString(R.string.lblCalendarAppointmentCategoryTravel);
            } else if (catName.equalsIgnoreCase("NONE")) {
                return res.getString(R.string.lblCalendarAppointmentCategoryNone);
            }

            return catName;
        }

        @Override
        public String toString() {

            // Returns the raw value with its markers and commas, not the display name.
            return this.value;
        }
    }
}

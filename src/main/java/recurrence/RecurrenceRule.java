/*
 * Holds one task recurrence rule that is read from and written back to a JSON array of rule
 * objects, and turns it into a display label. loadFromJson fills the fields from the first array
 * element, and attachTask can seed a weekday from the task's due date for frequency 5. The weekday
 * getter and setter convert between stored weekday numbers and a seven-slot flag array. toJson
 * rebuilds a one-element array using the attached task's due time, so attachTask or loadFromJson
 * must set the task first. describe relies on ruleArray, which only loadFromJson sets.
 */
package recurrence;

import android.content.res.Resources;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.tasks.cache.XwTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecurrenceRule {
    /**
     * Base that stored weekday numbers are offset against. loadFromJson takes it from the JSON,
     * while attachTask and setWeekdayFlags reset it to 0 along with the weekdays they store.
     */
    public int firstDayOfWeek;
    public String creationDate;
    public String modifiedDate;
    /**
     * Both null and the 0001-01-01 sentinel, which loadFromJson uses when the key is absent, count
     * as unlimited in isUnlimited.
     */
    public String until;
    public int interval;
    public int frequency;
    /**
     * Weekday numbers relative to firstDayOfWeek, boxed as Integer. Null means no weekday is set,
     * which getWeekdayFlags reports as all false.
     */
    public List byDayList;
    public List byMonthDayList;
    public long recurrenceRuleId;
    public XwTask task;
    /**
     * Set only when the parsed array held at least one rule.
     */
    public boolean loaded;
    /**
     * describe reports no recurrence when this is null or empty, so a rule built only through the
     * constructors and setters describes as none.
     */
    public JSONArray ruleArray;

    public RecurrenceRule() {
        this(0);
    }

    public RecurrenceRule(int frequency) {
        this.frequency = frequency;
        // The interval defaults to 1 here, but loadFromJson overwrites it with 0 when the key is
        // missing.
        this.interval = 1;
    }

    public void attachTask(XwTask task) {
        this.task = task;
        // The task must be non-null, since its due calendar is read on every call.
        Calendar taskCalendar = task.getDueCalendar();
        // Only frequency 5 rules are adjusted: the interval is raised to at least 1, and the due
        // date's weekday becomes the only weekday if none exist yet. An existing list is kept.
        if (this.frequency == 5) {
            this.interval = Math.max(this.interval, 1);
            if (this.byDayList == null) {
                this.byDayList = new ArrayList(7);
                // Stores the task's weekday counted from Sunday as 0, whatever the locale's first
                // day of week. Example: Wednesday (4) gives 3.
                this.byDayList.add(taskCalendar.get(Calendar.DAY_OF_WEEK) - 1);
                this.firstDayOfWeek = 0;
            }
        }
    }

    /**
     * A null string leaves everything except task unchanged. Any parse or type error is printed
     * and swallowed, keeping whatever fields were assigned before it.
     */
    public void loadFromJson(XwTask task, String taskSeriesRecurrenceRules) {
        this.task = task;
        if (taskSeriesRecurrenceRules != null) {
            try {
                this.ruleArray = new JSONArray(taskSeriesRecurrenceRules);
                if (ruleArray.length() > 0) {
                    // Only the first recurrence rule is read
                    JSONObject obj = ruleArray.getJSONObject(0);
                    this.loaded = true;
                    this.recurrenceRuleId = obj.optLong("recurrenceRuleId");
                    // Missing numeric keys become 0 through optInt.
                    this.firstDayOfWeek = obj.optInt("firstDayOfWeek");
                    this.interval = obj.optInt("interval");
                    this.frequency = obj.optInt("frequency");
                    this.until = obj.optString("until", "0001-01-01T00:00:00+00:00");
                    this.creationDate = obj.optString("creationDate");
                    this.modifiedDate = obj.optString("modifiedDate");

                    JSONArray positionList = obj.optJSONArray("byDayList");
                    if (positionList != null && positionList.length() > 0) {
                        // The old list is replaced only when the JSON list is nonempty, otherwise
                        // any earlier list stays. Each entry is an object whose dayOfWeek is
                        // stored, or 0 when that key is absent.
                        this.byDayList = new ArrayList();
                        for (int i = 0; i < positionList.length(); i++) {
                            JSONObject item = positionList.getJSONObject(i);
                            this.byDayList.add(item.optInt("dayOfWeek"));
                        }
                    }

                    positionList = obj.optJSONArray("byMonthDayList");
                    if (positionList != null && positionList.length() > 0) {
                        this.byMonthDayList = new ArrayList();
                        for (int i = 0; i < positionList.length(); i++) {
                            // getInt throws on a non-numeric entry, which ends parsing through the
                            // catch below.
                            this.byMonthDayList.add(positionList.getInt(i));
                        }
                    }

                    JSONArray byYearDayList = obj.optJSONArray("byYearDayList");
                    if ((byYearDayList != null) && byYearDayList.length() > 0) {
                        // not supported
                    }


                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Converts stored weekdays to seven flags. With firstDayOfWeek 0, stored 1 maps to index 0 and
     * stored 0 to index 6. With firstDayOfWeek 1, stored 1 maps to index 6.
     */
    public boolean[] getWeekdayFlags() {
        boolean[] result = new boolean[7];
        // No weekday is set when byDayList was never set.
        if (byDayList == null) return result;
        for (Object weekdayObj: byDayList) {
            int weekday = (int)weekdayObj;
            weekday = (weekday + (6 - firstDayOfWeek)) % 7; // Shift the stored weekday by the rule's first day of week
            result[weekday] = true;
        }
        return result;
    }

    /**
     * Chooses a label from frequency: 4, 6 and 7 give fixed labels, 5 builds a weekly text, and
     * any other value gives the generic enabled label.
     */
    public String describe(Resources res) {
        if (ruleArray != null && ruleArray.length() > 0) {
            if (ruleArray != null && ruleArray.length() > 0) {
                if (frequency == 4) {
                    return res.getString(R.string.lblCalendarRecurrenceDaily);
                } else if (frequency == 5) {
                    if (interval == 1) {
                        // A list of all seven days gets the plain weekly label instead of a day
                        // list. Example: stored [1, 3] with firstDayOfWeek 0 names weekdays[0] and
                        // weekdays[2], joined with a comma.
                        if (byDayList != null && !byDayList.isEmpty() && byDayList.size() != 7) {
                            String[] weekdays = res.getStringArray(R.array.listWeekDays);
                            StringBuilder dayOfWeekString = new StringBuilder();
                            for (Object weekdayObj: byDayList) {
                                int weekday = (int)weekdayObj;
                                weekday = (weekday + (6 - firstDayOfWeek)) % 7;
                                if (dayOfWeekString.length() > 0) dayOfWeekString.append(", ");
                                dayOfWeekString.append(weekdays[weekday]);
                            }
                            return String.format(Locale.getDefault(), "%s %s", res.getString(R.string.lblCalendarRecurrenceWeeklyByDay), dayOfWeekString.toString());
                        } else {
                            return res.getString(R.string.lblCalendarRecurrenceWeekly);
                        }
                    } else {
                        if (byDayList != null && !byDayList.isEmpty() && byDayList.size() != 7) {
                            String[] weekdays = res.getStringArray(R.array.listWeekDays);
                            StringBuilder dayOfWeekString = new StringBuilder();
                            for (Object weekdayObj: byDayList) {
                                int weekday = (int)weekdayObj;
                                weekday = (weekday + (6 - firstDayOfWeek)) % 7;
                                if (dayOfWeekString.length() > 0) dayOfWeekString.append(", ");
                                dayOfWeekString.append(weekdays[weekday]);
                            }
                            // The format string receives the interval and then the joined day
                            // names.
                            return String.format(Locale.getDefault(), res.getString(R.string.lblCalendarRecurrenceWeeklyNthByDayF), interval, dayOfWeekString.toString());
                        } else {
                            return String.format(Locale.getDefault(), res.getString(R.string.lblCalendarRecurrenceWeeklyNthF), interval);
                        }
                    }
                } else if (frequency == 6) {
                    return res.getString(R.string.lblCalendarRecurrenceMonthly);
                } else if (frequency == 7) {
                    return res.getString(R.string.lblCalendarRecurrenceAnnual);
                }
            }
            return res.getString(R.string.lblCalendarRecurrenceEnabled);
        } else {
            return res.getString(R.string.lblCalendarRecurrenceNone);
        }
    }

    public int getFrequency() {
        return frequency;
    }

    public int getInterval() {
        return interval;
    }

    public String toJson() {
        // Frequency 0 serializes as an empty array, which loadFromJson reads back without loading
        // a rule.
        if (frequency == 0) return "[]";
        JSONObject obj = new JSONObject();
        JSONArray tmpArray;
        Calendar taskCalendar;
        try {
            obj.put("recurrenceRuleId", recurrenceRuleId);
            obj.put("eventId", null);
            obj.put("toDoId", null);
            obj.put("creationDate", creationDate);
            obj.put("modifiedDate", modifiedDate);
            obj.put("frequency", frequency);
            obj.put("count", null);
            obj.put("until", until);
            obj.put("interval", interval);
            // Written as the base the stored weekday values are relative to: the loaded one, or 0
            // once the weekdays were seeded or set here.
            obj.put("firstDayOfWeek", firstDayOfWeek);
            taskCalendar = task.getDueCalendar();
            // Without a due time the second, minute and hour lists are empty. With one, each list
            // holds the single matching field of the due calendar.
            if (!task.hasDueTime()) {
                obj.put("bySecondList", new JSONArray());
            } else {
                tmpArray = new JSONArray();
                tmpArray.put(taskCalendar.get(Calendar.SECOND));
                obj.put("bySecondList", tmpArray);
            }
            if (!task.hasDueTime()) {
                obj.put("byMinuteList", new JSONArray());
            } else {
                tmpArray = new JSONArray();
                tmpArray.put(taskCalendar.get(Calendar.MINUTE));
                obj.put("byMinuteList", tmpArray);
            }
            if (!task.hasDueTime()) {
                obj.put("byHourList", new JSONArray());
            } else {
                tmpArray = new JSONArray();
                tmpArray.put(taskCalendar.get(Calendar.HOUR_OF_DAY));
                obj.put("byHourList", tmpArray);
            }
            // Weekdays are written only for frequency 5. Each is an object with a fixed offset of
            // Integer.MIN_VALUE and the stored number under the dayOfWeek key that loadFromJson
            // reads.
            if (frequency == 5 && byDayList != null && !byDayList.isEmpty()) {
                JSONArray byDayArray = new JSONArray();
                for (Object weekdayObj: byDayList) {
                    JSONObject byDayObj = new JSONObject();
                    byDayObj.put("offset", Integer.MIN_VALUE);
                    byDayObj.put("dayOfWeek", weekdayObj);
                    byDayArray.put(byDayObj);
                }
                obj.put("byDayList", byDayArray);
            } else {
                obj.put("byDayList", new JSONArray());
            }
            // A monthly rule exports its month-day list as loaded; any other rule exports it empty.
            obj.put("byMonthDayList", frequency == 6 && byMonthDayList != null ? new JSONArray(byMonthDayList) : new JSONArray());
            obj.put("byYearDayList", new JSONArray());
            obj.put("byWeekNumberList", new JSONArray());
            obj.put("byMonthList", new JSONArray());
            obj.put("bySetPosList", new JSONArray());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        JSONArray result = new JSONArray();
        result.put(obj);
        return result.toString();
    }

    /**
     * A rule counts as customized when it has an end date, fewer than seven weekdays (an empty
     * list included) or an interval above 1. Example: sentinel until, seven weekdays and interval
     * 1 give false.
     */
    public boolean isCustomized() {
        if (!isUnlimited()) return true;
        if (byDayList != null && byDayList.size() < 7) return true;
        return interval > 1;
    }

    public boolean isUnlimited() {
        return until == null || until.equals("0001-01-01T00:00:00+00:00");
    }

    /**
     * Rebuilds the weekdays from flags as the inverse of getWeekdayFlags. With firstDayOfWeek
     * reset to 0, flag index i stores (i + 1) % 7, so index 0 stores 1 and index 6 stores 0. An
     * existing list is cleared in place.
     */
    public void setWeekdayFlags(boolean[] activeWeekdays) {
        if (byDayList == null) {
            byDayList = new ArrayList();
        } else {
            byDayList.clear();
        }
        firstDayOfWeek = 0;
        for (int i = 0; i < activeWeekdays.length; i++)
            if (activeWeekdays[i]) byDayList.add((i + 1) % 7);
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }
}

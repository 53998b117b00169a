/*
 * Holds one recurrence rule for a calendar event: load fills it from stored JSON, attachEvent and
 * the setters let a caller change it, and toJson writes it back as a one-element JSON array.
 * attachEvent and setWeekDayFlags number weekdays in byDays from Sunday as 0; toWeekDayFlags and
 * describe shift them by firstDayOfWeek into a seven-slot order. toJson and getUntilCalendar read
 * the attached event, so load or attachEvent must run first. A frequency of 0 means no rule.
 */
package app.calendar.data;

import android.content.res.Resources;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.calendar.cache.XwCalendar;
import de.almelor.project.android.xworks.components.calendar.cache.XwCalendarEvent;

import app.core.AppLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util2.DateUtils;

public class RecurrenceRule
{
	public XwCalendarEvent 	event;
	/**
	 * Month-day numbers filled by load; neither describe nor toJson reads them.
	 */
	public List          		byMonthDays;
	public List          		byDays;
	/**
	 * Parsed arrays kept as loaded; only the first entry of rules feeds the fields below, while
	 * exRules and rDates are logged and checked by describe.
	 */
	public JSONArray          rules;
	public JSONArray 			rDates;
	public JSONArray 			exRules;

	public long           	ruleId;
	/**
	 * Timestamp text; the value 0001-01-01T00:00:00+00:00 marks no end date, see isUntilUnset.
	 */
	public String         	until;
	public String 				creationDate;
	public String       	modifiedDate;
	public int            	frequency;
	public int            	interval;
	public int            	firstDayOfWeek;
	/**
	 * Set to true only by load when the rules array has an entry; nothing in the class resets it.
	 */
	public boolean       	active;

	public RecurrenceRule()
	{
		// Frequency 0 makes toJson write an empty array.
		this(0);
	}

	public RecurrenceRule(int frequency)
	{
		this.frequency = frequency;
		// load may later overwrite this with 0 when the JSON lacks the interval key.
		this.interval = 1;
	}

	/**
	 * Only frequency 5 gets defaults: interval is raised to at least 1 and, if no weekdays are
	 * set, the start day is used; other frequencies just store the event.
	 */
	public void attachEvent(XwCalendarEvent entry)
	{
		this.event = entry;

		Calendar calendar = this.event.getStartCalendar();

		if (this.frequency == 5)
		{
			this.interval = Math.max(this.interval, 1);

			// Example: Sunday (DAY_OF_WEEK 1) gives 1 - 1 = 0. Monday (2) gives 2 - 1 = 1,
			// whatever the locale's first day of week.
			if (this.byDays == null)
			{
				this.byDays = new ArrayList<Integer>(7);
				// Day of week of the event start, counted from Sunday as 0
				this.byDays.add(calendar.get(Calendar.DAY_OF_WEEK) - 1);
			}
		}
	}

	/**
	 * Reads only the first object of the rules array. Missing keys become 0 for numbers, empty
	 * strings for dates and the no-end value for until. byDays and byMonthDays are replaced only
	 * by non-empty JSON lists, so earlier values otherwise survive. A parse error is printed and
	 * swallowed, keeping fields set before it.
	 */
	public void load(XwCalendarEvent event, String rulesJson, String exRulesJson, String rDatesJson)
	{
		this.event = event;

		try
		{
			if (rulesJson != null)
			{
				this.rules = new JSONArray(rulesJson);

				if (this.rules.length() > 0)
				{
					JSONObject item = this.rules.getJSONObject(0);
					this.active = true;
					this.ruleId = item.optLong("recurrenceRuleId");

					this.firstDayOfWeek = item.optInt("firstDayOfWeek");
					this.interval       = item.optInt("interval"); // repeat e.g. every 2nd day
					this.frequency      = item.optInt("frequency");

					this.until        = item.optString("until", "0001-01-01T00:00:00+00:00");
					this.creationDate = item.optString("creationDate");
					this.modifiedDate = item.optString("modifiedDate");

					JSONArray byDayList = item.optJSONArray("byDayList");

					if (byDayList != null && byDayList.length() > 0)
					{
						this.byDays = new ArrayList<Integer>();

						for (int i=0, length=byDayList.length(); i < length; i++)
						{
							JSONObject byDayItem = byDayList.getJSONObject(i);
							// dayOfWeek is stored exactly as the JSON gives it, with no
							// conversion.
							this.byDays.add(byDayItem.optInt("dayOfWeek"));
						}
					}

					JSONArray byMonthDayList = item.optJSONArray("byMonthDayList");

					if (byMonthDayList != null && byMonthDayList.length() > 0)
					{
						this.byMonthDays = new ArrayList<Integer>();

						for (int i=0, length=byMonthDayList.length(); i < length; i++)
						{
							this.byMonthDays.add(byMonthDayList.getInt(i));
						}
					}

					JSONArray byYearDayList = item.optJSONArray("byYearDayList");

					if (byYearDayList != null && byYearDayList.length() > 0)
					{

					}
				}
			}

			if (exRulesJson != null)
			{
				this.exRules = new JSONArray(exRulesJson);

				if (this.exRules.length() > 0)
				{
					AppLog.logDebug(XwCalendar.class, this.exRules.toString(2));
				}
			}

			if (rDatesJson != null)
			{
				this.rDates = new JSONArray(rDatesJson);

				if (this.rDates.length() > 0)
				{
					AppLog.logDebug(XwCalendar.class, this.rDates.toString(2));
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Maps each day to slot (day + 6 - firstDayOfWeek) % 7: with firstDayOfWeek 0, day 1 goes to
	 * slot 0 and day 0 to slot 6, the layout setWeekDayFlags reads back. Day and firstDayOfWeek
	 * values from 0 to 6 keep the slot in range; null byDays gives all false.
	 */
	public boolean[] toWeekDayFlags()
	{
		boolean[] week = new boolean[7];

		if (this.byDays == null)
			return week;

		for (int day : (List<Integer>) this.byDays)
		{
			week[((day + (7 - 1)) - this.firstDayOfWeek) % 7] = true;
		}

		return week;
	}

	/**
	 * Non-empty exRules with no rules gives the enabled label, as does a frequency outside the
	 * switch; no rule data at all gives the none label.
	 */
	public String describe(Resources res)
	{
		if (this.exRules != null && this.exRules.length() > 0 || this.rules != null && this.rules.length() > 0)
		{
			if (this.rules != null && this.rules.length() > 0)
			{
				switch(this.frequency)
				{
				case 4: // Daily
					return res.getString(R.string.lblCalendarRecurrenceDaily);
				case 5: // Weekly
					if (this.interval == 1)
					{
						// A day list naming one to six days is spelled out; an empty or full-week
						// list falls back to the plain weekly label.
						if (this.byDays != null && !this.byDays.isEmpty() && this.byDays.size() != 7)
						{
							String[] listWeekDays = res.getStringArray(R.array.listWeekDays);
							StringBuilder listDays = new StringBuilder();

							for (int day : (List<Integer>) this.byDays)
							{
								// Same slot formula as toWeekDayFlags, so listWeekDays is indexed
								// in that slot order.
								int dayOfWeek = ((day + (7 - 1)) - firstDayOfWeek) % 7;

								if (listDays.length() > 0)
									listDays.append(", ");

								listDays.append(listWeekDays[dayOfWeek]);
							}

							return String.format(Locale.getDefault(), "%s %s", res.getString(R.string.lblCalendarRecurrenceWeeklyByDay), listDays.toString());
						}

						return res.getString(R.string.lblCalendarRecurrenceWeekly);
					}
					else if (this.byDays != null && !this.byDays.isEmpty() && this.byDays.size() != 7)
					{
						String[] listWeekDays = res.getStringArray(R.array.listWeekDays);
						StringBuilder listDays = new StringBuilder();

						for (int day : (List<Integer>) this.byDays)
						{
							int dayOfWeek = ((day + (7 - 1)) - firstDayOfWeek) % 7;

							if (listDays.length() > 0)
								listDays.append(", ");

							listDays.append(listWeekDays[dayOfWeek]);
						}

						return String.format(Locale.getDefault(), res.getString(R.string.lblCalendarRecurrenceWeeklyNthByDayF), this.interval, listDays.toString());
					}

					// An empty or full-week day list with an interval other than 1 shows only the
					// interval.
					return String.format(Locale.getDefault(), res.getString(R.string.lblCalendarRecurrenceWeeklyNthF), this.interval);
				case 6: // Monthly
					return res.getString(R.string.lblCalendarRecurrenceMonthly);
				case 7: // Annual
					return res.getString(R.string.lblCalendarRecurrenceAnnual);
				}
			}

			return res.getString(R.string.lblCalendarRecurrenceEnabled);
		}

		return res.getString(R.string.lblCalendarRecurrenceNone);
	}

	public boolean isEnabled()
	{
		return this.active;
	}

	public int getFrequency()
	{
		return this.frequency;
	}

	public int getInterval()
	{
		return this.interval;
	}

	/**
	 * Rebuilds byDays from seven slots: slot i becomes day (i + 1) % 7, so slot 0 gives 1 and slot
	 * 6 gives 0. This undoes toWeekDayFlags only when firstDayOfWeek is 0.
	 */
	public void setWeekDayFlags(boolean[] days)
	{
		if (this.byDays == null)
			this.byDays = new ArrayList<Integer>();
		else
			this.byDays.clear();

		for (int i=0; i < days.length; i++)
		{
			if (days[i] == true)
			{
				this.byDays.add((1 + i) % 7);
			}
		}
	}

	public void setFrequency(int frequency)
	{
		this.frequency = frequency;
	}

	public void setInterval(int interval)
	{
		this.interval = interval;
	}

	/**
	 * Returns an empty array whatever exRules holds; getRDatesJson does the same for rDates.
	 */
	public String getExRulesJson()
	{
		return "[]";
	}

	public String getRDatesJson()
	{
		return "[]";
	}

	/**
	 * Any non-zero frequency yields a one-element array; an attached event is needed for its start
	 * time.
	 */
	public String toJson()
	{
		if (this.frequency != 0)
		{
			JSONObject item = new JSONObject();

			try
			{
				item.put("recurrenceRuleId", this.ruleId);
				item.put("eventId", null);
				item.put("toDoId", null);
				item.put("creationDate", this.creationDate);
				item.put("modifiedDate", this.modifiedDate);
				item.put("frequency", this.frequency);

				item.put("count", null);
				item.put("until", this.until);

				item.put("interval", this.interval);
				// Always written as 0, matching the Sunday-as-0 numbering that attachEvent and
				// setWeekDayFlags give byDays.
				item.put("firstDayOfWeek", 0);

				Calendar calendar = this.event.getStartCalendar();

				// A midnight-span event gets empty second, minute and hour lists; any other event
				// pins the rule to its start time, e.g. 09:30:00 gives 0, 30 and 9.
				if (this.event.isMidnightSpan())
					item.put("bySecondList", new JSONArray());
				else
					item.put("bySecondList", new JSONArray(new int[] { calendar.get(Calendar.SECOND) }));

				if (this.event.isMidnightSpan())
					item.put("byMinuteList", new JSONArray());
				else
					item.put("byMinuteList", new JSONArray(new int[] { calendar.get(Calendar.MINUTE) }));

				if (this.event.isMidnightSpan())
					item.put("byHourList", new JSONArray());
				else
					item.put("byHourList", new JSONArray(new int[] { calendar.get(Calendar.HOUR_OF_DAY) }));

				// Each weekday entry carries a fixed offset of Integer.MIN_VALUE.
				if (this.frequency == 5 && this.byDays != null && !this.byDays.isEmpty()) // by week and weekdays list
				{
					JSONArray listByDays = new JSONArray();

					for (int dayOfWeek : (List<Integer>) this.byDays)
					{
						listByDays.put(new JSONObject().put("offset", Integer.MIN_VALUE).put("dayOfWeek", dayOfWeek));
					}

					item.put("byDayList", listByDays);
				}
				else
				{
					item.put("byDayList", new JSONArray());
				}

				item.put("byMonthDayList", new JSONArray());
				item.put("byYearDayList", new JSONArray());
				item.put("byWeekNumberList", new JSONArray());
				item.put("byMonthList", new JSONArray());
				item.put("bySetPosList", new JSONArray());
			}
			catch(Exception e)
			{
				// A failure is printed and the partly filled object is still put in the array.
				e.printStackTrace();
			}

			JSONArray list = new JSONArray();
			list.put(item);

			return list.toString();
		}

		return "[]";
	}

	public void setUntil(Calendar until)
	{
		// Null stores the no-end value that isUntilUnset checks for.
		if (until == null)
			this.until = "0001-01-01T00:00:00+00:00";
		else
			this.until = DateUtils.formatTimestamp(until.getTimeInMillis());
	}

	/**
	 * Returns null when unset; otherwise parses until in the attached event's time zone.
	 */
	public Calendar getUntilCalendar()
	{
		if (isUntilUnset())
			return null;

		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		calendar.setTimeInMillis(DateUtils.parseDateWithZone(this.until, this.event.getTimeZoneId()));

		return calendar;
	}

	public boolean isUntilUnset()
	{
		return (this.until == null || this.until.equals("0001-01-01T00:00:00+00:00"));
	}

	/**
	 * True when an end date is set, when byDays lists fewer than seven days (an empty list
	 * included), or when interval exceeds 1; a null byDays does not count.
	 */
	public boolean isComplex()
	{
		if (!isUntilUnset())
			return true;

		if (this.byDays != null && this.byDays.size() < 7)
			return true;

		return this.interval > 1;
	}
}

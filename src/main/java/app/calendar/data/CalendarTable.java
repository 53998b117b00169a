/*
 * Stores calendars per user in a SQLCipher-backed table keyed by calendar id and user id together.
 * saveFromJson turns a server JSON array into inserted or updated rows and returns the ids it
 * handled; deleteIds can then drop rows of one user and type that are in, or not in, such a list.
 * findById and findByUserAndType read rows back into XwCalendar objects, relying on the SELECT
 * column order. deleteByUser clears one user's rows or the whole table.
 */
package app.calendar.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.calendar.cache.XwCalendar;

import app.auth2.SessionManager;
import app.database.BaseTable;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes the table to BaseTable through the name passed to its constructor and the schema from
 * getCreateSql; the instance query methods work on whichever database handle the caller passes.
 */
public class CalendarTable extends BaseTable
{
	public static final String TABLE_NAME = "tbl_calendar";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_USER_FK = "user_fk";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_VERSION = "version";
	public static final String COLUMN_METHOD = "method";
	public static final String COLUMN_SCALE = "scale";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_TIME_ZONES = "time_zones";
	public static final String COLUMN_CALENDAR = "v_calendar";
	public static final String COLUMN_PROTECTED = "protected";
	public static final String COLUMN_COLOR = "color";
	public static final String COLUMN_CREATOR = "creator";
	public static final String COLUMN_MODIFIER = "modifier";

	public CalendarTable()
	{
		super(CalendarTable.TABLE_NAME);
	}

	/**
	 * A positive userId deletes only that user's rows; zero or a negative id deletes every row and
	 * then resets the table's sequence through BaseTable. Both branches write through
	 * SessionManager's writable database rather than a caller-supplied handle, and the method is
	 * synchronized on the class.
	 */
	public static synchronized void deleteByUser(long userId)
	{
		if (userId > 0)
		{
			SessionManager.getWritableDatabase().delete(TABLE_NAME, COLUMN_USER_FK + " = ?", new String[] { Long.toString(userId) } );
		}
		else
		{
			SessionManager.getWritableDatabase().delete(TABLE_NAME, null, null);

			BaseTable.resetSequence(TABLE_NAME);
		}
	}

	@Override
	public String getCreateSql()
	{
		// The primary key is the pair of calendar id and user id, so the same calendar id can be
		// stored once for each user; deleting a row in tbl_user cascades to that user's calendars
		// when SQLite enforces foreign keys.
		return "CREATE TABLE "
				+ TABLE_NAME
				+   " ("
				+      COLUMN_ID + " INTEGER NOT NULL,"
				+      COLUMN_USER_FK + " INTEGER NOT NULL,"
				+      COLUMN_NAME + " TEXT,"
				+      COLUMN_TYPE + " INTEGER,"
				+      COLUMN_VERSION + " TEXT,"
				+      COLUMN_METHOD + " TEXT,"
				+      COLUMN_SCALE + " TEXT,"
				+      COLUMN_PROTECTED + " INTEGER DEFAULT 0,"
				+      COLUMN_STATUS + " TEXT,"
				+      COLUMN_TIME_ZONES + " TEXT,"
				+      COLUMN_CALENDAR + " TEXT,"
				+      COLUMN_COLOR + " TEXT,"
				+      COLUMN_CREATOR + " INTEGER,"
				+      COLUMN_MODIFIER + " INTEGER,"
				+      "PRIMARY KEY (" + COLUMN_ID + ","+ COLUMN_USER_FK + ")," // COMPOSITE KEY
				+      "FOREIGN KEY ("+ COLUMN_USER_FK + ") REFERENCES tbl_user(_id) ON DELETE CASCADE"
			+ ");";
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Adds no migration steps of its own; upgrades are whatever BaseTable.onUpgrade does.
		super.onUpgrade(db, oldVersion, newVersion);
	}

	/**
	 * Both branches are limited to one user and one calendar type. With includeMode true the
	 * listed ids are kept and every other row of that user and type is deleted, e.g. ids [3, 5]
	 * removes calendar 7 but keeps 3 and 5; with includeMode false only the listed ids are
	 * deleted. The ids are joined into the SQL text by joinListQuoted, while user and type go in
	 * as bound arguments.
	 */
	public final void deleteIds(Context context, SQLiteDatabase db, boolean includeMode, long userId, List ids, int calendarType)
	{
		try
		{
			if (includeMode)
				db.delete(CalendarTable.TABLE_NAME, COLUMN_USER_FK + " = ? AND " + COLUMN_TYPE + " = ? AND " + COLUMN_ID + String.format(" NOT IN (%s) ", joinListQuoted(ids)), new String[] { Long.toString(userId), Integer.toString(calendarType) });
			else
				db.delete(CalendarTable.TABLE_NAME, COLUMN_USER_FK + " = ? AND " + COLUMN_TYPE + " = ? AND " + COLUMN_ID + String.format(" IN (%s) ", joinListQuoted(ids)), new String[] { Long.toString(userId), Integer.toString(calendarType) });
		}
		catch(Exception e)
		{
			// Any failure is printed and swallowed, so the caller gets no signal when nothing was
			// deleted.
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when no row matches both calendarId and userId.
	 */
	public final XwCalendar findById(Context context, SQLiteDatabase db, long calendarId, long userId)
	{
		XwCalendar calendar = null;

		Cursor cursor = db.rawQuery(
			"SELECT " +
						CalendarTable.TABLE_NAME + "." + CalendarTable.COLUMN_ID + "," +
						CalendarTable.TABLE_NAME + "." + CalendarTable.COLUMN_USER_FK + "," +
						CalendarTable.TABLE_NAME + "." + CalendarTable.COLUMN_NAME + "," +
						CalendarTable.TABLE_NAME + "." + CalendarTable.COLUMN_TYPE + "," +
						CalendarTable.TABLE_NAME + "." + CalendarTable.COLUMN_VERSION + "," +
						CalendarTable.TABLE_NAME + "." + CalendarTable.COLUMN_METHOD + "," +
						CalendarTable.TABLE_NAME + "." + CalendarTable.COLUMN_SCALE + "," +
						CalendarTable.TABLE_NAME + "." + CalendarTable.COLUMN_PROTECTED + "," +
						CalendarTable.TABLE_NAME + "." + CalendarTable.COLUMN_STATUS + "," +
						CalendarTable.TABLE_NAME + "." + CalendarTable.COLUMN_TIME_ZONES + "," +
						CalendarTable.TABLE_NAME + "." + CalendarTable.COLUMN_CALENDAR + "," +
						CalendarTable.TABLE_NAME + "." + CalendarTable.COLUMN_COLOR + "," +
						CalendarTable.TABLE_NAME + "." + CalendarTable.COLUMN_CREATOR + "," +
						CalendarTable.TABLE_NAME + "." + CalendarTable.COLUMN_MODIFIER +
			  " FROM "  + CalendarTable.TABLE_NAME +
			  " WHERE " + CalendarTable.TABLE_NAME + "." + CalendarTable.COLUMN_ID + " = ?" +
							" AND "   + CalendarTable.TABLE_NAME + "." + CalendarTable.COLUMN_USER_FK +" = ?;",
			new String[] { Long.toString(calendarId), Long.toString(userId) }
		);

		if (cursor != null && cursor.moveToFirst())
		{
			try
			{
				// Columns are read by a running index, so the setters must stay in the same order
				// as the SELECT list; the user_fk column feeds setSourceId and the v_calendar
				// column feeds setLabel.
				int i = 0;
				calendar = new XwCalendar();
				calendar.setCalendarId(cursor.getLong(i++));
				calendar.setSourceId(cursor.getLong(i++));
				calendar.setCalendarName(cursor.getString(i++));
				calendar.setType(cursor.getInt(i++));
				// Sets a fixed position of 22 without advancing the index, since no column backs
				// it.
				calendar.setPosition(22);
				calendar.setVersion(cursor.getString(i++));
				calendar.setMethod(cursor.getString(i++));
				calendar.setScale(cursor.getString(i++));
				calendar.setProtected(cursor.getInt(i++) > 0);
				calendar.setStatus(cursor.getString(i++));
				calendar.setTimeZones(cursor.getString(i++));
				calendar.setLabel(cursor.getString(i++));
				calendar.setColorHex(cursor.getString(i++));
				calendar.setCreator(cursor.getLong(i++));
				calendar.setModifier(cursor.getLong(i++));
			}
			catch(Exception e)
			{
				// calendar was assigned before the setters, so if a getter throws, the object is
				// returned holding only the fields read before the failure.
				e.printStackTrace();
			}
		}

		if (cursor != null)
			cursor.close();

		return calendar;
	}

	/**
	 * Returns every calendar of the user with the given type, in the order the query yields them,
	 * or an empty list when none match.
	 */
	public final List findByUserAndType(Context context, SQLiteDatabase db, long userId, int calendarType)
	{
		XwCalendar calendar = null;
		List calendars = new ArrayList();

		Cursor cursor = db.rawQuery(
			"SELECT " +
						CalendarTable.TABLE_NAME + "." + CalendarTable.COLUMN_ID + "," +
						CalendarTable.TABLE_NAME + "." + CalendarTable.COLUMN_USER_FK + "," +
						CalendarTable.TABLE_NAME + "." + CalendarTable.COLUMN_NAME + "," +
						CalendarTable.TABLE_NAME + "." + CalendarTable.COLUMN_TYPE + "," +
						CalendarTable.TABLE_NAME + "." + CalendarTable.COLUMN_VERSION + "," +
						CalendarTable.TABLE_NAME + "." + CalendarTable.COLUMN_METHOD + "," +
						CalendarTable.TABLE_NAME + "." + CalendarTable.COLUMN_SCALE + "," +
						CalendarTable.TABLE_NAME + "." + CalendarTable.COLUMN_PROTECTED + "," +
						CalendarTable.TABLE_NAME + "." + CalendarTable.COLUMN_STATUS + "," +
						CalendarTable.TABLE_NAME + "." + CalendarTable.COLUMN_TIME_ZONES + "," +
						CalendarTable.TABLE_NAME + "." + CalendarTable.COLUMN_CALENDAR + "," +
						CalendarTable.TABLE_NAME + "." + CalendarTable.COLUMN_COLOR + "," +
						CalendarTable.TABLE_NAME + "." + CalendarTable.COLUMN_CREATOR + "," +
						CalendarTable.TABLE_NAME + "." + CalendarTable.COLUMN_MODIFIER +
			 " FROM "  + CalendarTable.TABLE_NAME +
			 " WHERE " + CalendarTable.TABLE_NAME + "." + CalendarTable.COLUMN_USER_FK  +" = ?" +
					" AND " + CalendarTable.TABLE_NAME + "."+ CalendarTable.COLUMN_TYPE +" = ?;",
			new String[] { Long.toString(userId), Integer.toString(calendarType)}
		);

		if (cursor != null && cursor.moveToFirst())
		{
			do
			{
				try
				{
					// Same column-to-setter mapping as findById; both must change together with
					// their SELECT lists.
					int i = 0;
					calendar = new XwCalendar();
					calendar.setCalendarId(cursor.getLong(i++));
					calendar.setSourceId(cursor.getLong(i++));
					calendar.setCalendarName(cursor.getString(i++));
					calendar.setType(cursor.getInt(i++));
					calendar.setPosition(22);
					calendar.setVersion(cursor.getString(i++));
					calendar.setMethod(cursor.getString(i++));
					calendar.setScale(cursor.getString(i++));
					calendar.setProtected(cursor.getInt(i++) > 0);
					calendar.setStatus(cursor.getString(i++));
					calendar.setTimeZones(cursor.getString(i++));
					calendar.setLabel(cursor.getString(i++));
					calendar.setColorHex(cursor.getString(i++));
					calendar.setCreator(cursor.getLong(i++));
					calendar.setModifier(cursor.getLong(i++));

					// Added only after all setters succeed, so a row that fails to map is left out
					// and the loop goes on with the next row.
					calendars.add(calendar);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			while(cursor.moveToNext());
		}

		if (cursor != null)
			cursor.close();

		return calendars;
	}

	/**
	 * Upserts each JSON calendar for userId and returns the ids handled, in array order; a null
	 * array yields an empty list. Items without a positive calendarId are skipped and not
	 * returned. A non-object element or a present key of the wrong type throws JSONException,
	 * leaving rows already written in place.
	 */
	public final List saveFromJson(Context context, SQLiteDatabase db, JSONArray calendars, boolean isOwner, long userId) throws JSONException
	{
		if (calendars == null)
			return new ArrayList<Long>();

		// Colour palette from resources; it is only applied when the user owns the calendars.
		final int[] nuances = context.getResources().getIntArray(R.array.calendarColors);
		List listId = new ArrayList<Long>();

		for (int i=0; i < calendars.length(); i++)
		{
			JSONObject item = calendars.getJSONObject(i);

			long calendarId = item.optLong("calendarId", 0);

			if (calendarId <= 0)
				continue;

			listId.add(calendarId);

			ContentValues values = new ContentValues();

			// Protected, creator and modifier are always written, falling back to false and 0; the
			// columns below are written only when their key is present and not null, so an update
			// otherwise keeps the stored value.
			values.put(CalendarTable.COLUMN_PROTECTED, (item.optBoolean("isProtected", false) ? 1 : 0));
			values.put(CalendarTable.COLUMN_CREATOR, item.optLong("creator", 0));
			values.put(CalendarTable.COLUMN_MODIFIER, item.optLong("modifier", 0));

			if (!item.isNull("commonName"))
				values.put(CalendarTable.COLUMN_NAME, item.getString("commonName"));

			if (!item.isNull("calendarType"))
				values.put(CalendarTable.COLUMN_TYPE, item.getInt("calendarType"));

			if (!item.isNull("status"))
				values.put(CalendarTable.COLUMN_STATUS, item.getString("status"));

			if (!item.isNull("version"))
				values.put(CalendarTable.COLUMN_VERSION, item.getString("version"));

			if (!item.isNull("method"))
				values.put(CalendarTable.COLUMN_METHOD, item.getString("method"));

			if (!item.isNull("scale"))
				values.put(CalendarTable.COLUMN_SCALE, item.getString("scale"));

			if (!item.isNull("timeZones"))
				values.put(CalendarTable.COLUMN_TIME_ZONES, item.getJSONArray("timeZones").toString());

			if (!item.isNull("vCalendar"))
				values.put(CalendarTable.COLUMN_CALENDAR, "");

			if (isOwner)
				values.put(CalendarTable.COLUMN_COLOR, String.format("#%s", Integer.toHexString(nuances[i % nuances.length]).substring(2)));

			// update records whether the full composite key already exists; the lookup goes
			// through SessionManager's readable database, not db.
			boolean update = false;
			// Check if row already exists
			Cursor cursor = SessionManager.getReadableDatabase().query(CalendarTable.TABLE_NAME,
				new String[]  { CalendarTable.COLUMN_ID, CalendarTable.COLUMN_USER_FK },
				CalendarTable.COLUMN_ID + " = ? AND " + CalendarTable.COLUMN_USER_FK + " = ? ",
				new String[] { Long.toString(calendarId), Long.toString(userId) },
				null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				update = true;
			}

			if (cursor != null)
				cursor.close();

			// Key columns go in only on insert; an update matches them in its WHERE clause
			// instead.
			if (!update)
			{
				values.put(CalendarTable.COLUMN_USER_FK, userId);
				values.put(CalendarTable.COLUMN_ID, calendarId);

				db.insert(CalendarTable.TABLE_NAME, null, values);
			}
			else // update
			{
				db.update(CalendarTable.TABLE_NAME, values, CalendarTable.COLUMN_ID + " = ? AND " + CalendarTable.COLUMN_USER_FK + " = ? ",
				new String[] { Long.toString(calendarId), Long.toString(userId) } );
			}
		}

		return listId;
	}
}

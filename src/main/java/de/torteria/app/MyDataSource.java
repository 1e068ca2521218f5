/*
 * Wraps one SQLite database, opened through MySQLiteHelper, and maps its rows for categories,
 * entries, accounts, persons, start balances, month budgets and month starts to and from model
 * objects. Almost every method works on the shared database field, so open() or createOpenInstance
 * must run before queries; only insert, update and getCategory reopen a closed handle themselves.
 * Deleting a category, entry, account or person only sets deleted = 1 with a new changed time, and
 * removeDeleted purges those rows later. Recurring entries are stored as one row and expanded in
 * memory into one copy per occurrence inside the requested date window. Import reads a versioned
 * object stream and merges rows either by comparing changed times or unconditionally, export
 * writes the same layout back, and updateFutureBalances carries each month's closing account
 * balances into the next month's start rows.
 */
package de.torteria.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

/**
 * Keeps no state besides the database handle and the auto-balance start date; every read builds
 * new model objects from cursor rows, so changing a returned object does not touch the database
 * until one of the write methods is called with it.
 */
public class MyDataSource {

	// Database fields
	private SQLiteDatabase database;
	private final MySQLiteHelper dbHelper;
	/**
	 * cursorToCategory reads these columns by position 0 to 7, so adding or reordering a name here
	 * must be mirrored there.
	 */
	private final String[] allCategoryColumns = { "uuid", "category", "is_expense", "budget", "deleted", "changed",
			"color", "sort_order" };
	/**
	 * cursorToEntry reads these by position 0 to 16, and getEntryColumnsString prefixes each name
	 * with "e." in this same order for the joined raw queries, so the two must stay aligned with
	 * this array.
	 */
	private final String[] allEntryColumns = { "uuid", "father_uuid", "category_uuid", "name", "date_num", "value",
			"deleted", "changed", "account_uuid", "person_uuid", "recurring", "end_date", "interval", "interval_type",
			"note", "is_transfer", "account_uuid2" };
	private final String[] allAccountColumns = { "uuid", "name", "deleted", "changed" };
	private final String[] allPersonColumns = { "uuid", "name", "deleted", "changed" };

	/**
	 * Positions 0 to 2 are read by cursorToStartBalance; the month column doubles as the row key
	 * in every start-balance lookup.
	 */
	private final String[] allStartBalanceColumns = { "month", "balance", "changed" };

	/**
	 * Positions 0 to 3 are read by cursorToMonthBudget; rows are identified by the pair of
	 * uuid_cat and month.
	 */
	private final String[] allMonthBudgetColumns = { "uuid_cat", "month", "budget", "changed" };

	/**
	 * Positions 0 to 4 are read by cursorToMonthStart; rows are identified by the pair of
	 * uuid_account and month.
	 */
	private final String[] allMonthStartColumns = { "uuid_account", "month", "balance", "changed", "manually_changed" };

	public MyDataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}

	/**
	 * Earliest date recorded by setStartDateForAutoBalance since the last reset; null means
	 * nothing has been recorded yet.
	 */
	Date mStartDateForAutoBalance = null;

	/**
	 * Falls back to the current time when nothing is recorded, so callers always receive a
	 * non-null date.
	 */
	public Date getStartDateForAutoBalance() {
		if (mStartDateForAutoBalance == null)
			return new Date();
		else
			return mStartDateForAutoBalance;
	}

	/**
	 * Clears the recorded date, so the next recorded date is again compared against the current
	 * time.
	 */
	public void resetDateForAutoBalance() {
		mStartDateForAutoBalance = null;
	}

	/**
	 * Calling it again keeps an open handle; otherwise the helper supplies a writable database,
	 * and that call can throw SQLException.
	 */
	public void open() throws SQLException {
		if (database != null && database.isOpen()) {
			return;
		}

		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Factory returning an instance that is already open, so callers can query straight away.
	 */
	public static MyDataSource createOpenInstance(Context context) {
		MyDataSource mds = new MyDataSource(context);
		mds.open();

		return mds;
	}

	/**
	 * Closes through the helper, not the handle, so database is left closed but not null; insert
	 * and update see this through isOpen and reopen it.
	 */
	public void close() {
		dbHelper.close();
	}

	public boolean isOpen() {
		return database.isOpen();
	}

	/**
	 * Returns SQLiteDatabase.insert's row id, which is -1 when the insert fails; the create
	 * methods in this class ignore that value.
	 */
	public long insert(String table, String nullColumnHack, ContentValues values) {

		if (!database.isOpen()) {
			open();
		}

		return database.insert(table, nullColumnHack, values);
	}

	/**
	 * Returns the number of rows changed, which is 0 when the where clause matches nothing.
	 */
	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {

		if (!database.isOpen()) {
			open();
		}

		return database.update(table, values, whereClause, whereArgs);
	}

	/**
	 * Wraps one value as the bind array for a single "?" placeholder; String.valueOf turns a null
	 * argument into the text "null", which then matches no ordinary uuid.
	 */
	private static String[] selectionArgs(String value) {
		return new String[] { String.valueOf(value) };
	}

	/**
	 * Generates a random UUID only when the category has none and writes it back into the object,
	 * so the caller sees the stored key. The changed column always receives the current time, not
	 * the object's own changed value. Any exception is only logged, and the same category object
	 * is returned either way.
	 */
	public Category createCategory(final Category category) {
		try {
			ContentValues values = new ContentValues();

			String s = category.getUuid();
			if (s == null) {
				s = UUID.randomUUID().toString();
			}
			category.setUuid(s);

			values.put("uuid", s);
			values.put("category", category.getCategory());
			values.put("is_expense", category.getIsExpense());
			values.put("budget", category.getBudget());
			values.put("deleted", category.isDeleted());
			Date date = new Date();
			values.put("changed", date.getTime());

			values.put("color", category.getColor());
			values.put("sort_order", category.getSortOrder());

			insert("categories", null, values);

		} catch (Exception ex) {
			if (ex.getMessage() != null) {
				Log.e("TorteRia", ex.getMessage());
			}
		}

		return category;

	}

	public void updateCategory(final Category category, boolean setChanged) {
		try {
			ContentValues values = new ContentValues();

			values.put("category", category.getCategory());
			values.put("is_expense", category.getIsExpense());

			values.put("deleted", category.isDeleted());

			// With setChanged true the object's own changed time is stored, which the upsert paths
			// use so the row keeps the imported timestamp; with false the row is stamped with now.
			// Only the true branch writes the budget column, so the false branch leaves the stored
			// budget as it was.
			if (setChanged) {
				values.put("budget", category.getBudget());

				Date date = category.getChanged();
				values.put("changed", date.getTime());
			} else {
				Date date = new Date();
				values.put("changed", date.getTime());
			}

			values.put("uuid", category.getUuid());

			values.put("color", category.getColor());
			values.put("sort_order", category.getSortOrder());

			update("categories", values, "uuid = ?", selectionArgs(category.getUuid()));

		} catch (Exception ex) {
			if (ex.getMessage() != null) {
				Log.e("TorteRia", ex.getMessage());
			}
		}
	}

	/**
	 * Marks the category and every entry whose category_uuid matches as deleted, both stamped with
	 * the same time, so the rows remain until removeDeleted purges them.
	 */
	public void deleteCategory(final Category category) {
		try {

			ContentValues values = new ContentValues();

			values.put("deleted", 1);
			Date date = new Date();
			values.put("changed", date.getTime());

			update("categories", values,
					"uuid = ?", selectionArgs(category.getUuid()));

			ContentValues values1 = new ContentValues();

			values1.put("deleted", 1);
			values1.put("changed", date.getTime());

			update("entries", values1, "category_uuid = ?",
					selectionArgs(category.getUuid()));
		} catch (Exception ex) {
			if (ex.getMessage() != null) {
				Log.e("TorteRia", ex.getMessage());
			}
		}
	}

	public ArrayList<Category> getAllCategories(Date date) {
		return getAllCategories(false, date);
	}

	/**
	 * Returns all non-deleted categories for either flag; the flag only chooses the sort direction
	 * of is_expense. With false the order is DESC, so expense rows (1) come before income rows
	 * (0); with true it is ASC. Inside each group rows are ordered by sort_order, then by name.
	 */
	public ArrayList<Category> getAllCategories(boolean isExpense, Date date) {
		ArrayList<Category> categories = new ArrayList<Category>();

		try {

			String sort = " DESC,";
			if (isExpense)
				sort = " ASC,";

			Cursor cursor = database.query("categories", allCategoryColumns,
					"deleted = 0", null, null, null, "is_expense" + sort
							+ "sort_order,category");

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Category category = cursorToCategory(cursor);
				// An expense category's budget is replaced by the newest month budget dated at
				// most one day after date; when no such row exists the value from the categories
				// table stays.
				if (category.getIsExpense() == 1) {
					MonthBudget mb = findLastMonthBudget(category.getUuid(), date);

					if (mb != null)
						category.setBudget(mb.getBudget());
				}
				categories.add(category);
				cursor.moveToNext();
			}
			// Close the cursor
			cursor.close();
		} catch (Exception ex) {
			if (ex.getMessage() != null) {
				Log.e("TorteRia", ex.getMessage());
			}
		}

		return categories;
	}

	/**
	 * Ordered by sort_order and name only, and without the month-budget overlay that
	 * getAllCategories applies.
	 */
	public ArrayList<Category> getDeletedCategories() {
		ArrayList<Category> categories = new ArrayList<Category>();

		try {

			Cursor cursor = database.query("categories", allCategoryColumns,
					"deleted = 1", null, null, null, "sort_order,category");

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Category category = cursorToCategory(cursor);
				categories.add(category);
				cursor.moveToNext();
			}
			// Close the cursor
			cursor.close();
		} catch (Exception ex) {
			if (ex.getMessage() != null) {
				Log.e("TorteRia", ex.getMessage());
			}
		}

		return categories;
	}

	/**
	 * Returns null when no row has the uuid or when any step throws. Unlike the list methods it
	 * reopens a closed handle first, and like getAllCategories it overlays the latest month budget
	 * for expense categories.
	 */
	public Category getCategory(String uuid, Date date) {
		try {

			if (!database.isOpen()) {
				open();
			}

			Cursor cursor = database.query("categories", allCategoryColumns, "uuid = ?", selectionArgs(uuid), null,
					null, null);

			cursor.moveToFirst();
			if (cursor.isAfterLast()) {
				cursor.close();
				return null;
			}

			Category cat = cursorToCategory(cursor);
			// Make sure to close the cursor
			cursor.close();

			if (cat.getIsExpense() == 1) {
				MonthBudget mb = findLastMonthBudget(uuid, date);

				if (mb != null)
					cat.setBudget(mb.getBudget());
			}

			return cat;
		} catch (Exception ex) {
			if (ex.getMessage() != null) {
				Log.e("TorteRia", ex.getMessage());
			}
		}

		return null;
	}

	/**
	 * A stored color of 0 counts as unset and is replaced in the returned object by
	 * ColorGenerator.DEFAULT's color for the category name; the replacement is not written back to
	 * the table.
	 */
	private Category cursorToCategory(Cursor cursor) {
		Category category = new Category();
		category.setUuid(cursor.getString(0));
		category.setCategory(cursor.getString(1));
		category.setIsExpense(cursor.getInt(2));
		category.setBudget(cursor.getDouble(3));
		category.setDeleted(cursor.getLong(4) != 0);

		Date date = new Date();
		date.setTime(cursor.getLong(5));
		category.setChanged(date);

		category.setColor(cursor.getInt(6));
		if (category.getColor() == 0) {
			category.setColor(ColorGenerator.DEFAULT.getColor(category.getCategory()));
		}

		category.setSortOrder(cursor.getLong(7));

		return category;
	}

	/**
	 * Follows createCategory's rules: a UUID is generated only when missing and written back, and
	 * changed is always the current time. All seventeen columns are written, so any column added
	 * to allEntryColumns needs a put here as well.
	 */
	public Entry createEntry(final Entry entry) {
		try {

			ContentValues values = new ContentValues();

			String s = entry.getUuid();
			if (s == null) {
				s = UUID.randomUUID().toString();
			}

			entry.setUuid(s);

			values.put("uuid", s);

			values.put("category_uuid", entry.getCategoryUuid());
			values.put("father_uuid", entry.getFatherUuid());
			values.put("name", entry.getName());
			Long time = entry.getDate().getTime();
			values.put("date_num", time);
			values.put("value", entry.getValue());
			values.put("deleted", entry.isDeleted());
			Date now = new Date();
			values.put("changed", now.getTime());

			values.put("account_uuid", entry.getAccountUuid());
			values.put("person_uuid", entry.getPersonUuid());

			values.put("recurring", entry.isRecurring());
			// recurring entries never end before their start date
			long endTime = 0L;
			if (entry.isRecurring()) {
				endTime = entry.getEndDate().getTime();
				if (endTime < time)
					endTime = time;
			}
			values.put("end_date", endTime);
			values.put("interval", entry.getInterval());
			values.put("interval_type", entry.getIntervalType());
			values.put("note", entry.getNote());
			
			values.put("is_transfer", entry.getIsTransfer());
			
			values.put("account_uuid2", entry.getAccountUuid2());

			insert("entries", null, values);
		} catch (Exception ex) {
			if (ex.getMessage() != null) {
				Log.e("TorteRia", ex.getMessage());
			}
		}

		return entry;

	}

	/**
	 * Rewrites every column of the row matched by uuid, uuid included with its own value.
	 * setChanged chooses between the object's changed time and now as in updateCategory, and the
	 * end date is clamped exactly as in createEntry.
	 */
	public void updateEntry(final Entry entry, boolean setChanged) {
		try {
			ContentValues values = new ContentValues();

			values.put("uuid", entry.getUuid());
			values.put("category_uuid", entry.getCategoryUuid());
			values.put("father_uuid", entry.getFatherUuid());

			values.put("name", entry.getName());
			Long time = entry.getDate().getTime();
			values.put("date_num", time);
			values.put("value", entry.getValue());

			values.put("deleted", entry.isDeleted());

			if (setChanged) {
				Date d = entry.getChanged();
				values.put("changed", d.getTime());
			} else {
				Date d = new Date();
				values.put("changed", d.getTime());
			}

			values.put("account_uuid", entry.getAccountUuid());
			values.put("person_uuid", entry.getPersonUuid());

			values.put("recurring", entry.isRecurring());
			// recurring entries never end before their start date
			long endTime = 0L;
			if (entry.isRecurring()) {
				endTime = entry.getEndDate().getTime();
				if (endTime < time)
					endTime = time;
			}
			values.put("end_date", endTime);
			values.put("interval", entry.getInterval());
			values.put("interval_type", entry.getIntervalType());
			values.put("note", entry.getNote());
			
			values.put("is_transfer", entry.getIsTransfer());
			
			values.put("account_uuid2", entry.getAccountUuid2());

			update("entries", values, "uuid = ?", selectionArgs(entry.getUuid()));

		} catch (Exception ex) {
			if (ex.getMessage() != null) {
				Log.e("TorteRia", ex.getMessage());
			}
		}
	}

	/**
	 * Marks only this row as deleted; other entries sharing its father_uuid are not touched.
	 */
	public void deleteEntry(final Entry entry) {
		try {
			ContentValues values = new ContentValues();

			values.put("deleted", 1);
			values.put("changed", new Date().getTime());

			update("entries", values, "uuid = ?", selectionArgs(entry.getUuid()));

		} catch (Exception ex) {
			if (ex.getMessage() != null) {
				Log.e("TorteRia", ex.getMessage());
			}
		}
	}

	/**
	 * Returns deleted rows and recurring rows as stored, without expanding occurrences, newest
	 * date first.
	 */
	public ArrayList<Entry> getAllEntriesForCategory(String categoryUuid) {
		ArrayList<Entry> entries = new ArrayList<Entry>();

		try {

			Cursor cursor = database.query("entries", allEntryColumns, "category_uuid = ?", selectionArgs(categoryUuid),
					null, null, "date_num DESC");

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Entry entry = cursorToEntry(cursor);
				entries.add(entry);
				cursor.moveToNext();
			}
			// Close the cursor
			cursor.close();
		} catch (Exception ex) {
			if (ex.getMessage() != null) {
				Log.e("TorteRia", ex.getMessage());
			}
		}

		return entries;
	}

	/**
	 * Returns every row, soft-deleted ones and unexpanded recurring rows included, newest date
	 * first; the writers in this class use a separate query.
	 */
	public ArrayList<Entry> getAllEntries() {
		ArrayList<Entry> entries = new ArrayList<Entry>();

		try {

			Cursor cursor = database.query("entries", allEntryColumns, null, null, null, null,
					"date_num DESC");

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Entry entry = cursorToEntry(cursor);
				entries.add(entry);
				cursor.moveToNext();
			}
			// Close the cursor
			cursor.close();
		} catch (Exception ex) {
			if (ex.getMessage() != null) {
				Log.e("TorteRia", ex.getMessage());
			}
		}

		return entries;
	}

	/**
	 * Works in two passes over helper's month bounds, both inclusive. The first collects stored
	 * non-recurring entries, and the second expands recurring rows whose span overlaps the month,
	 * so the list holds the single entries (newest first) followed by the recurring copies.
	 */
	public ArrayList<Entry> getThisMonthsEntries(DateHelper helper) {
		ArrayList<Entry> entries = new ArrayList<Entry>();

		try {

			String where = "date_num >= " + helper.getStartOfMonth() + " AND date_num <= " + helper.getEndOfMonth()
					+ " AND deleted = 0 AND recurring = 0";

			Cursor cursor = database.query("entries", allEntryColumns, where, null, null, null,
					"date_num DESC");

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Entry entry = cursorToEntry(cursor);
				entries.add(entry);
				cursor.moveToNext();
			}
			// Close the cursor
			cursor.close();

			where = "deleted = 0 and recurring = 1 and date_num <= " + helper.getEndOfMonth() + " AND end_date >= "
					+ helper.getStartOfMonth();

			cursor = database.query("entries", allEntryColumns, where, null, null, null,
					"date_num DESC");

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Entry entry = cursorToEntry(cursor);

				Date d = entry.getDate();
				Date end = entry.getEndDate();

				// Starting from the stored first date, each step adds interval months for
				// Entry.MONTH and interval weeks for any other type. Example: a monthly series
				// starting January 15, queried for March, steps past January 15 and February 15,
				// adds March 15, then April 15 lies beyond the month end and the loop stops.
				// Because every step adds to the previous occurrence, a series starting January 31
				// continues with February 28 (or 29) and then March 28, not March 31.
				do {
					if (helper.getStartOfMonth() <= d.getTime() && helper.getEndOfMonth() >= d.getTime()) {
						Entry e = new Entry(entry);
						// Each occurrence is a copy made with the Entry copy constructor carrying
						// its own occurrence date in setDateInCurrentMonth, while the stored start
						// date stays in the copied fields.
						e.setDateInCurrentMonth(d);
						entries.add(e);
					}

					Calendar cal = Calendar.getInstance();

					cal.setTime(d);

					if (entry.getIntervalType() == Entry.MONTH) {
						cal.add(Calendar.MONTH, entry.getInterval());
					} else {
						cal.add(Calendar.WEEK_OF_YEAR, entry.getInterval());
					}

					d = cal.getTime();

				} while (!d.after(end) && d.getTime() <= helper.getEndOfMonth());

				cursor.moveToNext();
			}
			// Close the cursor
			cursor.close();
		} catch (Exception ex) {
			if (ex.getMessage() != null) {
				Log.e("TorteRia", ex.getMessage());
			}
		}

		return entries;
	}

	/**
	 * Same two-pass scheme as getThisMonthsEntries, but the window runs from
	 * helper.getStartOfYear() to helper.getEndOfMonth(), so it covers the year up to the end of
	 * helper's current month rather than the whole year.
	 */
	public ArrayList<Entry> getThisYearsEntries(DateHelper helper) {
		ArrayList<Entry> entries = new ArrayList<Entry>();

		try {

			String where = "date_num >= " + helper.getStartOfYear() + " AND date_num <= " + helper.getEndOfMonth()
					+ " AND deleted = 0 AND recurring = 0";

			Cursor cursor = database.query("entries", allEntryColumns, where, null, null, null,
					"date_num DESC");

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Entry entry = cursorToEntry(cursor);
				entries.add(entry);
				cursor.moveToNext();
			}
			// Close the cursor
			cursor.close();

			where = "deleted = 0 and recurring = 1 and date_num <= " + helper.getEndOfMonth() + " AND end_date >= "
					+ helper.getStartOfYear();

			cursor = database.query("entries", allEntryColumns, where, null, null, null,
					"date_num DESC");

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Entry entry = cursorToEntry(cursor);

				Date d = entry.getDate();
				Date end = entry.getEndDate();

				do {
					if (helper.getStartOfYear() <= d.getTime() && helper.getEndOfMonth() >= d.getTime()) {
						Entry e = new Entry(entry);
						e.setDateInCurrentMonth(d);
						entries.add(e);
					}

					Calendar cal = Calendar.getInstance();

					cal.setTime(d);

					if (entry.getIntervalType() == Entry.MONTH) {
						cal.add(Calendar.MONTH, entry.getInterval());
					} else {
						cal.add(Calendar.WEEK_OF_YEAR, entry.getInterval());
					}

					d = cal.getTime();

				} while (!d.after(end) && d.getTime() <= helper.getEndOfMonth());

				cursor.moveToNext();
			}
			// Close the cursor
			cursor.close();
		} catch (Exception ex) {
			if (ex.getMessage() != null) {
				Log.e("TorteRia", ex.getMessage());
			}
		}

		return entries;
	}

	/**
	 * Differs from the second pass of getThisMonthsEntries by joining accounts: an entry whose
	 * account_uuid has no row in accounts is left out. Deleted accounts still match, because the
	 * join does not test a.deleted. Any exception ends the scan, and the entries gathered so far
	 * are returned.
	 */
	private ArrayList<Entry> getThisMonthRecurringEntries(DateHelper helper) {
		ArrayList<Entry> entries = new ArrayList<Entry>();

		try {

			String sql = "select " + getEntryColumnsString()
					+ " from entries e, accounts a  where a.uuid = e.account_uuid and e.end_date >= "
					+ helper.getStartOfMonth() + " and e.date_num <= " + helper.getEndOfMonth()
					+ " and e.deleted = 0 AND e.recurring = 1 order by e.date_num desc";
			Cursor cursor = database.rawQuery(sql, null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Entry entry = cursorToEntry(cursor);

				Date d = entry.getDate();
				Date end = entry.getEndDate();

				do {
					if (helper.getStartOfMonth() <= d.getTime() && helper.getEndOfMonth() >= d.getTime()) {
						Entry e = new Entry(entry);
						e.setDateInCurrentMonth(d);
						entries.add(e);
					}

					Calendar cal = Calendar.getInstance();

					cal.setTime(d);

					if (entry.getIntervalType() == Entry.MONTH) {
						cal.add(Calendar.MONTH, entry.getInterval());
					} else {
						cal.add(Calendar.WEEK_OF_YEAR, entry.getInterval());
					}

					d = cal.getTime();

				} while (!d.after(end) && d.getTime() <= helper.getEndOfMonth());

				cursor.moveToNext();
			}
			// Close the cursor
			cursor.close();
		} catch (Exception ex) {

		}

		return entries;
	}

	/**
	 * Produces "e.uuid,e.father_uuid,...", with commas only between names and in allEntryColumns
	 * order, so cursorToEntry's positional reads also fit the joined raw queries.
	 */
	String getEntryColumnsString() {
		String sql = "";
		int i = 0;
		for (String s : allEntryColumns) {
			sql += "e." + s;
			i++;
			if (i < allEntryColumns.length) {
				sql += ",";
			}
		}

		return sql;
	}

	/**
	 * Non-recurring counterpart of getThisMonthRecurringEntries: same accounts join, both month
	 * bounds inclusive, newest first.
	 */
	private ArrayList<Entry> getThisMonthSingleEntries(DateHelper helper) {
		ArrayList<Entry> entries = new ArrayList<Entry>();

		try {

			String sql = "select " + getEntryColumnsString()
					+ " from entries e, accounts a  where a.uuid = e.account_uuid and e.date_num >= "
					+ helper.getStartOfMonth() + " and e.date_num <= " + helper.getEndOfMonth()
					+ " and e.deleted = 0 AND e.recurring = 0 order by e.date_num desc";
			
			Cursor cursor = database.rawQuery(sql, null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Entry entry = cursorToEntry(cursor);
				entries.add(entry);
				cursor.moveToNext();
			}
			// Close the cursor
			cursor.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return entries;
	}

	/**
	 * criteria.searchString is pasted into the SQL directly after "and ", so it must be a complete
	 * SQL condition that may use the e and a aliases. When searchAll is false, inclusive dateStart
	 * and dateEnd bounds are appended as further conditions. An exception returns whatever was
	 * gathered so far.
	 */
	private ArrayList<Entry> searchSingleEntries(SearchCriteria criteria) {
		ArrayList<Entry> entries = new ArrayList<Entry>();

		try {
			String sql = "select " + getEntryColumnsString()
					+ " from entries e, accounts a where a.uuid = e.account_uuid and e.deleted = 0 AND e.recurring = 0 and ";
			String where = criteria.searchString;

			if (!criteria.searchAll) {
				where += " and e.date_num >= " + criteria.dateStart;
				where += " and e.date_num <= " + criteria.dateEnd;
			}

			sql += where + " order by e.date_num desc";
			Cursor cursor = database.rawQuery(sql, null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Entry entry = cursorToEntry(cursor);
				entries.add(entry);
				cursor.moveToNext();
			}
			// Close the cursor
			cursor.close();

		} catch (Exception ex) {

		}

		return entries;
	}

	/**
	 * A null criteria falls back to helper's current month; with a criteria the helper is not
	 * consulted.
	 */
	public ArrayList<Entry> searchSingleEntries(DateHelper helper, SearchCriteria criteria) {
		if (criteria != null)
			return searchSingleEntries(criteria);
		else
			return getThisMonthSingleEntries(helper);
	}

	/**
	 * Same dispatch as searchSingleEntries: a null criteria falls back to helper's current month.
	 */
	public ArrayList<Entry> searchRecurringEntries(DateHelper helper, SearchCriteria criteria) {
		if (criteria != null)
			return searchRecurringEntries(criteria);
		else
			return getThisMonthRecurringEntries(helper);
	}

	/**
	 * The SQL applies only the search condition; dates are applied during expansion. With
	 * searchAll every occurrence up to the entry's end date is added; otherwise only occurrences
	 * between dateStart and dateEnd are added, and expansion stops after dateEnd.
	 */
	private ArrayList<Entry> searchRecurringEntries(SearchCriteria criteria) {
		ArrayList<Entry> entries = new ArrayList<Entry>();

		try {

			String sql = "select " + getEntryColumnsString()
					+ " from entries e, accounts a where a.uuid = e.account_uuid and e.deleted = 0 AND e.recurring = 1 and ";
			String where = criteria.searchString;

			sql += where + " order by e.date_num desc";
			Cursor cursor = database.rawQuery(sql, null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Entry entry = cursorToEntry(cursor);

				Date d = entry.getDate();
				Date end = entry.getEndDate();

				do {
					if (criteria.searchAll || (criteria.dateStart <= d.getTime() && criteria.dateEnd >= d.getTime())) {
						Entry e = new Entry(entry);
						e.setDateInCurrentMonth(d);
						entries.add(e);
					}

					Calendar cal = Calendar.getInstance();

					cal.setTime(d);

					if (entry.getIntervalType() == Entry.MONTH) {
						cal.add(Calendar.MONTH, entry.getInterval());
					} else {
						cal.add(Calendar.WEEK_OF_YEAR, entry.getInterval());
					}

					d = cal.getTime();

				} while (!d.after(end) && (criteria.searchAll || d.getTime() <= criteria.dateEnd));

				cursor.moveToNext();
			}
			// Close the cursor
			cursor.close();

		} catch (Exception ex) {

		}

		return entries;
	}

	/**
	 * Year-to-month-end window as in getThisYearsEntries, limited to one category; in both queries
	 * the category uuid is the only "?" placeholder, so the same single bind value serves both.
	 */
	public ArrayList<Entry> getThisYearsEntriesForCategory(String categoryUuid, DateHelper helper) {
		ArrayList<Entry> entries = new ArrayList<Entry>();

		try {

			String where = "category_uuid = ? AND date_num >= " + helper.getStartOfYear()
					+ " AND date_num <= " + helper.getEndOfMonth() + " AND deleted = 0 AND recurring = 0";
			Cursor cursor = database.query("entries", allEntryColumns, where, selectionArgs(categoryUuid), null, null,
					"date_num DESC");

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Entry entry = cursorToEntry(cursor);
				entries.add(entry);
				cursor.moveToNext();
			}
			// Close the cursor
			cursor.close();

			where = "deleted = 0 and recurring = 1 and date_num <= " + helper.getEndOfMonth() + " AND end_date >= "
					+ helper.getStartOfYear() + " AND category_uuid = ?";

			cursor = database.query("entries", allEntryColumns, where, selectionArgs(categoryUuid), null, null,
					"date_num DESC");

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Entry entry = cursorToEntry(cursor);

				Date d = entry.getDate();
				Date end = entry.getEndDate();

				do {
					if (helper.getStartOfYear() <= d.getTime() && helper.getEndOfMonth() >= d.getTime()) {
						Entry e = new Entry(entry);
						e.setDateInCurrentMonth(d);
						entries.add(e);
					}

					Calendar cal = Calendar.getInstance();

					cal.setTime(d);

					if (entry.getIntervalType() == Entry.MONTH) {
						cal.add(Calendar.MONTH, entry.getInterval());
					} else {
						cal.add(Calendar.WEEK_OF_YEAR, entry.getInterval());
					}

					d = cal.getTime();

				} while (!d.after(end) && d.getTime() <= helper.getEndOfMonth());

				cursor.moveToNext();
			}
			// Close the cursor
			cursor.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return entries;
	}

	/**
	 * Month window as in getThisMonthsEntries, limited to one category bound through the single
	 * "?" placeholder of each query.
	 */
	public ArrayList<Entry> getThisMonthsEntriesForCategory(String categoryUuid, DateHelper helper) {
		ArrayList<Entry> entries = new ArrayList<Entry>();

		try {

			String where = "category_uuid = ? AND date_num >= " + helper.getStartOfMonth()
					+ " AND date_num <= " + helper.getEndOfMonth() + " AND deleted = 0 AND recurring = 0";
			Cursor cursor = database.query("entries", allEntryColumns, where, selectionArgs(categoryUuid), null, null,
					"date_num DESC");

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Entry entry = cursorToEntry(cursor);
				entries.add(entry);
				cursor.moveToNext();
			}
			// Close the cursor
			cursor.close();

			where = "deleted = 0 and recurring = 1 and date_num <= " + helper.getEndOfMonth() + " AND end_date >= "
					+ helper.getStartOfMonth() + " AND category_uuid = ?";

			cursor = database.query("entries", allEntryColumns, where, selectionArgs(categoryUuid), null, null,
					"date_num DESC");

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Entry entry = cursorToEntry(cursor);

				Date d = entry.getDate();
				Date end = entry.getEndDate();

				do {
					if (helper.getStartOfMonth() <= d.getTime() && helper.getEndOfMonth() >= d.getTime()) {
						Entry e = new Entry(entry);
						e.setDateInCurrentMonth(d);
						entries.add(e);
					}

					Calendar cal = Calendar.getInstance();

					cal.setTime(d);

					if (entry.getIntervalType() == Entry.MONTH) {
						cal.add(Calendar.MONTH, entry.getInterval());
					} else {
						cal.add(Calendar.WEEK_OF_YEAR, entry.getInterval());
					}

					d = cal.getTime();

				} while (!d.after(end) && d.getTime() <= helper.getEndOfMonth());

				cursor.moveToNext();
			}
			// Close the cursor
			cursor.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return entries;
	}

	/**
	 * Returns one row per distinct non-deleted entry name (smallest rowid as _id) united with one
	 * row per non-deleted account name (rowid plus 10000000 as _id), sorted by name. Both bind
	 * values are name followed by "%" and compared through lower(), so "ca" matches "Car" and
	 * "cash"; any "%" or "_" typed in name also act as LIKE wildcards. The _id column is the one
	 * Android's CursorAdapter requires. The caller owns the returned cursor and must close it;
	 * null is returned on failure.
	 */
	public Cursor getThisMonthsEntryNames(DateHelper helper, String name) {

		try {

			String s = " select * from (";
			s += "select min(rowid) _id, name from entries where deleted = 0 AND lower (name) like lower(?)"
					+ "  group by name order by name) union ";
			s += "select * from (select rowid+10000000 _id, name from accounts where deleted = 0 AND lower (name) like lower(?)"
					+ " group by name order by name) order by name";

			String pattern = name + "%";
			Cursor cursor = database.rawQuery(s, new String[] { pattern, pattern });

			return cursor;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Adds the raw values of the year's entries and recurring occurrences for the category, with
	 * no sign applied for expense or income.
	 */
	public double getYearSumForCategory(String categoryUuid, DateHelper helper) {
		ArrayList<Entry> entries = getThisYearsEntriesForCategory(categoryUuid, helper);

		double result = 0.0;

		for (Entry e : entries) {
			result += e.getValue();
		}

		return result;
	}

	/**
	 * Same summing over the month's entries and recurring occurrences of the category.
	 */
	public double getSumForCategory(String categoryUuid, DateHelper helper) {
		ArrayList<Entry> entries = getThisMonthsEntriesForCategory(categoryUuid, helper);

		double result = 0.0;

		for (Entry e : entries) {
			result += e.getValue();
		}

		return result;
	}

	/**
	 * Like getSumForCategory, but skips occurrences dated after the last minute of
	 * helper.getTodayInCurrentMonth(). The cutoff is capped at the month end, so a day beyond the
	 * month still counts the whole month.
	 */
	public double getSumForCategoryUntilToday(String categoryUuid, DateHelper helper) {
		ArrayList<Entry> entries = getThisMonthsEntriesForCategory(categoryUuid, helper);
		double result = 0.0;

		Date today = DateHelper.setToLastMinute(helper.getTodayInCurrentMonth());

		long dateLong = today.getTime();

		dateLong = Math.min(dateLong, helper.getEndOfMonth());

		for (Entry e : entries) {
			if (e.getDateInCurrentMonth().getTime() <= dateLong)
				result += e.getValue();
		}

		return result;
	}

	/**
	 * Reads columns by position in allEntryColumns order, for both the plain queries and the
	 * "e."-prefixed joined ones. Any exception while reading a column is printed and null is
	 * returned instead of an entry.
	 */
	private Entry cursorToEntry(Cursor cursor) {
		try {
			Entry entry = new Entry();
			entry.setUuid(cursor.getString(0));
			entry.setFatherUuid(cursor.getString(1));
			entry.setCategoryUuid(cursor.getString(2));
			entry.setName(cursor.getString(3));
			Date date = new Date();
			date.setTime(cursor.getLong(4));
			entry.setDate(date);
			entry.setValue(cursor.getDouble(5));
			entry.setDeleted(cursor.getLong(6) != 0);
			Date changed = new Date();
			changed.setTime(cursor.getLong(7));
			entry.setChanged(changed);

			entry.setAccountUuid(cursor.getString(8));
			entry.setPersonUuid(cursor.getString(9));

			entry.setRecurring(cursor.getLong(10) != 0);
			Date endDate = new Date();
			endDate.setTime(cursor.getLong(11));
			entry.setEndDate(endDate);
			entry.setInterval(cursor.getInt(12));

			entry.setIntervalType(cursor.getInt(13));

			entry.setNote(cursor.getString(14));
			
			entry.setIsTransfer(cursor.getInt(15));			entry.setAccountUuid2(cursor.getString(16));

			return entry;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns distinct names, sorted, of non-deleted entries whose date or end_date lies after the
	 * first day of the month three months before the DateHelper's current month. Non-recurring
	 * entries store end_date 0, so for them only date_num decides.
	 */
	public ArrayList<String> getSuggestedEntriesNames(Context context) {
		ArrayList<String> result = new ArrayList<String>();

		try {
			DateHelper helper = new DateHelper(context);
			helper.addMonth(-3);
			long ts = helper.getFirstOfCurrentMonth().getTime();
			String columns[] = { "name" };

			String where = "DELETED = 0 and (date_num > " + ts + " or end_date > " + ts + ")";

			Cursor cursor = database.query(true, "entries", columns, where, null, null, null,
					"name", null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String s = cursor.getString(0);
				result.add(s);
				cursor.moveToNext();
			}

			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Last-writer-wins merge: an unknown uuid is inserted, and a known one is overwritten only
	 * when the incoming changed time is strictly newer, keeping that time through
	 * updateCategory(category, true). Equal times keep the stored row. A newly inserted row is
	 * stamped by createCategory with the local time, not the imported one.
	 */
	public Category upsertCategory(final Category category) {
		Cursor cursor = database.query("categories", allCategoryColumns, "uuid = ?", selectionArgs(category.getUuid()),
				null, null, null);

		cursor.moveToFirst();
		if (cursor.isAfterLast()) {
			cursor.close();
			return createCategory(category);
		} else {
			Category c = cursorToCategory(cursor);
			cursor.close();
			if (c.getChanged().getTime() < category.getChanged().getTime()) {
				updateCategory(category, true);
			}
		}

		return category;
	}

	/**
	 * Overwrites an existing row whatever its changed time, still storing the incoming changed
	 * time.
	 */
	public Category upsertCategoryAlways(final Category category) {
		Cursor cursor = database.query("categories", allCategoryColumns, "uuid = ?", selectionArgs(category.getUuid()),
				null, null, null);

		cursor.moveToFirst();
		if (cursor.isAfterLast()) {
			cursor.close();
			return createCategory(category);
		} else {
			cursor.close();
			updateCategory(category, true);
		}

		return category;
	}

	/**
	 * Keeps the minimum of the current time and every date passed since the last reset. The first
	 * call seeds it with now, so a future date never moves it forward: with now in June, passing
	 * April and then May leaves April.
	 */
	public void setStartDateForAutoBalance(final Date date) {
		if (mStartDateForAutoBalance == null)
			mStartDateForAutoBalance = new Date();

		if (mStartDateForAutoBalance.getTime() > date.getTime())
			mStartDateForAutoBalance = date;

	}

	/**
	 * Same merge rule as upsertCategory; every insert and every accepted update also lowers the
	 * auto-balance start date to the entry's date, while a rejected older copy leaves it
	 * unchanged.
	 */
	public Entry upsertEntry(final Entry entry) {
		Cursor cursor = database.query("entries", allEntryColumns, "uuid= ?", selectionArgs(entry.getUuid()), null,
				null, null);

		cursor.moveToFirst();
		if (cursor.isAfterLast()) {
			cursor.close();
			setStartDateForAutoBalance(entry.getDate());
			return createEntry(entry);
		} else {
			Entry e = cursorToEntry(cursor);
			cursor.close();
			if (e.getChanged().getTime() < entry.getChanged().getTime()) {
				setStartDateForAutoBalance(entry.getDate());
				updateEntry(entry, true);
			}
		}

		return entry;
	}

	/**
	 * Inserts or overwrites unconditionally and lowers the auto-balance start date in both cases.
	 */
	public Entry upsertEntryAlways(final Entry entry) {
		Cursor cursor = database.query("entries", allEntryColumns, "uuid= ?", selectionArgs(entry.getUuid()), null,
				null, null);

		cursor.moveToFirst();
		if (cursor.isAfterLast()) {
			cursor.close();
			setStartDateForAutoBalance(entry.getDate());
			return createEntry(entry);
		} else {
			cursor.close();
			setStartDateForAutoBalance(entry.getDate());
			updateEntry(entry, true);
		}

		return entry;
	}

	/**
	 * Same last-writer-wins rule as upsertCategory, applied to the persons table.
	 */
	public void upsertPerson(final PersonItem person) {
		Cursor cursor = database.query("persons", allPersonColumns, "uuid = ?", selectionArgs(person.getUuid()), null,
				null, null);

		cursor.moveToFirst();
		if (cursor.isAfterLast()) {
			cursor.close();
			createPerson(person);
		} else {
			PersonItem e = cursorToPerson(cursor);
			cursor.close();
			if (e.getChanged().getTime() < person.getChanged().getTime()) {
				updatePerson(person, true);
			}
		}
	}

	/**
	 * Inserts or overwrites the person whatever the stored changed time is.
	 */
	public void upsertPersonAlways(final PersonItem person) {
		Cursor cursor = database.query("persons", allPersonColumns, "uuid = ?", selectionArgs(person.getUuid()), null,
				null, null);

		cursor.moveToFirst();
		if (cursor.isAfterLast()) {
			cursor.close();
			createPerson(person);
		} else {
			cursor.close();
			updatePerson(person, true);
		}
	}

	/**
	 * Same last-writer-wins rule as upsertCategory, applied to the accounts table.
	 */
	public void upsertAccount(final Account account) {
		Cursor cursor = database.query("accounts", allAccountColumns, "uuid = ?", selectionArgs(account.getUuid()), null,
				null, null);

		cursor.moveToFirst();
		if (cursor.isAfterLast()) {
			cursor.close();
			createAccount(account);
		} else {
			Account e = cursorToAccount(cursor);
			cursor.close();
			if (e.getChanged().getTime() < account.getChanged().getTime()) {
				updateAccount(account, true);
			}
		}
	}

	/**
	 * Inserts or overwrites the account whatever the stored changed time is.
	 */
	public void upsertAccountAlways(final Account account) {
		Cursor cursor = database.query("accounts", allAccountColumns, "uuid = ?", selectionArgs(account.getUuid()), null,
				null, null);

		cursor.moveToFirst();
		if (cursor.isAfterLast()) {
			cursor.close();
			createAccount(account);
		} else {
			cursor.close();
			updateAccount(account, true);
		}
	}

	/**
	 * Finds the row whatever its deleted flag; returns null when the uuid is unknown or the query
	 * throws.
	 */
	public Entry getEntry(String uuid) {

		try {

			Cursor cursor = database.query("entries", allEntryColumns, "uuid = ?", selectionArgs(uuid), null, null,
					null);

			cursor.moveToFirst();
			if (cursor.isAfterLast()) {
				cursor.close();
				return null;
			}

			Entry entry = cursorToEntry(cursor);
			cursor.close();
			return entry;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Largest date_num among non-deleted entries sharing this entry's father_uuid. An aggregate
	 * yields one row even with no matches, holding SQL NULL in that case rather than an empty
	 * cursor.
	 */
	public long getLastDateOfRow(Entry entry) {
		try {

			String[] max = { "MAX(DATE_NUM)" };
			String where = "father_uuid = ? AND deleted = 0";
			Cursor cursor = database.query("entries", max, where, selectionArgs(entry.getFatherUuid()), null, null,
					null);

			cursor.moveToFirst();
			if (cursor.isAfterLast()) {
				cursor.close();
				return 0;
			}

			Long last = cursor.getLong(0);
			cursor.close();
			return last;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return 0;
	}

	/**
	 * Smallest date_num in the same series that lies strictly after this entry's own date,
	 * counting only non-deleted rows; the entry's date is built into the SQL while father_uuid is
	 * bound.
	 */
	public long getNextDateOfRow(Entry entry) {

		try {

			String[] min = { "MIN(DATE_NUM)" };
			String where = "father_uuid = ? AND date_num > " + entry.getDate().getTime()
					+ " AND deleted = 0";
			Cursor cursor = database.query("entries", min, where, selectionArgs(entry.getFatherUuid()), null, null,
					null);

			cursor.moveToFirst();
			if (cursor.isAfterLast()) {
				cursor.close();
				return 0;
			}

			Long last = cursor.getLong(0);
			cursor.close();
			return last;

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return 0;
	}

	/**
	 * Hard-deletes the contents of every table in turn without a transaction, so a failure partway
	 * leaves the tables handled before it already empty.
	 */
	public void deleteEverything() {
		try {
			database.delete("entry_names", null, null);
			database.delete("entries", null, null);
			database.delete("categories", null, null);
			database.delete("persons", null, null);
			database.delete("accounts", null, null);
			database.delete("start_balance", null, null);
			database.delete("month_budget", null, null);
			database.delete("month_start", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears only the entry_names table; entries and their names are untouched.
	 */
	public void deleteSuggestedEntries() {
		try {
			database.delete("entry_names", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A uuid generated here goes only into the inserted row; the returned account keeps its own
	 * uuid field. changed is stamped with now.
	 */
	public Account createAccount(final Account account) {
		try {
			ContentValues values = new ContentValues();

			String s = account.getUuid();
			if (s == null) {
				s = UUID.randomUUID().toString();
			}

			values.put("uuid", s);
			values.put("name", account.getName());
			values.put("deleted", account.isDeleted());
			Date date = new Date();
			values.put("changed", date.getTime());

			insert("accounts", null, values);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return account;
	}

	/**
	 * Writes name, deleted and changed for the row with the account's uuid; setChanged picks the
	 * object's changed time over now, as in updateCategory.
	 */
	public void updateAccount(final Account account, boolean setChanged) {
		try {
			ContentValues values = new ContentValues();

			values.put("name", account.getName());
			values.put("deleted", account.isDeleted());

			if (setChanged) {
				Date date = account.getChanged();
				values.put("changed", date.getTime());
			} else {
				Date date = new Date();
				values.put("changed", date.getTime());
			}

			update("accounts", values, "uuid = ?", selectionArgs(account.getUuid()));

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Moves the account's entries to account_uuid "0" before marking the account deleted.
	 * initAccounts creates the default accounts with uuids "0" to "3", the first named from
	 * R.string.no_account, so the moved entries land on that account.
	 */
	public void deleteAccount(final Account account) {
		try {

			ContentValues values = new ContentValues();
			values.put("account_uuid", "0");
			values.put("changed", new Date().getTime());

			update("entries", values,
					"account_uuid = ?", selectionArgs(account.getUuid()));

			ContentValues values1 = new ContentValues();

			values1.put("deleted", 1);
			Date date = new Date();
			values1.put("changed", date.getTime());

			update("accounts", values1, "uuid = ?", selectionArgs(account.getUuid()));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Same rules as createAccount: a generated uuid is written only to the row, and changed is
	 * now.
	 */
	public PersonItem createPerson(final PersonItem person) {
		try {
			ContentValues values = new ContentValues();

			String s = person.getUuid();
			if (s == null) {
				s = UUID.randomUUID().toString();
			}

			values.put("uuid", s);
			values.put("name", person.getName());
			values.put("deleted", person.isDeleted());
			Date date = new Date();
			values.put("changed", date.getTime());

			insert("persons", null, values);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return person;
	}

	/**
	 * Writes name, deleted and changed for the row with the person's uuid; setChanged picks the
	 * object's changed time over now.
	 */
	public void updatePerson(final PersonItem person, boolean setChanged) {
		try {
			ContentValues values = new ContentValues();

			values.put("name", person.getName());
			values.put("deleted", person.isDeleted());

			if (setChanged) {
				Date date = person.getChanged();
				values.put("changed", date.getTime());
			} else {
				Date date = new Date();
				values.put("changed", date.getTime());
			}

			update("persons", values, "uuid = ?", selectionArgs(person.getUuid()));

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Moves the person's entries to person_uuid "0", the uuid initPersons gives the no_person
	 * default, then marks the person deleted.
	 */
	public void deletePerson(final PersonItem person) {
		try {

			ContentValues values = new ContentValues();
			values.put("person_uuid", "0");
			values.put("changed", new Date().getTime());

			update("entries", values,
					"person_uuid = ?", selectionArgs(person.getUuid()));

			ContentValues values1 = new ContentValues();

			values1.put("deleted", 1);
			Date date = new Date();
			values1.put("changed", date.getTime());

			update("persons", values1, "uuid = ?", selectionArgs(person.getUuid()));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Non-deleted accounts ordered by name; updateFutureBalancesInternal indexes its balance
	 * arrays by this order.
	 */
	public ArrayList<Account> getAllAccounts() {
		ArrayList<Account> accounts = new ArrayList<Account>();

		try {
			Cursor cursor = database.query("accounts", allAccountColumns, "deleted = 0", null, null, null, "name");

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Account account = cursorToAccount(cursor);
				accounts.add(account);
				cursor.moveToNext();
			}
			// Close the cursor
			cursor.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return accounts;
	}

	/**
	 * Keyed by uuid; should two rows share a uuid, the one later in name order wins.
	 */
	public HashMap<String, Account> getInternalAccountMap() {
		HashMap<String, Account> result = new HashMap<String, Account>();
		for (Account account : getAllAccounts()) {
			result.put(account.getUuid(), account);
		}

		return result;
	}

	public HashMap<String, PersonItem> getInternalPersonMap() {
		HashMap<String, PersonItem> result = new HashMap<String, PersonItem>();
		for (PersonItem person : getAllPersons()) {
			result.put(person.getUuid(), person);
		}

		return result;
	}

	/**
	 * Non-deleted persons ordered by name.
	 */
	public ArrayList<PersonItem> getAllPersons() {
		ArrayList<PersonItem> persons = new ArrayList<PersonItem>();

		try {
			Cursor cursor = database.query("persons", allPersonColumns, "deleted = 0", null, null, null, "name");

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				PersonItem person = cursorToPerson(cursor);
				persons.add(person);
				cursor.moveToNext();
			}
			// Close the cursor
			cursor.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return persons;
	}

	/**
	 * Reads columns by position in allAccountColumns order.
	 */
	private Account cursorToAccount(Cursor cursor) {
		Account account = new Account();
		account.setUuid(cursor.getString(0));
		account.setName(cursor.getString(1));
		account.setDeleted(cursor.getLong(2) != 0);

		Date date = new Date();
		date.setTime(cursor.getLong(3));
		account.setChanged(date);

		return account;
	}

	/**
	 * Reads columns by position in allPersonColumns order.
	 */
	private PersonItem cursorToPerson(Cursor cursor) {
		PersonItem person = new PersonItem();
		person.setUuid(cursor.getString(0));
		person.setName(cursor.getString(1));
		person.setDeleted(cursor.getLong(2) != 0);

		Date date = new Date();
		date.setTime(cursor.getLong(3));
		person.setChanged(date);

		return person;
	}

	/**
	 * Returns at once when any non-deleted category exists; otherwise it asks the user through
	 * MsgBox. Both callbacks cast context to MainActivity, so this must be called with that
	 * activity.
	 */
	public void initCategories(final Context context) {

		DateHelper helper = new DateHelper(context);
		
		if (getAllCategories(helper.getFirstOfMonthWithoutOffset()).size() > 0)
			return;

		MsgBox.ask(context, context.getString(R.string.default_cats), context.getString(android.R.string.ok),
				context.getString(android.R.string.cancel), new Runnable() {

					@Override
					public void run() {
						try {
							// Each default category uses its localized name as its uuid, so the
							// key depends on the device language at the time of creation.
							String s = context.getResources().getString(R.string.groceries);
							Category c = new Category(s, 1L, 300.0, -6543440L, 1L);
							c.setUuid(s);
							createCategory(c);

							s = context.getResources().getString(R.string.leisure_time);
							c = new Category(s, 1L, 300.0, -16121L, 2L);
							c.setUuid(s);
							createCategory(c);

							s = context.getResources().getString(R.string.clothing);
							c = new Category(s, 1L, 200.0, -14575885L, 3L);
							c.setUuid(s);
							createCategory(c);

							s = context.getResources().getString(R.string.car);
							c = new Category(s, 1L, 200.0, -11751600L, 4L);
							c.setUuid(s);
							createCategory(c);

							s = context.getResources().getString(R.string.habitation);
							c = new Category(s, 1L, 500.0, -1499549L, 5L);
							c.setUuid(s);
							createCategory(c);

							s = context.getResources().getString(R.string.other_spendings);
							c = new Category(s, 1L, 200.0, -26624L, 6L);
							c.setUuid(s);
							createCategory(c);

							s = context.getResources().getString(R.string.salary);
							c = new Category(s, 0L, 0.0, -12627531L, 7L);
							c.setUuid(s);
							createCategory(c);

							s = context.getResources().getString(R.string.other_earnings);
							c = new Category(s, 0L, 0.0, -16121L, 8L);
							c.setUuid(s);
							createCategory(c);

							// After the eight inserts it flags the account as modified through
							// Util and restarts the activity so the new categories are shown.
							Util.getInstance().setAccountModified(true, context);

							MainActivity ma = (MainActivity) context;
							ma.restart();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				}, new Runnable() {

					@Override
					public void run() {
						// Declining creates no categories; it only enables showing fragments and
						// restarts.
						MainActivity ma = (MainActivity) context;
						MainActivity.setShowFragments(true);
						ma.restart();
					}
				});
	}

	/**
	 * Seeds four accounts with uuids "0" to "3" only when no non-deleted account exists;
	 * soft-deleted accounts do not count toward that check.
	 */
	public void initAccounts(Context context) {
		try {

			ArrayList<Account> list = getAllAccounts();
			int[] nameRess = { R.string.no_account, R.string.cash, R.string.giro, R.string.credit_card };
			if (list.isEmpty()) {
				for (int i = 0; i < nameRess.length; i++) {
					createAccount(new Account(Integer.toString(i), context.getResources().getString(nameRess[i])));
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * When no non-deleted person exists it creates the no_person entry with uuid "0", then one
	 * person per name from Util.getUsernames, each using that name as its uuid.
	 */
	public void initPersons(Context context) {
		try {

			ArrayList<PersonItem> list = getAllPersons();
			int[] nameRess = { R.string.no_person };
			if (list.isEmpty()) {
				for (int i = 0; i < nameRess.length; i++) {
					createPerson(new PersonItem(Integer.toString(i), context.getResources().getString(nameRess[i])));
				}

				ArrayList<String> usernames = Util.getUsernames(context);
				for (int i = 0; i < usernames.size(); i++) {
					createPerson(new PersonItem(usernames.get(i), usernames.get(i)));
				}

			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Physically removes soft-deleted rows from the entries, categories, accounts and persons
	 * tables; start_balance, month_budget and month_start are not touched.
	 */
	public void removeDeleted() {

		try {
			database.delete("entries", "deleted = 1", null);
			database.delete("categories", "deleted = 1", null);
			database.delete("accounts", "deleted = 1", null);
			database.delete("persons", "deleted = 1", null);

		} catch (Exception ex) {
			if (ex.getMessage() != null) {
				Log.e("TorteRia", ex.getMessage());
			}
		}
	}

	/**
	 * Empties month_budget entirely once it holds more than 1000 rows; expense categories then
	 * fall back to the budget stored in the categories table.
	 */
	public void cleanupMonthBudget() {
		long count = getCount("month_budget");
		if (count > 1000) {
			database.delete("month_budget", null, null);
		}
	}

	/**
	 * table is concatenated into the SQL, so it must be a literal table name; any error yields 0.
	 */
	public int getCount(String table) {

		try {
			Cursor c = database.rawQuery("select count(*) from " + table, null);
			c.moveToFirst();
			int result = c.getInt(0);
			c.close();
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * where is pasted in as raw SQL after "where"; any error is logged and yields 0.
	 */
	public int getCountWhere(String table, String where) {

		try {
			Cursor c = database.rawQuery("select count(*) from " + table + " where " + where, null);
			c.moveToFirst();
			int result = c.getInt(0);
			c.close();
			return result;
		} catch (Exception ex) {
			if (ex.getMessage() != null) {
				Log.e("TorteRia", ex.getMessage());
			}
		}

		return 0;
	}

	/**
	 * Needs a deleted column in the given table; a query error yields 0.
	 */
	public int getDeletedCount(String table) {

		try {
			Cursor c = database.rawQuery("select count(*) from " + table + " where deleted = 1", null);
			c.moveToFirst();
			int result = c.getInt(0);
			c.close();
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * Stream layout: an int version, then categories, entries, accounts and persons, each as an
	 * int count followed by that many records; version 1 and up adds start balances, 2 adds month
	 * budgets, 3 adds month starts, in that order. Sections are read strictly one after another,
	 * and an exception inside a section is printed while the next section continues from wherever
	 * the stream stopped. Rows are merged by changed time.
	 */
	public void readFile(InputStream input) {
		ObjectInputStream ois;
		try {
			ois = new ObjectInputStream(input);
			int version = ois.readInt();

			readCategoriesFromFile(ois);
			readEntriesFromFile(ois);
			readAccountsFromFile(ois);
			readPersonsFromFile(ois);

			if (version > 0)
				readStartBalanceFromFile(ois);

			if (version > 1)
				readMonthBudgetsFromFile(ois);

			if (version > 2)
				readMonthStartsFromFile(ois);

		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same layout as readFile, but rows overwrite existing ones through the Always upserts; start
	 * balances still go through the time-comparing upsertStartBalance.
	 */
	public void readFileAlways(InputStream input) {
		ObjectInputStream ois;
		try {
			ois = new ObjectInputStream(input);

			int version = ois.readInt();

			readCategoriesFromFileAlways(ois);
			readEntriesFromFileAlways(ois);
			readAccountsFromFileAlways(ois);
			readPersonsFromFileAlways(ois);

			if (version > 0)
				readStartBalanceFromFile(ois);

			if (version > 1)
				readMonthBudgetsFromFileAlways(ois);

			if (version > 2)
				readMonthStartsFromFileAlways(ois);

		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads exactly count records, merging each as soon as it is read, so the stream is positioned
	 * at the next section's count afterwards.
	 */
	private void readEntriesFromFile(ObjectInputStream is) {
		try {
			int count = is.readInt();
			for (int i = 0; i < count; i++) {
				Entry e = new Entry();
				e.readObject(is);
				upsertEntry(e);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same count-then-records pattern, merging each category by changed time.
	 */
	private void readCategoriesFromFile(ObjectInputStream is) {
		try {
			int count = is.readInt();
			for (int i = 0; i < count; i++) {
				Category e = new Category();
				e.readObject(is);
				upsertCategory(e);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same count-then-records pattern, merging each account by changed time.
	 */
	private void readAccountsFromFile(ObjectInputStream is) {
		try {
			int count = is.readInt();
			for (int i = 0; i < count; i++) {
				Account e = new Account();
				e.readObject(is);
				upsertAccount(e);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same count-then-records pattern, merging each person by changed time.
	 */
	private void readPersonsFromFile(ObjectInputStream is) {
		try {
			int count = is.readInt();
			for (int i = 0; i < count; i++) {
				PersonItem e = new PersonItem();
				e.readObject(is);
				upsertPerson(e);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same count-then-records pattern, overwriting each entry whatever its changed time.
	 */
	private void readEntriesFromFileAlways(ObjectInputStream is) {
		try {
			int count = is.readInt();
			for (int i = 0; i < count; i++) {
				Entry e = new Entry();
				e.readObject(is);
				upsertEntryAlways(e);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same count-then-records pattern, overwriting each category whatever its changed time.
	 */
	private void readCategoriesFromFileAlways(ObjectInputStream is) {
		try {
			int count = is.readInt();
			for (int i = 0; i < count; i++) {
				Category e = new Category();
				e.readObject(is);
				upsertCategoryAlways(e);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same count-then-records pattern, overwriting each account whatever its changed time.
	 */
	private void readAccountsFromFileAlways(ObjectInputStream is) {
		try {
			int count = is.readInt();
			for (int i = 0; i < count; i++) {
				Account e = new Account();
				e.readObject(is);
				upsertAccountAlways(e);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Used by both import paths; each start balance is merged by changed time.
	 */
	private void readStartBalanceFromFile(ObjectInputStream is) {
		try {
			int count = is.readInt();
			for (int i = 0; i < count; i++) {
				StartBalance e = new StartBalance();
				e.readObject(is);
				upsertStartBalance(e);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same count-then-records pattern, overwriting each person whatever its changed time.
	 */
	private void readPersonsFromFileAlways(ObjectInputStream is) {
		try {
			int count = is.readInt();
			for (int i = 0; i < count; i++) {
				PersonItem e = new PersonItem();
				e.readObject(is);
				upsertPersonAlways(e);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void readMonthBudgetsFromFile(ObjectInputStream is) {
		try {
			int count = is.readInt();
			// With more than 1000 incoming budgets none of them is stored, and the local table is
			// emptied only if it too holds more than 1000 rows.
			if (count > 1000) {
				cleanupMonthBudget();
				// The records are still read, so the month starts after them are read from their place.
				for (int i = 0; i < count; i++)
					new MonthBudget().readObject(is);
				return;
			} else {
				for (int i = 0; i < count; i++) {
					MonthBudget e = new MonthBudget();
					e.readObject(is);
					upsertMonthBudget(e);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same count-then-records pattern, merging each month start by changed time.
	 */
	private void readMonthStartsFromFile(ObjectInputStream is) {
		try {
			int count = is.readInt();
			for (int i = 0; i < count; i++) {
				MonthStart e = new MonthStart();
				e.readObject(is);
				upsertMonthStart(e);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike readMonthBudgetsFromFile it has no size limit and overwrites every budget it reads.
	 */
	private void readMonthBudgetsFromFileAlways(ObjectInputStream is) {
		try {
			int count = is.readInt();
			for (int i = 0; i < count; i++) {
				MonthBudget e = new MonthBudget();
				e.readObject(is);
				upsertMonthBudgetAlways(e);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same count-then-records pattern, overwriting each month start whatever its changed time.
	 */
	private void readMonthStartsFromFileAlways(ObjectInputStream is) {
		try {
			int count = is.readInt();
			for (int i = 0; i < count; i++) {
				MonthStart e = new MonthStart();
				e.readObject(is);
				upsertMonthStartAlways(e);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes version 3 and the seven sections in the order readFile expects. Both the object
	 * stream and output are closed afterwards, so the caller's stream cannot be written again.
	 */
	public void writeToFileOutputStream(Context context, FileOutputStream output) {

		DateHelper helper = new DateHelper(context);

		try {
			ObjectOutputStream os = new ObjectOutputStream(output);
			os.writeInt(3);
			writeCategoriesToFile(os);
			writeEntriesToFile(os, helper);
			writeAccountsToFile(os);
			writePersonsToFile(os);
			writeStartBalanceToFile(os);
			writeMonthBudgetsToFile(os);
			writeMonthStartsToFile(os);
			os.flush();
			os.close();
			output.flush();
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With setPath the name is placed under the app's files directory. The resolved path is
	 * returned even when writing throws, in which case the file may be partial.
	 */
	public String writeFile(String filename, Context context, DateHelper helper, boolean setPath) {

		if (setPath)
			filename = context.getFilesDir().getPath() + "/" + filename;
		try (ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(filename))) {
			os.writeInt(3);
			writeCategoriesToFile(os);
			writeEntriesToFile(os, helper);
			writeAccountsToFile(os);
			writePersonsToFile(os);
			writeStartBalanceToFile(os);
			writeMonthBudgetsToFile(os);
			writeMonthStartsToFile(os);
			os.flush();
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return filename;
	}

	/**
	 * The count written first comes from a separate count(*) taken before the rows are read and
	 * includes deleted rows; readers rely on it matching the number of records that follow.
	 */
	public void writeCategoriesToFile(ObjectOutputStream os) {
		try {
			int total = getCount("categories");
			os.writeInt(total);
			Cursor cursor = database.query("categories", allCategoryColumns, null, null, null, null, null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Category category = cursorToCategory(cursor);
				category.writeObject(os);
				cursor.moveToNext();
			}
			// Close the cursor
			cursor.close();

		} catch (Exception ex) {
			if (ex.getMessage() != null) {
				Log.e("TorteRia", ex.getMessage());
			}
		}
	}

	public void writeEntriesToFile(ObjectOutputStream os, DateHelper helper) {
		try {
			int total = getCount("entries");
			os.writeInt(total);
			Cursor cursor = database.query("entries", allEntryColumns, null, null, null, null, null);

			cursor.moveToFirst();
			int count = 0;
			while (!cursor.isAfterLast()) {
				Entry entry = cursorToEntry(cursor);
				entry.writeObject(os);
				cursor.moveToNext();
				count++;
				// Every 100 records os.reset() clears the stream's table of already written
				// objects, so it does not hold every exported entry in memory; ObjectInputStream
				// handles the reset marker on its own.
				if (count % 100 == 0) {
					os.reset();
				}
			}
			// Close the cursor
			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Exports every account row, deleted ones included, after its count(*).
	 */
	public void writeAccountsToFile(ObjectOutputStream os) {
		try {
			int total = getCount("accounts");
			os.writeInt(total);
			Cursor cursor = database.query("accounts", allAccountColumns, null, null, null, null, null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Account account = cursorToAccount(cursor);
				account.writeObject(os);
				cursor.moveToNext();
			}
			// Close the cursor
			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Exports every person row, deleted ones included, after its count(*).
	 */
	public void writePersonsToFile(ObjectOutputStream os) {
		try {
			int total = getCount("persons");
			os.writeInt(total);
			Cursor cursor = database.query("persons", allPersonColumns, null, null, null, null, null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				PersonItem person = cursorToPerson(cursor);
				person.writeObject(os);
				cursor.moveToNext();
			}
			// Close the cursor
			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Exports every start balance after its count(*).
	 */
	public void writeStartBalanceToFile(ObjectOutputStream os) {
		try {
			int total = getCount("start_balance");
			os.writeInt(total);
			Cursor cursor = database.query("start_balance", allStartBalanceColumns, null, null, null, null,
					null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				StartBalance sb = cursorToStartBalance(cursor);
				sb.writeObject(os);
				cursor.moveToNext();
			}
			// Close the cursor
			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Exports every month budget after its count(*); readFile drops the whole section on import
	 * when that count exceeds 1000.
	 */
	public void writeMonthBudgetsToFile(ObjectOutputStream os) {
		try {
			int total = getCount("month_budget");
			os.writeInt(total);
			Cursor cursor = database.query("month_budget", allMonthBudgetColumns, null, null, null, null,
					null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				MonthBudget monthBudget = cursorToMonthBudget(cursor);
				monthBudget.writeObject(os);
				cursor.moveToNext();
			}
			// Close the cursor
			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Exports every month start after its count(*).
	 */
	public void writeMonthStartsToFile(ObjectOutputStream os) {
		try {
			int total = getCount("month_start");
			os.writeInt(total);
			Cursor cursor = database.query("month_start", allMonthStartColumns, null, null, null, null, null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				MonthStart monthStart = cursorToMonthStart(cursor);
				monthStart.writeObject(os);
				cursor.moveToNext();
			}
			// Close the cursor
			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * One line per table with its total and deleted row counts, lines separated by CR LF.
	 */
	public String createDebugString() {
		String result = new String();
		result += "Categories: " + getCount("categories");
		result += " - Del: " + getDeletedCount("categories") + "\r\n";
		result += "Entries: " + getCount("entries");
		result += " - Del: " + getDeletedCount("entries") + "\r\n";
		result += "Accounts: " + getCount("accounts");
		result += " - Del: " + getDeletedCount("accounts") + "\r\n";
		result += "Persons: " + getCount("persons");
		result += " - Del: " + getDeletedCount("persons") + "\r\n";
		result += "Budgets: " + getCount("month_budget");
		result += " - Del: " + getDeletedCount("month_budget") + "\r\n";
		result += "Start balances: " + getCount("month_start");
		result += " - Del: " + getDeletedCount("month_start") + "\r\n";

		return result;
	}

	/**
	 * Converts the old layout, where each occurrence of a recurring entry was its own row with a
	 * shared father_uuid, into one head row per series carrying recurring, end_date and interval.
	 * Everything runs in one transaction; any Throwable skips setTransactionSuccessful, so
	 * endTransaction rolls all steps back.
	 */
	public void doMigration(MainActivity context) {

		try {
			database.beginTransaction();

			String logPrefix = context.getString(R.string.database_update_step);
			context.showProgress(logPrefix + "1 - 7");

			database.execSQL("alter table entries add recurring int not null default 0");

			database.execSQL("alter table entries add end_date int not null default 0");

			database.execSQL("alter table entries add interval int not null default 0");

			// Any row with a non-empty father_uuid belonged to a series and is marked recurring;
			// soft-deleted rows are then dropped for good.
			database.execSQL("update entries set recurring = 1 where length(father_uuid) <> 0");

			database.execSQL("delete from entries where deleted = 1");

			// temp_e holds one row per occurrence of each series, with keep and order_num added as
			// work columns; the series head, whose uuid equals its father_uuid, is marked keep at
			// once.
			database.execSQL("create table temp_e as select uuid, father_uuid, date_num  from entries"
					+ " where recurring = 1 order by date_num desc");

			database.execSQL("alter table temp_e add keep int not null default 0");

			database.execSQL("alter table temp_e add order_num int not null default 0");

			database.execSQL("update temp_e set keep = 1 where uuid == father_uuid");

			database.execSQL("create index idx_date1 on temp_e (date_num)");

			database.execSQL("create index idx_date2 on entries(date_num)");

			database.execSQL("create index idx_father1 on temp_e(father_uuid)");

			database.execSQL("create index idx_father2 on entries(father_uuid)");

			database.execSQL("create index idx_uuid1 on temp_e(uuid)");

			database.execSQL("create index idx_uuid2 on entries(uuid)");

			database.execSQL("create index idx_recurring on entries(recurring)");

			context.showProgress(logPrefix + "2 - 7");

			// Marks the occurrence with the latest date in each series as order_num 1.
			database.execSQL("update temp_e set keep = 1, order_num = 1 where uuid in "
					+ "(select uuid from entries where date_num in (select max(date_num) from temp_e"
					+ " where entries.father_uuid = temp_e.father_uuid))");

			context.showProgress(logPrefix + "3 - 7");

			// Among rows still unmarked, which excludes the head and the latest one, the latest
			// becomes order_num 2.
			database.execSQL("update temp_e set keep = 1, order_num = 2 where uuid in "
					+ "(select uuid from entries where date_num in (select max(date_num) from temp_e"
					+ " where entries.father_uuid = temp_e.father_uuid and temp_e.keep = 0))");

			context.showProgress(logPrefix + "4 - 7");

			database.execSQL("delete from temp_e where keep = 0");

			// An entry stops being recurring when temp_e keeps no other row of its series, for
			// example a series whose only row is the entry itself.
			database.execSQL("update entries set recurring = 0 where not exists (select temp_e.uuid from temp_e"
					+ " where temp_e.father_uuid = entries.father_uuid and entries.uuid <> temp_e.uuid)");

			// Recurring rows not kept in temp_e are removed, leaving at most the head, the latest
			// and the second latest occurrence per series.
			database.execSQL("delete from entries where recurring = 1 and uuid not in (select uuid from temp_e)");

			context.showProgress(logPrefix + "5 - 7");

			try {
				// end_date becomes the date of the series' latest occurrence.
				database.execSQL("update entries set end_date = (select date_num from temp_e"
						+ " where temp_e.father_uuid = entries.father_uuid and temp_e.order_num = 1) where recurring = 1");
			}

			catch (Throwable t) {
				// If the correlated update throws, every recurring row receives the same fixed end
				// date instead.
				database.execSQL("update entries set end_date = 1576126800000 where recurring = 1");
			}

			context.showProgress(logPrefix + "6 - 7");

			// interval becomes the gap in milliseconds between the latest and second latest
			// occurrences, or 1 when no second latest exists.
			database.execSQL("update entries set interval = IFNULL((select date_num from temp_e"
					+ " where temp_e.father_uuid = entries.father_uuid and order_num = 1) - (select date_num from temp_e"
					+ " where temp_e.father_uuid = entries.father_uuid and order_num = 2), 1) where recurring = 1");
			
			context.showProgress(logPrefix + "7 - 7");

			// Rescales every row's interval by a fixed divisor with rounding; rows that had 0 keep
			// 0.
			database.execSQL("update entries set interval = round(interval/2592000000)");
			database.execSQL("drop table temp_e");

			// Only the head row of each series remains, carrying the end_date and interval just
			// computed.
			database.execSQL("delete from entries where recurring = 1 and father_uuid <> uuid");

			database.setTransactionSuccessful();

		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * True when the entries result has no interval column, the column doMigration adds;
	 * getColumnIndex uses the result's column names, so this works on an empty table too.
	 */
	public boolean migrationNecessary() {
		Cursor cursor = database.rawQuery("select * from entries", null);
		boolean result = false;

		cursor.moveToFirst();

		int i = cursor.getColumnIndex("interval");
		result = i == -1;
		cursor.close();

		return result;
	}

	/**
	 * Reads columns by position in allStartBalanceColumns order.
	 */
	private StartBalance cursorToStartBalance(Cursor cursor) {
		StartBalance result = new StartBalance();

		Date d = new Date();
		d.setTime(cursor.getLong(0));
		result.setMonth(d);
		result.setBalance(cursor.getDouble(1));
		Date c = new Date();
		c.setTime(cursor.getLong(2));
		result.setChanged(c);

		return result;
	}

	/**
	 * Stores the month as its millisecond value, which every later lookup matches exactly; changed
	 * is stamped with now.
	 */
	public StartBalance createStartBalance(final StartBalance startBalance) {
		try {
			ContentValues values = new ContentValues();

			values.put("month", startBalance.getMonth().getTime());
			values.put("balance", startBalance.getBalance());
			Date date = new Date();
			values.put("changed", date.getTime());
			insert("start_balance", null, values);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return startBalance;
	}

	/**
	 * Targets the row whose month equals the millisecond value exactly, unlike month budgets and
	 * month starts, which are found within a two-day window.
	 */
	public void updateStartBalance(StartBalance startBalance, boolean setChanged) {
		try {
			ContentValues values = new ContentValues();

			values.put("balance", startBalance.getBalance());

			if (setChanged) {
				Date date = startBalance.getChanged();
				values.put("changed", date.getTime());
			} else {
				Date date = new Date();
				values.put("changed", date.getTime());
			}

			update("start_balance", values,
					"month = " + startBalance.getMonth().getTime(), null);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns null when no row has exactly this month value or the query throws.
	 */
	public StartBalance getStartBalance(long month) {

		StartBalance startBalance = null;

		try {

			Cursor cursor = database.query("start_balance", allStartBalanceColumns, "month = " + month, null, null,
					null, null);

			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {

				startBalance = cursorToStartBalance(cursor);
			}
			// Make sure to close the cursor
			cursor.close();
		}

		catch (Exception ex) {
			ex.printStackTrace();
		}
		return startBalance;
	}

	public ArrayList<StartBalance> getAllStartBalances() {
		ArrayList<StartBalance> balances = new ArrayList<StartBalance>();

		try {

			Cursor cursor = database.query("start_balance", allStartBalanceColumns, null, null, null, null,
					null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {

				StartBalance startBalance = cursorToStartBalance(cursor);
				balances.add(startBalance);
				cursor.moveToNext();
			}
			// Make sure to close the cursor
			cursor.close();
		}

		catch (Exception ex) {
			ex.printStackTrace();
		}
		return balances;
	}

	/**
	 * Same last-writer-wins rule as upsertCategory, with the exact month value as key.
	 */
	public void upsertStartBalance(StartBalance startBalance) {

		Cursor cursor = database.query("start_balance", allStartBalanceColumns,
				"month = " + startBalance.getMonth().getTime(), null, null, null, null);

		cursor.moveToFirst();
		if (cursor.isAfterLast()) {
			cursor.close();
			createStartBalance(startBalance);
		} else {
			StartBalance stored = cursorToStartBalance(cursor);
			cursor.close();
			if (stored.getChanged().getTime() < startBalance.getChanged().getTime()) {
				updateStartBalance(startBalance, true);
			}
		}

	}

	/**
	 * Reads columns by position in allMonthBudgetColumns order.
	 */
	private MonthBudget cursorToMonthBudget(Cursor cursor) {
		MonthBudget result = new MonthBudget();

		result.setUuidCat(cursor.getString(0));
		Date d = new Date();
		d.setTime(cursor.getLong(1));
		result.setMonth(d);
		result.setBudget(cursor.getDouble(2));
		Date c = new Date();
		c.setTime(cursor.getLong(3));
		result.setChanged(c);

		return result;
	}

	/**
	 * changed is stamped with now, not taken from the object.
	 */
	public MonthBudget createMonthBudget(final MonthBudget monthBudget) {
		try {
			ContentValues values = new ContentValues();

			values.put("uuid_cat", monthBudget.getUuidCat());
			values.put("month", monthBudget.getMonth().getTime());
			values.put("budget", monthBudget.getBudget());
			Date date = new Date();
			values.put("changed", date.getTime());
			insert("month_budget", null, values);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return monthBudget;
	}

	/**
	 * Matches the exact stored month and category; the upserts copy the stored month into the
	 * object first, so this exact match hits the row found by the windowed lookup.
	 */
	public void updateMonthBudget(MonthBudget monthBudget, boolean setChanged) {
		try {
			ContentValues values = new ContentValues();

			values.put("budget", monthBudget.getBudget());

			if (setChanged) {
				Date date = monthBudget.getChanged();
				values.put("changed", date.getTime());
			} else {
				Date date = new Date();
				values.put("changed", date.getTime());
			}

			update("month_budget", values,
					"month = " + monthBudget.getMonth().getTime() + " and uuid_cat = ?",
					selectionArgs(monthBudget.getUuidCat()));

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Newest budget of the category whose month is at most one day after date. With date March 1
	 * 00:00, a row at March 1 10:00 applies but one at March 2 01:00 does not.
	 */
	public MonthBudget findLastMonthBudget(String uuid, Date date) {

		Calendar cal = Calendar.getInstance();

		cal.setTime(date);
		cal.add(Calendar.DAY_OF_YEAR, 1);

		String where = "uuid_cat = ? and month <= " + cal.getTime().getTime();

		MonthBudget result = null;

		try {

			Cursor cursor = database.query("month_budget", allMonthBudgetColumns, where, selectionArgs(uuid), null, null,
					"month desc");

			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {

				result = cursorToMonthBudget(cursor);
			}
			// Make sure to close the cursor
			cursor.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Looks strictly between one day before and one day after date, so a row within 24 hours
	 * either way counts; with several matches the first row returned wins, in an order SQLite does
	 * not define without ORDER BY.
	 */
	public MonthBudget getMonthBudget(String uuid, Date date) {

		Calendar cal = Calendar.getInstance();

		cal.setTime(date);
		cal.add(Calendar.DAY_OF_YEAR, -1);

		Date start = cal.getTime();
		cal.add(Calendar.DAY_OF_YEAR, 2);
		Date end = cal.getTime();

		MonthBudget result = null;

		try {

			Cursor cursor = database.query("month_budget", allMonthBudgetColumns, "month > " + start.getTime()
					+ " and month < " + end.getTime() + " and uuid_cat = ?", selectionArgs(uuid), null, null, null);

			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {

				result = cursorToMonthBudget(cursor);
			}
			// Make sure to close the cursor
			cursor.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Creates when no row lies near the month; otherwise overwrites only for a strictly newer
	 * changed time, after copying the stored month into the object so updateMonthBudget matches
	 * that row exactly.
	 */
	public void upsertMonthBudget(MonthBudget monthBudget) {

		MonthBudget mb = getMonthBudget(monthBudget.getUuidCat(), monthBudget.getMonth());

		if (mb == null) {
			createMonthBudget(monthBudget);
		} else if (mb.getChanged().getTime() < monthBudget.getChanged().getTime()) {
			monthBudget.setMonth(mb.getMonth());
			updateMonthBudget(monthBudget, true);
		}

	}

	/**
	 * Overwrites a nearby row unconditionally, again adopting its stored month first.
	 */
	public void upsertMonthBudgetAlways(MonthBudget monthBudget) {

		MonthBudget mb = getMonthBudget(monthBudget.getUuidCat(), monthBudget.getMonth());

		if (mb == null) {
			createMonthBudget(monthBudget);
		} else {
			monthBudget.setMonth(mb.getMonth());
			updateMonthBudget(monthBudget, true);
		}

	}

	/**
	 * Reads columns by position in allMonthStartColumns order; any non-zero manually_changed value
	 * reads as true.
	 */
	private MonthStart cursorToMonthStart(Cursor cursor) {
		MonthStart result = new MonthStart();

		result.setUuidAccount(cursor.getString(0));
		Date d = new Date();
		d.setTime(cursor.getLong(1));
		result.setMonth(d);
		result.setBalance(cursor.getDouble(2));
		Date c = new Date();
		c.setTime(cursor.getLong(3));
		result.setChanged(c);
		result.setManuallyChanged(cursor.getLong(4) != 0);

		return result;
	}

	/**
	 * The flag is stored as 0 or 1, and changed is stamped with now whatever the object carries.
	 */
	public MonthStart createMonthStart(final MonthStart monthStart) {
		try {
			ContentValues values = new ContentValues();

			values.put("uuid_account", monthStart.getUuidAccount());
			values.put("month", monthStart.getMonth().getTime());
			values.put("balance", monthStart.getBalance());
			Date date = new Date();
			values.put("changed", date.getTime());
			int manuallyChanged = 0;
			if (monthStart.isManuallyChanged())
				manuallyChanged = 1;
			values.put("manually_changed", manuallyChanged);
			insert("month_start", null, values);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return monthStart;
	}

	/**
	 * Matches the exact stored month and account, so callers pass a month taken from a stored row,
	 * as the upserts and balance loops do.
	 */
	public void updateMonthStart(MonthStart monthStart, boolean setChanged) {
		try {
			ContentValues values = new ContentValues();

			values.put("balance", monthStart.getBalance());

			if (setChanged) {
				Date date = monthStart.getChanged();
				values.put("changed", date.getTime());
			} else {
				Date date = new Date();
				values.put("changed", date.getTime());
			}

			int manuallyChanged = 0;
			if (monthStart.isManuallyChanged())
				manuallyChanged = 1;
			values.put("manually_changed", manuallyChanged);

			update("month_start", values, "month = " + monthStart.getMonth().getTime() + " and uuid_account = ?",
					selectionArgs(monthStart.getUuidAccount()));

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Same plus-or-minus-one-day window as getMonthBudget, keyed by account instead of category.
	 */
	public MonthStart getMonthStart(String uuid, Date date) {

		Calendar cal = Calendar.getInstance();

		cal.setTime(date);
		cal.add(Calendar.DAY_OF_YEAR, -1);

		Date start = cal.getTime();
		cal.add(Calendar.DAY_OF_YEAR, 2);
		Date end = cal.getTime();

		MonthStart result = null;

		try {

			Cursor cursor = database.query("month_start", allMonthStartColumns, "month > " + start.getTime()
					+ " and month < " + end.getTime() + " and uuid_account = ?", selectionArgs(uuid), null, null, null);

			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {

				result = cursorToMonthStart(cursor);
			}
			// Make sure to close the cursor
			cursor.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Merges by changed time, adopting the stored month before updating, as upsertMonthBudget
	 * does.
	 */
	public void upsertMonthStart(MonthStart monthStart) {

		MonthStart ms = getMonthStart(monthStart.getUuidAccount(), monthStart.getMonth());

		if (ms == null) {
			createMonthStart(monthStart);
		} else if (ms.getChanged().getTime() < monthStart.getChanged().getTime()) {
			monthStart.setMonth(ms.getMonth());
			updateMonthStart(monthStart, true);
		}

	}

	/**
	 * Overwrites a nearby row unconditionally, adopting its stored month first.
	 */
	public void upsertMonthStartAlways(MonthStart monthStart) {

		MonthStart ms = getMonthStart(monthStart.getUuidAccount(), monthStart.getMonth());

		if (ms == null) {
			createMonthStart(monthStart);
		} else {
			monthStart.setMonth(ms.getMonth());
			updateMonthStart(monthStart, true);
		}

	}

	/**
	 * Returns at once when the transfer_balance preference is false (default true). Otherwise it
	 * recomputes from date's month using a separate MyDataSource opened inside the Runnable. With
	 * inThread the work runs on a new thread; otherwise t.run() executes it synchronously on the
	 * calling thread, including the 500 ms sleep.
	 */
	public static void updateFutureBalances(final Context context, final Date date, boolean inThread) {
		boolean transferBalance = PrefHelper.readPrefBool(context, "transfer_balance", true);

		if (!transferBalance)
			return;

		final DateHelper dateHelper = new DateHelper(context);
		
		dateHelper.setFirstOfCurrentMonth(date);
		
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				MyDataSource mds = new MyDataSource(context);
				try {

					Thread.sleep(500);

					mds.open();

					mds.updateFutureBalancesInternal(dateHelper);
					mds.resetDateForAutoBalance();
					
					refreshAppBarAfterBalanceUpdate(context);
					
				} catch (Exception e) {
					e.printStackTrace();
				}

				finally {
					// Closes the worker's own instance whether the recalculation succeeded or
					// threw.
					mds.close();
				}

			}
		});

		if (inThread)
			t.start();
		else
			t.run();

	}

	/**
	 * Posts refreshAppbar to the UI thread, since the caller may be a worker thread; does nothing
	 * when no MainActivity instance is registered.
	 */
	private static void refreshAppBarAfterBalanceUpdate(final Context context) {
		try {
			final MainActivity mainActivity = MainActivity.getTheMainActivity();
			if (mainActivity == null) {
				return;
			}

			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						mainActivity.refreshAppbar();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * For 60 months from helper's month, sets every existing month start that was not manually
	 * changed to 0; missing rows are not created. helper is advanced in place, so the caller's
	 * DateHelper ends 60 months later, and an exception stops the loop at that month.
	 */
	public void resetFutureBalancesInternal(DateHelper helper) {
		for (int i = 0; i < 60; i++) {
			try {
				ArrayList<Account> accounts = getAllAccounts();
				
				for (Account account : accounts) {
					MonthStart monthStart = getMonthStart(account.getUuid(), helper.getFirstOfMonthWithoutOffset());
					
					if (monthStart != null) {
						if (!monthStart.isManuallyChanged()) {
							monthStart.setBalance(0);
							updateMonthStart(monthStart, false);
						}
					}
				}
				
				helper.addMonth(1);
			}

			catch (Exception e) {
				break;
			}
		}
	}
	
	/**
	 * For each of 60 months, starts from each account's month-start balance (0 when none exists),
	 * applies that month's entries and recurring occurrences, and writes the result as the
	 * following month's start. Example: Cash opens March at 100 with a 30 expense and a 50 income
	 * on Cash, giving 120 for April's start. If April was manually changed it keeps its own value,
	 * and the next round starts from that value. helper is advanced in place.
	 */
	public void updateFutureBalancesInternal(DateHelper helper) {
		for (int i = 0; i < 60; i++) {
			try {
				ArrayList<Account> accounts = getAllAccounts();
				// Both arrays are indexed in the same order as accounts, which is reread each
				// month.
				double[] startBalances = new double[accounts.size()];
				double[] endBalances = new double[accounts.size()];

				int j = 0;
				
				for (Account account : accounts) {
					MonthStart monthStart = getMonthStart(account.getUuid(), helper.getFirstOfMonthWithoutOffset());
					
					double balance = 0.0;
					if (monthStart != null)
						balance = monthStart.getBalance();
					
					startBalances[j] = balance;
					endBalances[j] = balance;
					j++;
				}

				ArrayList<Entry> entries = getThisMonthsEntries(helper);
				ArrayList<Category> cats = getAllCategories(helper.getFirstOfMonthWithoutOffset());
				
				for (Entry entry : entries) {
					// A transfer subtracts its value from account_uuid and adds it to
					// account_uuid2, whatever its category: 40 moved from Giro to Cash lowers Giro
					// by 40 and raises Cash by 40. When both uuids name the same account the
					// changes cancel.
					if (entry.getIsTransfer() == 1) {
						for (int k = 0; k < accounts.size(); k++) {
							if (accounts.get(k).getUuid().equals(entry.getAccountUuid()))
								endBalances[k] -= entry.getValue();
							
							if (accounts.get(k).getUuid().equals(entry.getAccountUuid2()))
								endBalances[k] += entry.getValue();
						}	
					}
					else {
						// A non-transfer entry counts only when its category is among this month's
						// non-deleted categories and its account is a non-deleted account; expense
						// categories subtract and all others add. An entry with an unknown
						// category or account leaves every balance unchanged.
						for (Category cat: cats) {
							if (entry.getCategoryUuid() != null && entry.getCategoryUuid().equals(cat.getUuid())) {
								for (int k = 0; k < accounts.size(); k++) {
									if (accounts.get(k).getUuid().equals(entry.getAccountUuid())) {
										if (cat.getIsExpense() == 1)
											endBalances[k] -= entry.getValue();
										else
											endBalances[k] += entry.getValue();									
									}
								}	
							}
						}
					}
				}
				
				// Advancing first makes the lookups below address the next month, and the next
				// iteration then starts from the values just written.
				helper.addMonth(1);

				int k = 0;
				for (Account account : accounts) {
					MonthStart ms = getMonthStart(account.getUuid(), helper.getFirstOfMonthWithoutOffset());
					
					if (ms != null) {
						if (!ms.isManuallyChanged()) {
							ms.setBalance(endBalances[k]);
							updateMonthStart(ms, false);
						}
					}
					else {
						// Creates the missing row; createMonthStart stamps its own changed time,
						// so the value set on ms here is not the one stored.
						ms = new MonthStart();
						ms.setUuidAccount(account.getUuid());
						ms.setBalance(endBalances[k]);
						ms.setMonth(helper.getFirstOfMonthWithoutOffset());
						ms.setChanged(new Date());
						createMonthStart(ms);
					}
					
					k++;
				}
				
			}

			catch (Exception e) {
				// Any exception ends the whole run at the current month; months already written
				// keep their new balances.
				break;
			}
		}
	}
}

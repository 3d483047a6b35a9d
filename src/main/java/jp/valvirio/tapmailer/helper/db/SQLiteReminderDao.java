/*
 * Reads and writes the reminder table through one SQLiteDatabase supplied by the caller.
 * toReminder turns rows into Reminder objects and toContentValues turns them back, and every write
 * goes through saveByReminder, which replaces any row with the same reminderId. Errors are
 * swallowed: reads then return an empty list, null, false or -1, and writes report false.
 */
package jp.valvirio.tapmailer.helper.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;

import jp.valvirio.tapmailer.model.Reminder;

public class SQLiteReminderDao implements ReminderDao {

    private SQLiteDatabase mDatabase = null;

    public SQLiteReminderDao(SQLiteDatabase database) {
        mDatabase = database;
    }

    /**
     * An empty table yields 1; otherwise the result is the highest reminderId plus one, so ids 1,
     * 2 and 5 give 6 and gaps are not reused. A failed query returns -1.
     */
    @Override
    public int getNextId() {
        int result = 1;
        try {
            String[] cols = {
                    "COUNT(" + MigrationOpenHelper.COL_REMINDERID + ")",
                    "MAX(" + MigrationOpenHelper.COL_REMINDERID + ")",
            };
            Cursor cs = mDatabase.query(MigrationOpenHelper.TABLE_REMINDER, cols, null, null, null, null, null, null);
            if (cs.moveToFirst()) {
                // COUNT tells an empty table apart before MAX is read, because MAX over no rows is
                // NULL.
                if (cs.getInt(0) > 0) {
                    result = cs.getInt(1) + 1;
                }
            }
            cs.close();
        } catch (Exception e) {
            result = -1;
        }
        return result;
    }

    /**
     * True when at least one reminder belongs to templateId; a failed query also yields false.
     */
    @Override
    public boolean hasReminderByTemplateId(long templateId) {
        int result = 0;
        try {
            String[] cols = {"COUNT(" + MigrationOpenHelper.COL_REMINDERID + ")"};
            String[] where = {String.valueOf(templateId)};
            Cursor cs = mDatabase.query(MigrationOpenHelper.TABLE_REMINDER, cols,
                    MigrationOpenHelper.COL_TEMPLATEID + " = ?", where, null, null, null, null);
            if (cs.moveToFirst()) {
                result = cs.getInt(0);
            }
            cs.close();
        } catch (Exception e) {
        }
        return (result > 0);
    }

    /**
     * Returns every reminder for the template in the order SQLite yields them. No match or a
     * failure gives an empty list, and a failure mid-scan keeps the rows already read.
     */
    @Override
    public ArrayList<Reminder> getReminderByTemplateId(long templateId) {
        ArrayList<Reminder> reminders = new ArrayList<Reminder>();
        try {
            String[] where = {String.valueOf(templateId)};
            Cursor cs = mDatabase.query(MigrationOpenHelper.TABLE_REMINDER, null,
                    MigrationOpenHelper.COL_TEMPLATEID + " = ?", where, null, null, null, null);
            if (cs.moveToFirst()) {
                do {
                    Reminder reminder = toReminder(cs, new Reminder());
                    reminders.add(reminder);
                } while (cs.moveToNext());
            }
            cs.close();
        } catch (Exception e) {
        }
        return reminders;
    }

    /**
     * Same as getReminderByTemplateId, but over the whole table with no filter.
     */
    public ArrayList<Reminder> getAllReminder() {
        ArrayList<Reminder> reminders = new ArrayList<Reminder>();
        try {
            Cursor cs = mDatabase.query(MigrationOpenHelper.TABLE_REMINDER, null,
                    null, null, null, null, null, null);
            if (cs.moveToFirst()) {
                do {
                    Reminder reminder = toReminder(cs, new Reminder());
                    reminders.add(reminder);
                } while (cs.moveToNext());
            }
            cs.close();
        } catch (Exception e) {
        }
        return reminders;
    }

    /**
     * Recomputes the stored fire date of every daily, weekly or monthly reminder against a moment
     * one minute ahead of now, then writes each one back by id.
     */
    public void updateFireDateRepeatReminders() {
        Calendar now = Calendar.getInstance();
        // now is computed once and shared, so every reminder in one pass is adjusted against the
        // same time.
        now.add(Calendar.MINUTE, 1);
        try {
            // repeating reminder types
            String[] where = {
                    String.valueOf(Reminder.REMINDER_DAILY),
                    String.valueOf(Reminder.REMINDER_WEEKLY),
                    String.valueOf(Reminder.REMINDER_MONTHLY)};
            Cursor cs = mDatabase.query(MigrationOpenHelper.TABLE_REMINDER, null,
                    MigrationOpenHelper.COL_REMINDERTYPE + " IN (?,?,?)", where, null, null, null, null);
            if (cs.moveToFirst()) {
                do {
                    Reminder reminder = toReminder(cs, new Reminder());
                    reminder.adjustFireDate(now);
                    // Each save replaces the row for that reminderId while the cursor is still
                    // open; a save that returns false does not stop the loop.
                    saveByReminder(reminder);
                } while (cs.moveToNext());
            }
            cs.close();
        } catch (Exception e) {
        }
    }

    /**
     * Null when no row has that reminderId or the query fails.
     */
    @Override
    public Reminder findById(int id) {
        Reminder reminder = null;
        try {
            String[] where = {String.valueOf(id)};
            Cursor cs = mDatabase.query(MigrationOpenHelper.TABLE_REMINDER, null,
                    MigrationOpenHelper.COL_REMINDERID + " = ?", where, null, null, null, null);
            if (cs.moveToFirst()) {
                reminder = toReminder(cs, new Reminder());
            }
            cs.close();
        } catch (Exception e) {
        }
        return reminder;
    }

    /**
     * Saves in list order and stops at the first failure, returning false. Rows saved before it
     * stay saved because there is no transaction. An empty list returns true.
     */
    public boolean saveByReminders(ArrayList<Reminder> reminders) {
        boolean result = true;
        for (Reminder reminder : reminders) {
            if (saveByReminder(reminder)) {
                result = true;
            } else {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Insert-or-replace keyed on reminderId: a reminder whose id already exists overwrites that
     * row, so the same call both creates and updates. It returns false only when an exception is
     * thrown.
     */
    @Override
    public boolean saveByReminder(Reminder reminder) {
        boolean result = false;
        try {
            ContentValues cv = toContentValues(reminder, new ContentValues());
            mDatabase.insertWithOnConflict(MigrationOpenHelper.TABLE_REMINDER, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            result = true;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Removes all reminders of the template and returns true even when none matched.
     */
    @Override
    public boolean deleteByTemplateId(long templateId) {
        boolean result = false;
        try {
            String[] where = {String.valueOf(templateId)};
            mDatabase.delete(MigrationOpenHelper.TABLE_REMINDER, MigrationOpenHelper.COL_TEMPLATEID + " = ?", where);
            result = true;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * カーソルオブジェクトからリマインダーを表すインスタンスを作成
     * @param cs カーソル
     * @param reminder リマインダー
     * @return リマインダー
     */
    private static Reminder toReminder(Cursor cs, Reminder reminder) {
        // Columns are looked up by name, so the cursor must come from a query that selected them,
        // as the null column lists above do.
        reminder.setId(cs.getInt(cs.getColumnIndex(MigrationOpenHelper.COL_REMINDERID)));
        reminder.setTemplateId(cs.getLong(cs.getColumnIndex(MigrationOpenHelper.COL_TEMPLATEID)));
        reminder.setReminderType(cs.getInt(cs.getColumnIndex(MigrationOpenHelper.COL_REMINDERTYPE)));
        reminder.setFireDate(cs.getString(cs.getColumnIndex(MigrationOpenHelper.COL_INITFIREDATE)));
        // Any nonzero stored value counts as true.
        reminder.setRemind(cs.getInt(cs.getColumnIndex(MigrationOpenHelper.COL_REMIND)) != 0);
        return reminder;
    }

    /**
     * リマインダーオブジェクトからContentValuesオブジェクトを作成
     * @param reminder リマインダー
     * @param cv コンテントバリュー
     * @return ContentValuesオブジェクト
     */
    private static ContentValues toContentValues(Reminder reminder, ContentValues cv) {
        cv.put(MigrationOpenHelper.COL_REMINDERID, reminder.getId());
        cv.put(MigrationOpenHelper.COL_TEMPLATEID, reminder.getTemplateId());
        cv.put(MigrationOpenHelper.COL_REMINDERTYPE, reminder.getType());
        // The fire date is kept as text in initFireDate, the same column toReminder passes to
        // setFireDate.
        cv.put(MigrationOpenHelper.COL_INITFIREDATE, reminder.getFireDateString());
        // remind is written as 1 or 0, which toReminder's nonzero test reads back correctly.
        cv.put(MigrationOpenHelper.COL_REMIND, reminder.isRemind() ? 1 : 0);
        return cv;
    }

}

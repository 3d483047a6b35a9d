/*
 * Reads and writes the template table through a caller-supplied SQLiteDatabase, mapping rows to
 * Template objects with toTemplate and back with toContentValues. The seq column holds each
 * template's list position. getMaxSeq finds the end, moveTemplateById shifts a block of positions
 * inside a transaction, and copyTemplateById inserts at the end and then moves the copy right
 * after its source. Failures are caught and reported as false, null, -1 or an empty list.
 */
package jp.valvirio.tapmailer.helper.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import jp.valvirio.tapmailer.model.Template;

public class SQLiteTemplateDao implements TemplateDao {

    private SQLiteDatabase mDatabase = null;

    public SQLiteTemplateDao(SQLiteDatabase database) {
        mDatabase = database;
    }

    /**
     * The id is the current wall-clock time in milliseconds; no table lookup is made.
     */
    @Override
    public Long getNextId() {
        return System.currentTimeMillis();
    }

    /**
     * Returns the highest seq in use, or -1 when the table is empty or the query fails, so
     * getMaxSeq() + 1 is the position at the end, 0 for an empty table.
     */
    @Override
    public int getMaxSeq() {
        int result = -1;
        try {
            String[] cols = {
                    "COUNT(" + MigrationOpenHelper.COL_SEQ + ")",
                    "MAX(" + MigrationOpenHelper.COL_SEQ + ")",
            };
            Cursor cs = mDatabase.query(MigrationOpenHelper.TABLE_TEMPLATE, cols, null, null, null, null, null, null);
            if (cs.moveToFirst()) {
                if (cs.getInt(0) > 0) {
                    result = cs.getInt(1);
                }
            }
            cs.close();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns all templates sorted by ascending seq, each built with the id read from its row; an
     * empty table or a failed query gives an empty list.
     */
    @Override
    public ArrayList<Template> getTemplatesOrderBySeq() {
        ArrayList<Template> templates = new ArrayList<Template>();
        try {
            Cursor cs = mDatabase.query(MigrationOpenHelper.TABLE_TEMPLATE, null,
                    null, null, null, null, MigrationOpenHelper.COL_SEQ + " asc", null);
            if (cs.moveToFirst()) {
                do {
                    Template template = toTemplate(cs, new Template(cs.getLong(cs.getColumnIndex(MigrationOpenHelper.COL_ID))));
                    templates.add(template);
                } while (cs.moveToNext());
            }
            cs.close();
        } catch (Exception e) {
        }
        return templates;
    }

    /**
     * Null when no row has that id or the query fails. The id passed in is reused for the Template
     * rather than read from the row.
     */
    @Override
    public Template findById(long id) {
        Template template = null;
        try {
            String[] where = {String.valueOf(id)};
            Cursor cs = mDatabase.query(MigrationOpenHelper.TABLE_TEMPLATE, null,
                    MigrationOpenHelper.COL_ID + " = ?", where, null, null, null, null);
            if (cs.moveToFirst()) {
                template = toTemplate(cs, new Template(id));
            }
            cs.close();
        } catch (Exception e) {
        }
        return template;
    }

    /**
     * Insert-or-replace keyed on id, so saving a template whose id exists rewrites that row.
     * Returns false only when an exception is thrown.
     */
    @Override
    public boolean saveByTemplate(Template template) {
        boolean result = false;
        try {
            ContentValues cv = toContentValues(template, new ContentValues());
            mDatabase.insertWithOnConflict(MigrationOpenHelper.TABLE_TEMPLATE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            result = true;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * True even if no row had that id. The other templates keep their seq values, so a gap remains
     * in the order.
     */
    @Override
    public boolean deleteById(long id) {
        boolean result = false;
        try {
            String[] where = {String.valueOf(id)};
            mDatabase.delete(MigrationOpenHelper.TABLE_TEMPLATE, MigrationOpenHelper.COL_ID + " = ?", where);
            result = true;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Moves the row with this id from position from to position to, and shifts the rows in between
     * by one so the positions stay contiguous. Moving down, from 2 to 5, turns seq 3, 4, 5 into 2,
     * 3, 4 and then gives the moved row 5. Moving up, from 5 to 2, turns 2, 3, 4 into 3, 4, 5 and
     * gives it 2. The caller must pass the row's current seq as from.
     */
    @Override
    public boolean moveTemplateById(long id, int from, int to) {
        boolean result = false;
        try {
            // The shift and the final assignment run in one transaction, so a failure in either
            // leaves every seq unchanged.
            mDatabase.beginTransaction();
            {
                String sql = null;
                if (from < to) {
                    sql = "UPDATE " + MigrationOpenHelper.TABLE_TEMPLATE + " SET " + MigrationOpenHelper.COL_SEQ
                            + " = " + MigrationOpenHelper.COL_SEQ + " - 1"
                            + " WHERE " + (from + 1) + " <= " + MigrationOpenHelper.COL_SEQ
                            + " AND " + MigrationOpenHelper.COL_SEQ + " <= " + to + ";";
                } else {
                    // This branch also runs when from equals to; the range to..from-1 is then
                    // empty, nothing shifts, and only the final update takes effect.
                    sql = "UPDATE " + MigrationOpenHelper.TABLE_TEMPLATE + " SET " + MigrationOpenHelper.COL_SEQ
                            + " = " + MigrationOpenHelper.COL_SEQ + " + 1"
                            + " WHERE " + to + " <= " + MigrationOpenHelper.COL_SEQ
                            + " AND " + MigrationOpenHelper.COL_SEQ + " <= " + (from - 1) + ";";
                }
                mDatabase.execSQL(sql);
            }
            {
                // Runs after the shift: the moved row's old seq lies outside the shifted range, so
                // this update alone places it at to.
                String sql = "UPDATE " + MigrationOpenHelper.TABLE_TEMPLATE + " SET " + MigrationOpenHelper.COL_SEQ
                        + " = " + to
                        + " WHERE " + MigrationOpenHelper.COL_ID + " = " + id + ";";
                mDatabase.execSQL(sql);
            }
            mDatabase.setTransactionSuccessful();
            result = true;
        } catch (Exception e) {
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached; otherwise it
            // rolls back both updates.
            mDatabase.endTransaction();
        }
        return result;
    }

    /**
     * Duplicates a template under a new time-based id and places it right after the source. For
     * example, with seqs 0, 1 and 2, copying seq 0 gives newSeq 3; the move from 3 to 1 bumps seqs
     * 1 and 2 to 2 and 3 and puts the copy at 1.
     */
    @Override
    public Template copyTemplateById(long id) {
        boolean copySuccess = false;
        // The loaded source object is reused as the copy; only its id and seq change before it is
        // written.
        Template sourceTemplate = findById(id);
        int sourceSeq = sourceTemplate.getSeq();
        long newId = getNextId();
        int newSeq = getMaxSeq() + 1;
        try {
            sourceTemplate.setId(newId);
            sourceTemplate.setSeq(newSeq);
            ContentValues cv = toContentValues(sourceTemplate, new ContentValues());
            mDatabase.insert(MigrationOpenHelper.TABLE_TEMPLATE, null, cv);
            moveTemplateById(newId, newSeq, sourceSeq + 1);
            copySuccess = true;
        } catch (Exception e) {
        }
        // The copy is read back from the table, so the caller gets the stored row with its final
        // seq.
        return copySuccess ? findById(newId) : null;
    }

    /**
     * カーソルオブジェクトからテンプレートを表すインスタンスを作成
     * @param cs カーソル
     * @param template テンプレート
     * @return テンプレート
     */
    private static Template toTemplate(Cursor cs, Template template) {
        // Columns are read by name. photo and location count as true only when stored exactly as
        // 1.
        template.setSeq(cs.getInt(cs.getColumnIndex(MigrationOpenHelper.COL_SEQ)));
        template.setMailType(cs.getInt(cs.getColumnIndex(MigrationOpenHelper.COL_MAILTYPE)));
        template.setTemplateTitle(cs.getString(cs.getColumnIndex(MigrationOpenHelper.COL_TEMPLATETITLE)));
        template.setLabelIndex(cs.getInt(cs.getColumnIndex(MigrationOpenHelper.COL_LABELINDEX)));
        template.setToAddress(cs.getString(cs.getColumnIndex(MigrationOpenHelper.COL_TOADDRESS)));
        template.setCcAddress(cs.getString(cs.getColumnIndex(MigrationOpenHelper.COL_CCADDRESS)));
        template.setBccAddress(cs.getString(cs.getColumnIndex(MigrationOpenHelper.COL_BCCADDRESS)));
        template.setSubject(cs.getString(cs.getColumnIndex(MigrationOpenHelper.COL_SUBJECT)));
        template.setBody(cs.getString(cs.getColumnIndex(MigrationOpenHelper.COL_BODY)));
        template.setPhoto((cs.getInt(cs.getColumnIndex(MigrationOpenHelper.COL_PHOTO)) == 1));
        template.setLocation((cs.getInt(cs.getColumnIndex(MigrationOpenHelper.COL_LOCATION)) == 1));
        return template;
    }

    /**
     * テンプレートオブジェクトからContentValuesオブジェクトを作成
     * @param template テンプレート
     * @param cv コンテントバリュー
     * @return ContentValuesオブジェクト
     */
    private static ContentValues toContentValues(Template template, ContentValues cv) {
        cv.put(MigrationOpenHelper.COL_ID, template.getId());
        cv.put(MigrationOpenHelper.COL_SEQ, template.getSeq());
        cv.put(MigrationOpenHelper.COL_MAILTYPE, template.getMailType());
        cv.put(MigrationOpenHelper.COL_TEMPLATETITLE, template.getTemplateTitle());
        cv.put(MigrationOpenHelper.COL_LABELINDEX, template.getLabelIndex());
        cv.put(MigrationOpenHelper.COL_TOADDRESS, template.getToAddress());
        cv.put(MigrationOpenHelper.COL_CCADDRESS, template.getCcAddress());
        cv.put(MigrationOpenHelper.COL_BCCADDRESS, template.getBccAddress());
        cv.put(MigrationOpenHelper.COL_SUBJECT, template.getSubject());
        cv.put(MigrationOpenHelper.COL_BODY, template.getBody());
        // Booleans are written as 1 or 0, which matches the == 1 test in toTemplate.
        cv.put(MigrationOpenHelper.COL_PHOTO, template.getPhoto() ? 1 : 0);
        cv.put(MigrationOpenHelper.COL_LOCATION, template.getLocation() ? 1 : 0);
        return cv;
    }

}

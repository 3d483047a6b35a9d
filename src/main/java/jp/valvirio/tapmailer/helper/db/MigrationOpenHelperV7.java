/*
 * Version-7 helper, the one DatabaseHelperFactory returns. On a fresh install it creates the full
 * template table and the reminder table, then seeds one starter template; the reminder table
 * starts empty. Opening an existing database of a lower version runs MigrationOpenHelper.onUpgrade
 * instead, which reaches this same schema.
 */
package jp.valvirio.tapmailer.helper.db;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;

import jp.valvirio.tapmailer.R;

/** V7 */
public class MigrationOpenHelperV7 extends MigrationOpenHelper {
    
    /**
     * Kept so initData can read localized strings while onCreate runs.
     */
    private Context mContext = null;

    public MigrationOpenHelperV7(Context context) {
        super(context, 7);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE template" +
                " (id LONG PRIMARY KEY" +
                ", seq INTEGER" +
                ", mailType INTEGER" +
                ", templateTitle TEXT" +
                ", labelIndex INTEGER" +
                ", toAddress TEXT" +
                ", ccAddress TEXT" +
                ", bccAddress TEXT" +
                ", fromAddress TEXT" +
                ", subject TEXT" +
                ", body TEXT" +
                ", photo INTEGER" +
                ", location INTEGER" +
                ", lastUpdate INTEGER" +
                ", sendDate INTEGER)");

        // reminderId is the INTEGER PRIMARY KEY, so SQLiteReminderDao's replace-on-conflict saves
        // overwrite by this id. templateId refers to template.id by value only, with no foreign
        // key.
        db.execSQL("CREATE TABLE reminder" +
                " (reminderId INTEGER PRIMARY KEY" +
                ", templateId LONG" +
                ", reminderType INTEGER" +
                ", initFireDate TEXT" +
                ", remind INTEGER)");

        //テンプレート登録
        initData(db);
    }

    private void initData(SQLiteDatabase db) {
        Resources r = mContext.getResources();

        // Same starter row as version 3: id 10, seq 0, mailType 0, label 0 and no toAddress.
        db.execSQL("INSERT INTO template" +
                "(id, seq, mailType, templateTitle, labelIndex, subject, body)" +
                "VALUES(" +
                10 + ", " +
                0 + ", " +
                0 + ", '" + r.getString(R.string.init_title1) + "'" +
                ", " + 0 + ", '" + r.getString(R.string.init_subject1) + "'" +
                ", '" + r.getString(R.string.init_body1) + "')");
    }

}

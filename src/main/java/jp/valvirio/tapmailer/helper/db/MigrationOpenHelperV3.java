/*
 * Version-3 helper. On a fresh install it creates a template table that already holds every column
 * the pre-3 upgrade adds, so a new database matches an upgraded one. It then seeds one starter
 * template whose title, subject and body come from string resources. It creates no reminder table
 * of its own.
 */
package jp.valvirio.tapmailer.helper.db;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;

import jp.valvirio.tapmailer.R;

/** V3 */
public class MigrationOpenHelperV3 extends MigrationOpenHelper {
    
    /**
     * Held for the resource lookups in initData.
     */
    private Context mContext = null;

    public MigrationOpenHelperV3(Context context) {
        super(context, 3);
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

        //テンプレート登録
        initData(db);
    }

    private void initData(SQLiteDatabase db) {
        Resources r = mContext.getResources();

        // Starter row: id 10, seq 0, mailType 0 and label 0. Unlike version 1 it sets no
        // toAddress, so that column stays NULL.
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

/*
 * Version-1 helper. On a fresh install it creates the first template table, without title, mail
 * type, sender, photo, location or date columns, and seeds one starter template whose subject and
 * body come from string resources.
 */
package jp.valvirio.tapmailer.helper.db;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;

import jp.valvirio.tapmailer.R;

/** V1 */
public class MigrationOpenHelperV1 extends MigrationOpenHelper {
    
    /**
     * Kept from construction so initData can read localized strings during onCreate.
     */
    private Context mContext = null;

    public MigrationOpenHelperV1(Context context) {
        super(context, 1);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE template" +
                " (id LONG PRIMARY KEY" +
                ", seq INTEGER" +
                ", labelIndex INTEGER" +
                ", toAddress TEXT" +
                ", ccAddress TEXT" +
                ", bccAddress TEXT" +
                ", subject TEXT" +
                ", body TEXT)");

        //テンプレート登録
        initData(db);
    }

    private void initData(SQLiteDatabase db) {
        Resources r = mContext.getResources();

        // Starter row: id 10, seq 0 at the top of the list, label 0 and an empty recipient; the
        // resource text is placed inside single-quoted SQL literals.
        db.execSQL("INSERT INTO template" +
                "(id, seq, labelIndex, toAddress, subject, body)" +
                "VALUES(" +
                10 + ", " +
                0 + ", " +
                0 + ", ''" +
                ", '" + r.getString(R.string.init_subject1) + "'" +
                ", '" + r.getString(R.string.init_body1) + "')");
    }

}

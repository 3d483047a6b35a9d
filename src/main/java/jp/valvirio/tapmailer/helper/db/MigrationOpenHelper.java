/*
 * Shared base for the versioned helpers. It fixes the database file name and the table and column
 * names that the DAOs build their queries from, and it holds the single upgrade path. Each
 * subclass passes its own version number and writes its own onCreate for a fresh install. When a
 * device already holds an older version, SQLiteOpenHelper calls onUpgrade here instead, which adds
 * only the parts that version lacks.
 */
package jp.valvirio.tapmailer.helper.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class MigrationOpenHelper extends SQLiteOpenHelper {

    /**
     * All versions open the same file, so a newer helper finds and upgrades the data an older one
     * wrote.
     */
    private static final String DBNAME = "tapmailer.sqlite";

    public static final String TABLE_TEMPLATE                       = "template";
    public static final String COL_ID                               = "id";
    public static final String COL_SEQ                              = "seq";
    public static final String COL_MAILTYPE                         = "mailType";
    public static final String COL_TEMPLATETITLE                    = "templateTitle";
    public static final String COL_LABELINDEX                       = "labelIndex";
    public static final String COL_TOADDRESS                        = "toAddress";
    public static final String COL_CCADDRESS                        = "ccAddress";
    public static final String COL_BCCADDRESS                       = "bccAddress";
    public static final String COL_FROMADDRESS                      = "fromAddress";
    public static final String COL_SUBJECT                          = "subject";
    public static final String COL_BODY                             = "body";
    public static final String COL_PHOTO                            = "photo";
    public static final String COL_LOCATION                         = "location";
    public static final String COL_LASTUPDATE                       = "lastUpdate";
    public static final String COL_SENDDATE                         = "sendDate";

    public static final String TABLE_REMINDER                       = "reminder";
    public static final String COL_REMINDERID                       = "reminderId";
    public static final String COL_TEMPLATEID                       = "templateId";
    public static final String COL_REMINDERTYPE                     = "reminderType";
    public static final String COL_INITFIREDATE                     = "initFireDate";
    public static final String COL_REMIND                           = "remind";

    /**
     * SQLiteOpenHelper compares the version given here with the stored one to choose between
     * onCreate and onUpgrade; the null factory means default cursors.
     */
    public MigrationOpenHelper(Context context, int version) {
        super(context, DBNAME, null, version);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Brings the template table up to the same column set that the version-3 and version-7
        // onCreate methods create directly.
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE template ADD COLUMN mailType INTEGER");
            // Existing rows get mailType 0, the same value the seeded starter row uses, and an empty
            // title. The other added columns stay NULL.
            db.execSQL("UPDATE template SET mailType = 0");
            db.execSQL("ALTER TABLE template ADD COLUMN templateTitle TEXT");
            // Template reads the title as "" rather than null.
            db.execSQL("UPDATE template SET templateTitle = ?", new Object[] {""});
            db.execSQL("ALTER TABLE template ADD COLUMN fromAddress TEXT");
            db.execSQL("ALTER TABLE template ADD COLUMN photo INTEGER");
            db.execSQL("ALTER TABLE template ADD COLUMN location INTEGER");
            db.execSQL("ALTER TABLE template ADD COLUMN lastUpdate INTEGER");
            db.execSQL("ALTER TABLE template ADD COLUMN sendDate INTEGER");
        }
        // Same reminder definition as MigrationOpenHelperV7.onCreate, so upgraded and fresh
        // installs end up with one schema.
        if (oldVersion < 7) {
            db.execSQL("CREATE TABLE reminder" +
                    " (reminderId INTEGER PRIMARY KEY" +
                    ", templateId LONG" +
                    ", reminderType INTEGER" +
                    ", initFireDate TEXT" +
                    ", remind INTEGER)");
        }
    }

}

/*
 * Hands out the database helper: create returns a new version-7 helper, which builds or upgrades
 * tapmailer.sqlite when it is opened.
 */
package jp.valvirio.tapmailer.helper.db;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelperFactory {

    protected DatabaseHelperFactory() {
    }

    /** V7 */
    public static SQLiteOpenHelper create(Context context) {
        return new MigrationOpenHelperV7(context);
    }

}

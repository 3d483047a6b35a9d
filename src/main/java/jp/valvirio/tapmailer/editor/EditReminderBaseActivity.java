/*
 * Shared base for the reminder editing screens. onCreate copies the reminder type and date list
 * from the launch Intent into static fields, and the action bar's home item becomes a Done button
 * that calls the subclass's saveReminder. saveByInitFireDates then sends the edited values back as
 * an OK result and closes the screen.
 */
package jp.valvirio.tapmailer.editor;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Date;

import jp.valvirio.tapmailer.R;

public abstract class EditReminderBaseActivity extends Activity implements
        EditReminderActivity {

    /** 結果の Intent のエクストラでリマインダーの種類 (int) を渡すキー */
    public static final String RESULT_EXTRA_REMINDERTYPE = "reminderType";
    /** 結果の Intent のエクストラでリマインダーの日時リストを渡すキー */
    public static final String RESULT_EXTRA_INITFIREDATES = "initFireDates";

    /** 起動時の Intent のエクストラでリマインダーの種類 (int) を渡すキー */
    protected static final String INTENT_REMINDERTYPE = "reminderType";

    /** 起動時の Intent のエクストラでリマインダーの日時リストを渡すキー */
    protected static final String INTENT_INITFIREDATES = "initFireDates";

    /** リマインダーの種類 */
    protected static int mReminderType = 0;

    /** 参照用のリマインダーの日時リスト */
    protected static ArrayList<Date> mInitFireDates = null;

    /** hh:mm を編集するコントロール */
    protected TimePicker mTimePicker;

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Defaults to 0 when the extra is absent. The field is static, so every editor instance
        // shares it and the most recently created screen overwrites it.
        mReminderType = intent
                .getIntExtra(EditReminderBaseActivity.INTENT_REMINDERTYPE,
                        0);
        // Unchecked cast of the list the caller stored under this key. Subclasses read it right
        // after this super call returns.
        mInitFireDates = (ArrayList<Date>) intent
                .getSerializableExtra(EditReminderBaseActivity.INTENT_INITFIREDATES);

        // アクションバーのロゴを完了アイコンに変更
        ActionBar actionBar = getActionBar();
        // getActionBar returns null when the theme has no action bar, and the logo change is then
        // skipped.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);
            // Replaces the logo with a done icon so that taps on it, delivered as
            // android.R.id.home, act as Done.
            actionBar.setLogo(R.drawable.ic_actionbar_done);
        }
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                saveReminder();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 現在表示しているリマインダーのデータを返す
     *
     * @param reminderType
     * @param initFireDates
     */
    protected void saveByInitFireDates(int reminderType,
            ArrayList<Date> initFireDates) {
        Intent intent = new Intent();
        intent.putExtra(EditReminderBaseActivity.RESULT_EXTRA_REMINDERTYPE,
                reminderType);
        // The result keys hold the same strings as the launch keys, so the returned Intent has the
        // same extras layout as the one that started the editor.
        intent.putExtra(EditReminderBaseActivity.RESULT_EXTRA_INITFIREDATES,
                initFireDates);
        this.setResult(RESULT_OK, intent);
        finish();
    }
}

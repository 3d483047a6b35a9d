/*
 * Screen for a repeating reminder: the user chooses weekdays and one time of day. onCreate ticks
 * the weekday boxes from the incoming dates when the type is weekly, and sets the time picker from
 * the first date or from now. saveReminder turns each ticked weekday into a date in the current
 * week at the picked time. When no day or all seven days are ticked, it returns a single daily
 * entry instead.
 */
package jp.valvirio.tapmailer.editor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import jp.valvirio.tapmailer.R;
import jp.valvirio.tapmailer.model.Reminder;
import jp.valvirio.tapmailer.reminder.ReminderHelper;

/**
 * タップメール リマインダーの曜日と時刻を入力するページ
 *
 */
public class EditReminderWeeklyActivity extends EditReminderBaseActivity {

    /**
     * Indexed by Calendar.DAY_OF_WEEK values (SUNDAY = 1 through SATURDAY = 7), so a Calendar
     * field can pick a box directly.
     */
    ArrayList<CheckBox> mCheckBoxes;

    /**
     * リマインダーデータを指定したクラスで、入力画面を表示するためのインテントを作成する
     * @param context
     * @param reminderType
     * @param initFireDates
     * @return
     */
    public static Intent createIntent(Context context, int reminderType, ArrayList<Date> initFireDates) {
        Intent intent = new Intent(context, EditReminderWeeklyActivity.class);
        intent.putExtra(EditReminderBaseActivity.INTENT_REMINDERTYPE, reminderType);
        intent.putExtra(EditReminderBaseActivity.INTENT_INITFIREDATES, initFireDates);
        return intent;
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_weeklyreminder);

        // 曜日選択チェックボックス関連
        mCheckBoxes = new ArrayList<CheckBox>();
        // Placeholder at index 0 so that the index of each box equals its Calendar weekday
        // constant.
        mCheckBoxes.add(null);
        mCheckBoxes.add((CheckBox) findViewById(R.id.chkSunday));
        mCheckBoxes.add((CheckBox) findViewById(R.id.chkMonday));
        mCheckBoxes.add((CheckBox) findViewById(R.id.chkTuesday));
        mCheckBoxes.add((CheckBox) findViewById(R.id.chkWednesday));
        mCheckBoxes.add((CheckBox) findViewById(R.id.chkThursday));
        mCheckBoxes.add((CheckBox) findViewById(R.id.chkFriday));
        mCheckBoxes.add((CheckBox) findViewById(R.id.chkSaturday));

        // 曜日の選択状態を画面に反映
        Calendar cal = Calendar.getInstance();
        // Only a weekly reminder ticks boxes. A daily or date reminder opens with every box
        // unticked.
        if (mReminderType == Reminder.REMINDER_WEEKLY) {
            for (Date day : mInitFireDates) {
                cal.setTime(day);
                int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
                // Several dates on the same weekday just tick the same box again.
                mCheckBoxes.get(dayOfWeek).setChecked(true);
            }
        }

        // 時刻の作成
        mTimePicker = (TimePicker) findViewById(R.id.timePicker);
        mTimePicker.setIs24HourView(true);

        // リマインダーの時刻を画面に反映
        cal = Calendar.getInstance();
        // The time is taken from the first date only, or from now when the list is empty.
        if (mInitFireDates.size() > 0) {
            cal.setTime(mInitFireDates.get(0));
        }
        mTimePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        mTimePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
    }

    /*
     * (非 Javadoc)
     *
     * @see jp.valvirio.tapmailer.editor.EditReminderActivity#saveReminder()
     */
    @Override
    public void saveReminder() {
        // 時刻の取得
        int hour = mTimePicker.getCurrentHour();
        int min = mTimePicker.getCurrentMinute();

        // 今日の曜日を取得
        Calendar cal = Calendar.getInstance();
        int todayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

        // チェックボックスからリマインダーの日程を取得する
        ArrayList<Date> initFireDates = new ArrayList<Date>();
        // 月\u2015土の処理
        for (int day = Calendar.MONDAY; day <= Calendar.SATURDAY; day++) {
            if (mCheckBoxes.get(day).isChecked()) {
                // 今日の曜日(todayOfWeek)と対象の曜日(day)の差だけ日を加える
                cal = ReminderHelper.getTodayCalendarInstance(hour, min, 0);
                // The offset can be negative, which places the date earlier in the current
                // Sunday-first week. For example, with today Wednesday (4) and Monday ticked, the
                // offset is 2 - 4 = -2 days.
                cal.add(Calendar.DATE, day - todayOfWeek);
                initFireDates.add(cal.getTime());
            }
        }
        // 日曜日の処理
        if (mCheckBoxes.get(Calendar.SUNDAY).isChecked()) {
            // 今日の曜日(todayOfWeek)と日曜日の差だけ日を加える
            cal = ReminderHelper.getTodayCalendarInstance(hour, min, 0);
            // Sunday is 1, so 1 - todayOfWeek moves back to this week's Sunday. For example, from
            // Wednesday (4) the offset is -3 days.
            cal.add(Calendar.DATE, 1 - todayOfWeek);
            initFireDates.add(cal.getTime());
        }

        // 選択数からリマインダーの種類を決める
        int reminderType = Reminder.REMINDER_DAILY;
        // With zero or seven boxes ticked, the list is replaced by one entry at the picked time
        // from getTodayCalendarInstance, and the type stays REMINDER_DAILY. Any count from one to
        // six is returned as REMINDER_WEEKLY.
        if (initFireDates.size() == 0 || initFireDates.size() == 7) {
            // 毎日
            initFireDates.clear();
            cal = ReminderHelper.getTodayCalendarInstance(hour, min, 0);
            initFireDates.add(cal.getTime());
        } else {
            reminderType = Reminder.REMINDER_WEEKLY;
        }

        // リマインダーのデータを返す
        super.saveByInitFireDates(reminderType, initFireDates);
    }
}

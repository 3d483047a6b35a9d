/*
 * Screen for a one-time reminder. createIntent packs the type and date list under the base class's
 * launch keys. onCreate fills the date and time pickers from the first stored date, or from the
 * current time when the list is empty. saveReminder turns the picked values into a single-date
 * REMINDER_DATE result.
 */
package jp.valvirio.tapmailer.editor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import jp.valvirio.tapmailer.R;
import jp.valvirio.tapmailer.model.Reminder;
import jp.valvirio.tapmailer.reminder.ReminderHelper;

/**
 * タップメール リマインダーの日付と時刻を入力するページ
 * 
 */
public class EditReminderDateActivity extends EditReminderBaseActivity {

    private DatePicker mDatePicker;

    /**
     * Uses the same keys that EditReminderBaseActivity.onCreate reads, so the launched screen
     * finds its initial values.
     */
    public static Intent createIntent(Context context, int reminderType,
            ArrayList<Date> initFireDates) {
        Intent intent = new Intent(context, EditReminderDateActivity.class);
        intent.putExtra(EditReminderBaseActivity.INTENT_REMINDERTYPE,
                reminderType);
        intent.putExtra(EditReminderBaseActivity.INTENT_INITFIREDATES,
                initFireDates);
        return intent;
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run first: it sets mInitFireDates, which the pre-fill below reads.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_datereminder);

        // カレンダー部分の作成
        mDatePicker = (DatePicker) findViewById(R.id.datePicker);
        CalendarView calView = mDatePicker.getCalendarView();
        // Hides the week-number column of the calendar.
        calView.setShowWeekNumber(false);

        // 時間部分の作成
        mTimePicker = (TimePicker) findViewById(R.id.timePicker);
        mTimePicker.setIs24HourView(true);

        // 日時を画面に反映
        Calendar cal = Calendar.getInstance();
        // Only the first date is shown. With an empty list the pickers keep the current date and
        // time.
        if (mInitFireDates.size() > 0) {
            cal.setTime(mInitFireDates.get(0));
        }
        // Calendar.MONTH and DatePicker months are both zero-based, so the value is passed through
        // unchanged.
        mDatePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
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
        int year = mDatePicker.getYear();
        int month = mDatePicker.getMonth();
        int day = mDatePicker.getDayOfMonth();
        int hour = mTimePicker.getCurrentHour();
        int min = mTimePicker.getCurrentMinute();

        // The five picker values go to ReminderHelper.getCalendarInstance. Its time becomes the
        // only entry in the result list.
        Calendar cal = ReminderHelper.getCalendarInstance(year, month, day,
                hour, min);
        ArrayList<Date> initFireDates = new ArrayList<Date>();
        initFireDates.add(cal.getTime());
        super.saveByInitFireDates(Reminder.REMINDER_DATE, initFireDates);
    }
}

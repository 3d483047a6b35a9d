/*
 * Robolectric tests of the reminder flow. The editor sets reminders, alarms are scheduled through
 * AlarmManager, and a fired alarm raises a notification and, depending on the foreground task,
 * either reminds MainActivity directly or waits for the user to unlock. Clock and system
 * broadcasts reschedule the stored reminders. The fields share the shadow alarm manager, the
 * notification manager and a reminder DAO over the app database, and fireAlarm always sends the
 * first scheduled alarm.
 */
package jp.valvirio.tapmailer.reminder;

import static jp.valvirio.tapmailer.UserSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import jp.valvirio.tapmailer.MainActivity;
import jp.valvirio.tapmailer.R;
import jp.valvirio.tapmailer.TapMailerTestRunner;
import jp.valvirio.tapmailer.editor.EditReminderDateActivity;
import jp.valvirio.tapmailer.editor.EditReminderWeeklyActivity;
import jp.valvirio.tapmailer.editor.EditTemplateEmailActivity;
import jp.valvirio.tapmailer.helper.db.DatabaseHelperFactory;
import jp.valvirio.tapmailer.helper.db.SQLiteReminderDao;
import jp.valvirio.tapmailer.model.Reminder;

@RunWith(TapMailerTestRunner.class)
public class ReminderTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager mAlarms = shadowOf((AlarmManager) mApp.getSystemService(AlarmManager.class));
    private final NotificationManager mNotifications = mApp.getSystemService(NotificationManager.class);
    private final SQLiteReminderDao mDao = new SQLiteReminderDao(DatabaseHelperFactory.create(mApp).getWritableDatabase());

    private static Calendar inDays(int days, int hour, int minute) {
        // Today at the given hour and minute from ReminderHelper, moved by the given number of
        // days; a negative count gives a date in the past.
        Calendar cal = ReminderHelper.getTodayCalendarInstance(hour, minute, 0);
        cal.add(Calendar.DATE, days);
        return cal;
    }

    /** a reminder of the starter template (id 10), stored and its alarm set as the editor does */
    public static Reminder remind(int id, int type, Date fireDate) {
        Application app = RuntimeEnvironment.getApplication();
        Reminder reminder = new Reminder();
        reminder.setId(id);
        reminder.setTemplateId(10);
        reminder.setReminderType(type);
        reminder.setFireDate(fireDate);
        // Stores the row and schedules the alarm in that order, so the alarm can later find the
        // reminder. A null fire date is stored as is.
        new SQLiteReminderDao(DatabaseHelperFactory.create(app).getWritableDatabase()).saveByReminder(reminder);
        ReminderHelper.setAlarm(app, reminder);
        return reminder;
    }

    /** the device's running tasks, which Robolectric leaves empty */
    public static void topActivity(String className) {
        Application app = RuntimeEnvironment.getApplication();
        // A single task whose top activity is className, so code that checks which activity is in
        // front sees that one.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, className);
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
    }

    private void fireAlarm() throws Exception {
        // Sends the first scheduled alarm's PendingIntent directly, as if the time had come, and
        // then idles so the receivers it reaches run; at least one alarm must be scheduled.
        mAlarms.getScheduledAlarms().get(0).operation.send();
        idle();
    }

    private void chooseReminder(EditTemplateEmailActivity editor, int which) {
        // Opens the reminder-type dialog from the editor menu and clicks item which; item 0 leads
        // to the date editor and item 1 to the weekly editor.
        tapMenu(editor, R.id.action_edit_reminder);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(which);
        idle();
    }

    /**
     * A one-off reminder three days ahead at 9:30 is toasted with an unpadded hour and checks the
     * menu item. Its alarm exists once the template editor closes. Switching the same template to
     * weekly Monday and Wednesday gives two alarms and two stored reminders. Finally, the dialog's
     * negative button clears the reminder, and closing the editor removes every alarm and row.
     */
    @Test
    public void setDateThenWeeklyThenDelete() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        longPressRow(main.getListView(), 0, R.id.action_template_edit);
        EditTemplateEmailActivity editor = follow(main, EditTemplateEmailActivity.class);
        chooseReminder(editor, 0);
        EditReminderDateActivity date = follow(editor, EditReminderDateActivity.class);
        Calendar fire = inDays(3, 9, 30);
        ((DatePicker) date.findViewById(R.id.datePicker)).updateDate(fire.get(Calendar.YEAR), fire.get(Calendar.MONTH), fire.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) date.findViewById(R.id.timePicker)).setCurrentHour(9);
        ((TimePicker) date.findViewById(R.id.timePicker)).setCurrentMinute(30);
        tapMenu(date, android.R.id.home);
        returnResult(editor, date);
        assertEquals("Date  " + new SimpleDateFormat("yyyy-MM-dd(E) ").format(fire.getTime()) + "9:30",
                ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(editor).getOptionsMenu().findItem(R.id.action_edit_reminder).isChecked());
        tapMenu(editor, android.R.id.home);
        returnResult(main, editor);
        assertEquals(1, mAlarms.getScheduledAlarms().size());
        // Both times are compared in whole seconds, so only a difference below one second is
        // ignored.
        assertEquals(fire.getTimeInMillis() / 1000, mAlarms.getScheduledAlarms().get(0).triggerAtTime / 1000);
        assertEquals(View.VISIBLE, main.getListView().getChildAt(0).findViewById(R.id.image_reminderIcon).getVisibility());

        longPressRow(main.getListView(), 0, R.id.action_template_edit);
        editor = follow(main, EditTemplateEmailActivity.class);
        tapMenu(editor, R.id.action_edit_reminder);
        ShadowAlertDialog choice = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
        // The dialog opens with the current type, Date at position 0, preselected, and that item's
        // label starts with the date summary.
        assertEquals(0, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition());
        assertTrue(choice.getItems()[0].toString().startsWith("Date  "));
        choice.clickOnItem(1);
        idle();
        EditReminderWeeklyActivity weekly = follow(editor, EditReminderWeeklyActivity.class);
        ((CheckBox) weekly.findViewById(R.id.chkMonday)).setChecked(true);
        ((CheckBox) weekly.findViewById(R.id.chkWednesday)).setChecked(true);
        ((TimePicker) weekly.findViewById(R.id.timePicker)).setCurrentHour(7);
        tapMenu(weekly, android.R.id.home);
        returnResult(editor, weekly);
        // The minute was never set, so only the part up to the hour is checked.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Weekly  Mon Wed 7:"));
        tapMenu(editor, android.R.id.home);
        assertEquals(2, mAlarms.getScheduledAlarms().size());
        assertEquals(2, mDao.getReminderByTemplateId(10).size());

        editor = Robolectric.buildActivity(EditTemplateEmailActivity.class,
                EditTemplateEmailActivity.createIntent(mApp, 10L)).setup().get();
        tapMenu(editor, R.id.action_edit_reminder);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(shadowOf(editor).getOptionsMenu().findItem(R.id.action_edit_reminder).isChecked());
        tapMenu(editor, android.R.id.home);
        assertEquals(0, mAlarms.getScheduledAlarms().size());
        assertEquals(0, mDao.getReminderByTemplateId(10).size());
    }

    /**
     * The fired alarm holds a wake lock and posts notification 1 with the fire time and template
     * name. Its content intent is the sending intent for reminder 1, and the reminder is marked
     * remind. With MainActivity in front, a "Remind" intent is started. Delivering it to
     * MainActivity opens ReminderAlertActivity for reminder 1. A later unlock starts nothing more,
     * because the reminder was already shown.
     */
    @Test
    public void firedAlarmNotifiesAndRemindsMainActivityInFront() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Date fireDate = inDays(1, 8, 5).getTime();
        remind(1, Reminder.REMINDER_DATE, fireDate);
        topActivity(MainActivity.class.getName());
        fireAlarm();

        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Notification notification = shadowOf(mNotifications).getNotification(1);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd(E) HH:mm").format(fireDate) + "\nStarter template",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent send = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(MainActivity.createActionSendingIntent(mApp, 1).filterEquals(send));
        assertEquals(1, send.getIntExtra("ReminderId", -1));
        assertTrue(mDao.findById(1).isRemind());

        Intent remind = shadowOf(mApp).getNextStartedActivity();
        assertEquals("Remind", remind.getAction());
        main.newIntent(remind);
        idle();
        Intent alert = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ReminderAlertActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals(1, alert.getIntExtra("reminderId", -1));
        assertEquals(View.VISIBLE, main.get().getListView().getChildAt(0).findViewById(R.id.image_reminderIcon).getVisibility());
        mApp.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    /**
     * With the launcher in front, firing starts nothing. Unlocking then opens
     * ReminderAlertActivity, whose message for a daily reminder shows only the time, 23:59. Its
     * positive button starts the sending intent for reminder 2 and finishes the alert. A second
     * unlock starts nothing.
     */
    @Test
    public void unlockAfterFiredReminderShowsAlertThatSends() throws Exception {
        remind(2, Reminder.REMINDER_DAILY, inDays(0, 23, 59).getTime());
        topActivity("com.android.launcher.Launcher");
        fireAlarm();
        assertNull(shadowOf(mApp).getNextStartedActivity());

        mApp.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        Intent shown = shadowOf(mApp).getNextStartedActivity();
        ReminderAlertActivity alert = Robolectric.buildActivity(ReminderAlertActivity.class, shown).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("23:59\nStarter template", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent send = shadowOf(alert).getNextStartedActivity();
        assertTrue(MainActivity.createActionSendingIntent(mApp, 2).filterEquals(send));
        assertEquals(2, send.getIntExtra("ReminderId", -1));
        assertTrue(alert.isFinishing());

        mApp.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    /**
     * Reminder 1 (daily, yesterday at 9:00), reminder 2 (weekly, eight days ago) and reminder 3
     * (one-off with no date) are stored, and their alarms are cancelled. TIME_CHANGED only sets
     * the adjustAlarm flag. The next MainActivity start clears the flag and reschedules the two
     * dated reminders. Each later system broadcast schedules the same two alarms again.
     */
    @Test
    public void clockChangesRollRepeatingRemindersAndSetAlarmsAgain() throws Exception {
        remind(1, Reminder.REMINDER_DAILY, inDays(-1, 9, 0).getTime());
        remind(2, Reminder.REMINDER_WEEKLY, inDays(-8, 9, 0).getTime());
        remind(3, Reminder.REMINDER_DATE, null);
        assertNotNull(mDao.findById(3));
        for (ShadowAlarmManager.ScheduledAlarm alarm : mAlarms.getScheduledAlarms()) {
            mApp.getSystemService(AlarmManager.class).cancel(alarm.operation);
        }
        mApp.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("adjustAlarm", false));
        assertEquals(0, mAlarms.getScheduledAlarms().size());

        Robolectric.setupActivity(MainActivity.class);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("adjustAlarm", true));
        assertEquals(2, mAlarms.getScheduledAlarms().size());
        Calendar nextNine = inDays(0, 9, 0);
        // If today's 9:00 is less than a minute away or already past, the expected next daily fire
        // is 9:00 tomorrow.
        if (nextNine.getTimeInMillis() < System.currentTimeMillis() + 60000) {
            nextNine.add(Calendar.DATE, 1);
        }
        assertEquals(nextNine.getTime().toString(), mDao.findById(1).getFireDate().toString());
        // Eight days ago plus one week is yesterday, which has passed, so one more week gives six
        // days ahead.
        assertEquals(inDays(6, 9, 0).getTime().toString(), mDao.findById(2).getFireDate().toString());

        for (String action : Arrays.asList(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_DATE_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_PACKAGE_REPLACED)) {
            for (ShadowAlarmManager.ScheduledAlarm alarm : mAlarms.getScheduledAlarms()) {
                mApp.getSystemService(AlarmManager.class).cancel(alarm.operation);
            }
            // Robolectric registers the manifest's receivers by action alone, without the package data
            mApp.sendBroadcast(new Intent(action));
            idle();
            // The action is passed as the failure message, so a failing round names the broadcast
            // that did not reschedule.
            assertEquals(action, 2, mAlarms.getScheduledAlarms().size());
        }
        // The rescheduled alarm still works: firing it posts exactly one notification.
        fireAlarm();
        assertEquals(1, shadowOf(mNotifications).getAllNotifications().size());
    }

    /**
     * Whether no day or all seven days are checked, the weekly editor returns type 2 with a single
     * fire date of today at 6:15. Type 2 is the type whose string in dateStringFollowsType is a
     * bare time.
     */
    @Test
    public void weeklyEditorTypeFollowsCheckedDays() {
        for (int checked : new int[] {0, 7}) {
            EditReminderWeeklyActivity weekly = Robolectric.buildActivity(EditReminderWeeklyActivity.class,
                    EditReminderWeeklyActivity.createIntent(mApp, 3, new ArrayList<Date>())).setup().get();
            int[] boxes = {R.id.chkSunday, R.id.chkMonday, R.id.chkTuesday, R.id.chkWednesday,
                    R.id.chkThursday, R.id.chkFriday, R.id.chkSaturday};
            for (int i = 0; i < checked; i++) {
                ((CheckBox) weekly.findViewById(boxes[i])).setChecked(true);
            }
            ((TimePicker) weekly.findViewById(R.id.timePicker)).setCurrentHour(6);
            ((TimePicker) weekly.findViewById(R.id.timePicker)).setCurrentMinute(15);
            tapMenu(weekly, android.R.id.home);
            Intent result = shadowOf(weekly).getResultIntent();
            assertEquals(2, result.getIntExtra("reminderType", 0));
            @SuppressWarnings("unchecked")
            ArrayList<Date> dates = (ArrayList<Date>) result.getSerializableExtra("initFireDates");
            assertEquals(Collections.singletonList(inDays(0, 6, 15).getTime().toString()),
                    Collections.singletonList(dates.get(0).toString()));
            assertEquals(1, dates.size());
        }
    }

    @Test
    public void dateStringFollowsType() {
        // Types 1 to 4 index these arrays through type - 1. A single date pads the hour ("08:05"),
        // while a list does not ("8:05"). A weekly single reminder uses the full day name, and a
        // list joins short day names such as "Wed Thu".
        String[] single = {"2026-12-16(Wed) 08:05", "8:05", "Wednesday 8:05", "16 08:05"};
        String[] list = {"2026-12-16(Wed) 8:05", "8:05", "Wed Thu 8:05", "16 8:05"};
        for (int type = Reminder.REMINDER_DATE; type <= Reminder.REMINDER_MONTHLY; type++) {
            Reminder first = new Reminder();
            first.setReminderType(type);
            first.setFireDate("2026-12-16 08:05:00");
            Reminder second = new Reminder();
            second.setReminderType(type);
            second.setFireDate("2026-12-17 08:05:00");
            assertEquals(single[type - 1], ReminderHelper.getReminderDateString(first));
            assertEquals(list[type - 1], ReminderHelper.getReminderDateString(new ArrayList<Reminder>(Arrays.asList(first, second))));
        }
    }
}

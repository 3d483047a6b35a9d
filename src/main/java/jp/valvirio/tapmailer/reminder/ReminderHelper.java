/*
 * Static helpers that link reminders to AlarmManager, notifications and the database. Alarms are
 * keyed by reminder id: createPendingIntent uses the id as the request code of a broadcast to
 * ReminderReceiver, so setAlarm and cancelAlarm for the same id reach the same alarm, and
 * notifications use the id as well. Each database helper gets a database from
 * DatabaseHelperFactory, queries through a DAO and closes it in finally. The two
 * getReminderDateString overloads format fire dates with a pattern chosen by reminder type.
 */
package jp.valvirio.tapmailer.reminder;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import jp.valvirio.tapmailer.helper.db.DatabaseHelperFactory;
import jp.valvirio.tapmailer.helper.db.ReminderDao;
import jp.valvirio.tapmailer.helper.db.SQLiteReminderDao;
import jp.valvirio.tapmailer.helper.db.SQLiteTemplateDao;
import jp.valvirio.tapmailer.helper.db.TemplateDao;
import jp.valvirio.tapmailer.model.Reminder;
import jp.valvirio.tapmailer.model.Template;

public class ReminderHelper {

	public static void setAlarm(Context context, Reminder reminder){

		// A reminder with no fire date gets no alarm. This includes a past one-shot reminder
		// cleared by adjustFireDate.
		if(reminder.getFireDate() == null){
			return;
		}

		PendingIntent pendingIntent = createPendingIntent(context, reminder.getId());
		Calendar fireDate = Calendar.getInstance(); // converted to Calendar
		fireDate.setTime(reminder.getFireDate());

		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		// A one-shot reminder gets a single alarm and daily or weekly reminders get repeating
		// ones. Other type codes register nothing.
		switch(reminder.getType()){
			case Reminder.REMINDER_DATE:
				alarmManager.set(
						AlarmManager.RTC_WAKEUP,
						fireDate.getTimeInMillis(),
						pendingIntent);
				break;
			case Reminder.REMINDER_DAILY:
				// Inexact repeating lets the system shift delivery time, so repeating reminders
				// may fire somewhat after the stored time.
				alarmManager.setInexactRepeating(
						AlarmManager.RTC_WAKEUP,
						fireDate.getTimeInMillis(),
						// 1日毎に実行
						AlarmManager.INTERVAL_DAY, pendingIntent);
				break;
			case Reminder.REMINDER_WEEKLY:
				alarmManager.setInexactRepeating(
						AlarmManager.RTC_WAKEUP,
						fireDate.getTimeInMillis(),
						// 1週間毎に実行
						AlarmManager.INTERVAL_DAY*7, pendingIntent);
				break;
		}

	}

	/*
	 * アラームを調整する
	 * 　繰り返しアラームのFireDateを調整し、全アラームを再登録する
	 */
	public static void adjustAlarms(Context context){

		ArrayList<Reminder> reminders;
		SQLiteOpenHelper helper = DatabaseHelperFactory.create(context);
		// The database is opened writable because updateFireDateRepeatReminders writes the
		// adjusted dates back.
		SQLiteDatabase db = helper.getWritableDatabase();
		try{
			// ReminderDaoからreminderListを取得する
			SQLiteReminderDao dao = new SQLiteReminderDao(db);
			// 繰り返しアラームの日時をDBデータに反映
			dao.updateFireDateRepeatReminders();
			// 再度、アラーム登録するリストを取得
			reminders = dao.getAllReminder();
		}
		finally{
			// The database is closed before alarms are registered. The loop below only uses the
			// list already loaded into memory.
			db.close();
		}

		// 再セットされた全アラームを登録する
		for(Reminder reminder : reminders){
			// Cancelling first matters for reminders whose date is now null: setAlarm returns
			// early for them, so without the cancel their old alarm would remain.
			cancelAlarm(context, reminder); // 一旦アラームキャンセル
			ReminderHelper.setAlarm(context, reminder); // アラームセット
		}

	}

	/*
	 * アラームキャンセル
	 */
	public static void cancelAlarm(Context context, Reminder reminder){

		PendingIntent pendingIntent = createPendingIntent(context, reminder.getId());

		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);

	}

	/*
	 *  通知消去
	 * 　引数のreminderのIDと一致する通知を取り消す
	 */
	public static void cancelNotification(Context context, Reminder reminder){

		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(reminder.getId());	// reminderID == notifyId

	}

	//PendingIntentインスタンス生成
	private static PendingIntent createPendingIntent(Context context, int reminderId){
		//アラームBroadcast用IntentにreminderIdをセット
		Intent intent = ReminderReceiver.createIntent(context, reminderId);
		// The reminder id is the request code. Intent matching ignores extras, so distinct ids
		// keep distinct alarms. FLAG_UPDATE_CURRENT refreshes the extras of an existing
		// PendingIntent with that id.
		return PendingIntent.getBroadcast(
			context, reminderId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/*
	 * 指定した日時からCalendarインスタンスを取得する
	 */
	public static Calendar getCalendarInstance(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute){
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		// monthOfYear is zero-based, as Calendar expects: 0 is January.
		cal.set(Calendar.MONTH, monthOfYear);
		cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, 0);
		return cal;
	}

	/*
	 * 指定した時刻から、本日の日付でCalendarインスタンスを取得する
	 */
	public static Calendar getTodayCalendarInstance(int hourOfDay, int minute, int second){
		// The date stays as today; only the time-of-day fields are replaced.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, second);
		return cal;
	}

	/*
	 * テンプレートにどれかひとつでもリマインダーがついているか？
	 * 　templateIdから該当するリマインダーリストが取得されれば、true,
	 * 　なければ false
	 */
	public static boolean hasReminder(Context context, Long templateId){
		boolean has = false;
		SQLiteOpenHelper helper = DatabaseHelperFactory.create(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		try{
			ReminderDao dao = new SQLiteReminderDao(db);
			// The DAO check is run and the database is closed before returning; has stays false if
			// the call throws.
			has = dao.hasReminderByTemplateId(templateId);
		}
		finally{
			db.close();
		}
		return has;
	}

	/*
	 * テンプレでremind:true のリマインダーが１つでも存在すれば、true
	 */
	public static boolean isAnyRemindON(Context context, Long templateId){
		SQLiteOpenHelper helper = DatabaseHelperFactory.create(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		try{
			ReminderDao dao = new SQLiteReminderDao(db);
			ArrayList<Reminder> reminders = dao.getReminderByTemplateId(templateId);
			for(Reminder reminder : reminders){
				// isRemind() can also report true for a one-shot reminder whose time has passed
				// even if its stored flag is false. That change stays in memory and is not saved
				// here.
				if(reminder.isRemind()){
					// Returning inside try still runs finally, so the database is closed on both
					// paths.
					return true;
				}
			}
			return false;
		}finally{
			db.close();
		}
	}

	/*
	 * ReminderIDにて Reminderインスタンスを取得する
	 */
	public static Reminder openReminder(Context context, int reminderId){
		SQLiteOpenHelper helper = DatabaseHelperFactory.create(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		try{
			ReminderDao dao = new SQLiteReminderDao(db);
			return dao.findById(reminderId);
		}
		finally{
			db.close();
		}

	}

	/*
	 * ReminderIdにて該当するTemplateインスタンスを取得する
	 */
	public static Template openTemplate(Context context, int reminderId){
		// The reminder is loaded first, through its own open and close, to find its template id.
		// The template is then read from a second connection.
		Reminder reminder = openReminder(context, reminderId);
		SQLiteOpenHelper helper = DatabaseHelperFactory.create(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		try{
			TemplateDao dao = new SQLiteTemplateDao(db);
			return dao.findById(reminder.getTemplateId());
		}
		finally{
			db.close();
		}
	}

	public static String getReminderDateString(Reminder reminder){
		// アラームの日時を文字列に変換する
		String format = "H:mm";
		switch(reminder.getType()){
			case Reminder.REMINDER_DATE:
				format = "yyyy-MM-dd(E) HH:mm";
				break;
			case Reminder.REMINDER_DAILY:
				format = "H:mm";
				break;
			case Reminder.REMINDER_WEEKLY:
				format = "EEEE H:mm";
				break;
			case Reminder.REMINDER_MONTHLY:
				format = "dd HH:mm";
				break;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(reminder.getFireDate());
	}

	/*
	 * 引数のReminderリストのうち0番目の日時を文字列で返す
	 * @type によって文字列を変化させる
	 */
	public static String getReminderDateString(ArrayList<Reminder> reminders){

		// アラームの日時を文字列に変換する
		String datestr = "";
		// The list must be non-empty, because get(0) on an empty list throws. The type of the
		// first reminder decides the format for all of them.
		switch(reminders.get(0).getType()){
			case Reminder.REMINDER_DATE:
			{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd(E) ");
				datestr = sdf.format(reminders.get(0).getFireDate());
			}
				break;
			case Reminder.REMINDER_DAILY:
				// 何も追加しない
				break;
			case Reminder.REMINDER_WEEKLY:
			{
				SimpleDateFormat sdf = new SimpleDateFormat("E ");
				// Weekly reminders list the weekday of every entry, but the time comes only from
				// the first one. Example: two weekly reminders on Monday and Thursday at 8:30 give
				// "Mon Thu 8:30" in an English locale.
				for(Reminder reminder : reminders){
					datestr += sdf.format(reminder.getFireDate());
				}
			}
				break;
			case Reminder.REMINDER_MONTHLY:
			{
				SimpleDateFormat sdf = new SimpleDateFormat("dd ");
				datestr += sdf.format(reminders.get(0).getFireDate());
			}
				break;
		}
		String timestr;
		SimpleDateFormat sdf = new SimpleDateFormat("H:mm");
		// Every type ends with the first reminder's time. A daily reminder therefore shows only
		// this time.
		timestr = sdf.format(reminders.get(0).getFireDate());
		// 文字列連結して日時設定
		datestr += timestr;
		return datestr;

	}

}

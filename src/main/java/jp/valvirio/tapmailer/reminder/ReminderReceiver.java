/*
 * Broadcast entry point for reminder alarms and system time events. On the reminder action it
 * wakes the screen, posts a notification, saves the reminder with its remind flag true, and
 * restarts MainActivity with ACTION_REMIND if MainActivity is on top. The fired id stays in a
 * static field so that a later ACTION_USER_PRESENT broadcast can open ReminderAlertActivity for
 * it; cancelAlert clears that field. Boot, date, time-zone and package-replaced broadcasts
 * re-register all alarms through ReminderHelper.adjustAlarms, while a manual time change only sets
 * an "adjustAlarm" preference.
 */
package jp.valvirio.tapmailer.reminder;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.util.List;

import jp.valvirio.tapmailer.MainActivity;
import jp.valvirio.tapmailer.R;
import jp.valvirio.tapmailer.helper.db.DatabaseHelperFactory;
import jp.valvirio.tapmailer.helper.db.SQLiteReminderDao;
import jp.valvirio.tapmailer.model.Reminder;
import jp.valvirio.tapmailer.model.Template;

public class ReminderReceiver extends BroadcastReceiver{

	private static final String ACTION_REMINDER = "Reminder";
	private static final int NONE = -1;
	/**
	 * Static, so it carries the last fired id from one onReceive call to a later unlock while the
	 * process lives. Only one id is kept, so a second alarm before unlock replaces the first.
	 */
	private static int mReminderId = NONE;

	/**
	 * Differs from ReminderAlertActivity's key, and the two intents do not share extras. MainActivity
	 * reads it from the intent passed on to it.
	 */
	public static final String INTENT_REMINDERID = "ReminderId";

	public static Intent createIntent(Context context, int reminderId){
		Intent intent = new Intent(context, ReminderReceiver.class);
		// The action separates alarm broadcasts from the system broadcasts handled in onReceive.
		intent.setAction(ACTION_REMINDER);
		intent.putExtra(INTENT_REMINDERID, reminderId);

		return intent;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		if(action != null){

			if(action.equals(ACTION_REMINDER)){
				// Reminder起動 ---------------------------------------------------------------------------
				mReminderId = intent.getIntExtra(INTENT_REMINDERID, NONE);
				// テンプレートからリマインド情報を読み込み、通知メッセージを設定する
				deviceWakeUp(context);
				// The notification is posted before the database update. notifyReminder loads the
				// reminder and template through its own connections.
				notifyReminder(context, mReminderId);
				// Reminderオブジェクトを取得
				SQLiteOpenHelper helper = DatabaseHelperFactory.create(context);
				SQLiteDatabase db = helper.getWritableDatabase();
				try{
					SQLiteReminderDao dao = new SQLiteReminderDao(db);
					// The flag is stored in the database so that later reads see it, such as
					// ReminderHelper.isAnyRemindON.
					Reminder reminder = dao.findById(mReminderId);
					// remindをtrueにセット
					reminder.setRemind(true);
					// 更新
					dao.saveByReminder(reminder);
				}
				finally{
					db.close();
				}

				ActivityManager am;
				ActivityManager.RunningTaskInfo rt;

				am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
				// Takes the top activity of the most recent task. If MainActivity is in front, it
				// is started again with action "Remind", reusing this intent's extras. With no running
				// task, nothing is started.
				List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(3);
				// Only the first task is used; with an empty list, activityName stays "" and
				// nothing is started.
				rt = tasks.isEmpty() ? null : tasks.get(0);

				String activityName = (rt != null) ? rt.topActivity.getClassName() : "";

				if(activityName.equals(MainActivity.class.getName())){
					// The received intent is reused, so its ReminderId extra reaches MainActivity
					// unchanged.
					intent.setClass(context,MainActivity.class);
					intent.setAction(MainActivity.ACTION_REMIND);
					// NEW_TASK is needed because a receiver's context is not an activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}

			}
			// These checks are separate ifs, but each action string matches at most one branch.
			if(action.equals(Intent.ACTION_USER_PRESENT)){
				// ロック解除 --------------------------------------------------------------------------------
				// アラートダイアログ表示
				if(mReminderId != NONE){
					showReminderAlert(context, mReminderId);
					// The id is reset after the alert is shown, so each fired reminder produces at
					// most one alert on unlock.
					mReminderId = NONE;
				}
			}
			if(action.equals(Intent.ACTION_TIME_CHANGED)){
				// 端末設定による日時変更 -------------------------------------------------------------------
				// preferenceによるフラグ設定
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = pref.edit();
				// Only a flag is recorded here; no alarms are re-registered in this branch.
				editor.putBoolean("adjustAlarm", true);
				editor.commit();
			}
			if(action.equals(Intent.ACTION_BOOT_COMPLETED) ||
					action.equals(Intent.ACTION_DATE_CHANGED) ||
					action.equals(Intent.ACTION_TIMEZONE_CHANGED) ||
					action.equals(Intent.ACTION_PACKAGE_REPLACED)){
				// OS起動完了後 Intent.ACTION_BOOT_COMPLETED
				// 日付変更Intent.ACTION_DATE_CHANGED
				// イメージ変更（アップグレード後）Intent.ACTION_PACKAGE_REPLACED
				// Timezone変更 Intent.ACTION_TIMEZONE_CHANGED
				// アラーム調整 ---------------------------------------------------------------------------------
				ReminderHelper.adjustAlarms(context);
			}
		}
	}

	private void deviceWakeUp(Context context){
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(
				  PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "ReminderReceiver");
		// The wake lock releases itself after 10,000 ms. ON_AFTER_RELEASE keeps the screen on a
		// little longer after that.
		wl.acquire(10*1000);	// 10秒間スリープを解除
	}

	private void notifyReminder(Context context, int reminderId){
		// 通知メッセージタッチ時に起動させるインテントを作成
		Intent intent = MainActivity.createActionSendingIntent(context, reminderId);

		// The reminder id as request code keeps each reminder's tap intent separate, and
		// FLAG_UPDATE_CURRENT refreshes its extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, reminderId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Notification情報を取得する
		Reminder reminder = ReminderHelper.openReminder(context, reminderId);
		Template template = ReminderHelper.openTemplate(context, reminderId);
		String contentText = ReminderHelper.getReminderDateString(reminder) + "\n" +
				template.getDisplayCaption("");

		// 通知情報
		NotificationCompat.Builder notification =
			new NotificationCompat.Builder(context);
		notification.setContentTitle("TapMailer")
			.setContentText(contentText)
			.setSmallIcon(R.drawable.ic_launcher)
			.setContentIntent(pendingIntent)
			.setAutoCancel(true);
		// バイブ、ライト、標準サウンドはBuilderで設定できる。
		notification.setDefaults(Notification.DEFAULT_ALL);

		// 通知情報を登録
		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id equals the reminder id, so ReminderHelper.cancelNotification can
		// remove it given only the reminder.
		manager.notify(reminderId, notification.build());	// ReminderID == notifyId

	}

	/*
	 *  通知削除
	 *  引数のnotifyIdと一致する通知を取り消す
	 */
	public static void cancelNotification(Context context, int notifyId){
		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(notifyId);
	}

	private void showReminderAlert(Context context, int reminderId){
		// アラートダイアログを表示させる。
		Intent intent = ReminderAlertActivity.createIntent(context, reminderId);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		try {
			// send() starts the alert activity now. If the PendingIntent was cancelled, only a
			// stack trace is printed.
			pendingIntent.send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	/**
	 * After this the next unlock shows no alert until another reminder fires.
	 */
	public static void cancelAlert(){
		// NONEにリセットする
		mReminderId = NONE;
	}
}

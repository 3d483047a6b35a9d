/*
 * Hosts the reminder alert dialog. createIntent puts the reminder id under INTENT_REMINDERID, and
 * onCreate shows a ReminderAlertFragment, which reads that id back from this activity's intent.
 */
package jp.valvirio.tapmailer.reminder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

public class ReminderAlertActivity extends FragmentActivity{

	protected static final String INTENT_REMINDERID = "reminderId";

	public static Intent createIntent(Context context, int reminderId){
		Intent intent = new Intent(context, ReminderAlertActivity.class);
		intent.putExtra(INTENT_REMINDERID, reminderId);

		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ダイアログ表示
		DialogFragment reminderAlertFrg = new ReminderAlertFragment();
		// The fragment finishes this activity from its own onStop, so closing the dialog also ends
		// the activity.
		reminderAlertFrg.show(getSupportFragmentManager(), "reminder_alert_dialog");
	}

}

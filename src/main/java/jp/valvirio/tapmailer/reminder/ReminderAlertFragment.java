/*
 * Builds the dialog shown by ReminderAlertActivity. It loads the reminder and its template using
 * the id in the host activity's intent. It shows the reminder time and the template caption, and
 * its send button starts MainActivity with the sending intent for that reminder. When the fragment
 * stops, it finishes the host activity.
 */
package jp.valvirio.tapmailer.reminder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import jp.valvirio.tapmailer.MainActivity;
import jp.valvirio.tapmailer.R;
import jp.valvirio.tapmailer.model.Reminder;
import jp.valvirio.tapmailer.model.Template;

public class ReminderAlertFragment extends DialogFragment{

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		// Falls back to -1 when the intent has no reminder id.
		final int reminderId = getActivity().getIntent().getIntExtra(ReminderAlertActivity.INTENT_REMINDERID, -1);
		Reminder reminder = ReminderHelper.openReminder(getActivity(), reminderId);
		Template template = ReminderHelper.openTemplate(getActivity(), reminderId);
		// The message has two lines: the fire time, formatted by reminder type, then the template
		// caption.
		String contentText = ReminderHelper.getReminderDateString(reminder) + "\n" +
				template.getDisplayCaption("");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("TapMailer")
			.setMessage(contentText)
			.setIcon(R.drawable.ic_launcher)
			.setPositiveButton(getResources().getString(R.string.button_sending),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The listener captures reminderId, so the send action targets the
							// same reminder the dialog shows.
							Intent intent = MainActivity.createActionSendingIntent(getActivity(), reminderId);
							startActivity(intent);
						}
					}
			);
		Dialog dialog = builder.create();
		// Touching outside the dialog closes it as well as the back key.
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	@Override
	public void onStop(){
		super.onStop();
		// This runs on any stop, including when the activity only leaves the screen, so the alert
		// activity is not left behind.
		getActivity().finish(); // Activity終了
	}

}

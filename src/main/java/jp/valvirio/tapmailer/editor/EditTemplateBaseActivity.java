/*
 * Drives the shared screen for editing a message template. onCreate opens the database and then
 * does one of two things: it builds a fresh Template with the next id and a sequence one past the
 * highest stored, or it loads the stored template and its reminders. The subclass inflates the
 * layout and binds the EditText fields. Menu actions, contact pickers, the reminder editor and the
 * toolbar fragment all change only the in-memory mTemplate and mNewReminders. The database is
 * written only by saveTemplate, which replaces reminders and alarms and stores the template, or by
 * deleteTemplate, which removes both.
 */
package jp.valvirio.tapmailer.editor;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import jp.valvirio.tapmailer.LabelSelectDialog;
import jp.valvirio.tapmailer.R;
import jp.valvirio.tapmailer.helper.LabelHelper;
import jp.valvirio.tapmailer.helper.PlaceholderHelper;
import jp.valvirio.tapmailer.helper.db.DatabaseHelperFactory;
import jp.valvirio.tapmailer.helper.db.SQLiteReminderDao;
import jp.valvirio.tapmailer.helper.db.SQLiteTemplateDao;
import jp.valvirio.tapmailer.model.Reminder;
import jp.valvirio.tapmailer.model.Template;
import jp.valvirio.tapmailer.reminder.ReminderHelper;

public abstract class EditTemplateBaseActivity extends Activity implements
		EditTemplateActivity, View.OnFocusChangeListener,
		EditToolbarFragment.OnFragmentInteractionListener {

	/**
	 * Extra key carrying the template id; the value -1 (ADD_TEMPLATE) means a new template.
	 */
	protected static final String INTENT_ID = "id";
	/**
	 * Request codes for startActivityForResult, matched again in onActivityResult; TO_PHONE reads
	 * a phone number instead of an email but still fills the To field.
	 */
	protected static final int PICK_CONTACT_TO = 1;
	protected static final int PICK_CONTACT_CC = 2;
	protected static final int PICK_CONTACT_BCC = 3;
	protected static final int PICK_CONTACT_TO_PHONE = 4;
	protected static final int EDIT_REMINDER = 10;

	protected static final int ADD_TEMPLATE = -1;

	/**
	 * Result codes returned to the caller, each sent with the template id under
	 * RESULT_EXTRA_TEMPLATE_ID.
	 */
	public static final int RESULT_SAVE = 10;
	public static final int RESULT_DELETE = 99;
	public static final String RESULT_EXTRA_TEMPLATE_ID = "id";

	/**
	 * -1 when adding; otherwise the id the template was loaded with.
	 */
	protected Long mCurrentTemplateId;

	protected EditText mEditToAddress = null;
	protected EditText mEditCcAddress = null;
	protected EditText mEditBccAddress = null;
	protected EditText mEditSubject = null;
	protected EditText mEditBody = null;
	protected TextView mBodyLength;

	protected Fragment mFragmentToolbar = null;
	private MenuItem mMenuItemLocation = null;
	private MenuItem mMenuItemReminder = null;

	protected SQLiteTemplateDao mTemplateDao = null;
	protected SQLiteReminderDao mReminderDao = null;
	protected Template mTemplate = null;
	/**
	 * Reminders stored for the template when the screen opened; saving and deleting cancel their
	 * alarms and notifications. Null for a new template.
	 */
	protected ArrayList<Reminder> mOldReminders = null;
	/**
	 * Reminders that saveTemplate will store. It starts as the same list object as mOldReminders
	 * and is replaced by the reminder editor's result. It becomes null when the user deletes the
	 * reminder.
	 */
	protected ArrayList<Reminder> mNewReminders = null;

	protected LabelSelectDialog mLabelSelectDialog;
	private AlertDialog mReminderSelectDialog;

	// ボディの文字数が更新されるたびに呼び出される
	protected TextWatcher editTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start,
				int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start,
				int before, int count) {
		}

		// Runs after every edit of the body, keeping the counter in step.
		@Override
		public void afterTextChanged(Editable s) {
			refreshBodyLength();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both DAOs share this one writable database handle.
		SQLiteOpenHelper helper = DatabaseHelperFactory.create(this);

		SQLiteDatabase db = helper.getWritableDatabase();

		mTemplateDao = new SQLiteTemplateDao(db);
		mReminderDao = new SQLiteReminderDao(db);

		Intent intent = getIntent();
		// A missing extra yields -1. The add intent stores ADD_TEMPLATE as an int, and
		// getLongExtra does not return an int extra as a long, so that case also yields the -1
		// default.
		mCurrentTemplateId = intent.getLongExtra(INTENT_ID, -1);

		if (mCurrentTemplateId == -1) {
			// add Template
			long nextId = mTemplateDao.getNextId();
			// Example: with a highest stored seq of 4, the new template gets seq 5.
			int nextSeq = mTemplateDao.getMaxSeq();
			nextSeq++;

			mTemplate = new Template(nextId);
			mTemplate.setSeq(nextSeq);
			mOldReminders = null;
			mNewReminders = null;
		} else {
			// edit Template
			mTemplate = mTemplateDao.findById(mCurrentTemplateId);
			mOldReminders = mReminderDao.getReminderByTemplateId(mTemplate
					.getId());
			// Both fields point at one list here. Until the reminder editor returns, saving
			// re-stores the loaded reminders under new ids.
			mNewReminders = mOldReminders;
		}

		// ActionBarをカスタマイズ
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			// アイコン変更
			actionBar.setDisplayHomeAsUpEnabled(false);
			// A tap arriving as android.R.id.home is handled in onOptionsItemSelected by saving.
			actionBar.setLogo(R.drawable.ic_actionbar_done);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// 吹き出しツールバーフラグメントを非表示化する
		mFragmentToolbar = getFragmentManager().findFragmentById(
				R.id.fragment_toolbar);
		// Hidden on every start; onFocusChange shows it again when the subject or body gains
		// focus.
		FragmentTransaction trans = getFragmentManager().beginTransaction();
		trans.hide(mFragmentToolbar);
		trans.commit();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// 件名、本文フィールドにフォーカスがあたるときは
		// 吹き出しツールバーを表示する
		if (v == mEditSubject || v == mEditBody) {
			FragmentTransaction trans = getFragmentManager()
					.beginTransaction();
			// Show or hide is queued on one transaction that is committed below.
			if (hasFocus) {
				trans.show(mFragmentToolbar);

				ImageButton locationBtn = (ImageButton) findViewById(R.id.LocationButton);
				// Location placeholders go into the body only; INVISIBLE keeps the button's space,
				// so the toolbar layout does not shift.
				if (v == mEditBody) {
					locationBtn.setVisibility(ImageButton.VISIBLE);
				} else {
					locationBtn.setVisibility(ImageButton.INVISIBLE);
				}
			} else {
				trans.hide(mFragmentToolbar);
			}
			trans.commit();
		}
	}

	/**
	 * Shows the body's character count, e.g. "12" for a 12-character body.
	 */
	protected void refreshBodyLength() {
		mBodyLength.setText(String.format("%d", mEditBody.length()));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_edittemplate, menu);

		// The label item's action view is a Button whose caption and background both come from the
		// template's label index.
		MenuItem labelMenuItem = menu.findItem(R.id.action_templateoption_label);
		Button btn = (Button) labelMenuItem.getActionView();
		btn.setText(LabelHelper.getCaption(mTemplate.getLabelIndex()));
		btn.setBackgroundResource(LabelHelper.getSelectorDrawable(mTemplate.getLabelIndex()));
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLabelSelectDialog = new LabelSelectDialog(EditTemplateBaseActivity.this, mTemplate.getLabelIndex());
				ListView listView = mLabelSelectDialog.getListView();
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent , View view, int position, long id) {
						// The tapped list position becomes the label index directly.
						mTemplate.setLabelIndex(position);
						mLabelSelectDialog.dismiss();
						// Rebuilds the menu, so onCreateOptionsMenu runs again and repaints the
						// button with the new label.
						invalidateOptionsMenu();
					}
				});
				mLabelSelectDialog.show();
			}
		});

		mMenuItemLocation = menu.findItem(R.id.action_templateoption_append_location);
		mMenuItemLocation.setChecked(mTemplate.getLocation());

		mMenuItemReminder = menu.findItem(R.id.action_edit_reminder);
		// Checked while any pending reminder exists.
		mMenuItemReminder.setChecked(mNewReminders != null && mNewReminders.size() > 0);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Saves and finishes only if saveTemplate accepts the input; otherwise the screen stays
		// open.
		case android.R.id.home:
			saveTemplate();
			break;
		case R.id.action_templateoption_templatetitle: {
			// テンプレート名称変更ダイアログの表示
			final EditText input = new EditText(this);
			// The title dialog has only an OK button; closing it any other way leaves the title
			// unchanged.
			LinearLayout.LayoutParams lp =
				new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT
				,	LinearLayout.LayoutParams.MATCH_PARENT);
			input.setLayoutParams(lp);
			input.setText(mTemplate.getTemplateTitle());
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle(R.string.caption_templateoption_templatetitle)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mTemplate.setTemplateTitle(input.getText().toString());
					}
			});
			dialogBuilder.setView(input);
			dialogBuilder.show();
			break;
			}
		case R.id.action_templateoption_append_location:
			// 位置情報付きトグル
			mTemplate.setLocation(!mTemplate.getLocation());
			// Toggles the template flag and mirrors it in the checkable item.
			item.setChecked(mTemplate.getLocation());
			break;
		case R.id.action_edit_reminder:
			// 時刻通知の設定
			mReminderSelectDialog = createReminderSelectDialog();
			// The dialog is kept so onActivityResult can dismiss it when the reminder editor
			// returns.
			mReminderSelectDialog.show();
			break;
		case R.id.action_templateoption_delete:
			// 確認後にテンプレートを削除して前の画面に戻る
			new AlertDialog.Builder(this)
				.setTitle(R.string.caption_templateoption_delete)
				.setMessage(R.string.confirm_deletetemplate)
				.setNegativeButton(R.string.button_cancel, null)
				.setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteTemplate();
					}
				})
				.show();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds a caption from the first reminder's type plus the dates from ReminderHelper. A null
	 * or empty list gives "", as does a type other than date, daily or weekly.
	 */
	private String getReminderDescription(ArrayList<Reminder> reminders) {

		if(reminders != null && reminders.size() > 0) {
			String dateString = "  " + ReminderHelper.getReminderDateString(reminders);

			// 1: 日付, 2: 毎日, 3: 毎週
			switch(reminders.get(0).getType()) {
				case Reminder.REMINDER_DATE:
					return this.getString(R.string.caption_reminder_date) + dateString;
				case Reminder.REMINDER_DAILY:
					return this.getString(R.string.caption_reminder_daily) + dateString;
				case Reminder.REMINDER_WEEKLY:
					return this.getString(R.string.caption_reminder_weekly) + dateString;
			}
		}
		return "";
	}

	/**
	 * Item 0 opens the date editor and item 1 the weekly editor. Each is seeded with the pending
	 * fire dates, and its result returns as EDIT_REMINDER.
	 */
	private DialogInterface.OnClickListener onReminderSelectDialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Intent intent = null;

			ArrayList<Date> initDates = new ArrayList<Date>();
			switch (which) {
				// Only the first pending reminder's date seeds the date editor.
				case 0:
					int reminderType = Reminder.REMINDER_DATE;
					if(mNewReminders != null && mNewReminders.size() > 0 )
						initDates.add(mNewReminders.get(0).getFireDate());
					intent = EditReminderDateActivity.createIntent(EditTemplateBaseActivity.this, reminderType, initDates);
					break;
				case 1:
					// Defaults to weekly but takes the first pending reminder's type, so a daily
					// set reopens as daily.
					reminderType = Reminder.REMINDER_WEEKLY;
					if(mNewReminders != null && mNewReminders.size() > 0 ) {
						reminderType = mNewReminders.get(0).getType();
						for(Reminder rem : mNewReminders) {
							initDates.add(rem.getFireDate());
						}
					}
					intent = EditReminderWeeklyActivity.createIntent(EditTemplateBaseActivity.this, reminderType, initDates);
					break;
				default:
					break;
			}

			if(intent != null)
				startActivityForResult(intent, EDIT_REMINDER);
		}
	};

	/**
	 * Lists the two reminder kinds. The item matching the pending reminders is pre-selected and
	 * its caption replaced by their description; -1 pre-selects nothing.
	 */
	private AlertDialog createReminderSelectDialog() {
		String[] items;
		String str0 = this.getString(R.string.caption_reminder_date);
		String str1 = this.getString(R.string.caption_reminder_weekly);

		int selectedItem = -1;
		if(mNewReminders != null && mNewReminders.size() > 0) {
			switch(mNewReminders.get(0).getType()) {
			case Reminder.REMINDER_DATE:
				selectedItem = 0;
				str0 = getReminderDescription(mNewReminders);
				break;
			// Daily and weekly share item 1 and its editor.
			case Reminder.REMINDER_DAILY:
			case Reminder.REMINDER_WEEKLY:
				selectedItem = 1;
				str1 = getReminderDescription(mNewReminders);
				break;
			}
		}
		items = new String[] { str0, str1 };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setSingleChoiceItems(items, selectedItem, onReminderSelectDialogClickListener )
			.setNegativeButton(getString(R.string.button_delete) , new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mNewReminders = null;
					mMenuItemReminder.setChecked(mNewReminders != null && mNewReminders.size() > 0);
				}
			})
		;

		return builder.create();
	}

	/**
	 * contactType narrows the picker, e.g. to email or phone entries, and resultNo comes back as
	 * reqCode.
	 */
	public void pickContact(int resultNo, String contactType) {
		final Intent intent = new Intent(Intent.ACTION_PICK,
				ContactsContract.Contacts.CONTENT_URI);
		intent.setType(contactType);
		startActivityForResult(intent, resultNo);
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);

		switch (reqCode) {
		case PICK_CONTACT_TO:
		case PICK_CONTACT_CC:
		case PICK_CONTACT_BCC:
		case PICK_CONTACT_TO_PHONE:
			// A cancelled pick leaves the fields untouched.
			if (resultCode == RESULT_OK) {
				String newAddress = "";
				switch (reqCode) {
				case PICK_CONTACT_TO:
				case PICK_CONTACT_CC:
				case PICK_CONTACT_BCC:
					newAddress = getEmailAddress(data);
					break;
				case PICK_CONTACT_TO_PHONE:
					newAddress = getPhoneNumber(data);
					break;
				}
				// getEmailAddress and getPhoneNumber return "" when nothing was found and have
				// already shown a toast, so nothing is appended then.
				if (newAddress.length() != 0) {
					EditText editControl;
					switch (reqCode) {
					case PICK_CONTACT_CC:
						editControl = mEditCcAddress;
						break;
					case PICK_CONTACT_BCC:
						editControl = mEditBccAddress;
						break;
					case PICK_CONTACT_TO:
					case PICK_CONTACT_TO_PHONE:
					default:
						editControl = mEditToAddress;
						break;
					}

					String toAddress;
					// The new entry is appended to the field's existing list, then focus moves
					// there with the cursor at the end.
					if (editControl.getText() != null) {
						toAddress = commaConcat(editControl.getText().toString(), newAddress);
					} else {
						toAddress = newAddress;
					}

					editControl.setText(toAddress);
					editControl.requestFocus();
					editControl.setSelection(toAddress.length());
				}
			}
			break;
		case EDIT_REMINDER:
			if(resultCode == RESULT_OK) {
				// A missing type extra falls back to weekly.
				int reminderType = data.getIntExtra(EditReminderBaseActivity.RESULT_EXTRA_REMINDERTYPE, Reminder.REMINDER_WEEKLY);
				@SuppressWarnings("unchecked")
				ArrayList<Date> fireDates = (ArrayList<Date>) (ArrayList<?>) data.getParcelableArrayListExtra(EditReminderBaseActivity.RESULT_EXTRA_INITFIREDATES);

				// The editor's dates replace the whole pending list, one reminder per date;
				// reminder ids are assigned only when saving.
				mNewReminders = new ArrayList<Reminder>();
				for(Date fireDate : fireDates) {
					Reminder reminder = new Reminder();
					reminder.setTemplateId(mTemplate.getId());
					reminder.setReminderType(reminderType);
					reminder.setFireDate(fireDate);
					reminder.setRemind(false);
					mNewReminders.add(reminder);
				}
				mMenuItemReminder.setChecked(mNewReminders != null && mNewReminders.size() > 0);

				// The single-choice dialog stays open after an item is tapped, so it is closed
				// here once the editor returns.
				mReminderSelectDialog.dismiss();
				Toast.makeText(this, getReminderDescription(mNewReminders), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Rebuilds a comma list, trimming entries and dropping empty ones, then appends the trimmed
	 * new entry. Example: source "a@x, ,b@y" with " c@z" gives "a@x, b@y, c@z", while an empty
	 * source gives just "c@z".
	 */
	protected String commaConcat(String sourceString, String appendingString) {
		StringBuilder sb = new StringBuilder();
		int cnt = 0;
		for (String s : sourceString.split(",")) {
			// A separator is written only before a non-empty entry that follows another kept
			// entry.
			if (cnt > 0 && s.trim().length() != 0) {
				sb.append(", ");
			}
			if (s.trim().length() != 0) {
				sb.append(s.trim());
				cnt++;
			}
		}
		if (cnt > 0) {
			sb.append(", ");
		}
		sb.append(appendingString.trim());
		return sb.toString();
	}

	//
	// EditToolbarFragment.OnFragmentInteractionListener
	//
	@Override
	public void onDateButtonPressed() {
		// 件名または本文に日付プレースホルダを挿入する
		insertPlaceholder(PlaceholderHelper.getDefaultPlaceholder(PlaceholderHelper.placeholderType.placeholderDate));
	}

	@Override
	public void onTimeButtonPressed() {
		// 件名または本文に時刻プレースホルダを挿入する
		insertPlaceholder(PlaceholderHelper.getDefaultPlaceholder(PlaceholderHelper.placeholderType.placeholderTime));
	}

	/**
	 * Inserting a location placeholder also turns on the template's location flag. It checks the
	 * menu item too, if the menu has been built.
	 */
	@Override
	public void onLocationButtonPressed() {
		// 件名または本文に位置プレースホルダを挿入する
		insertPlaceholder(PlaceholderHelper.getDefaultPlaceholder(PlaceholderHelper.placeholderType.placeholderLocation));
		// 「位置情報をつける」をオンにする
		mTemplate.setLocation(true);
		if (mMenuItemLocation != null) {
			mMenuItemLocation.setChecked(true);
		}
	}

	/**
	 * Replaces the selection in the focused subject or body with the placeholder, or inserts at
	 * the cursor when nothing is selected; focus anywhere else does nothing.
	 */
	private void insertPlaceholder(String placeholderString) {
		View v = getCurrentFocus();

		if (v != null) {
			switch (v.getId()) {
			case R.id.editSubject:
			case R.id.editBody:
				EditText edit = (EditText) v;
				edit.getText().replace(edit.getSelectionStart(),
						edit.getSelectionEnd(), placeholderString);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Does nothing unless mustInput accepts the fields.
	 */
	public void saveTemplate() {
		if (mustInput()) {
			Template template = createTemplate();

			// 古いリマインダーを削除して新しく登録する
			boolean success = mReminderDao.deleteByTemplateId(template.getId());
			// Old alarms are cancelled and new reminders stored only after that delete succeeds;
			// the template itself is saved either way.
			if(success) {
				if(mOldReminders != null) {
					for(Reminder oldRem : mOldReminders) {
						ReminderHelper.cancelAlarm(this, oldRem);
						ReminderHelper.cancelNotification(this, oldRem);
					}
				}
				if(mNewReminders != null) {
					Calendar now = Calendar.getInstance();
					for(Reminder reminder : mNewReminders) {
						// Each reminder gets a fresh id from the DAO and a fire date adjusted
						// against the same current time before it is stored.
						reminder.setId(mReminderDao.getNextId());
						reminder.adjustFireDate(now);
						success = mReminderDao.saveByReminder(reminder);
						if(success) {
							ReminderHelper.setAlarm(this, reminder);
						} else {
							// The first failed insert stops the loop, leaving later reminders
							// unstored and without alarms.
							break;
						}
					}
				}
			}

			// データベースにテンプレートを保存する
			success = mTemplateDao.saveByTemplate(template);
			// Only a successful template save returns RESULT_SAVE and closes the screen.
			if (success) {
				// 呼び出し元にテンプレートのIDを返す
				Intent intent = createResultIntent();
				setResult(RESULT_SAVE, intent);

				// 終了
				finish();
			}
		}
	}

	protected void deleteTemplate() {
		// A template that was never saved has no rows to remove, so the screen just closes without
		// setting a result.
		if (mCurrentTemplateId == ADD_TEMPLATE) {
			// 前の画面に戻るだけ
			finish();
		} else {
			boolean success;
			success = mTemplateDao.deleteById(mTemplate.getId());
			if (success) {
				// Alarms and notifications for the loaded reminders are cancelled only if their
				// rows were deleted; the result is set either way once the template row is gone.
				success = mReminderDao.deleteByTemplateId(mTemplate.getId());
				if(success) {
					if(mOldReminders != null) {
						for(Reminder oldRem : mOldReminders) {
							ReminderHelper.cancelAlarm(this, oldRem);
							ReminderHelper.cancelNotification(this, oldRem);
						}
					}
				}
				// 呼び出し元にテンプレートのIDを返す
				Intent intent = createResultIntent();
				setResult(RESULT_DELETE, intent);

				// 終了
				finish();
			}
		}
	}

	private Intent createResultIntent() {
		Intent intent = new Intent();
		intent.putExtra(RESULT_EXTRA_TEMPLATE_ID,
				mTemplate.getId());
		return intent;
	}

	/**
	 * Looks up the picked entry by using the last segment of the returned URI as an Email row _ID,
	 * and returns its address or "" when no row matches. A toast shows the contact's name or a
	 * not-found message.
	 */
	private String getEmailAddress(Intent data) {
		Cursor cursor = null;
		String address = "";
		String name = "";
		try {
			Uri contactData = data.getData();
			String contactId = contactData.getLastPathSegment();
			cursor = getContentResolver().query(
					ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
					ContactsContract.CommonDataKinds.Email._ID + " = ?",
					new String[] { contactId }, null);
			int indexOfName = cursor
					.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
			int indexOfData = cursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
			if (cursor.moveToFirst()) {
				address = cursor.getString(indexOfData);
				name = cursor.getString(indexOfName);
			}
		} finally {
			// Closing the cursor and showing the toast sit in finally, so both also happen when
			// the lookup throws.
			if (cursor != null) {
				cursor.close();
			}
			if (address.length() == 0) {
				Toast.makeText(EditTemplateBaseActivity.this,
						"No Email for Selected Contact", Toast.LENGTH_SHORT)
						.show();
			} else {
				Toast.makeText(EditTemplateBaseActivity.this, name,
						Toast.LENGTH_SHORT).show();
			}
		}
		return address;
	}

	/**
	 * Same lookup as getEmailAddress but against the Phone table, returning the number or "".
	 */
	private String getPhoneNumber(Intent data) {
		Cursor cursor = null;
		String address = "";
		String name = "";
		try {
			Uri contactData = data.getData();
			String contactId = contactData.getLastPathSegment();
			cursor = getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
					ContactsContract.CommonDataKinds.Phone._ID + " = ?",
					new String[] { contactId }, null);
			int indexOfName = cursor
					.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
			int indexOfData = cursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
			if (cursor.moveToFirst()) {
				address = cursor.getString(indexOfData);
				name = cursor.getString(indexOfName);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (address.length() == 0) {
				Toast.makeText(EditTemplateBaseActivity.this,
						"No Phone number for Selected Contact",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(EditTemplateBaseActivity.this, name,
						Toast.LENGTH_SHORT).show();
			}
		}
		return address;
	}
}

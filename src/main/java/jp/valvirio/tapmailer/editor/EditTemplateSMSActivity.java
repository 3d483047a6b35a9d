/*
 * Edits an SMS or MMS template. onCreate binds the address, subject and body fields and fills them
 * from the inherited mTemplate when one exists. The MMS menu option flips mIsMMS, and
 * showMMSObjects turns that flag into showing or collapsing the contact button and subject field.
 * Each mode change ends in refreshBodyLength, which relabels the counter as SMS or MMS.
 * createTemplate writes the fields back into mTemplate and keeps the subject only in MMS mode.
 */
package jp.valvirio.tapmailer.editor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.valvirio.tapmailer.R;
import jp.valvirio.tapmailer.model.Template;

public class EditTemplateSMSActivity extends EditTemplateBaseActivity {

	/**
	 * Collapsed to zero width and made unfocusable by showMMSObjects whenever MMS mode is off.
	 */
	private ImageButton mEditToContactButton;

	/**
	 * Current MMS mode for this screen. It is copied from the template in onCreate and toggled by
	 * the menu. refreshBodyLength and createTemplate read it to decide whether the subject counts.
	 */
	private boolean mIsMMS = false;

	/**
	 * Intent for a new template: the INTENT_ID extra carries ADD_TEMPLATE instead of a template
	 * ID.
	 */
	public static Intent createIntent(Context context) {
		Intent intent = new Intent(context, EditTemplateSMSActivity.class);
		intent.putExtra(INTENT_ID, ADD_TEMPLATE);
		return intent;
	}

	/**
	 * Intent for editing the template whose ID goes in the INTENT_ID extra.
	 */
	public static Intent createIntent(Context context, Long templateID) {
		Intent intent = new Intent(context, EditTemplateSMSActivity.class);
		intent.putExtra(INTENT_ID, templateID);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// リソースからレイアウトをロード
		setContentView(R.layout.activity_edit_smstemplate);
		mEditToAddress = (EditText) findViewById(R.id.editToAddress);
		mEditToAddress.addTextChangedListener(editTextWatcher);
		mEditToContactButton = (ImageButton) findViewById(R.id.editToContactButton);
		mEditSubject = (EditText) findViewById(R.id.editSubject);
		// edit textにカーソルがある場合は、ボタンを利用できないようにするためのリスナ登録
		mEditSubject.setOnFocusChangeListener(this);
		mEditSubject.addTextChangedListener(editTextWatcher);
		mEditBody = (EditText) findViewById(R.id.editBody);
		// edit textにカーソルがある場合は、ボタンを利用できないようにするためのリスナ登録
		mEditBody.setOnFocusChangeListener(this);
		mEditBody.addTextChangedListener(editTextWatcher);
		mBodyLength = (TextView) findViewById(R.id.bodyLengthTextView);

		// mTemplateの内容をUIに設定
		if (mTemplate != null) {
			// UIに設定
			mEditToAddress.setText(mTemplate.getToAddress());
			mEditSubject.setText(mTemplate.getSubject());
			mEditBody.setText(mTemplate.getBody());
			// MMS判定の反映
			mIsMMS = mTemplate.isMMS();
			// Applies the loaded mode to the layout. When mTemplate is null this step is skipped
			// and mIsMMS stays false.
			showMMSObjects(mIsMMS);
		}

		// 文字数再計算
		refreshBodyLength();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean isActive = super.onCreateOptionsMenu(menu);
		MenuItem item = menu.findItem(R.id.action_templateoption_mms);
		// The MMS option is made visible on this screen. Its check mark starts from the stored
		// template rather than from mIsMMS, which the toggle then flips.
		item.setVisible(true);
		item.setChecked(mTemplate.isMMS());
		return isActive;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The base handling runs for every item, and its result is returned unchanged even after
		// the MMS toggle is handled here.
		boolean isActive = super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.action_templateoption_mms:
			// Flipping the mode collapses or reveals the subject and contact button and recounts
			// the body. The subject text itself stays in the field; it is only left out of
			// counting and saving while hidden.
			mIsMMS = !mIsMMS;
			item.setChecked(mIsMMS);
			showMMSObjects(mIsMMS);
			break;
		default:
			break;
		}
		return isActive;
	}

	public void editToContactButton_onClick(View view) {
		// アドレス帳のEmailからアドレスを選択させるようにする
		pickContact(PICK_CONTACT_TO,
				"vnd.android.cursor.dir/email_v2");
	}

	public void editToPhoneContactButton_onClick(View view) {
		// アドレス帳の電話番号からアドレスを選択させるようにする
		pickContact(PICK_CONTACT_TO_PHONE,
				"vnd.android.cursor.dir/phone_v2");
	}

	//
	// ここから画面固有処理（override）
	//

	private void showMMSObjects(boolean showFlg) {

		// 電話帳ピッカーボタンの表示/非表示
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Zero width collapses the button without removing it from the layout. Focusability
		// follows the flag so a hidden button cannot take focus.
		layoutParams.width = showFlg ? LinearLayout.LayoutParams.WRAP_CONTENT : 0;
		mEditToContactButton.setLayoutParams(layoutParams);
		mEditToContactButton.setFocusable(showFlg);

		// 件名の表示/非表示
		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Same approach for the subject: zero height, plus no focus in either key or touch mode,
		// keeps the hidden field from being edited.
		layoutParams.height = showFlg ? LinearLayout.LayoutParams.WRAP_CONTENT : 0;
		mEditSubject.setLayoutParams(layoutParams);
		mEditSubject.setFocusable(showFlg);
		mEditSubject.setFocusableInTouchMode(showFlg);

		// 文字数再計算
		refreshBodyLength();

	}

	@Override
	protected void refreshBodyLength() {

		// The label depends on address, subject and body together. The subject is passed only
		// while MMS mode shows it.
		String smsmms = Template.isMMS(mEditToAddress.getText().toString(),
				(mIsMMS ? mEditSubject
						.getText().toString() : ""), mEditBody.getText()
						.toString()) ? "MMS" : "SMS";
		// Shows the label, the body's current length and the Template.LENGTH_SMSBODY limit; for
		// example, a 12-character plain body gives "SMS 12 / " followed by the limit.
		mBodyLength.setText(String.format("%s %d / %d", smsmms,
				mEditBody.length(), Template.LENGTH_SMSBODY));
	}

	@Override
	public boolean mustInput() {
		// The result is true if any field is non-empty.
		return mEditToAddress.length() > 0 || mEditSubject.length() > 0
				|| mEditBody.length() > 0;
	}

	/**
	 * Sets the mail type to SMS in both modes, so mIsMMS only decides whether the subject is kept.
	 * Outside MMS mode the subject is cleared, so text typed before switching MMS off is not
	 * saved.
	 */
	@Override
	public Template createTemplate() {
		// 入力されたメールアドレス、件名、本文をテンプレートにセット
		mTemplate.setMailType(Template.SMS);
		mTemplate.setToAddress(mEditToAddress.getText().toString());
		if (mIsMMS)
			mTemplate.setSubject(mEditSubject.getText()
					.toString());
		else
			mTemplate.setSubject("");
		mTemplate.setBody(mEditBody.getText().toString());
		return mTemplate;
	}

}

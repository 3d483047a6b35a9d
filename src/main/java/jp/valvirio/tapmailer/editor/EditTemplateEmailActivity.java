/*
 * Email variant of the template editor: it inflates the email layout, binds the To, Cc, Bcc,
 * subject and body fields the base class works on, and fills them from the loaded template.
 * Contact buttons start the base picker with an email type, and createTemplate copies the fields
 * back into the shared template for saving.
 */
package jp.valvirio.tapmailer.editor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import jp.valvirio.tapmailer.R;
import jp.valvirio.tapmailer.model.Template;

public class EditTemplateEmailActivity extends EditTemplateBaseActivity  {

	/**
	 * Opens the editor for a new template.
	 */
	public static Intent createIntent(Context context) {
    	Intent intent = new Intent( context, EditTemplateEmailActivity.class );
    	intent.putExtra(INTENT_ID, ADD_TEMPLATE);
    	return intent;
    }

	/**
	 * Opens the editor for the stored template with this id.
	 */
	public static Intent createIntent(Context context, Long templateId) {
		Intent intent = new Intent( context, EditTemplateEmailActivity.class );
		intent.putExtra(INTENT_ID, templateId);
		return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate must run first so mTemplate exists before the fields are filled.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_emailtemplate);

        mEditToAddress  = (EditText) findViewById(R.id.editToAddress);
        mEditCcAddress  = (EditText) findViewById(R.id.editCcAddress);
        mEditBccAddress = (EditText) findViewById(R.id.editBccAddress);
        mEditSubject    = (EditText) findViewById(R.id.editSubject);
        mEditSubject.setOnFocusChangeListener(this);
        mEditBody       = (EditText) findViewById(R.id.editBody);
        mEditBody.setOnFocusChangeListener(this);
        mEditBody.addTextChangedListener(editTextWatcher);
        // The counter is bound before the body text is set, because setText fires the watcher that
        // writes to it.
        mBodyLength = (TextView)findViewById(R.id.bodyLengthTextView);
        
        if (mTemplate != null) {
        	mEditToAddress.setText(mTemplate.getToAddress());
        	mEditCcAddress.setText(mTemplate.getCcAddress());
        	mEditBccAddress.setText(mTemplate.getBccAddress());
        	mEditSubject.setText(mTemplate.getSubject());
        	mEditBody.setText(mTemplate.getBody());
        }
    }
    
    public void editToContactButton_onClick(View view) {
		// The email MIME type limits the picker to email entries, which getEmailAddress reads.
		pickContact(PICK_CONTACT_TO,"vnd.android.cursor.dir/email_v2");
    }
    
    public void editCcContactButton_onClick(View view) {
		pickContact(PICK_CONTACT_CC,"vnd.android.cursor.dir/email_v2");
    }
    
    public void editBccContactButton_onClick(View view) {
		pickContact(PICK_CONTACT_BCC,"vnd.android.cursor.dir/email_v2");
    }

	//
	// EditTemplateActivity
	//
	@Override
	public boolean mustInput() {
		// Saving proceeds if any one field has text; with all five empty, saveTemplate does
		// nothing.
		return mEditToAddress.length() > 0 || mEditCcAddress.length() > 0
				|| mEditBccAddress.length() > 0 || mEditSubject.length() > 0
				|| mEditBody.length() > 0;
	}
	
	/**
	 * Updates and returns the same mTemplate object, so its id, seq, label, title and location
	 * flag carry over unchanged.
	 */
	@Override
	public Template createTemplate() {
		// 0: メール
		mTemplate.setMailType(Template.EMAIL);
		mTemplate.setToAddress(mEditToAddress.getText().toString());
        mTemplate.setCcAddress(mEditCcAddress.getText().toString());
        mTemplate.setBccAddress(mEditBccAddress.getText().toString());
        mTemplate.setSubject(mEditSubject.getText().toString());
        mTemplate.setBody(mEditBody.getText().toString());
		return mTemplate;
	}

}

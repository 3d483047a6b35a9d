/*
 * Robolectric tests that drive the template editors the way a user would, through the UserSteps
 * helpers, and then check MainActivity's list, the stored rows and the editor views. Each test
 * gets a fresh MainActivity whose list starts with one row, the starter template with id 10. The
 * add and editStarter helpers open an editor from that activity. The done helper closes the editor
 * with Home and hands its result back, and load reads the saved row straight from SQLite to check
 * fields the list does not show. ContactsProvider answers the contact-picker queries so the picker
 * flow can run without a real contacts app.
 */
package jp.valvirio.tapmailer.editor;

import static jp.valvirio.tapmailer.UserSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import jp.valvirio.tapmailer.LabelSelectDialog;
import jp.valvirio.tapmailer.MainActivity;
import jp.valvirio.tapmailer.R;
import jp.valvirio.tapmailer.TapMailerTestRunner;
import jp.valvirio.tapmailer.helper.db.DatabaseHelperFactory;
import jp.valvirio.tapmailer.helper.db.SQLiteReminderDao;
import jp.valvirio.tapmailer.helper.db.SQLiteTemplateDao;
import jp.valvirio.tapmailer.model.Reminder;
import jp.valvirio.tapmailer.model.Template;
import jp.valvirio.tapmailer.reminder.ReminderTest;

@RunWith(TapMailerTestRunner.class)
public class EditTemplateTest {

    /** plays the contacts app: one e-mail row (id 5) and one phone row (id 6) */
    public static class ContactsProvider extends ContentProvider {
        /**
         * Builds a two-column cursor of display name and data1. It returns the one row only when
         * args[0] is "5" on the Email URI, or "6" on any other URI. Any other id, such as 99,
         * gives an empty cursor.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"display_name", "data1"});
            boolean email = uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI);
            // The id to match is chosen by URI: a query on Email.CONTENT_URI with args[0] "6"
            // finds nothing, and neither does a phone query with "5".
            if (args[0].equals(email ? "5" : "6")) {
                cursor.addRow(new Object[] {"Hanako", email ? "hanako@example.com" : "090-1234-5678"});
            }
            return cursor;
        }

        /**
         * Returning true reports the provider as loaded; the remaining overrides return null or 0
         * because the tests only query.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * JUnit builds a new test instance for each test method, so every test starts from its own
     * created, started and resumed MainActivity.
     */
    private MainActivity mMain = Robolectric.setupActivity(MainActivity.class);

    private static EditText field(Activity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Opens the app's database through the same factory and DAO the app uses, so the assertion
     * sees what was actually persisted rather than what the list shows.
     */
    private static Template load(long id) {
        Context context = RuntimeEnvironment.getApplication();
        return new SQLiteTemplateDao(DatabaseHelperFactory.create(context).getWritableDatabase()).findById(id);
    }

    /**
     * Taps the add menu item on the main activity and follows the started intent into a live
     * editor of the given class.
     */
    private <T extends Activity> T add(int menuId, Class<T> editorClass) {
        tapMenu(mMain, menuId);
        return follow(mMain, editorClass);
    }

    /**
     * Long-presses row 0, the starter template, and picks the edit action from its context menu.
     */
    private EditTemplateEmailActivity editStarter() {
        longPressRow(mMain.getListView(), 0, R.id.action_template_edit);
        return follow(mMain, EditTemplateEmailActivity.class);
    }

    /**
     * Home is the editor's save-and-close action, and returnResult delivers the editor's result to
     * MainActivity so the list refreshes. Calling only tapMenu would leave the main list
     * unchanged.
     */
    private void done(Activity editor) {
        tapMenu(editor, android.R.id.home);
        returnResult(mMain, editor);
    }

    private static void confirm(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /**
     * The new template is appended after the starter, at row 1, and only that row plays an
     * animation. Bcc does not appear in the list, so it is checked in the database by the new
     * row's id.
     */
    @Test
    public void addEmailTemplate() {
        EditTemplateEmailActivity editor = add(R.id.action_add_email, EditTemplateEmailActivity.class);
        field(editor, R.id.editToAddress).setText("a@example.com, b@example.com");
        field(editor, R.id.editCcAddress).setText("c@example.com");
        field(editor, R.id.editBccAddress).setText("d@example.com");
        field(editor, R.id.editSubject).setText("Hello");
        field(editor, R.id.editBody).setText("Body");
        done(editor);

        ListView list = mMain.getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Hello", rowText(list, 1, R.id.list_subject));
        assertEquals("a@example.com, b@example.com", rowText(list, 1, R.id.list_address));
        assertEquals(1, shadowOf(list.getChildAt(1)).getAnimations().size());
        assertEquals(0, shadowOf(list.getChildAt(0)).getAnimations().size());
        Template saved = (Template) list.getAdapter().getItem(1);
        assertEquals("d@example.com", load(saved.getId()).getBccAddress());
    }

    /**
     * With every field empty, mustInput is false and Home leaves the editor open instead of
     * finishing. Text in any field, even just Bcc, makes mustInput true.
     */
    @Test
    public void emptyFormSavesNothing() {
        EditTemplateEmailActivity editor = add(R.id.action_add_email, EditTemplateEmailActivity.class);
        assertFalse(editor.mustInput());
        tapMenu(editor, android.R.id.home);
        assertFalse(editor.isFinishing());
        field(editor, R.id.editBccAddress).setText("x");
        assertTrue(editor.mustInput());
    }

    /**
     * In SMS mode the subject field is collapsed to height 0, and the counter reads "SMS 2 / 70"
     * for the two-character body. Turning on the MMS option expands the subject and the contact
     * button. Typing a subject switches the counter to MMS. Turning the option off again goes back
     * to SMS, and the template is saved with an empty subject even though "Sub" was typed.
     */
    @Test
    public void addSmsTemplateWithMmsSwitch() {
        EditTemplateSMSActivity editor = add(R.id.action_add_sms, EditTemplateSMSActivity.class);
        field(editor, R.id.editToAddress).setText("090-1111-2222");
        field(editor, R.id.editBody).setText("Hi");
        assertEquals("SMS 2 / 70", text(editor, R.id.bodyLengthTextView));
        assertEquals(0, editor.findViewById(R.id.editSubject).getLayoutParams().height);

        tapMenu(editor, R.id.action_templateoption_mms);
        assertTrue(shadowOf(editor).getOptionsMenu().findItem(R.id.action_templateoption_mms).isChecked());
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, editor.findViewById(R.id.editSubject).getLayoutParams().height);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, editor.findViewById(R.id.editToContactButton).getLayoutParams().width);
        field(editor, R.id.editSubject).setText("Sub");
        assertEquals("MMS 2 / 70", text(editor, R.id.bodyLengthTextView));

        tapMenu(editor, R.id.action_templateoption_mms);
        assertEquals("SMS 2 / 70", text(editor, R.id.bodyLengthTextView));
        done(editor);
        // The new SMS template sits at adapter position 1, after the starter; its id is used to
        // reload it from the database.
        Template saved = load(((Template) mMain.getListView().getAdapter().getItem(1)).getId());
        assertEquals(Template.SMS, saved.getMailType());
        assertEquals("", saved.getSubject());
        assertEquals("Hi", saved.getBody());
    }

    /**
     * Editing the starter replaces it in place: the list still has one row, and the stored row
     * keeps id 10 and seq 0 with the new To address.
     */
    @Test
    public void editTemplateKeepsIdAndSeq() {
        EditTemplateEmailActivity editor = editStarter();
        assertEquals("Sent on {now -f yyyy/MM/dd}", field(editor, R.id.editSubject).getText().toString());
        field(editor, R.id.editToAddress).setText("z@example.com");
        done(editor);

        ListView list = mMain.getListView();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("z@example.com", rowText(list, 0, R.id.list_address));
        Template saved = load(10);
        assertEquals(0, saved.getSeq());
        assertEquals("z@example.com", saved.getToAddress());
    }

    /**
     * First a reminder, its alarm and a notification with id 1 are set up for the starter.
     * Confirming delete then sets RESULT_DELETE. Once MainActivity handles that result, the
     * template, its reminders, the scheduled alarm and the notification are all gone. For a
     * template that was never saved, the same confirmation only finishes the editor with
     * RESULT_CANCELED.
     */
    @Test
    public void deleteAsksFirstAndAddModeJustCloses() {
        Context context = RuntimeEnvironment.getApplication();
        ReminderTest.remind(1, Reminder.REMINDER_DAILY, new Date());
        SQLiteReminderDao reminders = new SQLiteReminderDao(DatabaseHelperFactory.create(context).getWritableDatabase());
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        notifications.notify(1, new Notification());
        EditTemplateEmailActivity editor = editStarter();
        tapMenu(editor, R.id.action_templateoption_delete);
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertEquals(EditTemplateBaseActivity.RESULT_DELETE, shadowOf(editor).getResultCode());
        returnResult(mMain, editor);
        assertEquals(0, mMain.getListView().getAdapter().getCount());
        assertEquals(0, reminders.getAllReminder().size());
        assertEquals(0, shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        assertEquals(0, shadowOf(notifications).size());

        EditTemplateSMSActivity added = add(R.id.action_add_sms, EditTemplateSMSActivity.class);
        tapMenu(added, R.id.action_templateoption_delete);
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertTrue(added.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(added).getResultCode());
    }

    /**
     * Cancelling the title dialog throws away what was typed, so only the second, confirmed title
     * "Weekly report" is saved. The label action view starts as "No label", and the label dialog
     * offers six choices with position 0 checked. Picking position 3, "Family", updates the button
     * and is stored as label index 3. The append-location option is stored as well, which shows a
     * location icon on the row.
     */
    @Test
    public void titleLabelAndLocationOptions() {
        EditTemplateEmailActivity editor = editStarter();
        tapMenu(editor, R.id.action_templateoption_templatetitle);
        AlertDialog titleDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(titleDialog).getView()).setText("Ignored");
        titleDialog.cancel();
        tapMenu(editor, R.id.action_templateoption_templatetitle);
        ((EditText) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).setText("Weekly report");
        confirm(DialogInterface.BUTTON_POSITIVE);

        Button labelButton = (Button) shadowOf(editor).getOptionsMenu()
                .findItem(R.id.action_templateoption_label).getActionView();
        assertEquals("No label", labelButton.getText().toString());
        labelButton.performClick();
        LabelSelectDialog labels = (LabelSelectDialog) ShadowDialog.getLatestDialog();
        ListView choices = labels.getListView();
        assertEquals(6, choices.getCount());
        assertEquals(0, choices.getCheckedItemPosition());
        // The dialog's list rows exist as child views only after the looper runs, so getChildAt(3)
        // would return null without this idle.
        idle();
        assertEquals("Family", ((TextView) choices.getChildAt(3)).getText().toString());
        assertEquals(0xFFB9F6CA, ((android.graphics.drawable.ColorDrawable) choices.getChildAt(3).getBackground()).getColor());
        choices.performItemClick(choices.getChildAt(3), 3, 3);
        idle();
        // The button is looked up again from the options menu so the assertion reads the view
        // currently attached to the menu item.
        labelButton = (Button) shadowOf(editor).getOptionsMenu()
                .findItem(R.id.action_templateoption_label).getActionView();
        assertEquals("Family", labelButton.getText().toString());

        tapMenu(editor, R.id.action_templateoption_append_location);
        done(editor);
        Template saved = load(10);
        assertEquals("Weekly report", saved.getTemplateTitle());
        assertEquals(3, saved.getLabelIndex());
        assertTrue(saved.getLocation());
        assertEquals("Family", rowText(mMain.getListView(), 0, R.id.list_label));
        assertEquals(View.VISIBLE, mMain.getListView().getChildAt(0).findViewById(R.id.image_locationIcon).getVisibility());
    }

    /**
     * Takes the intent the editor just started, checks that it is a pick request, and feeds back
     * RESULT_OK carrying the chosen contact's data URI, as the contacts app would.
     */
    private static void pick(Activity editor, String dataUri) {
        Intent picker = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(dataUri)));
    }

    /** taps a contact button in the field's row */
    private static void tapBeside(View field, int index) {
        ((ViewGroup) field.getParent()).getChildAt(index).performClick();
    }

    @Test
    public void contactPickersAppendAddresses() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        EditTemplateEmailActivity editor = add(R.id.action_add_email, EditTemplateEmailActivity.class);
        field(editor, R.id.editCcAddress).setText(" a@example.com ,b@example.com");
        tapBeside(field(editor, R.id.editCcAddress), 1);
        // The trailing 5 reaches the provider's query as args[0] and matches its e-mail row.
        pick(editor, "content://com.android.contacts/data/5");
        assertEquals("a@example.com, b@example.com, hanako@example.com", field(editor, R.id.editCcAddress).getText().toString());
        assertEquals("Hanako", ShadowToast.getTextOfLatestToast());
        tapBeside(field(editor, R.id.editToAddress), 1);
        pick(editor, "content://com.android.contacts/data/99");
        assertEquals("", field(editor, R.id.editToAddress).getText().toString());
        assertEquals("No Email for Selected Contact", ShadowToast.getTextOfLatestToast());

        EditTemplateSMSActivity sms = Robolectric.buildActivity(EditTemplateSMSActivity.class,
                EditTemplateSMSActivity.createIntent(mMain)).setup().get();
        tapBeside(field(sms, R.id.editToAddress), 2);
        pick(sms, "content://com.android.contacts/data/6");
        assertEquals("090-1234-5678", field(sms, R.id.editToAddress).getText().toString());
    }

    /**
     * An empty first list yields only the trimmed new entry. Otherwise every entry is trimmed and
     * joined with ", ", so " a@x ,b@y" plus "c@z" gives "a@x, b@y, c@z".
     */
    @Test
    public void commaConcatJoinsTrimmedEntries() {
        EditTemplateEmailActivity editor = add(R.id.action_add_email, EditTemplateEmailActivity.class);
        assertEquals("c@z", editor.commaConcat("", " c@z "));
        assertEquals("a@x, b@y, c@z", editor.commaConcat(" a@x ,b@y", "c@z"));
    }

    /**
     * Sets both the view's own focus and the shadow activity's current focus, so code that asks
     * the activity for its focused view agrees with the view. The idle call then lets the posted
     * focus handlers run.
     */
    private static void focus(Activity activity, View view) {
        view.requestFocus();
        shadowOf(activity).setCurrentFocus(view);
        idle();
    }

    /**
     * The placeholder toolbar fragment is hidden until the subject or body has focus, and it hides
     * again when To gets focus. In the subject the location button is INVISIBLE; in the body it is
     * visible. Inserting the location placeholder also checks the append-location option.
     */
    @Test
    public void toolbarFollowsFocusAndInsertsPlaceholders() {
        EditTemplateEmailActivity editor = add(R.id.action_add_email, EditTemplateEmailActivity.class);
        EditText subject = field(editor, R.id.editSubject);
        EditText body = field(editor, R.id.editBody);
        assertTrue(editor.getFragmentManager().findFragmentById(R.id.fragment_toolbar).isHidden());

        focus(editor, subject);
        assertFalse(editor.getFragmentManager().findFragmentById(R.id.fragment_toolbar).isHidden());
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.LocationButton).getVisibility());
        editor.findViewById(R.id.TimeButton).performClick();
        assertEquals("{now -f HH:mm}", subject.getText().toString());

        focus(editor, body);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.LocationButton).getVisibility());
        body.setText("Hello !");
        // Position 6 in "Hello !" sits just before "!". The date placeholder is inserted there,
        // and the maplink placeholder follows right after it because the cursor moves past each
        // insertion.
        body.setSelection(6);
        editor.findViewById(R.id.DateButton).performClick();
        editor.findViewById(R.id.LocationButton).performClick();
        assertEquals("Hello {now -f yyyy/MM/dd}{maplink -f http://maps.google.com/maps?q=%f,%f&z=%d -a}!",
                body.getText().toString());
        assertTrue(shadowOf(editor).getOptionsMenu().findItem(R.id.action_templateoption_append_location).isChecked());

        focus(editor, field(editor, R.id.editToAddress));
        assertTrue(editor.getFragmentManager().findFragmentById(R.id.fragment_toolbar).isHidden());
    }
}

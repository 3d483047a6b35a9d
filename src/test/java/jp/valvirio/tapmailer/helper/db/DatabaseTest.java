/*
 * Tests the SQLite layer. It checks that database files written by older open helpers are upgraded
 * by the app's helper without losing rows. It also checks how SQLiteTemplateDao keeps the seq
 * order through moves and copies, and how SQLiteReminderDao assigns ids and replaces rows.
 */
package jp.valvirio.tapmailer.helper.db;

import static jp.valvirio.tapmailer.UserSteps.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;

import jp.valvirio.tapmailer.MainActivity;
import jp.valvirio.tapmailer.R;
import jp.valvirio.tapmailer.TapMailerTestRunner;
import jp.valvirio.tapmailer.editor.EditTemplateEmailActivity;
import jp.valvirio.tapmailer.model.Reminder;
import jp.valvirio.tapmailer.model.Template;

@RunWith(TapMailerTestRunner.class)
public class DatabaseTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Joins each template's subject and seq with spaces, so the order and seq values can be
     * checked in one string, such as "b0 c1 a2 d3".
     */
    private static String subjects(ArrayList<Template> templates) {
        StringBuilder sb = new StringBuilder();
        for (Template template : templates) {
            sb.append(template.getSubject()).append(template.getSeq()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void olderFilesUpgradeAndKeepTheirRows() {
        SQLiteOpenHelper[] olders = {new MigrationOpenHelperV1(mApp), new MigrationOpenHelperV3(mApp)};
        String[] rows = {"(id, seq, labelIndex, toAddress, subject, body) VALUES (20, 1, 2, 'b@example.com', 'Old', 'Kept')",
                "(id, seq, mailType, templateTitle, labelIndex, toAddress, subject, body) VALUES (20, 1, 0, '', 2, 'b@example.com', 'Old', 'Kept')"};
        for (int i = 0; i < olders.length; i++) {
            // Deleting the file first makes each round start from only that older helper's schema,
            // not from the previous round's upgraded file.
            mApp.deleteDatabase("tapmailer.sqlite");
            olders[i].getWritableDatabase().execSQL("INSERT INTO template " + rows[i]);
            // The older helper is closed before the app opens the same file through its own
            // helper, which performs the upgrade.
            olders[i].close();

            MainActivity main = Robolectric.setupActivity(MainActivity.class);
            ListView list = main.getListView();
            assertEquals(2, list.getAdapter().getCount());
            assertEquals("Old", rowText(list, 1, R.id.list_subject));
            // The stored label index 2 is displayed as "Private".
            assertEquals("Private", rowText(list, 1, R.id.list_label));

            longPressRow(list, 1, R.id.action_template_edit);
            EditTemplateEmailActivity editor = follow(main, EditTemplateEmailActivity.class);
            assertEquals("b@example.com", ((EditText) editor.findViewById(R.id.editToAddress)).getText().toString());

            SQLiteDatabase upgraded = DatabaseHelperFactory.create(mApp).getWritableDatabase();
            assertEquals(7, upgraded.getVersion());
            Template kept = new SQLiteTemplateDao(upgraded).findById(20);
            // The V1 row had no mailType, and after the upgrade it reads as EMAIL.
            assertEquals(Template.EMAIL, kept.getMailType());
            assertEquals("Kept", kept.getBody());
            SQLiteReminderDao reminders = new SQLiteReminderDao(upgraded);
            Reminder reminder = new Reminder();
            reminder.setId(reminders.getNextId());
            reminder.setTemplateId(20);
            reminder.setReminderType(Reminder.REMINDER_DAILY);
            reminder.setFireDate(new Date());
            assertTrue(reminders.saveByReminder(reminder));
            assertTrue(reminders.hasReminderByTemplateId(20));
        }
    }

    @Test
    public void templateOrderRules() {
        SQLiteDatabase db = DatabaseHelperFactory.create(mApp).getWritableDatabase();
        SQLiteTemplateDao dao = new SQLiteTemplateDao(db);
        db.delete("template", null, null);
        assertEquals(-1, dao.getMaxSeq());
        for (int i = 0; i < 4; i++) {
            Template template = new Template(100 + i);
            template.setSeq(i);
            template.setSubject(String.valueOf((char) ('a' + i)));
            dao.saveByTemplate(template);
        }
        dao.moveTemplateById(100, 0, 2);
        assertEquals("b0 c1 a2 d3", subjects(dao.getTemplatesOrderBySeq()));
        dao.moveTemplateById(103, 3, 0);
        assertEquals("d0 b1 c2 a3", subjects(dao.getTemplatesOrderBySeq()));
        Template copy = dao.copyTemplateById(101);
        assertEquals("d0 b1 b2 c3 a4", subjects(dao.getTemplatesOrderBySeq()));
        assertEquals(2, copy.getSeq());
    }

    @Test
    public void reminderIdsAndReplacement() {
        SQLiteReminderDao dao = new SQLiteReminderDao(DatabaseHelperFactory.create(mApp).getWritableDatabase());
        assertEquals(1, dao.getNextId());
        for (int id : new int[] {1, 2, 5}) {
            Reminder reminder = new Reminder();
            reminder.setId(id);
            reminder.setTemplateId(10);
            reminder.setReminderType(Reminder.REMINDER_DAILY);
            reminder.setFireDate(new Date());
            dao.saveByReminder(reminder);
        }
        assertEquals(6, dao.getNextId());
        Reminder replaced = dao.findById(2);
        replaced.setTemplateId(11);
        replaced.setRemind(true);
        dao.saveByReminder(replaced);
        assertEquals(3, dao.getAllReminder().size());
        assertEquals(11, dao.findById(2).getTemplateId());
        assertTrue(dao.findById(2).isRemind());
    }
}

package jp.valvirio.tapmailer;

import static jp.valvirio.tapmailer.UserSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import geocoding.GeocodingServer;
import jp.valvirio.tapmailer.helper.db.DatabaseHelperFactory;
import jp.valvirio.tapmailer.helper.db.SQLiteTemplateDao;
import jp.valvirio.tapmailer.model.Reminder;
import jp.valvirio.tapmailer.model.Template;
import jp.valvirio.tapmailer.reminder.ReminderReceiver;
import jp.valvirio.tapmailer.reminder.ReminderTest;

@RunWith(TapMailerTestRunner.class)
public class MainActivityTest {

    private static int sSaved = 0;
    private final Application mApp = RuntimeEnvironment.getApplication();

    /** stores a template as the editor would, at the end of the list */
    static Template saveTemplate(int mailType, String to, String subject, String body, boolean location) {
        SQLiteTemplateDao dao = new SQLiteTemplateDao(
                DatabaseHelperFactory.create(RuntimeEnvironment.getApplication()).getWritableDatabase());
        Template template = new Template(dao.getNextId() + ++sSaved);
        template.setSeq(dao.getMaxSeq() + 1);
        template.setMailType(mailType);
        template.setToAddress(to);
        template.setSubject(subject);
        template.setBody(body);
        template.setLocation(location);
        dao.saveByTemplate(template);
        return template;
    }

    private static Intent sent(MainActivity main) {
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void freshInstallListsStarterTemplate() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView list = main.getListView();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Starter template", rowText(list, 0, R.id.list_subject));
        assertEquals("", rowText(list, 0, R.id.list_address));
        View row = list.getChildAt(0);
        assertEquals(View.INVISIBLE, row.findViewById(R.id.list_label).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.image_locationIcon).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.image_reminderIcon).getVisibility());
    }

    @Test
    public void tapSendsEmailAndSms() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        tapRow(main.getListView(), 0);
        Intent mail = sent(main);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Sent on " + new SimpleDateFormat("yyyy/MM/dd").format(new Date()),
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Tap to send this message.\nLong-press to edit it.", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(0, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);

        saveTemplate(Template.SMS, "090-1, 090-2", "Sub", "Year {now -f yyyy -a 1} {now -f Q}", false);
        main = Robolectric.setupActivity(MainActivity.class);
        tapRow(main.getListView(), 1);
        Intent sms = sent(main);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:090-1,090-2", sms.getDataString());
        String nextYear = new SimpleDateFormat("yyyy").format(new Date(System.currentTimeMillis() + 86400000L));
        assertEquals("Year " + nextYear + " (Q is not supported)", sms.getStringExtra("sms_body"));
        assertEquals("Sub", sms.getStringExtra("subject"));
    }

    @Test
    public void locationTemplateNeedsPlayServicesThenMap() throws Exception {
        saveTemplate(Template.EMAIL, "a@example.com", "Here", "At {maplink -f http://m/?q=%f,%f&z=%d -a}.", true);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        tapRow(main.getListView(), 1);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(sent(main));

        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(mApp.getPackageManager()).installPackage(playServices);
        String[] bodies = {"At .", "At " + MapViewActivityTest.TOKYO_STATION + "\nhttp://m/?q=35.681236,139.767125&z=14."};
        for (int i = 0; i < bodies.length; i++) {
            tapRow(main.getListView(), 1);
            ActivityController<MapViewActivity> map = Robolectric.buildActivity(MapViewActivity.class,
                    shadowOf(main).peekNextStartedActivity()).setup();
            if (i > 0) {
                // a fix of my location, reverse geocoded
                GeocodingServer.start();
                MapViewActivityTest.fix(35.681236, 139.767125);
                MapViewActivityTest.waitForRequests();
            }
            tapMenu(map.get(), android.R.id.home);
            returnResult(main, map.get());
            map.destroy();
            assertEquals(bodies[i], sent(main).getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void copyPlacesCopyAfterItsSource() {
        saveTemplate(Template.EMAIL, "", "Second", "", false);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        longPressRow(main.getListView(), 0, R.id.action_template_copy);
        ListView list = main.getListView();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Starter template", rowText(list, 1, R.id.list_subject));
        assertEquals("Second", rowText(list, 2, R.id.list_subject));
        assertEquals(1, shadowOf(list.getChildAt(1)).getAnimations().size());
    }

    @Test
    public void moveUpAndDownStaysAfterRestart() {
        saveTemplate(Template.EMAIL, "", "Second", "", false);
        saveTemplate(Template.EMAIL, "", "Third", "", false);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        longPressRow(main.getListView(), 2, R.id.action_template_moveup);
        longPressRow(main.getListView(), 0, R.id.action_template_moveup);
        longPressRow(main.getListView(), 0, R.id.action_template_movedown);

        ListView list = Robolectric.setupActivity(MainActivity.class).getListView();
        assertEquals("Third", rowText(list, 0, R.id.list_subject));
        assertEquals("Starter template", rowText(list, 1, R.id.list_subject));
        assertEquals("Second", rowText(list, 2, R.id.list_subject));
    }

    @Test
    public void settingsCaptionShowsInList() {
        Template labelled = saveTemplate(Template.EMAIL, "", "Labelled", "", false);
        labelled.setLabelIndex(1);
        new SQLiteTemplateDao(DatabaseHelperFactory.create(mApp).getWritableDatabase()).saveByTemplate(labelled);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("Work", rowText(controller.get().getListView(), 1, R.id.list_label));

        tapMenu(controller.get(), R.id.action_settings);
        SettingsActivity settings = follow(controller.get(), SettingsActivity.class);
        ((EditTextPreference) settings.findPreference("pref_edittext_label1")).setText("Urgent");
        controller.pause().stop().restart().resume();
        idle();
        assertEquals("Urgent", PreferenceManager.getDefaultSharedPreferences(mApp).getString("pref_edittext_label1", ""));
        assertEquals("Urgent", rowText(controller.get().getListView(), 1, R.id.list_label));
    }

    @Test
    public void reminderSendingIntentSendsAndClearsNotificationAndAlert() {
        ReminderTest.remind(4, Reminder.REMINDER_DAILY, new Date());
        ReminderTest.topActivity("com.android.launcher.Launcher");
        mApp.sendBroadcast(ReminderReceiver.createIntent(mApp, 4));
        idle();
        NotificationManager notifications = mApp.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).size());

        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createActionSendingIntent(mApp, 4)).setup().get();
        assertEquals("Tap to send this message.\nLong-press to edit it.", sent(main).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(0, shadowOf(notifications).size());
        mApp.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }
}

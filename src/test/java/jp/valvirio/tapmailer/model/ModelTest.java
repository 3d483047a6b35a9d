/*
 * Plain JUnit tests, with no Robolectric runner, for the model rules: when an SMS template counts
 * as MMS, which caption a template displays, how address lists are split and joined, and how
 * Reminder.adjustFireDate moves a fire date relative to a given "now".
 */
package jp.valvirio.tapmailer.model;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ModelTest {

    /**
     * Builds an SMS template with id 1; tests change its mail type afterwards when they need an
     * e-mail template.
     */
    private static Template sms(String to, String subject, String body) {
        Template template = new Template(1);
        template.setMailType(Template.SMS);
        template.setToAddress(to);
        template.setSubject(subject);
        template.setBody(body);
        return template;
    }

    @Test
    public void mmsWhenAnyRuleHolds() {
        // longBody has 71 characters, so longBody.substring(1) has 70 and stays SMS. MMS follows
        // from any one of these: two addresses, an address like "a0901", a non-empty subject, or a
        // 71-character body. An EMAIL template with all of them is still not MMS.
        String longBody = new String(new char[71]).replace('\0', 'x');
        assertFalse(sms("0901", "", longBody.substring(1)).isMMS());
        assertTrue(sms("0901,0902", "", "").isMMS());
        assertTrue(sms("a0901", "", "").isMMS());
        assertTrue(sms("0901", "s", "").isMMS());
        assertTrue(sms("0901", "", longBody).isMMS());
        Template email = sms("0901,0902", "s", longBody);
        email.setMailType(Template.EMAIL);
        assertFalse(email.isMMS());
    }

    @Test
    public void displayCaptionFallsBackFromTitleToSubjectToBody() {
        // With no title and no subject, the caption is the first non-blank body line, trimmed. A
        // subject takes over from the body, and a title takes over from both. A body of only
        // whitespace falls back to the default passed in.
        Template template = sms("", "", " \n  second line \nthird");
        assertEquals("second line", template.getDisplayCaption("none"));
        template.setSubject("Subject");
        assertEquals("Subject", template.getDisplayCaption("none"));
        template.setTemplateTitle("Title");
        assertEquals("Title", template.getDisplayCaption("none"));
        assertEquals("none", sms("", "", " \n ").getDisplayCaption("none"));
    }

    @Test
    public void addressesSplitAndJoinTrimmed() {
        // Splitting trims each entry but keeps the empty middle one, and null gives an empty
        // array. Joining trims entries, drops empty ones and uses "," without a space.
        assertArrayEquals(new String[] {"a", "", "b"}, Template.addressSplit(" a, ,b "));
        assertEquals(0, Template.addressSplit(null).length);
        assertEquals("a,b", Template.addressJoin(new String[] {" a", "", "b "}));
    }

    private static Reminder reminder(int type, Calendar fireDate) {
        Reminder reminder = new Reminder();
        reminder.setReminderType(type);
        reminder.setFireDate(fireDate.getTime());
        return reminder;
    }

    @Test
    public void adjustFireDateRollsRepeatsAndDropsPastDates() {
        // Now is 2026-12-16 12:00. A one-off date at 11:59 has passed, so it is cleared to null,
        // while 12-17 09:00 stays as it is. Daily from 12-10 09:00 rolls to 12-17 09:00 because
        // today's 09:00 has passed. Weekly from 12-01 13:00 steps through 12-08 and 12-15, both
        // before now, to 12-22 13:00.
        Calendar now = new GregorianCalendar(2026, Calendar.DECEMBER, 16, 12, 0);
        Reminder past = reminder(Reminder.REMINDER_DATE, new GregorianCalendar(2026, Calendar.DECEMBER, 16, 11, 59));
        past.adjustFireDate(now);
        assertNull(past.getFireDate());
        Reminder future = reminder(Reminder.REMINDER_DATE, new GregorianCalendar(2026, Calendar.DECEMBER, 17, 9, 0));
        future.adjustFireDate(now);
        assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 17, 9, 0).getTime(), future.getFireDate());

        Reminder daily = reminder(Reminder.REMINDER_DAILY, new GregorianCalendar(2026, Calendar.DECEMBER, 10, 9, 0));
        daily.adjustFireDate(now);
        assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 17, 9, 0).getTime(), daily.getFireDate());
        Reminder weekly = reminder(Reminder.REMINDER_WEEKLY, new GregorianCalendar(2026, Calendar.DECEMBER, 1, 13, 0));
        weekly.adjustFireDate(now);
        assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 22, 13, 0).getTime(), weekly.getFireDate());
    }
}

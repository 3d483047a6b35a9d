/*
 * Storage contract for reminders, which are looked up by their own integer id or grouped by the
 * long id of the template they belong to.
 */
package jp.valvirio.tapmailer.helper.db;

import java.util.ArrayList;

import jp.valvirio.tapmailer.model.Reminder;

public interface ReminderDao {

    public int getNextId();

    public boolean hasReminderByTemplateId(long templateId);

    public ArrayList<Reminder> getReminderByTemplateId(long templateId);

    public Reminder findById(int id);

    public boolean saveByReminder(Reminder reminder);

    public boolean deleteByTemplateId(long templateId);

}

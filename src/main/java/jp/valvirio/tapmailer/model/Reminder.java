/*
 * Holds one reminder: its id, the id of the template it belongs to, a type code, a fire date and a
 * remind flag. Fire dates move to and from text in the "yyyy-MM-dd HH:mm:ss" pattern.
 * adjustFireDate rolls daily and weekly reminders forward past a given moment and clears a past
 * one-shot date. isRemind latches the flag once a one-shot date has passed.
 */
package jp.valvirio.tapmailer.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Reminder {

	public static final int REMINDER_DATE = 0x01;
	public static final int REMINDER_DAILY = 0x02;
	public static final int REMINDER_WEEKLY = 0x03;
	public static final int REMINDER_MONTHLY = 0x04;

	private int mId = 0;
	private long mTemplateId = 0;
	/**
	 * -1 means no type is set yet. It matches no case in adjustFireDate, so the date is left as it
	 * is.
	 */
	private int mType = -1;
	private Date mFireDate = null;
	private boolean mRemind = false;

	public int getId(){
		return mId;
	}
	public void setId(int id){
		mId = id;
	}

	public long getTemplateId(){
		return mTemplateId;
	}
	public void setTemplateId(long id){
		mTemplateId = id;
	}

	public int getType(){
		return mType;
	}
	public void setReminderType(int type){
		mType = type;
	}

	public Date getFireDate(){
		return mFireDate;
	}
	public String getFireDateString(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String date = "";
		try{
			date = (mFireDate != null)? sdf.format(mFireDate):"";
		}catch(Exception e){
			// illegal fire date
		}
		return date;
	}
	public void setFireDate(Date date){
		mFireDate = date;
	}
	public void setFireDate(String date){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			mFireDate = sdf.parse(date);
		} catch (ParseException e) {
			// Text that does not match the pattern leaves the reminder with no fire date, and
			// setAlarm skips a reminder in that state.
			mFireDate = null;
		}
	}
	/*
	 * 日付以前の古いアラームを調整する
	 */
	public void adjustFireDate(Calendar today){

		Calendar calendarFiredate = Calendar.getInstance();
		// The fire date must be non-null here, because Calendar.setTime reads it.
		calendarFiredate.setTime(mFireDate);

		// Only the three cases below change the date; any other type code leaves mFireDate
		// untouched.
		switch(mType){
			case REMINDER_DATE:
				if(calendarFiredate.before(today)){
					// 過去のアラームは消す
					mFireDate = null;
				}
				break;
			case REMINDER_DAILY:
				// before() is strict, so a fire time equal to today stops the loop. Example: fire
				// Monday 9:00 and today Wednesday 10:00 give Tuesday 9:00, then Wednesday 9:00,
				// then Thursday 9:00.
				while(calendarFiredate.before(today)){
					// 過去のアラームは直近のアラーム日付に変更する
					calendarFiredate.add(Calendar.DATE, 1);
				}
				mFireDate = calendarFiredate.getTime();
				break;
			case REMINDER_WEEKLY:
				while(calendarFiredate.before(today)){
					// 過去のアラームは直近のアラーム日付に変更する
					calendarFiredate.add(Calendar.DATE, 7);
				}
				mFireDate = calendarFiredate.getTime();
				break;
		}
	}
	/*
	 * アラーム日時を過ぎたものについて、mRemindをtrueにセットする
	 */
	public boolean isRemind(){
		// REMINDERDATEのみ
		Calendar calendar = Calendar.getInstance();
		// The flag is set only for one-shot reminders and never cleared here; only setRemind can
		// reset it.
		if(mType == REMINDER_DATE){
			if(mFireDate != null && calendar.getTime().after(mFireDate)){
				mRemind = true;
			}
		}
		return mRemind;
	}
	public void setRemind(boolean remind){
		mRemind = remind;
	}
}

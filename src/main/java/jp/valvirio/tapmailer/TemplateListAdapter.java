/*
 * Binds a list of Template objects to rows inflated from a caller-given layout, and reuses row
 * views through a ViewHolder stored as the view's tag. Each row shows the label caption and shape
 * from LabelHelper, the subject and to-address, a mail-type icon, and photo, location and reminder
 * markers. The reminder image depends on whether any reminder is on, as reported by
 * ReminderHelper. setAnimation arms a one-shot animation for one position, which the next getView
 * for that position plays and then disarms. The list is kept by reference, not copied, so the list
 * view picks up later changes to it when it next asks for views.
 */
package jp.valvirio.tapmailer;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.valvirio.tapmailer.helper.LabelHelper;
import jp.valvirio.tapmailer.model.Template;
import jp.valvirio.tapmailer.reminder.ReminderHelper;

/**
 * Adapter class for Template list
 */
public class TemplateListAdapter extends BaseAdapter {
    /**
     * Holds the seven child views found once per inflated row, so rebinding a recycled row needs
     * no findViewById calls.
     */
    static class ViewHolder {
        TextView label;
        TextView subject;
        TextView address;
        ImageView mailTypeIcon;
        ImageView photoIcon;
        ImageView locationIcon;
        ImageView reminderIcon;
    }

    private Context mContext = null;
    private ArrayList<Template> mTemplates = null;
    private int mResource = 0;
    /**
     * -1 in this field and the next means no animation is armed.
     */
    private int mCurrentPosition = -1;
    private int mAnimationResourceId = -1;

    /**
     * The context must be an Activity, because getView casts it to obtain a LayoutInflater.
     */
    public TemplateListAdapter(Context context, ArrayList<Template> templates, int resource) {
        super();
        mContext = context;
        mTemplates = templates;
        mResource = resource;
    }

    /**
     * start animation of the position-th item on its next getView()
     *
     * @param currentPosition
     * @param animationResourceId
     */
    public void setAnimation(int currentPosition, int animationResourceId) {
        mCurrentPosition = currentPosition;
        mAnimationResourceId = animationResourceId;
    }

    @Override
    public int getCount() {
        return mTemplates.size();
    }

    @Override
    public Object getItem(int position) {
        return mTemplates.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the template's own id, the same id used for the reminder lookups in getView.
        return mTemplates.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            Activity activity = (Activity) mContext;
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(mResource, null);

            holder = new ViewHolder();
            holder.label = (TextView) convertView.findViewById(R.id.list_label);
            holder.subject = (TextView) convertView.findViewById(R.id.list_subject);
            holder.address = (TextView) convertView.findViewById(R.id.list_address);
            holder.mailTypeIcon = (ImageView) convertView.findViewById(R.id.image_mailTypeIcon);
            holder.photoIcon = (ImageView) convertView.findViewById(R.id.image_photoIcon);
            holder.locationIcon = (ImageView) convertView.findViewById(R.id.image_locationIcon);
            holder.reminderIcon = (ImageView) convertView.findViewById(R.id.image_reminderIcon);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // get item at position
        Template t = (Template) getItem(position);

        // label
        int labelIndex = t.getLabelIndex();
        String caption = LabelHelper.getCaption(labelIndex);
        // An empty caption becomes three spaces so the badge keeps some width for its background
        // shape. Label index 0 makes the badge INVISIBLE, which keeps its space in the row.
        holder.label.setText(caption.length() == 0 ? "   " : caption);
        holder.label.setBackgroundResource(LabelHelper.getShapeDrawable(labelIndex));
        holder.label.setVisibility((labelIndex != 0) ? View.VISIBLE : View.INVISIBLE);

        // subject/address
        holder.subject.setText(t.getDisplayCaption(""));
        holder.address.setText(t.getToAddress());

        // mail type icon (0: e-mail, 1: SMS)
        switch (t.getMailType()) {
            case Template.EMAIL:
                holder.mailTypeIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_mailtype_email));
                break;
            case Template.SMS:
                holder.mailTypeIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_mailtype_sms));
                break;
        }

        // photo attached icon
        holder.photoIcon.setVisibility(t.getPhoto() ? View.VISIBLE : View.INVISIBLE);

        // location attached icon
        holder.locationIcon.setVisibility(t.getLocation() ? View.VISIBLE : View.INVISIBLE);

        // reminder attached icon
        holder.reminderIcon.setVisibility(
                ReminderHelper.hasReminder(mContext, t.getId()) ? View.VISIBLE : View.INVISIBLE
        );
        // Visibility comes from hasReminder and the image from isAnyRemindON, so a template whose
        // reminders are all off shows the plain reminder icon.
        boolean isRemindON = ReminderHelper.isAnyRemindON(mContext, t.getId());
        if (isRemindON) {
            holder.reminderIcon.setImageResource(R.drawable.ic_option_remind);
        } else {
            holder.reminderIcon.setImageResource(R.drawable.ic_option_reminder);
        }

        // animation of the position-th item
        if (mCurrentPosition == position && mAnimationResourceId != -1) {
            Animation animation = AnimationUtils.loadAnimation(mContext, mAnimationResourceId);
            convertView.startAnimation(animation);
            mCurrentPosition = -1;
            mAnimationResourceId = -1;
        }

        return convertView;
    }
}

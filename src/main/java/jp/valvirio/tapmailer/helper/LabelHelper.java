/*
 * Holds six label slots: index 0 means no label and 1 to 5 are user labels. Each slot has a
 * caption, color, shape drawable and selector drawable, kept in parallel arrays. setup must run
 * before the caption getters, because captions start as nulls. It fills them from the default
 * shared preferences and falls back to string resources; slot 0 always uses its resource text.
 */
package jp.valvirio.tapmailer.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import jp.valvirio.tapmailer.R;

public class LabelHelper {

	public static final int NONE_LABEL = 0; // デフォルト(ラベル無し)

	/**
	 * Shared by all callers and refilled on each setup call, so captions edited in preferences
	 * appear only after setup runs again.
	 */
	static String[] captions = new String[6];
	/**
	 * Entry 0 is a placeholder that is never resolved: getColor returns white for NONE_LABEL
	 * without reading this array.
	 */
	static final int[] colors = { 0, R.color.color_label1,
			R.color.color_label2, R.color.color_label3, R.color.color_label4,
			R.color.color_label5 };
	static final int[] shapeDrawables = { R.drawable.shape_label0,
			R.drawable.shape_label1, R.drawable.shape_label2,
			R.drawable.shape_label3, R.drawable.shape_label4,
			R.drawable.shape_label5 };
	static final int[] selectorDrawables = { R.drawable.selector_label0,
			R.drawable.selector_label1, R.drawable.selector_label2,
			R.drawable.selector_label3, R.drawable.selector_label4,
			R.drawable.selector_label5 };

	public static void setup(Context context) {
		Resources res = context.getResources();
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		captions[0] = res.getString(R.string.text_defaultlabel0);
		captions[1] = pref.getString("pref_edittext_label1",
				res.getString(R.string.text_defaultlabel1));
		captions[2] = pref.getString("pref_edittext_label2",
				res.getString(R.string.text_defaultlabel2));
		captions[3] = pref.getString("pref_edittext_label3",
				res.getString(R.string.text_defaultlabel3));
		captions[4] = pref.getString("pref_edittext_label4",
				res.getString(R.string.text_defaultlabel4));
		captions[5] = pref.getString("pref_edittext_label5",
				res.getString(R.string.text_defaultlabel5));
	}

	/**
	 * Returns the shared array itself, so a caller's changes affect every later getCaption.
	 */
	public static String[] getCaptions() {
		return captions;
	}

	public static String getCaption(int index) {
		return captions[index];
	}

	/**
	 * Any index outside 0 to 5 throws ArrayIndexOutOfBoundsException here and in the other
	 * getters.
	 */
	public static int getColor(Context context, int index) {
		return index == NONE_LABEL ? 0xffffffff : context.getResources()
				.getColor(colors[index]);
	}

	public static int getShapeDrawable(int index) {
		return shapeDrawables[index];
	}

	public static int getSelectorDrawable(int index) {
		return selectorDrawables[index];
	}

}

/*
 * Expands placeholders in template text. A "{now ...}" placeholder becomes a formatted date
 * shifted by a day offset, and a "{maplink ...}" placeholder becomes a map URL built from
 * coordinates; each takes an optional "-f" format and "-a" option. setup must run first, because
 * it stores the context used for the not-supported message and the default date and time formats.
 * handleAutoReplace expands only now placeholders and handleLocation only maplink ones. Both find
 * each "{name" start, take the text up to the next "}", read options through getOptionValue and
 * replace every identical copy at once.
 */
package jp.valvirio.tapmailer.helper;

import android.content.Context;
import android.content.res.Resources;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import jp.valvirio.tapmailer.R;

public class PlaceholderHelper {

	/**
	 * Format that takes latitude and longitude as %f and zoom as %d, in that order.
	 */
	public static final String GOOGLEMAPS_URL = "http://maps.google.com/maps?q=%f,%f&z=%d";

	/**
	 * Sentinel meaning no position; handleLocation outputs an empty string only when both
	 * coordinates equal it.
	 */
	public static final int LATLNG_NONE = -1;
	public static final int GOOGLEMAPS_DEFAULT_ZOOM = 16;

	public static final String PLACEHOLDER_NOW = "now";
	public static final String PLACEHOLDER_LOCATION = "maplink";

	private static final String PLACEHOLDER_START = "{";
	private static final String PLACEHOLDER_END = "}";
	private static final String PLACEHOLDER_OPTION_FORMAT = "-f";
	private static final String PLACEHOLDER_OPTION_ADD = "-a";

	private static Context mContext = null;
	private static String mDefaultPlaceholderDateFormat = "";
	private static String mDefaultPlaceholderTimeFormat = "";
	/**
	 * When set, now placeholders count from a clone of this calendar instead of the current time,
	 * so offsets never change it.
	 */
	private static Calendar mCalendar = null;

	public static Calendar getCalendar() {
		return mCalendar;
	}

	public static void setCalendar(Calendar calendar) {
		PlaceholderHelper.mCalendar = calendar;
	}

	public static void setup(Context context) {
		mContext = context;
		Resources resources = mContext.getResources();
		mDefaultPlaceholderDateFormat = resources
				.getString(R.string.placeholder_defaultDate);
		mDefaultPlaceholderTimeFormat = resources
				.getString(R.string.placeholder_defaultTime);
	}

	/**
	 * Builds the text inserted for each type. Date and time both use the now name, with the
	 * default date or time format after -f. Location uses the map URL with -a, so the address is
	 * prefixed.
	 */
	public static String getDefaultPlaceholder(placeholderType type) {

		String placeholderString = "";
		switch (type) {
		case placeholderDate:
			placeholderString = PlaceholderHelper.PLACEHOLDER_START
					+ PlaceholderHelper.PLACEHOLDER_NOW + " -f "
					+ mDefaultPlaceholderDateFormat
					+ PlaceholderHelper.PLACEHOLDER_END;
			break;
		case placeholderTime:
			placeholderString = PlaceholderHelper.PLACEHOLDER_START
					+ PlaceholderHelper.PLACEHOLDER_NOW + " -f "
					+ mDefaultPlaceholderTimeFormat
					+ PlaceholderHelper.PLACEHOLDER_END;
			break;
		case placeholderLocation:
			placeholderString = PlaceholderHelper.PLACEHOLDER_START
					+ PlaceholderHelper.PLACEHOLDER_LOCATION
					+ " -f " + PlaceholderHelper.GOOGLEMAPS_URL + " -a"
					+ PlaceholderHelper.PLACEHOLDER_END;
			break;
		default:
			break;
		}
		return placeholderString;
	}

	/**
	 * 対応プレースホルダ名の配列を返す
	 * 
	 * @return プレースホルダ名の配列
	 */
	public static String[] arraySupportPlaceholder() {
		return new String[] { PLACEHOLDER_NOW, PLACEHOLDER_LOCATION };
	}

	/**
	 * 文字列内にプレースホルダ文字列が存在するかどうか
	 * 
	 * @param value
	 *            文字列
	 * @return 存在する場合はtrue
	 */
	public static Boolean detectPlaceholder(String value) {

		Boolean flg = false;
		for (String placeholder : arraySupportPlaceholder()) {
			flg = detectPlaceholder(value, placeholder);
			if (flg)
				break;
		}
		return flg;
	}

	/**
	 * 文字列内にプレースホルダ文字列が存在するかどうか
	 * 
	 * @param value
	 *            文字列
	 * @return 存在する場合はtrue
	 */
	public static Boolean detectPlaceholder(String value, String placeholder) {

		// Matching is by prefix, so "{nowhere" also counts as the now placeholder.
		return value.contains(PLACEHOLDER_START + placeholder);

	}

	/**
	 * プレースホルダ文字列に該当するプレースホルダ名を返す。
	 * 
	 * @param placeHolderString
	 *            プレースホルダ文字列
	 * @return プレースホルダ名。該当しない場合は空文字
	 */
	public static String getType(String placeHolderString) {

		String type = "";

		for (String preType : arraySupportPlaceholder()) {
			// The whole string must start with "{" plus the name and end with "}". The first name
			// that fits wins; otherwise the result is empty.
			if (placeHolderString.matches("\\" + PLACEHOLDER_START + preType
					+ ".*\\" + PLACEHOLDER_END)) {
				type = preType;
				break;
			}
		}

		return type;
	}

	public static boolean getOption(String placeHolderString, String option) {

		// Plain substring search anywhere in the placeholder, including inside a format value.
		return placeHolderString.indexOf(option) != -1;
	}

	public static String getOptionValue(String placeHolderString, String option) {

		String value = "";
		int indexOfOption = placeHolderString.indexOf(option);
		if (indexOfOption != -1) {
			String options = placeHolderString.substring(indexOfOption);
			// The value runs from the option to the next " -" plus a lowercase letter, or to "}".
			// For "{now -f yyyy/MM/dd -a 1}" and "-f" the pieces are "", " yyyy/MM/dd" and " 1",
			// so index 1 trimmed gives "yyyy/MM/dd". With "-a -1" the result is "-1", since a
			// digit does not end the value.
			String optionArray[] = options.split("(" + option + "| -[a-z]|\\"
					+ PLACEHOLDER_END + ")");
			if (optionArray.length >= 2) {
				value = optionArray[1].trim();
			}
		}
		return value;
	}

	public static String handleAutoReplace(String text) {

		String resultText = text;
		// 現在日時の置換
		for (String placeholderType : arraySupportPlaceholder()) {

			// 該当箇所の一括処理
			int startIndex = resultText.indexOf(PLACEHOLDER_START
					+ placeholderType);
			// A start with no later "}" stops the search for this name. Maplink starts are stepped
			// over here without change, and the search resumes one character past the current
			// start.
			while (startIndex != -1) {

				// プレースホルダの位置を取得
				int endIndex = resultText
						.indexOf(PLACEHOLDER_END, startIndex + 1);
				if (endIndex != -1) {

					// プレースホルダを抽出
					String placeHolderString = resultText.substring(startIndex,
							endIndex + 1);

					// placeHolderに合わせた処理
					if (getType(placeHolderString).equals(PLACEHOLDER_NOW)) {
						String replaceString;
						String format = getOptionValue(placeHolderString,
								PLACEHOLDER_OPTION_FORMAT);
						// Without -f the default date format applies.
						if (format.isEmpty())
							format = mDefaultPlaceholderDateFormat;

						String add = getOptionValue(placeHolderString,
								PLACEHOLDER_OPTION_ADD);
						try {
							// The offset must parse as an integer, and "-a -1" works. Any other
							// value shows the not-supported text.
							Integer day = add.isEmpty() ? 0 : Integer.valueOf(add);

							Calendar calendar;
							if (mCalendar == null) {
								calendar = Calendar.getInstance();
							} else {
								calendar = (Calendar) mCalendar.clone();
							}
							// For example, "-a 2" moves the date two days later and "-a -1" one
							// day earlier.
							calendar.add(Calendar.DATE, day);
							SimpleDateFormat dateFormat = new SimpleDateFormat(
									format);
							replaceString = dateFormat.format(calendar
									.getTime());
						} catch (Exception e) {
							// A non-integer offset, or a pattern that SimpleDateFormat rejects,
							// lands here. The placeholder then becomes the format followed by the
							// not-supported text, which needs mContext from setup.
							Resources resources = mContext.getResources();
							replaceString = "(" + format + " " + resources.getString(R.string.placeholder_notsupported) + ")";
						}

						// 置換
						resultText = resultText.replace(placeHolderString,
								replaceString);
					}

					// 次の検索位置の設定
					startIndex = resultText.indexOf(PLACEHOLDER_START
							+ placeholderType, startIndex + 1);
				} else {
					// 置換対象が存在しないため、抜ける
					break;
				}
			}
		}

		return resultText;
	}

	public static String handleLocation(String text, double latitude,
			double longitude, float zoom, String address) {

		String resultText = text;

		// プレースホルダ出現位置の取得
		int startIndex = resultText.indexOf(PLACEHOLDER_START
				+ PLACEHOLDER_LOCATION);
		while (startIndex != -1) {
			// プレースホルダの終了位置の取得
			int endIndex = resultText.indexOf(PLACEHOLDER_END, startIndex + 1);
			if (endIndex != -1) {
				// プレースホルダ取り出し
				String placeHolderString = resultText.substring(startIndex,
						endIndex + 1);
				// オプション
				String format = "";
				// Without -f the format stays empty, so only the address prefix, if any, is
				// output. A -f with no value falls back to GOOGLEMAPS_URL.
				if (getOption(placeHolderString, PLACEHOLDER_OPTION_FORMAT)) {
					format = getOptionValue(placeHolderString,
							PLACEHOLDER_OPTION_FORMAT);
					if (format.isEmpty())
						format = GOOGLEMAPS_URL;
				}
				String addressPrefix = "";
				if (getOption(placeHolderString, PLACEHOLDER_OPTION_ADD)) {
					addressPrefix = address;
				}

				// 地図のURLに変換
				String replaceString = "";
				try {
					// Both coordinates must be -1 for the no-position case; if only one of them is
					// -1, it is formatted as given.
					if (latitude == LATLNG_NONE && longitude == LATLNG_NONE) {
						replaceString = "";
					} else {
						// Locale.US keeps a dot as the decimal mark. With latitude 35.5, longitude
						// 139.7 and zoom 0, the default format yields q=35.500000,139.700000&z=16.
						// A zoom below 1 falls back to GOOGLEMAPS_DEFAULT_ZOOM, and larger zooms
						// are truncated to int.
						replaceString = String.format(Locale.US, format, latitude,
								longitude, zoom >= 1 ? (int) zoom
										: GOOGLEMAPS_DEFAULT_ZOOM);
						// With -a the address goes on its own line before the URL.
						replaceString = (!addressPrefix.isEmpty() ? addressPrefix
								+ "\n"
								: "") + replaceString;
					}
				} catch (Exception e) {
					// A format that String.format rejects gives the format followed by the
					// not-supported text.
					Resources resources = mContext.getResources();
					replaceString = "(" + format + " " + resources.getString(R.string.placeholder_notsupported) + ")";
				}

				// 置換
				resultText = resultText.replace(placeHolderString,
						replaceString);
				// 次の検索位置の取得
				startIndex = resultText.indexOf(PLACEHOLDER_START
						+ PLACEHOLDER_LOCATION, startIndex + 1);

			} else {
				break;
			}

		}
		return resultText;
	}

	public enum placeholderType {
		placeholderDate, placeholderTime, placeholderLocation,
	}
}

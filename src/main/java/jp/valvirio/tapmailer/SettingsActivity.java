package jp.valvirio.tapmailer;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * ラベル名の設定画面
 * LabelHelper.setup reads the captions saved here when MainActivity comes back to the front.
 */
public class SettingsActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}

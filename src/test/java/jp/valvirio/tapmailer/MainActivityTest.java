package jp.valvirio.tapmailer;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(TapMailerTestRunner.class)
public class MainActivityTest {

    @Test
    public void freshInstallListsStarterTemplate() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = activity.getListView();
        assertEquals(1, list.getChildCount());
        TextView subject = (TextView) list.getChildAt(0).findViewById(R.id.list_subject);
        assertEquals("Starter template", subject.getText().toString());
    }
}

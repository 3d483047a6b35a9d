package jp.valvirio.tapmailer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * What a user does on the screen, in the way the framework passes it to the app.
 */
public class UserSteps {

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** taps an options menu item, or the action bar's home logo */
    public static void tapMenu(Activity activity, int itemId) {
        idle();
        Menu menu = shadowOf(activity).getOptionsMenu();
        MenuItem item = menu == null ? null : menu.findItem(itemId);
        if (item == null) {
            shadowOf(activity).clickMenuItem(itemId);
        } else {
            activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        }
        idle();
    }

    /** long-presses a row and picks an item of the context menu that opens */
    public static void longPressRow(ListView list, int position, int itemId) {
        list.getChildAt(position).performLongClick();
        idle();
        ListView menuList = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menuList.getCount(); i++) {
            if (((MenuItem) menuList.getItemAtPosition(i)).getItemId() == itemId) {
                menuList.performItemClick(menuList.getChildAt(i), i, i);
            }
        }
        idle();
    }

    public static void tapRow(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        idle();
    }

    public static String rowText(ListView list, int position, int viewId) {
        idle();
        return ((TextView) list.getChildAt(position).findViewById(viewId)).getText().toString();
    }

    /** starts the activity that {@code from} asked for, as the system would */
    public static <T extends Activity> T follow(Activity from, Class<T> activityClass) {
        Intent intent = shadowOf(from).peekNextStartedActivity();
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** hands a finished activity's result back to the one that started it */
    public static void returnResult(Activity from, Activity finished) {
        Intent request = shadowOf(from).getNextStartedActivity();
        shadowOf(from).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }
}

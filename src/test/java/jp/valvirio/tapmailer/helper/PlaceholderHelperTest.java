/*
 * Tests PlaceholderHelper's text substitution. {now} placeholders are formatted and shifted
 * against a calendar pinned through setCalendar, and {maplink} placeholders are expanded from
 * given coordinates, zoom and address. Each handle call is checked on whole strings, including
 * malformed and unsupported cases.
 */
package jp.valvirio.tapmailer.helper;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import jp.valvirio.tapmailer.TapMailerTestRunner;

@RunWith(TapMailerTestRunner.class)
public class PlaceholderHelperTest {

    /**
     * Uses a short custom URL format with -a, which adds the address line before the link.
     */
    private static final String LINK = "{maplink -f http://m/?q=%f,%f&z=%d -a}";

    @Test
    public void nowIsFormattedAndShifted() {
        PlaceholderHelper.setup(RuntimeEnvironment.getApplication());
        // Pins the clock at 2026-12-31 08:05. The finally block resets the calendar to null so
        // later tests are not left on this fixed date.
        PlaceholderHelper.setCalendar(new GregorianCalendar(2026, Calendar.DECEMBER, 31, 8, 5));
        try {
            // With -a 1 the date moves one day from 2026-12-31 to 2027/01/01, using the default
            // date format. "H:mm" gives 8:05 with no padding, and the unclosed "{now -f yyyy" is
            // left in the text unchanged.
            assertEquals("2027/01/01 8:05 {now -f yyyy", PlaceholderHelper.handleAutoReplace("{now -a 1} {now -f H:mm} {now -f yyyy"));
            // -a -1 goes back to 12/30, and the unsupported pattern letter Q is replaced by an
            // inline "(Q is not supported)" note.
            assertEquals("12/30 (Q is not supported)", PlaceholderHelper.handleAutoReplace("{now -f MM/dd -a -1} {now -f Q}"));
            assertEquals("(d is not supported)", PlaceholderHelper.handleAutoReplace("{now -f d -a x}"));
        } finally {
            PlaceholderHelper.setCalendar(null);
        }
    }

    @Test
    public void maplinkBecomesAddressAndUrlOrVanishes() {
        PlaceholderHelper.setup(RuntimeEnvironment.getApplication());
        Locale locale = Locale.getDefault();
        // Under a German default locale the URL still uses dots in 35.500000 and 139.250000. The
        // zoom of 15.7 is cut to 15, and the address "Tokyo" comes first, followed by a newline.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("At Tokyo\nhttp://m/?q=35.500000,139.250000&z=15.",
                    PlaceholderHelper.handleLocation("At " + LINK + ".", 35.5, 139.25, 15.7f, "Tokyo"));
        } finally {
            Locale.setDefault(locale);
        }
        // Without a format, the default maps URL is used, and a zoom of 0 becomes 16. Without -a
        // no address is added.
        assertEquals("http://maps.google.com/maps?q=1.000000,2.000000&z=16",
                PlaceholderHelper.handleLocation("{maplink -f}", 1, 2, 0, "Tokyo"));
        // LATLNG_NONE coordinates remove the whole placeholder, leaving "At .".
        assertEquals("At .", PlaceholderHelper.handleLocation("At " + LINK + ".",
                PlaceholderHelper.LATLNG_NONE, PlaceholderHelper.LATLNG_NONE, 0, ""));
        // A format containing only %d is reported as unsupported, and the unclosed "{maplink" is
        // left as it is.
        assertEquals("(%d is not supported) {maplink",
                PlaceholderHelper.handleLocation("{maplink -f %d} {maplink", 1, 2, 3, ""));
    }
}

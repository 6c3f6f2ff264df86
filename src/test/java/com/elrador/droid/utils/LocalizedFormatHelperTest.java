package com.elrador.droid.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Durations formatted across a field's rollover borrow the field's whole number of values. */
@RunWith(RobolectricTestRunner.class)
public class LocalizedFormatHelperTest {

    @Test
    public void durationOverTheHourBorrowsSixtyMinutes() {
        TimeZone saved = TimeZone.getDefault();
        try {
            // a zone in which the local clock stands three minutes past the hour now
            int minute = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.MINUTE);
            TimeZone.setDefault(new SimpleTimeZone((3 - minute + 60) % 60 * 60000, "ThreePast"));
            assertEquals("6 minutes", LocalizedFormatHelper.timeStringSeconds(RuntimeEnvironment.getApplication(), 370));
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}

/*
 * Checks two update rules: whether an hour falls in a check window, and how a server version
 * compares with an installed package's version. Windows are split into start hour, end hour and AM
 * or PM from the strings BackgroundUpdateTest.window builds. compareVersionNumber is expected to
 * return 2 for a newer server version, 1 for an older one, and 0 for an equal version or a package
 * that is not installed.
 */
package com.torbetix.appupdateservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torbetix.utilities.DateUtils;
import com.torbetix.utilities.VersionUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {

    @Test
    public void theCheckWindowHoldsTheHoursFromItsStartToItsEndInItsHalfOfTheDay() throws Exception {
        String[] inside = BackgroundUpdateTest.window(true).split(" ");
        String[] otherHalf = BackgroundUpdateTest.window(false).split(" ");
        assertTrue(DateUtils.isHourInInterval(inside[0], inside[1], inside[2]));
        assertFalse(DateUtils.isHourInInterval(otherHalf[0], otherHalf[1], otherHalf[2]));
        // 12 as the start is the first hour of the half day, not its end
        assertTrue(DateUtils.isHourInInterval("12", inside[1], inside[2]));
        // With the other half's AM or PM, even 12 falls outside, so the half of the day is matched
        // before the hours.
        assertFalse(DateUtils.isHourInInterval("12", otherHalf[1], otherHalf[2]));
    }

    @Test
    public void aServerVersionComparesAsNewerOlderOrEqualToTheInstalledOne() {
        AppHost.installPackage("com.example.plain", "2.10.0");
        AppHost.installPackage("com.example.prod", "1.4.0-prod");
        AppHost.installPackage("com.example.build", "3.0.0.9");

        assertEquals(2, VersionUtility.compareVersionNumber("2.10.1", "com.example.plain"));
        // 2.9.0 is older because parts compare as numbers, 9 below 10, not as text.
        assertEquals(1, VersionUtility.compareVersionNumber("2.9.0", "com.example.plain"));
        assertEquals(0, VersionUtility.compareVersionNumber("2.10.0", "com.example.plain"));
        assertEquals(2, VersionUtility.compareVersionNumber("1.5.0-prod", "com.example.prod"));
        // Only the part before the dash counts, so prod2 and prod compare equal.
        assertEquals(0, VersionUtility.compareVersionNumber("1.4.0-prod2", "com.example.prod"));
        // four parts: the build number alone decides, as a number
        assertEquals(2, VersionUtility.compareVersionNumber("3.0.0.10", "com.example.build"));
        assertEquals(1, VersionUtility.compareVersionNumber("4.0.0.8", "com.example.build"));
        assertEquals(2, VersionUtility.compareVersionNumber("2.10.0.1", "com.example.plain"));
        assertEquals(0, VersionUtility.compareVersionNumber("9.9.9", "com.example.notinstalled"));
    }
}

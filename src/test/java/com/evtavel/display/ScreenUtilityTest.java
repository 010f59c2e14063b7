/*
 * Tests ScreenUtility on a 360 by 640 dp xxhdpi screen, 1080 by 1920 px at density 3, with a soft
 * navigation bar, launched once in each orientation. Asking for the other orientation swaps the
 * axes and moves the bar's 144 px from the height to the width, while the without-bar variant only
 * swaps them. The real dimension string is 1920_1080 in both orientations.
 */
package com.evtavel.display;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evtavel.MainActivity;
import com.evtavel.enums.PageOrientation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowViewConfiguration;

@RunWith(RobolectricTestRunner.class)
public class ScreenUtilityTest {

    // At xxhdpi the soft navigation bar is 48 dp, 144 px, high.
    private static MainActivity launchWithSoftNavigationBar() {
        // Reporting no permanent menu key is what gives this screen a soft navigation bar.
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
    public void portraitScreenSwapsAxesForLandscapeMovingTheBar() {
        MainActivity activity = launchWithSoftNavigationBar();

        assertArrayEquals(new int[]{1080, 1920}, ScreenUtility.getDimensions(activity, PageOrientation.Portrait));
        // Swapped for landscape: width 1920 + 144 = 2064 and height 1080 - 144 = 936.
        assertArrayEquals(new int[]{1920 + 144, 1080 - 144}, ScreenUtility.getDimensions(activity, PageOrientation.Landscape));
        assertArrayEquals(new int[]{1920, 1080}, ScreenUtility.getDimensionsWithoutSoftNavigationBar(activity, PageOrientation.Landscape));
        assertArrayEquals(new int[]{1080, 1920}, ScreenUtility.getDimensions(activity));
        assertEquals(3.0f, ScreenUtility.getDensity(activity), 0f);
        assertEquals("1920_1080", ScreenUtility.getRealDimensionString(activity));
        // The smallest width is the 360 dp of the qualifiers.
        assertEquals(360f, ScreenUtility.getMinimumScreenWidthDp(activity), 0f);
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xxhdpi")
    public void landscapeScreenSwapsAxesForPortraitMovingTheBar() {
        MainActivity activity = launchWithSoftNavigationBar();

        assertArrayEquals(new int[]{1920, 1080}, ScreenUtility.getDimensions(activity, PageOrientation.Landscape));
        // Swapped for portrait: width 1080 + 144 = 1224 and height 1920 - 144 = 1776.
        assertArrayEquals(new int[]{1080 + 144, 1920 - 144}, ScreenUtility.getDimensions(activity, PageOrientation.Portrait));
        assertArrayEquals(new int[]{1080, 1920}, ScreenUtility.getDimensionsWithoutSoftNavigationBar(activity, PageOrientation.Portrait));
        assertEquals("1920_1080", ScreenUtility.getRealDimensionString(activity));
    }
}

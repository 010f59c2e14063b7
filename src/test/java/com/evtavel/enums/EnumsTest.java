/*
 * Tests the lookup methods of two enums: DeviceClassification maps the ints 0 and 1 and gives null
 * for 2, while PageOrientation never gives null in the cases checked. Its name lookup matches only
 * the exact lowercase names and falls back to Portrait otherwise, and its int lookup maps 0 and 1
 * and gives Portrait for both 2 and 3.
 */
package com.evtavel.enums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class EnumsTest {

    @Test
    public void deviceClassificationMapsOnlyZeroAndOne() {
        assertEquals(DeviceClassification.DEVICE_PHONE, DeviceClassification.getEnum(0));
        assertEquals(DeviceClassification.DEVICE_TABLET, DeviceClassification.getEnum(1));
        assertNull(DeviceClassification.getEnum(2));
    }

    @Test
    public void pageOrientationByNameMatchesLowercaseBothAndLandscapeElsePortrait() {
        assertEquals(PageOrientation.Both, PageOrientation.getEnum("both"));
        assertEquals(PageOrientation.Landscape, PageOrientation.getEnum("landscape"));
        // Name matching is case-sensitive: "Landscape" falls back to Portrait.
        assertEquals(PageOrientation.Portrait, PageOrientation.getEnum("Landscape"));
        assertEquals(PageOrientation.Portrait, PageOrientation.getEnum("none"));
    }

    @Test
    public void pageOrientationByValueNeverGivesNone() {
        assertEquals(PageOrientation.Both, PageOrientation.getEnum(0));
        assertEquals(PageOrientation.Landscape, PageOrientation.getEnum(1));
        assertEquals(PageOrientation.Portrait, PageOrientation.getEnum(2));
        // 3 falls back to Portrait like 2; no value above 3 is checked.
        assertEquals(PageOrientation.Portrait, PageOrientation.getEnum(3));
    }
}

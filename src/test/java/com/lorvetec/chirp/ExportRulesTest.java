/*
 * Checks how PropertyAddress is read from JSON: its display form, its file-name form, its map and
 * string forms, and when it counts as having an address.
 */
package com.lorvetec.chirp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExportRulesTest {

    @Test
    public void addressGivesDisplayAndFileSafeForms() {
        PropertyAddress address = PropertyAddress.fromJson(
                "{\"street\":\"12 Oak St\",\"street2\":\"Apt 4/B\",\"city\":\"Springfield\",\"postcode\":\"62701\",\"other\":\"x\"}");
        assertTrue(address.hasAddress());
        assertEquals("12 Oak St Apt 4/B Springfield", address.getDisplayAddress());
        // The file-safe form joins street, street2 and postcode with underscores and drops the
        // slash, while the display form uses spaces and ends with the city.
        assertEquals("12_Oak_St_Apt_4B_62701", address.getFileSafeAddress());
        assertEquals("ok", address.toMap().get("currentStatus"));
        // toMap fills a missing currentStatus with "ok", while get gives "" for the same unset
        // key.
        assertEquals("", address.get("currentStatus"));

        // Going through toString keeps known fields such as street2, but the unknown "other" key
        // comes back as "".
        PropertyAddress copy = PropertyAddress.fromJson(address.toString());
        assertEquals("Apt 4/B", copy.get("street2"));
        assertEquals("", copy.get("other"));
        assertFalse(PropertyAddress.fromJson(null).hasAddress());
        assertFalse(PropertyAddress.fromJson("{\"city\":\"Springfield\"}").hasAddress());
    }
}

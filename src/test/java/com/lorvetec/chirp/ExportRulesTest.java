package com.lorvetec.chirp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evdanor.CsvWriter;

import java.io.StringWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExportRulesTest {

    private static String csv(boolean quoteAll, String... fields) throws Exception {
        StringWriter out = new StringWriter();
        CsvWriter writer = new CsvWriter(out, ',');
        writer.writeRecord(fields, quoteAll);
        writer.close();
        return out.toString();
    }

    @Test
    public void csvQuotesAndEscapesFields() throws Exception {
        assertEquals("\"abc\",,\"x,\"\"y\"\"\"\n", csv(true, "abc", null, "x,\"y\""));
        assertEquals("abc,,\"x,\"\"y\"\"\"\n", csv(false, "abc", null, "x,\"y\""));
        assertEquals("\"a\nb\",\"c\rd\",e\n", csv(false, "a\nb", "c\rd", "e"));
        StringWriter out = new StringWriter();
        CsvWriter writer = new CsvWriter(out, ';', '\'', '\\');
        writer.writeRecord(new String[] {"it's", "a;b", "c\\d", "e"}, false);
        writer.close();
        assertEquals("'it\\'s';'a;b';'c\\\\d';e\n", out.toString());
    }

    @Test
    public void addressGivesDisplayAndFileSafeForms() {
        PropertyAddress address = PropertyAddress.fromJson(
                "{\"street\":\"12 Oak St\",\"street2\":\"Apt 4/B\",\"city\":\"Springfield\",\"postcode\":\"62701\",\"other\":\"x\"}");
        assertTrue(address.hasAddress());
        assertEquals("12 Oak St Apt 4/B Springfield", address.getDisplayAddress());
        assertEquals("12_Oak_St_Apt_4B_62701", address.getFileSafeAddress());
        assertEquals("ok", address.toMap().get("currentStatus"));
        assertEquals("", address.get("currentStatus"));

        PropertyAddress copy = PropertyAddress.fromJson(address.toString());
        assertEquals("Apt 4/B", copy.get("street2"));
        assertEquals("", copy.get("other"));
        assertFalse(PropertyAddress.fromJson(null).hasAddress());
        assertFalse(PropertyAddress.fromJson("{\"city\":\"Springfield\"}").hasAddress());
    }
}

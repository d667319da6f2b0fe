/*
 * Tests a bundle type that holds typed values and nested bundles under a name and a version, and
 * converts to XML text and to an Android Bundle. sample builds an Outer bundle at version 3 with
 * an int, a boolean and an Inner bundle. The Inner bundle's string has padding spaces, a line
 * break and XML special characters, and both conversions must return it unchanged. Other cases
 * check the defaults for missing keys and the exceptions for a wrong type, name or version, a
 * missing required value, broken XML and an unsupported Bundle value.
 */
package net.ixletro.android.taskerm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionBundleTest {

    private static ActionBundle sample() {
        ActionBundle inner = new ActionBundle("Inner", 2);
        inner.putString("s", " two\nlines & <tags> \"q\" ");
        ActionBundle b = new ActionBundle("Outer", 3);
        b.putInt("n", -5);
        b.putBoolean("z", false);
        b.putBundle("in", inner);
        return b;
    }

    @Test
    public void textAndBundleFormsReadBackWhatWasWritten() {
        // Writing, reading and writing again gives the same XML, so the text form is stable across
        // a round trip.
        assertEquals(sample().toXml(), new ActionBundle(sample().toXml()).toXml());
        for (ActionBundle back : new ActionBundle[]{new ActionBundle(sample().toXml()), new ActionBundle(sample().toBundle())}) {
            assertEquals(3, back.getVersion("Outer", 3));
            assertEquals(-5, back.getInt("n"));
            assertFalse(back.getBoolean("z", true));
            assertEquals(" two\nlines & <tags> \"q\" ", back.getBundle("in").getString("s"));
        }
    }

    @Test
    public void absentKeysGiveDefaults() {
        ActionBundle b = sample();
        assertNull(b.getBundle("none"));
        assertNull(b.getString("none"));
        assertNull(b.getBooleanValue("none"));
        assertEquals(0, b.getInt("none"));
        assertEquals(9, b.getInt("none", 9));
        assertTrue(b.getBoolean("none", true));
        assertEquals("act3", ActionBundle.indexedKey("act", 3));
    }

    @Test
    public void badDataIsRefused() {
        ActionBundle b = sample();
        assertThrows(ActionBundle.UnpackTypeException.class, () -> b.getString("n"));
        // Checking against another bundle name raises the type exception, while the right name
        // with a different version raises the general unpack exception.
        assertThrows(ActionBundle.UnpackTypeException.class, () -> b.checkVersion("Task", 3));
        assertThrows(ActionBundle.UnpackException.class, () -> b.checkVersion("Outer", 2));
        assertThrows(ActionBundle.UnpackException.class, () -> b.getRequiredInt("id"));
        assertThrows(ActionBundle.UnpackException.class, () -> new ActionBundle("<bundle v=\"1\"><int k=\"x\">"));
        Bundle withLong = new Bundle();
        withLong.putLong("l", 1L);
        assertThrows(ActionBundle.UnpackTypeException.class, () -> new ActionBundle(withLong));
    }
}

/*
 * Checks TaskerState, the saved profile condition, under Robolectric. The tests cover creating a
 * state from a numeric code with its spec defaults and loading saved bundles, including older key
 * layouts. They also cover matching against monitored data passed as up to four string arrays,
 * Bluetooth matching, variable caching, display text and permissions. Each test needs the state
 * names that the @Before step loads. checkMatch returns whether the active flag changed and leaves
 * the outcome in the active field, so a second check with the same outcome returns false even when
 * the state matches.
 */
package net.ixletro.android.taskerm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaskerStateTest {
    /**
     * A MonitorService built by Robolectric but not started supplies the Context and resources
     * that checkMatch, display text and permission lookups need.
     */
    private final MonitorService service = Robolectric.buildService(MonitorService.class).get();
    private final Resources res = service.getResources();

    @Before
    public void loadNames() {
        // Runs before each test so that display texts and permission labels such as "State: Cell
        // Near" resolve to names.
        StateSpecRegistry.loadStateNames(service);
    }

    // a saved state: the code, the NOT flag, then arg bundles under the given keys
    private static ActionBundle saved(int code, boolean not, Object... keysAndArgs) {
        // Builds the bundle shape TaskerState loads: type "State", an int "code", an optional
        // "not" flag and each arg as a nested bundle, so tests can write old layouts with "a0" or
        // "arg0" keys directly.
        ActionBundle b = new ActionBundle("State", 2);
        b.putInt("code", code);
        if (not)
            b.putBoolean("not", true);
        // Pairs are read two at a time, key then ActionArg; an odd count would run past the end of
        // the array.
        for (int i = 0; i < keysAndArgs.length; i += 2)
            b.putBundle((String) keysAndArgs[i], ((ActionArg) keysAndArgs[i + 1]).toBundle(0));
        return b;
    }

    private static TaskerState not(TaskerState state) {
        // Round-trips through toData so the NOT copy is a separate object and the original state
        // keeps its flag.
        ActionBundle b = state.toData(0);
        b.putBoolean("not", true);
        return new TaskerState(b);
    }

    private boolean check(TaskerState state, String[] m0, String[] m1, String[] m2, String[] m3) {
        // Passes null locals, so only the four data arrays reach the match.
        return state.checkMatch(service, m0, m1, m2, m3, null);
    }

    private static String[] a(String... values) {
        return values;
    }

    @Test
    public void createByCodeTakesTheSpecDefaults() {
        TaskerState btNear = new TaskerState(4);
        assertEquals(7, btNear.getArgCount());
        assertEquals("", btNear.getStringArg(0).getValue());
        assertTrue(btNear.getBoolArg(3).isTrue());
        assertFalse(btNear.getBoolArg(5).isTrue());
        assertEquals(0, new TaskerState(140).getIntArg(1).getValue());
        // A code with no registered spec throws NullPointerException rather than a checked error.
        assertThrows(NullPointerException.class, () -> new TaskerState(999));
    }

    @Test
    public void saveAndLoadBackIncludingOldForms() {
        TaskerState wifi = new TaskerState(160);
        wifi.setStringArg(0, "Home*");
        wifi.setIntArg(3, 1);
        TaskerState back = not(wifi);
        assertTrue(back.isNot());
        assertEquals("Home*", back.getStringArg(0).getValue());
        // Saving, duplicating and saving again gives identical XML, so duplicate carries every arg
        // and the NOT flag.
        assertEquals(back.toData(0).toXml(), back.duplicate().toData(0).toXml());

        // a call state saved with one arg, under the old key: that arg is the number
        TaskerState call = new TaskerState(saved(40, false, "a0", new TextArg("123")));
        // The lone old arg moves to string slot 1, and int slot 0 takes 0.
        assertEquals(0, call.getIntArg(0).getValue());
        assertEquals("123", call.getStringArg(1).getValue());
        // a USB state without its class arg: mass storage
        assertEquals(1, new TaskerState(saved(150, false)).getIntArg(0).getValue());
        TaskerState cells = new TaskerState(saved(7, false, "a0", new TextArg("CDMA: 12"), "a1", new TextArg("")));
        // Spaces inside a cell id are dropped on load: "CDMA: 12" becomes "CDMA:12".
        assertEquals("CDMA:12", cells.getStringArg(0).getValue());

        // old variable value args become a condition: %level > 5
        TaskerState var = new TaskerState(saved(165, false, "arg0", new TextArg("%level"), "arg1", new IntArg(6), "arg2", new TextArg("5")));
        // All three old args fold into the condition, so no plain args remain.
        assertEquals(0, var.getArgCount());
        Bundle locals = new Bundle();
        locals.putString("%level", "7");
        // 7 > 5 turns it active and returns true; 3 fails the condition, which is again a change,
        // so true is returned and active drops to false.
        assertTrue(var.checkMatch(service, null, null, null, null, locals));
        locals.putString("%level", "3");
        assertTrue(var.checkMatch(service, null, null, null, null, locals));
        assertFalse(var.active);
        // Reloading from toData shows the condition is saved and reaches the display text.
        String text = new TaskerState(var.toData(0)).getDisplayText(service);
        assertTrue(text, text.startsWith("Variable Value ") && text.endsWith(" %level > 5"));

        // A bundle of type "Time" is refused with UnpackTypeException.
        assertThrows(ActionBundle.UnpackTypeException.class, () -> new TaskerState(new ActionBundle("Time", 1)));
    }

    @Test
    public void checkMatchWithMonitoredDataAndNot() {
        TaskerState battery = new TaskerState(140);
        battery.setIntArg(0, 20);
        battery.setIntArg(1, 80);
        // Range 20..80 with both ends inclusive: 80 makes it active (a change, true), 20 keeps it
        // active (no change, false) and 81 leaves the range (a change, true).
        assertTrue(check(battery, a("80"), null, null, null));
        assertTrue(battery.active);
        assertFalse(check(battery, a("20"), null, null, null));
        assertTrue(check(battery, a("81"), null, null, null));
        TaskerState notBattery = not(battery);
        // NOT inverts the range: 90 is outside it, so the NOT state becomes active; 91 keeps it
        // active, so no change is reported.
        assertTrue(check(notBattery, a("90"), null, null, null));
        assertTrue(notBattery.active);
        assertFalse(check(notBattery, a("91"), null, null, null));

        TaskerState wifi = new TaskerState(160);
        wifi.setStringArg(0, "Home/Work*");
        // The data is the connected flag, SSID, MAC and IP; the slash separates alternative SSID
        // patterns, so the quoted "Work 2" matches Work* while "Cafe" matches neither.
        check(wifi, a("true", "\"Work 2\"", "aa:bb", "10.0.0.2"), null, null, null);
        assertTrue(wifi.active);
        check(wifi, a("true", "\"Cafe\"", "aa:bb", "10.0.0.2"), null, null, null);
        assertFalse(wifi.active);

        // power: any source, or only the one asked for (2 = USB)
        TaskerState power = new TaskerState(10);
        // With the default source arg, a true in the second array is enough; once arg 0 is 2, a
        // true in the first array with false in the second no longer counts.
        check(power, a("false"), a("true"), null, null);
        assertTrue(power.active);
        power.setIntArg(0, 2);
        check(power, a("true"), a("false"), null, null);
        assertFalse(power.active);

        // mobile: connected on a 4G network (bool arg 3) while 4G is not wanted
        TaskerState mobile = new TaskerState(110);
        // Connected with network type 4 is active by default; clearing bool arg 3 makes the same
        // data inactive.
        check(mobile, a("true", "4"), null, null, null);
        assertTrue(mobile.active);
        mobile.setBoolArg(3, false);
        check(mobile, a("true", "4"), null, null, null);
        assertFalse(mobile.active);

        TaskerState call = new TaskerState(40);
        call.setIntArg(0, 1);
        // With int arg 0 at 1, only a number in the second array matches; the same number in the
        // first leaves the state inactive.
        check(call, a("555"), null, null, null);
        assertFalse(call.active);
        check(call, null, a("555"), null, null);
        assertTrue(call.active);
    }

    @Test
    public void notStateKeepsItsValueWhenTheDataIsMissing() {
        TaskerState cells = not(new TaskerState(7));
        cells.setStringArg(0, "123");
        // Missing data leaves the NOT state inactive and reports no change on either call.
        assertFalse(check(cells, null, null, null, null));
        assertFalse(check(cells, null, null, null, null));
        assertFalse(cells.active);
        assertTrue(check(cells, a("999"), null, null, null));
        assertTrue(cells.active);
        // When the data goes missing again, the last result (active) is kept rather than NOT being
        // worked out against nothing.
        assertFalse(check(cells, null, null, null, null));
        assertTrue(cells.active);
    }

    @Test
    public void bluetoothMatchingByNameAddressAndClass() {
        TaskerState near = new TaskerState(4);
        near.setStringArg(0, "My*");
        near.setIntArg(2, 1);
        // Each BtDataSpec string is pipe-separated with the name last; "My Headset" matches the
        // My* name, while the other two fail on another field or on the name.
        assertTrue(near.matchBtData(service, new BtDataSpec("AA:BB|1024|2|My Headset")));
        assertFalse(near.matchBtData(service, new BtDataSpec("AA:BB|256|1|My Laptop")));
        assertFalse(near.matchBtData(service, new BtDataSpec("AA:BB|1024|1|Car Kit")));
        // Clearing bool arg 4 makes the same headset data fail.
        near.setBoolArg(4, false);
        assertFalse(near.matchBtData(service, new BtDataSpec("AA:BB|1024|2|My Headset")));

        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName("My Speaker");
        shadow.setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        // The BluetoothClass is built from a Parcel holding one int, the way its CREATOR reads it;
        // setDataPosition(0) rewinds before the read.
        Parcel p = Parcel.obtain();
        p.writeInt(0x0404);
        p.setDataPosition(0);
        shadow.setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(p));
        // With an address pattern set, matchBtDevice compares it with the device's own address:
        // 00:11:* matches and 00:12:* does not.
        near.setStringArg(1, "00:11:*");
        assertTrue(near.matchBtDevice(service, device));
        near.setStringArg(1, "00:12:*");
        assertFalse(near.matchBtDevice(service, device));

        TaskerState connected = new TaskerState(3);
        connected.setStringArg(0, "Pho*");
        connected.setStringArg(1, "00:11:*");
        // The entries after the empty first one are checked one by one; the first fails on the
        // 00:11:* address, and the second matches on name and address, which is enough to be
        // active.
        check(connected, a("", "00:22:33|1024|1|Phone", "00:11:44|1024|1|Phone"), null, null, null);
        assertTrue(connected.active);
    }

    @Test
    public void variableCacheAndChangeNotice() {
        TaskerState cells = new TaskerState(7);
        cells.setStringArg(0, "%cells");
        Bundle vars = new Bundle();
        vars.putString("%cells", "123\n456");
        // Values are cached under the tag "test"; after resetVarNames, getArgText returns the
        // cached value in place of %cells.
        cells.cacheVars("test", vars);
        cells.resetVarNames();
        assertEquals("123\n456", cells.getArgText(service, 0));
        // The value is split into lines, 123 and 456, so 456 matches.
        check(cells, a("456"), null, null, null);
        assertTrue(cells.active);

        vars.putString("%cells", "789");
        check(cells, a("456"), null, null, null);
        // Changing the Bundle alone does not reparse; onVarChanged takes the name without % and
        // returns true only for a variable the state uses, after which 789 replaces the list.
        assertTrue("the parsed list is kept until the variable changes", cells.active);
        assertFalse(cells.onVarChanged("other"));
        assertTrue(cells.onVarChanged("cells"));
        check(cells, a("456"), null, null, null);
        assertFalse(cells.active);

        TaskerState copy = new TaskerState(7);
        copy.setStringArg(0, "%cells");
        // copyVars carries the variable values but not cache freshness, which needs a positive TTL
        // on the source and then copyCache.
        copy.copyVars(cells);
        assertEquals("789", copy.getArgText(service, 0));
        assertFalse(copy.isCacheFresh());
        cells.setCacheTtl(60);
        copy.copyCache(cells);
        assertTrue(copy.isCacheFresh());
        // Clearing the "test" tag drops the values, so the arg text is the raw variable name
        // again.
        cells.clearVars("test");
        assertEquals("%cells", cells.getArgText(service, 0));
    }

    @Test
    public void descriptions() {
        TaskerState profile = new TaskerState(142);
        profile.setStringArg(0, "Work");
        // The NOT form is prefixed with "Not", and getSummary puts the DisplayOptions prefix in
        // front.
        assertEquals("Not Profile Active Work", not(profile).getDisplayText(service));
        assertEquals("> Profile Active Work", profile.getSummary(service, new DisplayOptions("> ")));
        TaskerState wifi = new TaskerState(160);
        wifi.setStringArg(0, "Home");
        assertEquals("Wifi Connected", wifi.getDisplayText(service));
        // describeWith lists each arg; unset patterns show as *.
        assertEquals("Wifi Connected [ SSID:Home MAC:* IP:* Active:Yes ]", wifi.describeWith(res, true));

        TaskerState headset = new TaskerState(30);
        assertEquals("Headset Plugged Any", headset.getDisplayText(service));
        headset.setIntArg(0, 7);
        // An index with no label shows as "index 7".
        assertEquals("index 7", headset.getArgString(res, 0));

        // battery temperature is kept in tenths; a variable shows as written
        TaskerState temperature = new TaskerState(141);
        temperature.setIntArg(1, 375);
        assertEquals("37.5", temperature.getArgString(res, 1));
        temperature.getIntArg(1).setVariable("%TEMP");
        assertEquals("%TEMP", temperature.getArgString(res, 1));
        TaskerState field = new TaskerState(106);
        field.setIntArg(2, 1000);
        assertEquals("Any", field.getArgString(res, 2));

        TaskerState media = new TaskerState(105);
        // A new media button state already describes its defaults.
        assertEquals("Media Button Play, Held Down, Grab", media.getDisplayText(service));
    }

    @Test
    public void permissionsAStateNeeds() {
        HashMap<String, List<String>> perms = new TaskerState(7).getPermissions(service, null);
        // Each requirement of the spec adds the state's label to that permission's list, so one
        // state can appear three times under one permission.
        assertEquals(Arrays.asList("State: Cell Near", "State: Cell Near", "State: Cell Near"), perms.get("android.permission.ACCESS_FINE_LOCATION"));
        assertTrue(perms.containsKey("android.permission.ACCESS_COARSE_LOCATION"));
        // Passing an existing map merges into it, so Call's permissions join Cell Near's.
        new TaskerState(40).getPermissions(service, perms);
        assertEquals(Arrays.asList("State: Call"), perms.get("android.permission.READ_PHONE_STATE"));
        assertEquals(Arrays.asList("State: Call"), perms.get("android.permission.READ_CONTACTS"));
    }

    @Test
    public void parseCellsRefusesABadLine() {
        List<String> ids = new ArrayList<>();
        // Each line is trimmed and cut at a slash, giving 123 and 456, and the trailing newline
        // adds nothing.
        assertTrue(TaskerState.parseCells("123/x\n 456 \n", ids));
        assertEquals(Arrays.asList("123", "456"), ids);
        // A line with nothing before the slash fails the whole parse; a null list is accepted when
        // only the check is wanted.
        assertFalse(TaskerState.parseCells("123\n/", null));
    }
}

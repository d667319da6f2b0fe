/*
 * Checks the static state registry under Robolectric. It covers the table of 46 state specs and
 * the lookups by state id for keys, parameter counts, types, names and options. It also covers the
 * picker's category index, hiding states against the device's sensors, name search, the XML
 * listing and the feature list. Every test needs loadNames to run first, because the name lookups
 * and the sorted list read what loadStateNames and sortStates put into the registry's static
 * state. That state lasts between calls within a test, and hidesStatesTheDeviceCannotSupport
 * relies on this.
 */
package net.ixletro.android.taskerm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.TypedValue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StateSpecRegistryTest {
    /**
     * The application context supplies both the resources for labels and the context that the
     * registry loads its names from.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources res = context.getResources();

    /**
     * Runs before each test, so state names are loaded and sorted before any lookup by name,
     * sorted list or filter reads them.
     */
    @Before
    public void loadNames() {
        StateSpecRegistry.loadStateNames(context);
        StateSpecRegistry.sortStates(context);
    }

    @Test
    public void specLookup() {
        // 46 is the whole table, and the same count comes back as the category total, the sorted
        // names, the definition lines and the "state" feature list, so adding a state changes all
        // of these assertions.
        assertEquals(46, StateSpecRegistry.stateSpecs.length);
        assertEquals("wifi_connect", StateSpecRegistry.getStateKey(160));
        assertEquals(4, StateSpecRegistry.getParamCount(160));
        assertEquals(3, StateSpecRegistry.getParamType(4, 3));
        assertEquals("From", StateSpecRegistry.getParamName(res, 140, 0));
        assertEquals(AccessBase.ParamSourceType.Private, StateSpecRegistry.getParamSourceType(160, 0));
        // Key lookup and spec lookup differ for ids outside the table: 1234 still yields the key
        // "plugin", while 999 yields no spec at all.
        assertEquals("plugin", StateSpecRegistry.getStateKey(1234));
        assertNull(StateSpecRegistry.getStateSpec(999));
        assertEquals("Wifi Near", StateSpecRegistry.getStateName(context, 170));
        assertEquals(60, StateSpecRegistry.getStateCategory(140));
        // Option params return their labels in order, and state 140's first param, which has no
        // options, returns null.
        assertArrayEquals(new String[]{"Yes", "No", "Any"}, StateSpecRegistry.getParamOptions(res, 110, 5, null));
        assertEquals("Mass Storage", StateSpecRegistry.getParamOptions(res, 150, 0, null)[1]);
        assertNull(StateSpecRegistry.getParamOptions(res, 140, 0, null));
        // numeric ranges are edited as numbers, options by label
        assertTrue(StateSpecRegistry.canSkipParam(140, 0, false));
        // Skipping depends on the state: state 140's first param can be skipped, state 30's
        // cannot.
        assertFalse(StateSpecRegistry.canSkipParam(30, 0, false));
        // a pulse range's from bound reaches as high as its to bound
        assertEquals(250, StateSpecRegistry.getParamMax(182, 0));
    }

    @Test
    public void pickerCategoriesAndStates() {
        List<String> names = new ArrayList<>();
        int states = 0;
        // getCategoryIndex must invert getCategoryId for every index, and the per-category counts
        // add up to 46, the full table.
        for (int i = 0; i < StateSpecRegistry.getCategoryCount(); i++) {
            int id = StateSpecRegistry.getCategoryId(i);
            assertEquals(i, StateSpecRegistry.getCategoryIndex(id));
            names.add(StateSpecRegistry.getCategoryName(res, id));
            states += StateSpecRegistry.getStateCountInCategory(i);
        }
        assertEquals(46, states);
        // This order is alphabetical by label, so category indexes follow the labels, with
        // "Plugin" as the seventh.
        assertEquals(Arrays.asList("App", "Display", "Hardware", "Home Automation", "Net", "Phone", "Plugin", "Power",
                "Profiles & Tasks", "Sensor", "System", "Variables"), names);
        int net = StateSpecRegistry.getCategoryIndex(30);
        // Inside the category with id 30, state 160 is at position 9.
        assertEquals(160, StateSpecRegistry.getStateIdInCategory(net, 9));
        // Category 50 is listed but holds no states, so the picker has to cope with an empty
        // category.
        assertEquals(0, StateSpecRegistry.getStateCountInCategory(StateSpecRegistry.getCategoryIndex(50)));

        TypedValue icon = new TypedValue();
        // getCategoryIcon gives a theme attribute, not a drawable, so a theme must be set first;
        // resolving it with references followed ends at ic_cat_net.
        context.setTheme(R.style.AppTheme);
        assertTrue(context.getTheme().resolveAttribute(StateSpecRegistry.getCategoryIcon(30), icon, true));
        assertEquals(R.drawable.ic_cat_net, icon.resourceId);
    }

    @Test
    public void hidesStatesTheDeviceCannotSupport() {
        // A forced rebuild while no sensors are registered hides states 120 and 175, and states 3
        // and 170 stay available.
        StateSpecRegistry.updateUnavailableStates(context, true);
        assertFalse(StateSpecRegistry.isStateAvailable(120));
        assertFalse(StateSpecRegistry.isStateAvailable(175));
        assertTrue(StateSpecRegistry.isStateAvailable(3));
        assertTrue(StateSpecRegistry.isStateAvailable(170));

        ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        // With an accelerometer added, state 120 becomes supportable, but the list only changes on
        // a forced rebuild, as the next two calls show.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        StateSpecRegistry.updateUnavailableStates(context, false);
        assertFalse("built once without force", StateSpecRegistry.isStateAvailable(120));
        StateSpecRegistry.updateUnavailableStates(context, true);
        assertTrue(StateSpecRegistry.isStateAvailable(120));
    }

    @Test
    public void namesAndSearch() {
        // Lookup by display name is exact, and an unknown name gives -1.
        assertEquals(170, StateSpecRegistry.getStateIdByName("Wifi Near"));
        assertEquals(-1, StateSpecRegistry.getStateIdByName("No Such State"));
        List<String> sorted = StateSpecRegistry.getSortedStateNames();
        assertEquals(46, sorted.size());
        // Sorted by display name, the list starts with "Active User" and ends at index 45 with
        // "Wifi Near".
        assertEquals("Active User", sorted.get(0));
        assertEquals("Wifi Near", sorted.get(45));
        // Filtering ignores case, and the query's words need not follow the name's order: "near
        // wifi" finds "Wifi Near" but not "Wifi Connected".
        assertEquals(Arrays.asList("Wifi Connected", "Wifi Near"), StateSpecRegistry.filterStateNames("WIFI"));
        assertEquals(Arrays.asList("Wifi Near"), StateSpecRegistry.filterStateNames("near wifi"));
    }

    @Test
    public void xmlListing() {
        StringBuilder sb = new StringBuilder();
        StateSpecRegistry.appendStatesXml(res, false, sb);
        String xml = sb.toString();
        // Each state is a <state> element with id, name and arg count. Each arg carries index,
        // name, type, kind, optional and access, and option args nest their labels as <option>
        // children.
        assertTrue(xml.contains("<state id=\"160\" name=\"Wifi Connected\" args=\"4\">"
                + "\n<arg index=\"0\" name=\"SSID\" type=\"text\" kind=\"text\" optional=\"true\" access=\"Private\"/>"));
        assertTrue(xml.contains("\n<arg index=\"3\" name=\"Active\" type=\"int\" kind=\"option\" optional=\"true\" access=\"Unset\">"
                + "<option>Yes</option><option>No</option><option>Any</option></arg>\n</state>\n"));
        assertTrue(xml.contains("<arg index=\"0\" name=\"From\" type=\"int\" kind=\"valueOrVariable\" optional=\"false\""));
        // A state with no args is written as a self-closing element.
        assertTrue(xml.contains("<state id=\"100\" name=\"Airplane Mode\" args=\"0\"/>\n"));

        sb = new StringBuilder();
        StateSpecRegistry.appendStatesXml(res, true, sb);
        // With the flag true, appendStatesXml writes nothing here, and appendStateDefinitions then
        // adds one bare line per state, 46 in all.
        assertEquals("", sb.toString());
        StateSpecRegistry.appendStateDefinitions(sb);
        assertEquals(46, sb.toString().split("\n").length);
        assertTrue(sb.toString().contains("<state id=\"165\"/>\n"));
    }

    @Test
    public void featureList() {
        List<FeatureType> features = new ArrayList<>();
        // addStateFeatures appends rather than replaces, so the list is cleared between sources:
        // "wifi" adds 2 features, "state" adds one per state.
        StateSpecRegistry.addStateFeatures(context, new FeatureSource("wifi"), false, features);
        assertEquals(2, features.size());
        features.clear();
        StateSpecRegistry.addStateFeatures(context, new FeatureSource("state"), false, features);
        assertEquals(46, features.size());
    }
}

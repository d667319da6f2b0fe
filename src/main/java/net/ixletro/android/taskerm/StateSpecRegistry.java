/*
 * Holds the table of condition states and answers lookups about them by numeric id, where each
 * state is a StateSpec with an id, a category and a parameter list. The table is built once from
 * built-in entries plus those from the state providers. A static block then indexes it by id and
 * by category. Ids of 1000 and above are plugin states, served by the condition registry and a
 * shared plugin spec. Display names load later through loadStateNames and share their index with
 * stateSpecs, so name lookups, sorting, searching and XML output need that call first.
 * Availability is a separate set of ids the device cannot support, built lazily by
 * updateUnavailableStates.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.nfc.NfcManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StateSpecRegistry {
    /**
     * Maps a category id to its string resource. Its keys are the only usable categories, because
     * the static block creates one bucket per key and every spec's category must find a bucket.
     */
    public static final Map<Integer, Integer> categoryNames = new HashMap();
    /**
     * Parameterised spec for id 165 with three parameters. It is not in stateSpecs, so
     * stateSpecsById maps 165 to the parameterless table entry rather than to this object.
     */
    public static final StateSpec variableValueSpec = new StateSpec(165, R.string.sn_variable_value, 80, null, null, "variable_value", 1, R.string.pl_name, "var:1", 0, 1, 0, R.string.pl_op, "", 0, 1, 1, R.string.pl_value, "t:3", 0, 1);
    /**
     * Every id listed here has a built-in entry in createStateSpecs.
     */
    public static final int[] defaultStateIds = {5, 147, 3, 160, 170, 7, 40, 107, 142, 143, 165, 154};
    /**
     * The labels come in the order yes, no, any; getDefaultOptions resolves them for the
     * parameters that isSpecialParam picks.
     */
    private static final int[] yesNoAnyLabels = {R.string.button_label_yes, R.string.button_label_no, R.string.word_any};
    /**
     * Maps a category id to a theme attribute. It has the same twelve keys as categoryNames, so
     * getCategoryIcon finds an entry for any category that has a name.
     */
    private static final Map<Integer, Integer> categoryIcons = new HashMap();
    /**
     * Single spec that getStateSpec returns for every id of 1000 or more, so all plugin states
     * share its four parameters.
     */
    private static final StateSpec pluginSpec = new StateSpec(1000, -1, 50, null, null, "plugin", 5, R.string.pl_configuration, "", 0, 1, 1, R.string.pl_package, "", 0, 0, 1, R.string.pl_name, "", 0, 0, 3, R.string.pl_make_output_structure, "bosta", 0, 0);
    /**
     * Built during class initialisation, before the collections declared below it are assigned.
     * createStateSpecs reads none of them, so they are still in place before the static block
     * fills them.
     */
    public static final StateSpec[] stateSpecs = createStateSpecs();
    /**
     * Stays null until updateUnavailableStates runs; while it is null, isStateAvailable reports
     * every id as available.
     */
    private static Set<Integer> unavailableStates = null;
    /**
     * Starts in table order. sortStates reorders it in place by display name, and appendStatesXml
     * and appendStateDefinitions walk it in whatever order it currently has.
     */
    private static List<Integer> stateIds = new ArrayList();
    /**
     * Filled in the key iteration order of categoryNames. The indexes used by getCategoryId and
     * the per-category getters depend on that order until sortStates hands this list to the
     * category sort.
     */
    private static List<Integer> categoryIds = new ArrayList();
    private static Map<Integer, List<Integer>> statesByCategory = new HashMap();
    /**
     * When an id repeats, the later spec replaces the earlier one here, while stateIds keeps both.
     */
    private static Map<Integer, StateSpec> stateSpecsById = new HashMap();
    /**
     * Holds one name per stateSpecs index, filled by loadStateNames; it is null before that call.
     */
    private static String[] stateNames = null;

    /**
     * Each StateSpec takes the id, a name resource, the category (a categoryNames key), two
     * broadcast actions or nulls, and a key string. The parameters follow as runs of five values,
     * and the first value of each run is the parameter type.
     */
    public static StateSpec[] createStateSpecs() {
        StateSpec[] builtIn = {new StateSpec(154, R.string.sn_active_user, 72, "android.intent.action.USER_FOREGROUND", "android.intent.action.USER_BACKGROUND", "active_user", 0, R.string.test_system_userid, "0:999999:?", 0, 1), new StateSpec(100, R.string.sn_airplane_mode, 30, "android.intent.action.AIRPLANE_MODE", "android.intent.action.AIRPLANE_MODE", null), new StateSpec(135, R.string.an_auto_sync, 30, null, null, null), new StateSpec(140, R.string.sn_battery_level, 60, "android.intent.action.BATTERY_CHANGED", "android.intent.action.BATTERY_CHANGED", "battery_level", 0, R.string.pl_from, "0:100", 0, 1, 0, R.string.pl_to, "0:100", 0, 1), new StateSpec(141, R.string.sn_battery_temperature, 60, "android.intent.action.BATTERY_CHANGED", "android.intent.action.BATTERY_CHANGED", "battery_temperature", 0, R.string.pl_from, "0:2000", 0, 1, 0, R.string.pl_to, "0:2000", 0, 1), new StateSpec(3, R.string.sn_bt_connect, 30, null, null, "bt_connect", 1, R.string.pl_name, "btn:1:?", 1, 1, 1, R.string.pl_address, "bta:1:?", 1, 0), new StateSpec(2, R.string.sn_bt_status, 30, "android.bluetooth.adapter.action.STATE_CHANGED", "android.bluetooth.adapter.action.STATE_CHANGED", "bt_status", 0, R.string.pl_status, "", 0, 1), new StateSpec(4, R.string.sn_bt_near, 30, null, null, "bt_near", 1, R.string.pl_name, "btn:1:?", 1, 1, 1, R.string.pl_address, "bta:1:?", 1, 1, 0, R.string.pl_major_device_class, "", 0, 0, 3, R.string.pl_standard_devices, "", 0, 1, 3, R.string.pl_le_devices, "", 0, 1, 3, R.string.pl_non_paired_devices, "", 0, 0, 3, R.string.pl_toggle_bt, "", 0, 0), new StateSpec(5, R.string.sn_calendar_entry, 10, null, null, "calendar_entry", 1, R.string.pl_title, "ctit:1:?", 0, 1, 1, R.string.pl_location, "cloc:1:?", 1, 1, 1, R.string.pl_description, "t:1:?", 1, 1, 0, R.string.pl_available, "", 0, 0, 1, R.string.pl_calendar, "ccal:2:?", 1, 0), new StateSpec(40, R.string.sn_call, 40, "android.intent.action.PHONE_STATE", "android.intent.action.PHONE_STATE", "call", 0, R.string.word_type, "", 0, 1, 1, R.string.pl_number, "p:3:?", 1, 1), new StateSpec(7, R.string.sn_cells_near, 40, null, null, "cells_near", 1, R.string.pl_cell_tower_last_signal, "t:8", 1, 0, 1, R.string.pl_ignore_cells, "t:4:?", 1, 0), new StateSpec(16, R.string.sn_device_idle, 60, "android.os.action.DEVICE_IDLE_MODE_CHANGED", "android.os.action.DEVICE_IDLE_MODE_CHANGED", "device_idle"), new StateSpec(122, R.string.sn_display_orientation, 15, null, null, "display_orientation", 0, R.string.pl_is, "", 0, 1), new StateSpec(123, R.string.sn_display_state, 15, null, null, "display_state", 0, R.string.pl_is, "", 0, 1), new StateSpec(80, R.string.sn_docked, 20, "android.intent.action.DOCK_EVENT", "android.intent.action.DOCK_EVENT", "docked", 0, R.string.pl_type, "", 0, 1), new StateSpec(175, R.string.sn_dreaming, 15, "android.intent.action.DREAMING_STARTED", "android.intent.action.DREAMING_STOPPED", "dreaming"), new StateSpec(161, R.string.sn_ethernet_connect, 30, "android.net.conn.CONNECTIVITY_CHANGE", "android.net.conn.CONNECTIVITY_CHANGE", "ethernet_connect", 0, R.string.word_active, "", 0, 0), new StateSpec(30, R.string.sn_headset, 20, "android.intent.action.HEADSET_PLUG", "android.intent.action.HEADSET_PLUG", "headset", 0, R.string.pl_type, "", 0, 1), new StateSpec(12, R.string.sn_hdmi_plugged, 20, "android.intent.action.HDMI_PLUGGED", "android.intent.action.HDMI_PLUGGED", null), new StateSpec(50, R.string.sn_keyboard_out, 20, "android.intent.action.CONFIGURATION_CHANGED", "android.intent.action.CONFIGURATION_CHANGED", "keyboard_out"), new StateSpec(182, R.string.sn_heart_rate, 70, null, null, "heart_rate", 0, R.string.pl_from, "0:250", 0, 1, 0, R.string.pl_to, "0:250", 0, 1), new StateSpec(185, R.string.sn_humidity, 70, null, null, "humidity", 0, R.string.pl_from, "0:100", 0, 1, 0, R.string.pl_to, "0:100", 0, 1), new StateSpec(103, R.string.sn_light_level, 70, null, null, "light_level", 0, R.string.pl_from, "0:100", 0, 1, 0, R.string.pl_to, "0:100", 0, 1), new StateSpec(106, R.string.sn_magnetic_field, 70, null, null, "magnetic_field", 0, R.string.pl_axis, "", 0, 1, 0, R.string.pl_from, "0:1000", 0, 1, 0, R.string.pl_to, "0:1000", 0, 1), new StateSpec(105, R.string.sn_media_button, 20, "android.intent.action.MEDIA_BUTTON", "android.intent.action.MEDIA_BUTTON", "media_button", 0, R.string.pl_button, "", 0, 1, 3, R.string.pl_held_down, "", 0, 1, 3, R.string.pl_grab, "", 0, 1, 3, R.string.pl_stop_event, "", 0, 0), new StateSpec(107, R.string.sn_missed_call, 40, null, null, "missed_call", 1, R.string.pl_caller, "p:3:?", 1, 1), new StateSpec(110, R.string.sn_mobile_connect, 30, "android.net.conn.CONNECTIVITY_CHANGE", "android.net.conn.CONNECTIVITY_CHANGE", "mobile_connect", 3, R.string.pl_2g, "", 0, 1, 3, R.string.pl_3g, "", 0, 1, 3, R.string.pl_3g_hspa, "", 0, 1, 3, R.string.pl_4g, "", 0, 1, 3, R.string.pl_5g, "", 0, 1, 0, R.string.word_active, "", 0, 0), new StateSpec(195, R.string.sn_nfc_status, 30, "android.nfc.action.ADAPTER_STATE_CHANGED", "android.nfc.action.ADAPTER_STATE_CHANGED", "nfc_status", 0, R.string.pl_status, "", 0, 1), new StateSpec(120, R.string.sn_orientation, 70, null, null, "orientation", 0, R.string.pl_is, "", 0, 1), new StateSpec(148, R.string.sn_pen_out, 20, "com.samsung.pen.INSERT", "com.samsung.pen.INSERT", "pen_out"), new StateSpec(149, R.string.sn_pen_menu, 20, "com.samsung.pen.INSERT", "com.sec.android.intent.action.AIR_BUTTON", "pen_menu"), new StateSpec(10, R.string.sn_power, 60, "android.intent.action.ACTION_POWER_CONNECTED", "android.intent.action.ACTION_POWER_DISCONNECTED", "power", 0, R.string.pl_source, "", 0, 1), new StateSpec(14, R.string.sn_power_save_mode, 60, "android.os.action.POWER_SAVE_MODE_CHANGED", "android.os.action.POWER_SAVE_MODE_CHANGED", "power_save_mode", 3, R.string.word_enabled, "", 0, 1), new StateSpec(104, R.string.sn_pressure, 70, null, null, "pressure", 0, R.string.pl_from, "0:2000", 0, 1, 0, R.string.pl_to, "0:2000", 0, 1), new StateSpec(125, R.string.sn_proximity, 70, null, null, "proximity"), new StateSpec(142, R.string.sn_profile_active, 75, null, null, "profile_active", 1, R.string.pl_name, "prof:1", 0, 1), new StateSpec(143, R.string.sn_task_running, 75, null, null, "task_running", 1, R.string.pl_name, "m:1", 0, 1), new StateSpec(145, R.string.sn_signal_strength, 40, null, null, "signal_strength", 0, R.string.pl_from, "0:8", 0, 1, 0, R.string.pl_to, "0:8", 0, 1), new StateSpec(180, R.string.sn_temperature, 70, null, null, "temperature", 0, R.string.pl_from, "0:50", 0, 1, 0, R.string.pl_to, "0:50", 0, 1), new StateSpec(147, R.string.sn_unread_ms, 10, null, null, "unread_ms", 0, R.string.pl_type, "", 0, 1, 1, R.string.pl_sender, "sms:2:?", 1, 1, 1, R.string.pl_content, "t:2:?", 0, 0), new StateSpec(150, R.string.sn_usb_connect, 20, "android.intent.action.UMS_CONNECTED", "android.intent.action.UMS_DISCONNECTED", "usb_connect", 0, R.string.pl_class, "", 0, 1), new StateSpec(165, R.string.sn_variable_value, 80, null, null, "variable_value"), new StateSpec(136, R.string.sn_vpn_connect, 30, "android.net.conn.CONNECTIVITY_CHANGE", "android.net.conn.CONNECTIVITY_CHANGE", "vpn_connect", 0, R.string.word_active, "", 0, 0), new StateSpec(160, R.string.sn_wifi_connect, 30, "android.net.conn.CONNECTIVITY_CHANGE", "android.net.conn.CONNECTIVITY_CHANGE", "wifi_connect", 1, R.string.pl_ssid, "ssid:3:?", 1, 0, 1, R.string.pl_mac, "mac:1:?", 1, 0, 1, R.string.pl_ip, "t:1:?", 1, 0, 0, R.string.word_active, "", 0, 0), new StateSpec(186, R.string.sn_custom_setting, 72, null, null, "custom_setting", 0, R.string.pl_type, "", 0, 0, 1, R.string.pl_name, "sset:1", 0, 0, 1, R.string.pl_value, "t:1", 0, 0), new StateSpec(170, R.string.sn_wifi_near, 30, null, null, "wifi_near", 1, R.string.pl_ssid, "ssid:1:?", 1, 0, 1, R.string.pl_mac, "mac:1:?", 1, 0, 1, R.string.pl_capabilities, "let:1:?", 0, 0, 0, R.string.pl_min_activate_signal_level, "0:9", 0, 0, 0, R.string.pl_channel, "0:196:?", 0, 0, 3, R.string.pl_toggle_wifi, "", 0, 0)};
        List<StateSpec> allStates = new ArrayList<>();
        allStates.addAll(Arrays.asList(builtIn));
        // Provider specs follow the built-ins, so their positions in stateSpecs and stateNames
        // come after every built-in entry. Each must use a category present in categoryNames. Any
        // provider id of 1000 or more would be answered by pluginSpec in getStateSpec instead.
        allStates.addAll(com.fenvolia.taskerm.state.StateProviders.getInstance().getSpecs());
        return (StateSpec[]) allStates.toArray(new StateSpec[0]);
    }

    static {
        categoryNames.put(10, R.string.cn_app);
        categoryNames.put(15, R.string.cn_display);
        categoryNames.put(20, R.string.cn_hardware);
        categoryNames.put(30, R.string.cn_net);
        categoryNames.put(40, R.string.cn_phone);
        categoryNames.put(50, R.string.cn_plugin);
        categoryNames.put(60, R.string.cn_power);
        categoryNames.put(70, R.string.cn_sensor);
        categoryNames.put(72, R.string.cn_system);
        categoryNames.put(75, R.string.cn_tasker);
        categoryNames.put(80, R.string.cn_variable);
        categoryNames.put(81, R.string.cn_matter_home_automation);
        categoryIcons.put(10, R.attr.iconContextApp);
        categoryIcons.put(15, R.attr.iconDisplay);
        categoryIcons.put(20, R.attr.iconComputer);
        categoryIcons.put(70, R.attr.iconSensor);
        categoryIcons.put(40, R.attr.iconPhone);
        categoryIcons.put(60, R.attr.iconBattery);
        categoryIcons.put(80, R.attr.iconVariable);
        categoryIcons.put(81, R.attr.iconMatterHomeAutomation);
        categoryIcons.put(30, R.attr.iconNetwork);
        categoryIcons.put(50, R.attr.iconPlugin);
        categoryIcons.put(75, R.attr.iconAction);
        categoryIcons.put(72, R.attr.iconAndroid);
        // Creates one empty bucket per named category before any spec is placed, so the lookup in
        // the next loop finds a list.
        for (Integer num : categoryNames.keySet()) {
            categoryIds.add(num);
            statesByCategory.put(num, new ArrayList());
        }
        for (int i = 0; i < stateSpecs.length; i++) {
            StateSpec spec = stateSpecs[i];
            stateIds.add(Integer.valueOf(spec.getId()));
            stateSpecsById.put(Integer.valueOf(spec.getId()), spec);
            // Throws during class initialisation if a spec's category has no bucket, and that
            // failure stops the whole class from loading.
            statesByCategory.get(Integer.valueOf(spec.getCategory())).add(Integer.valueOf(spec.getId()));
        }
    }

    /**
     * Reads the spec's own name, not stateNames, and the context argument is not read. An unknown
     * id throws, because the map lookup returns null.
     */
    public static String getStateName(Context context, int stateId) {
        return stateSpecsById.get(Integer.valueOf(stateId)).getName();
    }

    public static boolean hasStateSpec(int stateId) {
        return stateSpecsById.containsKey(Integer.valueOf(stateId));
    }

    /**
     * Uses the same map lookup as getStateName, so an id missing from the map fails the same way.
     */
    public static String getStateDescription(Context context, int stateId) {
        return stateSpecsById.get(Integer.valueOf(stateId)).getDescription();
    }

    /**
     * Scans stateSpecs linearly and uses the matching index to pick the name, which relies on
     * stateNames sharing that index. For example, id 154 is the first built-in entry, so it yields
     * stateNames[0]. Once names are loaded, an id below 1000 with no spec returns null.
     */
    public static String getStateNameById(int stateId) {
        String[] names = stateNames;
        String name = null;
        // Plugin states and states before the names are loaded are resolved by the condition registry
        if (names == null || stateId >= 1000) {
            return ConditionRegistry.getName(ConditionRegistry.ConditionKind.Condition, stateId);
        }
        int index = 0;
        while (true) {
            if (index >= stateSpecs.length) {
                break;
            } else if (stateSpecs[index].getId() == stateId) {
                name = names[index];
                break;
            } else {
                index++;
            }
        }
        return name;
    }

    /**
     * Ids below 1000 come from the map and give null when unknown, so the helpers below throw for
     * them. Every id of 1000 or more gets pluginSpec.
     */
    public static StateSpec getStateSpec(int stateId) {
        return stateId < 1000 ? stateSpecsById.get(Integer.valueOf(stateId)) : pluginSpec;
    }

    public static String getStateKey(int stateId) {
        return getStateSpec(stateId).getKey();
    }

    /**
     * These parameter helpers take the parameter's spec string from the state's spec and let
     * ParamValues interpret it.
     */
    public static int getParamInt(int stateId, int paramIndex) {
        return ParamValues.getInt(getStateSpec(stateId).getParamSpec(paramIndex));
    }

    public static boolean isParamRequired(int stateId, int paramIndex) {
        return ParamValues.isSet(getStateSpec(stateId).getParamSpec(paramIndex));
    }

    /**
     * Returns the raw spec string, for example "0:100" for battery level's from bound;
     * getParamValue parses this same string.
     */
    public static String getParamString(int stateId, int paramIndex) {
        return getStateSpec(stateId).getParamSpec(paramIndex);
    }

    /**
     * Returns the same ParamValues.isSet result that isParamRequired returns.
     */
    public static boolean isParamEmpty(int stateId, int paramIndex) {
        return ParamValues.isSet(getStateSpec(stateId).getParamSpec(paramIndex));
    }

    public static int getParamValue(int stateId, int paramIndex) {
        return ParamValues.getValue(getParamString(stateId, paramIndex));
    }

    public static String getParamText(int stateId, int paramIndex) {
        return ParamValues.getText(getStateSpec(stateId).getParamSpec(paramIndex));
    }

    /**
     * Looks up the map directly instead of calling getStateSpec, so a plugin id finds no entry and
     * throws. canSkipParam inherits this behaviour.
     */
    public static int getParamMax(int stateId, int paramIndex) {
        return ParamValues.getKind(stateSpecsById.get(Integer.valueOf(stateId)).getParamSpec(paramIndex));
    }

    /**
     * Also reads the map directly, so only ids present in stateSpecsById work here.
     */
    public static int getParamDefault(int stateId, int paramIndex) {
        return ParamValues.getDefaultValue(stateSpecsById.get(Integer.valueOf(stateId)).getParamSpec(paramIndex));
    }

    public static boolean canSkipParam(int stateId, int paramIndex, boolean always) {
        // True when the caller forces it or when the parameter's maximum is 1000 or less. It is also
        // true for every parameter of pressure (104) and battery temperature (141), and for the
        // from and to bounds (1 and 2) of magnetic field (106). It goes through getParamMax, so
        // plugin ids throw.
        return always || getParamMax(stateId, paramIndex) <= 1000 || stateId == 104 || stateId == 141 || (stateId == 106 && (paramIndex == 1 || paramIndex == 2));
    }

    /**
     * Plugin ids report the parameter count of pluginSpec.
     */
    public static int getParamCount(int stateId) {
        return getStateSpec(stateId).getParamCount();
    }

    public static int getParamType(int stateId, int paramIndex) {
        return getStateSpec(stateId).getParamType(paramIndex);
    }

    public static String getParamName(Resources resources, int stateId, int paramIndex) {
        return ResourceStrings.getString(resources, getStateSpec(stateId).getParamNameRes(paramIndex), new Object[0]);
    }

    /**
     * The checks run in order and the first match wins. The USB class list applies only to
     * parameter 0. The call direction list applies to any parameter of 40. The yes/no/any
     * parameters come next, before the per-state array resources. For example, 110 with parameter
     * 5 gets yes, no, any, and 106 with parameter 0 gets a single "all" entry.
     */
    public static String[] getParamOptions(Resources resources, int stateId, int paramIndex, TaskerState taskerState) {
        String[] options = null;
        int arrayRes = -1;
        if (stateId == 150 && paramIndex == 0) {
            options = USBHandler.getClassLabels(resources);
        } else if (stateId == 40) {
            options = ResourceStrings.getStrings(resources, new int[]{R.string.ml_incoming, R.string.ml_outgoing, R.string.word_any});
        } else if (isSpecialParam(stateId, paramIndex)) {
            options = getDefaultOptions(resources);
        } else if (stateId == 80) {
            arrayRes = R.array.dock_options;
        } else if (stateId == 186) {
            arrayRes = R.array.secure_settings_sources;
        } else if (stateId == 4) {
            options = BluetoothUtil.getDeviceClassLabels(resources);
        } else if (stateId == 122) {
            arrayRes = R.array.display_orientation_choices;
        } else if (stateId == 123 || stateId == 2 || stateId == 195) {
            options = ResourceStrings.getStrings(resources, new int[]{R.string.word_off, R.string.word_on});
        } else if (stateId == 106 && paramIndex == 0) {
            options = ResourceStrings.getStrings(resources, new int[]{R.string.word_all});
        } else if (stateId == 10) {
            arrayRes = R.array.power_options;
        } else if (stateId == 120) {
            arrayRes = R.array.orientation_options;
        } else if (stateId == 30) {
            arrayRes = R.array.headset_options;
        } else if (stateId == 5) {
            arrayRes = R.array.available_options;
        } else if (stateId == 105) {
            arrayRes = R.array.media_button_names;
        } else if (stateId == 147) {
            arrayRes = R.array.message_types;
        }
        // States not handled here may get their options from the state providers
        if (arrayRes == -1 && options == null) {
            arrayRes = com.fenvolia.taskerm.state.StateProviders.getInstance().getOptionsArrayRes(stateId, resources, paramIndex, taskerState);
        }
        // A ready string array wins over a resource id. A null result tells appendStatesXml that
        // the parameter takes a value or variable instead of a fixed choice.
        if (options != null) {
            return options;
        }
        if (arrayRes != -1) {
            return ResourceStrings.getStringArray(resources, arrayRes);
        }
        return null;
    }

    /**
     * Must run before any name-based lookup. getSortedStateNames iterates this array and throws
     * while it is null, and until then getStateNameById falls back to the condition registry. Each
     * name sits at the index of its spec.
     */
    public static void loadStateNames(Context context) {
        stateNames = new String[stateSpecs.length];
        for (int i = 0; i < stateSpecs.length; i++) {
            stateNames[i] = ResourceStrings.getContextString(context, stateSpecs[i].getNameRes(), new Object[0]);
        }
    }

    /**
     * Holds the class lock, which updateUnavailableStates also holds while it fills a new set, so
     * a reader never sees a set midway through filling.
     */
    public static synchronized boolean isStateAvailable(int stateId) {
        boolean available;
        synchronized (StateSpecRegistry.class) {
            available = unavailableStates == null || !unavailableStates.contains(Integer.valueOf(stateId));
        }
        return available;
    }

    /**
     * Builds the set only on the first call unless force is set. A rebuild starts from an empty
     * set, so an id stays unavailable only if the checks mark it again.
     */
    public static synchronized void updateUnavailableStates(Context context, boolean force) {
        synchronized (StateSpecRegistry.class) {
            if (unavailableStates == null || force) {
                unavailableStates = new HashSet();
                // Becomes true if any PackageQuery entry reports available. It stays false when
                // the package manager is null, and then the calendar state 5 is marked
                // unavailable.
                boolean hasCalendar = false;
                PackageManager packageManager = context.getPackageManager();
                if (packageManager != null) {
                    for (int i = 0; i < PackageQuery.getCount(); i++) {
                        if (PackageQuery.isAvailable(packageManager, i)) {
                            hasCalendar = true;
                        }
                    }
                    if (!CollectionUtil.hasSmsSupport(packageManager)) {
                        unavailableStates.add(147);
                    }
                    // An empty result for the default dream service query marks dreaming (175)
                    // unavailable. An SDK level below 17 also adds it further down, and the set
                    // keeps only one copy.
                    boolean noDreamService = CollectionUtil.isEmpty(packageManager.queryIntentServices(new Intent("android.service.dreams.DreamService").addCategory("android.intent.category.DEFAULT"), 0));
                    if (noDreamService) {
                        unavailableStates.add(175);
                    }
                    try {
                        // A null result from registering for the pen insert action marks both pen
                        // states (148 and 149) unavailable. If the call throws, the warning is
                        // logged and both states stay available.
                        if (com.fenvolia.taskerm.util.ContextUtil.registerReceiver(context, null, new IntentFilter("com.samsung.pen.INSERT"), null, null) == null) {
                            unavailableStates.add(148);
                            unavailableStates.add(149);
                        }
                    } catch (Exception e) {
                        Log.warn("StateSpecs", "couldn't test for pen insert intent, probably in receiver context");
                    }
                }
                // Without Bluetooth support all three Bluetooth states are marked: connect (3),
                // status (2) and near (4).
                if (!BluetoothUtil.isSupported(context)) {
                    unavailableStates.add(3);
                    unavailableStates.add(2);
                    unavailableStates.add(4);
                }
                int sdkVersion = CollectionUtil.getSdkVersion();
                if (!DeviceCapability.hasVpnSupport()) {
                    unavailableStates.add(136);
                }
                // The SDK thresholds are: active user and dreaming below 17, NFC status below 18,
                // power save mode below 21, and device idle below 23.
                if (sdkVersion < 17) {
                    unavailableStates.add(154);
                    unavailableStates.add(175);
                }
                if (sdkVersion < 18) {
                    unavailableStates.add(195);
                } else {
                    // From SDK 18 on, NFC status (195) still needs both a manager and a default
                    // adapter.
                    NfcManager nfcManager = com.fenvolia.taskerm.util.ContextUtil.getNfcManager(context);
                    if (nfcManager == null || nfcManager.getDefaultAdapter() == null) {
                        unavailableStates.add(195);
                    }
                }
                if (sdkVersion < 21) {
                    unavailableStates.add(14);
                }
                if (sdkVersion < 23) {
                    unavailableStates.add(16);
                }
                if (!hasCalendar) {
                    unavailableStates.add(5);
                }
                // Each sensor check marks one state: orientation 120, proximity 125, light 103,
                // pressure 104, temperature 180, heart rate 182, humidity 185 and magnetic field
                // 106.
                if (!CollectionUtil.hasSensor(context, 1)) {
                    unavailableStates.add(120);
                }
                if (!CollectionUtil.hasSensor(context, 8)) {
                    unavailableStates.add(125);
                }
                if (!CollectionUtil.hasSensor(context, 5)) {
                    unavailableStates.add(103);
                }
                if (!CollectionUtil.hasSensor(context, 6)) {
                    unavailableStates.add(104);
                }
                if (!CollectionUtil.hasSensor(context, 13)) {
                    unavailableStates.add(180);
                }
                if (!CollectionUtil.hasSensor(context, 21)) {
                    unavailableStates.add(182);
                }
                if (!CollectionUtil.hasSensor(context, 12)) {
                    unavailableStates.add(185);
                }
                if (!CollectionUtil.hasSensor(context, 2)) {
                    unavailableStates.add(106);
                }
                // Without the phone service, call, cells near and signal strength are marked.
                // Without the wifi service, only wifi near is marked, and wifi connect (160) stays
                // available.
                if (DialogUtil.getSystemService(context, "phone", "StateSpecs", "initUnavail") == null) {
                    unavailableStates.add(40);
                    unavailableStates.add(7);
                    unavailableStates.add(145);
                }
                if (DialogUtil.getSystemService(context, "wifi", "StateSpecs", "initUnavail") == null) {
                    unavailableStates.add(170);
                }
            }
        }
    }

    /**
     * The comparator goes through getStateNameById, so loadStateNames should run first, and a null
     * name from either source throws in compareToIgnoreCase. This sort ignores case, unlike
     * getSortedStateNames.
     */
    public static void sortStates(Context context) {
        StateFeatureSink.sortCategories(context, 85, 90, categoryIds, categoryNames);
        Collections.sort(stateIds, new Comparator<Integer>() {
            @Override
            public int compare(Integer num, Integer num2) {
                return getStateNameById(num).compareToIgnoreCase(getStateNameById(num2));
            }
        });
    }

    /**
     * With pluginsOnly, the ids come from the condition registry in its index order; otherwise
     * they come from stateIds in its current order. Each state becomes an element with its name
     * and parameter count. The element is self-closed when the count is zero; otherwise one arg
     * per parameter follows, then a closing tag.
     */
    public static void appendStatesXml(Resources resources, boolean pluginsOnly, StringBuilder sb) {
        List<Integer> list;
        if (pluginsOnly) {
            List<Integer> pluginIds = new ArrayList<>();
            for (int i = 0; i < ConditionRegistry.getCount(ConditionRegistry.ConditionKind.Condition); i++) {
                pluginIds.add(Integer.valueOf(ConditionRegistry.getId(ConditionRegistry.ConditionKind.Condition, i)));
            }
            list = pluginIds;
        } else {
            list = stateIds;
        }
        for (Integer num : list) {
            int stateId = num.intValue();
            String argKind = null;
            int paramCount = getParamCount(stateId);
            XmlWriter.appendElementStart(sb, "state", stateId, getStateNameById(stateId), paramCount, null);
            if (paramCount > 0) {
                sb.append(">");
                for (int paramIndex = 0; paramIndex < paramCount; paramIndex++) {
                    String[] options = null;
                    int paramType = getParamType(stateId, paramIndex);
                    String typeName = ParamValues.describeType(paramType);
                    // A type 0 parameter is written as "option" when getParamOptions finds labels
                    // and as "valueOrVariable" when it returns null. Provider lookups receive a
                    // null state here. Other types use their type name as the kind.
                    if (paramType == 0) {
                        options = getParamOptions(resources, stateId, paramIndex, null);
                        if (options != null) {
                            argKind = "option";
                        } else {
                            options = null;
                            argKind = "valueOrVariable";
                        }
                    } else {
                        argKind = typeName;
                    }
                    XmlWriter.appendArg(sb, paramIndex, getParamName(resources, stateId, paramIndex), typeName, argKind, options, isParamOptional(stateId, paramIndex), getParamSourceType(stateId, paramIndex));
                }
                sb.append("\n</").append("state").append(">\n");
            } else {
                sb.append("/>\n");
            }
        }
    }

    /**
     * Only types 0 and 1 can be optional, and only when isParamRequired is false; every other type
     * is reported as not optional.
     */
    public static boolean isParamOptional(int stateId, int paramIndex) {
        int paramType = getParamType(stateId, paramIndex);
        return (paramType == 0 && !isParamRequired(stateId, paramIndex)) || (paramType == 1 && !isParamRequired(stateId, paramIndex));
    }

    /**
     * The index is a position in categoryIds, not a category id. getCategoryIndex maps the other
     * way and returns -1 for an unknown id.
     */
    public static int getCategoryId(int index) {
        return categoryIds.get(index).intValue();
    }

    public static int getCategoryIndex(int categoryId) {
        return categoryIds.indexOf(Integer.valueOf(categoryId));
    }

    /**
     * Lists every built-in id, followed by every plugin condition id. Only plugin states carry a
     * name; built-in states are written with a null name.
     */
    public static void appendStateDefinitions(StringBuilder sb) {
        List<Integer> list = new ArrayList<>();
        list.addAll(stateIds);
        for (int i = 0; i < ConditionRegistry.getCount(ConditionRegistry.ConditionKind.Condition); i++) {
            list.add(Integer.valueOf(ConditionRegistry.getId(ConditionRegistry.ConditionKind.Condition, i)));
        }
        for (Integer num : list) {
            int stateId = num.intValue();
            XmlWriter.appendShortElementStart(sb, "state", stateId, isPluginState(stateId) ? getStateNameById(stateId) : null);
            sb.append("/>\n");
        }
    }

    /**
     * Plugin category 50 is served from the condition registry by index, so its bucket in
     * statesByCategory is not used here. Other categories index their bucket, whose order follows
     * stateSpecs and is not changed by sortStates.
     */
    public static int getStateIdInCategory(int categoryIndex, int index) {
        int categoryId = categoryIds.get(categoryIndex).intValue();
        return categoryId == 50 ? ConditionRegistry.getId(ConditionRegistry.ConditionKind.Condition, index) : statesByCategory.get(Integer.valueOf(categoryId)).get(index).intValue();
    }

    /**
     * Mirrors getStateIdInCategory: category 50 reports the registry count, and any other category
     * reports the size of its bucket.
     */
    public static int getStateCountInCategory(int categoryIndex) {
        int categoryId = categoryIds.get(categoryIndex).intValue();
        return categoryId == 50 ? ConditionRegistry.getCount(ConditionRegistry.ConditionKind.Condition) : statesByCategory.get(Integer.valueOf(categoryId)).size();
    }

    /**
     * An unknown category id throws when the missing resource id is unboxed.
     */
    public static String getCategoryName(Resources resources, int categoryId) {
        return ResourceStrings.getString(resources, categoryNames.get(Integer.valueOf(categoryId)).intValue(), new Object[0]);
    }

    public static int getCategoryIcon(int categoryId) {
        return categoryIcons.get(Integer.valueOf(categoryId)).intValue();
    }

    public static int getCategoryCount() {
        return categoryIds.size();
    }

    public static AccessBase.ParamSourceType getParamSourceType(int stateId, int paramIndex) {
        return getStateSpec(stateId).getParamSourceType(paramIndex);
    }

    /**
     * For magnetic field (106), the to bound (index 2) shows "any" when the value equals that
     * parameter's maximum. Battery temperature divides by ten, so 375 becomes "37.5". Every other
     * value prints as a plain integer.
     */
    public static String formatParamValue(Resources resources, int stateId, int paramIndex, int value) {
        // Battery temperature is stored in tenths of a degree
        return (stateId != 106 || paramIndex != 2 || value != getParamMax(stateId, paramIndex)) ? stateId == 141 ? Float.toString(((float) value) / 10.0f) : Integer.toString(value) : ResourceStrings.getString(resources, R.string.word_any, new Object[0]);
    }

    /**
     * Skips specs of category 90 by walking stateNames and stateSpecs with one shared index, then
     * sorts in String's case-sensitive order. Throws if loadStateNames has not run.
     */
    public static List<String> getSortedStateNames() {
        List<String> states = new ArrayList<>();
        int i = 0;
        for (String str : stateNames) {
            if (stateSpecs[i].getCategory() != 90) {
                states.add(str);
            }
            i++;
        }
        Collections.sort(states);
        return states;
    }

    /**
     * Built-in names are tried first, so a plugin with the same name is never reached. Returns -1
     * for a null name or a name that neither source knows.
     */
    public static int getStateIdByName(String name) {
        int stateId = -1;
        if (name != null) {
            int index = CollectionUtil.indexOf(name, stateNames);
            if (index != -1) {
                return stateSpecs[index].getId();
            }
            if (ConditionRegistry.hasName(ConditionRegistry.ConditionKind.Condition, name)) {
                stateId = ConditionRegistry.getIdByName(ConditionRegistry.ConditionKind.Condition, name);
            }
        }
        return stateId;
    }

    /**
     * Passes stateNames and stateSpecs together, which relies on their shared indexing; plugin
     * states follow as a second feature kind.
     */
    public static void addStateFeatures(Context context, FeatureSource caller, boolean flag, List<FeatureType> list) {
        FeatureRegistry.addFeatures(context, caller, FeatureType.FeatureKind.FeatureState, stateNames, "sh", stateSpecs, flag, list);
        ConditionRegistry.addFeatures(context, caller, ConditionRegistry.ConditionKind.Condition, FeatureType.FeatureKind.FeatureStatePlugin, list);
    }

    /**
     * Starts from the built-in names that match, then lets the condition registry and the state
     * providers append to the same list, and finally adds the search matches over stateNames.
     */
    public static List<String> filterStateNames(String name) {
        List<String> names = CollectionUtil.filter(stateNames, name);
        ConditionRegistry.addMatchingNames(ConditionRegistry.ConditionKind.Condition, name, names);
        ConditionRegistry.appendNames(ConditionRegistry.ConditionKind.Condition, names);
        com.fenvolia.taskerm.state.StateProviders.addMatchingNames(name, names);
        com.fenvolia.taskerm.util.SearchUtil.addMatches(names, name, stateNames);
        return names;
    }

    private static String[] getDefaultOptions(Resources resources) {
        return ResourceStrings.getStrings(resources, yesNoAnyLabels);
    }

    /**
     * Plugin ids get the range of the shared plugin spec.
     */
    public static int getParamRange(int stateId, int paramIndex) {
        return getStateSpec(stateId).getParamRange(paramIndex);
    }

    public static int getStateCategory(int stateId) {
        return getStateSpec(stateId).getCategory();
    }

    /**
     * Uses the same 1000 threshold that getStateSpec and getStateNameById use to route ids to
     * plugin handling.
     */
    public static boolean isPluginState(int stateId) {
        return stateId >= 1000;
    }

    // Parameters that offer the yes / no / any choice
    public static boolean isSpecialParam(int stateId, int paramIndex) {
        // Each pair is the state's "active" parameter. It sits at index 5 of mobile connect, after
        // the five network generations; at index 3 of wifi connect, after SSID, MAC and IP; and at
        // index 0 of ethernet connect and VPN connect.
        return (stateId == 110 && paramIndex == 5) || (stateId == 160 && paramIndex == 3) || ((stateId == 161 && paramIndex == 0) || (stateId == 136 && paramIndex == 0));
    }
}

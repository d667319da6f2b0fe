/*
 * A static table of ActionSpec entries is built once in the static block and keyed by code. A side
 * table maps code * 100 + arg index to string-array resources for choice args. Every lookup goes
 * through getSpec, which sends any code of 1000 or more to the shared plugin spec, so per-arg
 * queries work for plugins too. Most lookups return -1, "" or 0 for an unknown code, but
 * getArgName and the default getters need a code that has a spec. Predicate helpers read an
 * action's args to decide which parts of that action apply. getLabels and getCode pair up for the
 * action picker, mapping runnable codes to names and back.
 */
package net.ixletro.android.taskerm;

import android.content.res.Resources;
import android.text.TextUtils;

import com.fenvolia.taskerm.util.TaskerApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The specs of the built-in actions, by code. Codes of 1000 and up are plugin (flow-control)
 * actions, which share one spec: a settings bundle and the plugin's package and name.
 */
public class ActionSpecs {
    /**
     * Display types in the order that the choices of code 455 arg 4 list them.
     */
    public static final int[] displayTypes = {0, 2, 1};

    /**
     * Shared by every code of 1000 or more; read its values in fives. First comes type 5 (bundle)
     * "configuration" with state 1, then two text args, package and name, with state 0, all with
     * empty hints and default 0. Its own code is 1000, whatever code asked for it.
     */
    private static final ActionSpec pluginSpec = new ActionSpec(1000, -1, 50, 0, "plugin", 5, R.string.pl_configuration, "", 0, 1, 1, R.string.pl_package, "", 0, 0, 1, R.string.pl_name, "", 0, 0);
    /**
     * Filled once by the static block and keyed by each spec's code; a repeated code would replace
     * the earlier spec.
     */
    private static final Map<Integer, ActionSpec> specs = new HashMap<>();
    // choice arrays by code * 100 + arg index
    private static final Map<Integer, Integer> choices = new HashMap<>();

    static {
        // Each arg takes five values after the help key: type, name resource, hint, default,
        // state. Example: code 20 is an int level with hint "0:15", default 0 and state 1, then
        // three bools, the last defaulting to 1 (true). Codes such as 37 and 38 have no args. A
        // "min:max" hint bounds a typed int, and the hints "file", "tname" and "sname" select
        // ActionEdit's choosers.
        ActionSpec[] builtIn = {
                new ActionSpec(15, R.string.an_send_intent, 0, 0, "send_intent", 1, R.string.pl_action, "", 0, 1, 1, R.string.pl_data, "", 0, 1, 3, R.string.pl_new_task, "", 0, 1, 3, R.string.pl_wait, "", 0, 1, 3, R.string.pl_broadcast, "", 0, 1, 1, R.string.pl_package, "", 0, 1, 1, R.string.pl_mime_type, "", ArgDefaults.sendIntentMimeType(), 1),
                new ActionSpec(20, R.string.an_alarm_volume, 0, 0, "alarm_volume", 0, R.string.pl_level, "0:15", 0, 1, 3, R.string.pl_display, "", 0, 1, 3, R.string.pl_sound, "", 0, 1, 3, R.string.pl_immediate, "", 1, 1),
                new ActionSpec(30, R.string.an_wait, 0, 0, "wait", 0, R.string.pl_ms, "0:999", 0, 1, 0, R.string.pl_seconds, "0:59", 0, 1, 0, R.string.pl_mins, "0:59", 0, 1, 0, R.string.pl_hours, "0:23", 0, 1, 0, R.string.pl_days, "0:30", 0, 1),
                new ActionSpec(37, R.string.an_if, 0, 0, "if"),
                new ActionSpec(38, R.string.an_end_if, 0, 0, "end_if"),
                new ActionSpec(39, R.string.an_for, 0, 0, "for", 1, R.string.pl_variable, "var", 0, 1, 1, R.string.pl_items, "", 0, 1),
                new ActionSpec(40, R.string.an_end_for, 0, 0, "end_for"),
                new ActionSpec(42, R.string.an_send_data_sms, 0, 0, "send_data_sms", 1, R.string.pl_number, "", 0, 1, 0, R.string.pl_port, "0:65535", 0, 1, 1, R.string.pl_data, "", 0, 1),
                new ActionSpec(43, R.string.an_else, 0, 0, "else"),
                new ActionSpec(47, R.string.an_show_scene, 0, 0, "show_scene", 1, R.string.pl_name, "sname", 0, 1, 0, R.string.pl_display_as, "", 0, 1, 0, R.string.pl_horizontal_position, "0:200", 100, 1, 0, R.string.pl_vertical_position, "0:200", 100, 1, 0, R.string.pl_style, "0:2", 0, 1, 3, R.string.pl_show_exit_button, "", 1, 1, 3, R.string.pl_show_over_keyguard, "", 1, 1, 3, R.string.pl_continue_task_immediately, "", 1, 1),
                new ActionSpec(48, R.string.an_hide_scene, 0, 0, "hide_scene", 1, R.string.pl_name, "sname", 0, 1),
                new ActionSpec(49, R.string.an_destroy_scene, 0, 0, "destroy_scene", 1, R.string.pl_name, "sname", 0, 1),
                new ActionSpec(64, R.string.an_browse_url, 0, 0, "browse_url", 1, R.string.pl_url, "", 0, 1, 1, R.string.pl_package, "", 0, 1, 0, R.string.pl_open_in, "", 0, 1),
                new ActionSpec(69, R.string.an_create_scene, 0, 0, "create_scene", 1, R.string.pl_name, "sname", 0, 1),
                new ActionSpec(101, R.string.an_take_photo, 0, 0, "take_photo", 0, R.string.pl_camera, "0:1", 0, 1, 1, R.string.pl_file, "file", 0, 1, 0, R.string.pl_naming, "0:2", 0, 1, 3, R.string.pl_insert_in_gallery, "", 0, 1, 3, R.string.pl_discreet, "", 1, 1, 1, R.string.pl_resolution, "", 0, 1, 0, R.string.pl_scene_mode, "0:9", 0, 0, 0, R.string.pl_white_balance, "0:9", 0, 0, 0, R.string.pl_flash_mode, "0:3", 0, 0, 0, R.string.pl_focus_mode, "0:4", 0, 0),
                new ActionSpec(109, R.string.an_go_home, 0, 0, "go_home", 0, R.string.pl_mode, "", 0, 1, 0, R.string.pl_page, "0:9", 0, 1, 3, R.string.pl_new_task, "", 0, 1, 3, R.string.pl_wait, "", 0, 1),
                new ActionSpec(111, R.string.an_notify, 0, 0, "notify", 1, R.string.pl_title, "", 0, 1, 1, R.string.pl_text, "", 0, 1, 1, R.string.pl_package, "", 0, 1, 0, R.string.pl_priority, "0:5", 3, 1),
                new ActionSpec(115, R.string.an_test, 0, 0, "test", 0, R.string.pl_type, "0:15", 0, 1, 1, R.string.pl_data, "", 0, 1, 1, R.string.pl_store_result, "var", 0, 1),
                new ActionSpec(116, R.string.an_upload_file, 0, 0, "upload_file", 1, R.string.pl_server, "", 0, 1, 1, R.string.pl_path, "", 0, 1, 1, R.string.pl_file, "file", 0, 1, 1, R.string.pl_user, "", 0, 1, 1, R.string.pl_description, "", 0, 1, 0, R.string.pl_timeout, "0:3600", 30, 1, 3, R.string.pl_only_if_changed, "", 0, 1, 1, R.string.pl_mime_type, "", 0, 1, 1, R.string.pl_cloud_name, "", 0, 1),
                new ActionSpec(118, R.string.an_download_file, 0, 0, "download_file", 1, R.string.pl_server, "", 0, 1, 1, R.string.pl_path, "", 0, 1, 1, R.string.pl_file, "file", 0, 1, 1, R.string.pl_user, "", 0, 1, 1, R.string.pl_description, "", 0, 1, 0, R.string.pl_timeout, "0:3600", 30, 1, 3, R.string.pl_only_if_changed, "", 0, 1, 1, R.string.pl_mime_type, "", 0, 1, 1, R.string.pl_cloud_name, "", 0, 1),
                new ActionSpec(129, R.string.an_javascript, 0, 0, "javascript", 1, R.string.pl_code, "", 0, 1),
                new ActionSpec(130, R.string.an_perform_task, 0, 0, "perform_task", 1, R.string.pl_name, "tname", 0, 1, 0, R.string.pl_priority, "0:50", 5, 1, 1, R.string.pl_parameter, "", 0, 1, 1, R.string.pl_parameter, "", 0, 1, 1, R.string.pl_return_variable, "var", 0, 1, 3, R.string.pl_stop, "", 0, 1),
                new ActionSpec(133, R.string.an_bluetooth_connection, 0, 0, "bluetooth_connection", 0, R.string.pl_action, "", 0, 1, 0, R.string.pl_timeout, "0:300", 30, 1, 3, R.string.pl_wait, "", 0, 1),
                new ActionSpec(135, R.string.an_array, 0, 0, "array", 0, R.string.pl_operation, "", 0, 1, 0, R.string.pl_position, "0:999", 0, 1, 1, R.string.pl_value, "", 0, 1, 1, R.string.pl_array, "var", 0, 1),
                new ActionSpec(342, R.string.an_test_file, 0, 0, "test_file", 0, R.string.pl_type, "", 0, 1, 1, R.string.pl_data, "", 0, 1, 1, R.string.pl_store_result, "var", 0, 1),
                new ActionSpec(343, R.string.an_test_display, 0, 0, "test_display", 0, R.string.pl_type, "", 0, 1, 1, R.string.pl_data, "", 0, 1, 1, R.string.pl_store_result, "var", 0, 1),
                new ActionSpec(344, R.string.an_test_system, 0, 0, "test_system", 0, R.string.pl_type, "", 0, 1, 1, R.string.pl_data, "", 0, 1, 1, R.string.pl_store_result, "var", 0, 1),
                new ActionSpec(345, R.string.an_test_media, 0, 0, "test_media", 0, R.string.pl_type, "", 0, 1, 1, R.string.pl_data, "", 0, 1, 1, R.string.pl_store_result, "var", 0, 1),
                new ActionSpec(346, R.string.an_test_contacts, 0, 0, "test_contacts", 0, R.string.pl_type, "", 0, 1, 1, R.string.pl_data, "", 0, 1, 1, R.string.pl_store_result, "var", 0, 1),
                new ActionSpec(347, R.string.an_test_variable, 0, 0, "test_variable", 0, R.string.pl_type, "", 0, 1, 1, R.string.pl_data, "", 0, 1, 1, R.string.pl_store_result, "var", 0, 1),
                new ActionSpec(348, R.string.an_test_app, 0, 0, "test_app", 0, R.string.pl_type, "", 0, 1, 1, R.string.pl_data, "", 0, 1, 1, R.string.pl_store_result, "var", 0, 1),
                new ActionSpec(389, R.string.an_list_files, 0, 0, "list_files", 1, R.string.pl_directory, "", 0, 1, 1, R.string.pl_match, "", 0, 1, 3, R.string.pl_include_hidden, "", 0, 1, 3, R.string.pl_use_root, "", 0, 1, 0, R.string.pl_sort, "0:5", 0, 1, 3, R.string.pl_limit, "", 0, 1, 0, R.string.pl_max_items, "0:9999", 100, 1),
                new ActionSpec(412, R.string.an_music_play, 0, 0, "music_play", 1, R.string.pl_file, "file", 0, 1, 0, R.string.pl_start, "0:3600", 0, 1, 0, R.string.pl_stream, "0:9", 3, 1, 3, R.string.pl_loop, "", 0, 1, 0, R.string.pl_fade, "0:10", 0, 1, 0, R.string.pl_volume, "0:15", 7, 1),
                new ActionSpec(436, R.string.an_copy_file, 0, 0, "copy_file", 1, R.string.pl_file, "file", 0, 1, 1, R.string.pl_destination, "", 0, 1, 3, R.string.pl_use_root, "", 0, 1, 3, R.string.pl_overwrite, "", 0, 1, 0, R.string.pl_timeout, "0:3600", 30, 1, 1, R.string.pl_store_result, "var", 0, 1, 3, R.string.pl_continue_task_immediately, "", 1, 1),
                new ActionSpec(455, R.string.an_record_audio, 0, 0, "record_audio", 1, R.string.pl_file, "file", 0, 1, 0, R.string.pl_source, "0:5", 0, 1, 0, R.string.pl_format, "0:5", 0, 1, 0, R.string.pl_max_size, "0:9999", 0, 1, 0, R.string.pl_display_as, "0:2", 1, 1),
                new ActionSpec(547, R.string.an_variable_set, 0, 0, "variable_set", 1, R.string.pl_name, "var", 0, 1, 1, R.string.pl_to, "", 0, 1, 3, R.string.pl_recurse_variables, "", 0, 1, 3, R.string.pl_do_maths, "", 0, 1, 3, R.string.pl_append, "", 0, 1, 0, R.string.pl_max_rounding_digits, "0:10", 3, 1),
                new ActionSpec(550, R.string.an_http_post, 0, 0, "http_post", 1, R.string.pl_server, "", 0, 1, 1, R.string.pl_path, "", 0, 1, 1, R.string.pl_data, "", 0, 1, 1, R.string.pl_mime_type, "", ArgDefaults.httpPostMimeType(), 1, 0, R.string.pl_timeout, "0:3600", 10, 1, 3, R.string.pl_show_ui, "", 1, 1),
                new ActionSpec(551, R.string.an_menu, 0, 0, "menu", 1, R.string.pl_title, "", 0, 1, 1, R.string.pl_back_target, "", 0, 1, 1, R.string.pl_layout, "", 0, 1, 0, R.string.pl_timeout, "0:600", 30, 1, 3, R.string.pl_show_ui, "", 1, 1),
                new ActionSpec(552, R.string.an_http_get, 0, 0, "http_get", 1, R.string.pl_server, "", 0, 1, 0, R.string.pl_method, "0:1", 0, 1, 1, R.string.pl_path, "", 0, 1, 1, R.string.pl_attributes, "", 0, 1, 1, R.string.pl_cookies, "", 0, 1, 1, R.string.pl_user_agent, "", 0, 1, 1, R.string.pl_mime_type, "", ArgDefaults.httpGetMimeType(), 1, 0, R.string.pl_timeout, "0:3600", 10, 1, 3, R.string.pl_show_ui, "", 1, 1),
                new ActionSpec(559, R.string.an_say, 0, 0, "say", 1, R.string.pl_text, "", 0, 1, 1, R.string.pl_engine, "", 0, 1, 0, R.string.pl_stream, "0:9", 3, 1, 0, R.string.pl_pitch, "0:10", 5, 1, 0, R.string.pl_speed, "0:10", 5, 1, 3, R.string.pl_network, "", 0, 1, 3, R.string.pl_continue_task_immediately, "", 0, 1, 1, R.string.pl_file, "file", 0, 1),
                new ActionSpec(566, R.string.an_set_alarm, 0, 0, "set_alarm", 0, R.string.pl_hour, "0:23", 0, 1, 0, R.string.pl_minute, "0:59", 0, 1, 1, R.string.pl_message, "", 0, 1, 1, R.string.pl_sound, "", 0, 1, 0, R.string.pl_snooze, "0:60", 0, 1, 3, R.string.pl_confirm, "", 0, 1),
                new ActionSpec(595, R.string.an_http_head, 0, 0, "http_head", 1, R.string.pl_server, "", 0, 1, 1, R.string.pl_path, "", 0, 1, 0, R.string.pl_port, "0:65535", 80, 1, 1, R.string.pl_attributes, "", 0, 1, 1, R.string.pl_cookies, "", 0, 1, 1, R.string.pl_mime_type, "", ArgDefaults.httpHeadMimeType(), 1, 0, R.string.pl_timeout, "0:3600", 10, 1, 3, R.string.pl_show_ui, "", 1, 1),
                new ActionSpec(643, R.string.an_ringtone, 0, 0, "ringtone", 0, R.string.pl_preset, "0:3", 0, 1, 1, R.string.pl_file, "file", 0, 1),
                new ActionSpec(664, R.string.an_java_function, 0, 0, "java_function", 1, R.string.pl_return_variable, "var", 0, 1, 1, R.string.pl_class_or_object, "", 0, 1, 1, R.string.pl_function, "", 0, 1, 1, R.string.pl_parameter, "", 0, 1, 1, R.string.pl_parameter, "", 0, 1, 1, R.string.pl_parameter, "", 0, 1, 1, R.string.pl_parameter, "", 0, 1, 1, R.string.pl_parameter, "", 0, 1),
                new ActionSpec(699, R.string.an_zip_file, 0, 0, "zip_file", 1, R.string.pl_file, "file", 0, 1, 1, R.string.pl_destination, "", 0, 1, 0, R.string.pl_level, "0:9", 5, 1, 3, R.string.pl_delete_original, "", 0, 1, 3, R.string.pl_use_root, "", 0, 1, 1, R.string.pl_password, "", 0, 1, 3, R.string.pl_overwrite, "", 0, 1, 1, R.string.pl_store_result, "var", 0, 1),
                new ActionSpec(810, R.string.an_display_brightness, 0, 0, "display_brightness", 0, R.string.pl_level, "0:255", 128, 1, 3, R.string.pl_disable_safeguard, "", 0, 1, 3, R.string.pl_ignore_current_level, "", 0, 1, 3, R.string.pl_immediate, "", 1, 1),
                new ActionSpec(812, R.string.an_variable_clear, 0, 0, "variable_clear", 1, R.string.pl_names, "", 0, 1, 3, R.string.pl_pattern_matching, "", 0, 1),
                new ActionSpec(877, R.string.an_web_request, 0, 0, "web_request", 1, R.string.pl_name, "sname", 0, 1, 0, R.string.pl_method, "0:4", 0, 1, 1, R.string.pl_url, "", 0, 1, 1, R.string.pl_headers, "", 0, 1, 1, R.string.pl_query, "", 0, 1, 1, R.string.pl_body, "", 0, 1, 1, R.string.pl_file, "file", 0, 1, 1, R.string.pl_output_file, "file", 0, 1, 1, R.string.pl_element, "ename", 0, 1, 0, R.string.pl_timeout, "0:3600", 30, 1),
                new ActionSpec(903, R.string.an_custom_setting, 0, 0, "custom_setting", 0, R.string.pl_type, "0:2", 0, 1, 1, R.string.pl_name, "", 0, 1, 1, R.string.pl_value, "", 0, 1, 3, R.string.pl_use_root, "", 0, 1, 1, R.string.pl_store_result, "var", 0, 1),
                // run through their TaskerActions (com.fenvolia.taskerm.action.ActionRegistry)
                new ActionSpec(18, R.string.an_kill_app, 15, 4, "kill_app", 2, R.string.pl_app, "", 0, 1, 3, R.string.pl_use_root, "", 0, 1),
                new ActionSpec(22, R.string.an_load_last_app, 15, 4, "load_last_app"),
                new ActionSpec(367, R.string.an_camera, 15, 4, "camera", 1, R.string.pl_file, "file", 0, 1),
                new ActionSpec(368, R.string.an_calendar_events, 15, 4, "calendar_events", 1, R.string.pl_start_time, "", 0, 1, 1, R.string.pl_end_time, "", 0, 1),
                new ActionSpec(369, R.string.an_format_date_time, 0, 4, "format_date_time", 0, R.string.pl_input_type, "", 0, 1, 1, R.string.pl_input, "", 0, 1, 1, R.string.pl_input_format, "", 0, 1, 1, R.string.pl_input_separator, "", 0, 1, 1, R.string.time_zone, "", 0, 1, 1, R.string.pl_output_offsets, "", 0, 1, 0, R.string.pl_offset_type, "", 0, 1, 1, R.string.pl_output_format, "", 0, 1, 1, R.string.pl_output_format_separator, "", 0, 1, 1, R.string.pl_formatted_variable_names, "", 0, 1, 3, R.string.pl_do_maths, "", 0, 1, 3, R.string.pl_get_all_details, "", 0, 1),
                new ActionSpec(371, R.string.an_join_arrays, 0, 4, "join_arrays", 1, R.string.pl_input_arrays, "", 0, 1, 1, R.string.pl_output_array, "var", 0, 1, 0, R.string.pl_join_type, "", 0, 1, 1, R.string.pl_joiner, "", 0, 1, 1, R.string.pl_format, "", 0, 1, 1, R.string.pl_output_joiner, "", 0, 1),
        };
        // Specs are registered only here, so lookups see exactly this list plus the plugin spec.
        for (ActionSpec spec : builtIn)
            specs.put(spec.getCode(), spec);
        // Keys read code * 100 + arg: 4701 is code 47 arg 1, and 36906 is code 369 arg 6. In the
        // editor an int arg with an entry becomes a spinner. An int arg without one is parsed
        // against its "min:max" hint, which readRows splits.
        choices.put(4701, R.array.overlay_types);
        choices.put(6402, R.array.web_targets);
        choices.put(10900, R.array.launch_modes);
        choices.put(13300, R.array.bluetooth_actions);
        choices.put(13500, R.array.array_operations);
        choices.put(34200, R.array.test_types_file);
        choices.put(34300, R.array.test_types_display);
        choices.put(34400, R.array.test_types_system);
        choices.put(34500, R.array.test_types_media);
        choices.put(34600, R.array.test_types_contacts);
        choices.put(34700, R.array.test_types_variable);
        choices.put(34800, R.array.test_types_app);
        choices.put(36900, R.array.date_time_input_types);
        choices.put(36906, R.array.date_time_offset_types);
        choices.put(37102, R.array.join_types);
    }

    /**
     * Null for a code below 1000 that has no spec.
     */
    public static ActionSpec getSpec(int code) {
        // A plugin code never reaches the map, so the plugin spec answers for all such codes.
        return isFlowControl(code) ? pluginSpec : specs.get(code);
    }

    public static boolean isFlowControl(int code) {
        return code >= 1000;
    }

    /**
     * Plugin names come from the condition registry. Null for an unknown code.
     */
    public static String getName(int code) {
        // Plugin names come from ConditionRegistry by code. Built-in names are read through
        // TaskerApp's context rather than through any passed Resources.
        if (isFlowControl(code))
            return ConditionRegistry.getName(ConditionRegistry.ConditionKind.Action, code);
        ActionSpec spec = getSpec(code);
        return spec == null ? null : TaskerApp.get().getString(spec.getNameRes());
    }

    /**
     * The help page key; null for an unknown code.
     */
    public static String getHelp(int code) {
        ActionSpec spec = getSpec(code);
        // Every plugin code shares the help key "plugin".
        return spec == null ? null : spec.getHelpKey();
    }

    public static int getArgCount(int code) {
        // 0 for an unknown code and 3 for any plugin code.
        ActionSpec spec = getSpec(code);
        return spec == null ? 0 : spec.getArgCount();
    }

    /**
     * -1 when the code or index has no spec.
     */
    public static int getArgType(int code, int i) {
        // An unknown code and an index past the args both give -1. Example: getArgType(20, 4) is
        // -1, as code 20 has four args.
        ActionSpec spec = getSpec(code);
        return spec == null ? -1 : spec.getArgType(i);
    }

    /**
     * Needs a code that has a spec; the name is looked up in the given Resources.
     */
    public static String getArgName(Resources res, int code, int i) {
        return res.getString(getSpec(code).getArgNameRes(i));
    }

    /**
     * "" when the arg has no hint or no spec.
     */
    public static String getArgHint(int code, int i) {
        // The type test screens out unknown codes and indexes before the spec is read. Example:
        // getArgHint(30, 0) gives "0:999", and getArgHint(30, 9) gives "".
        return getArgType(code, i) == -1 ? "" : getSpec(code).getArgHint(i);
    }

    public static int getArgState(int code, int i) {
        // An unknown arg gets state 0, the same as an arg that is not active.
        return getArgType(code, i) == -1 ? 0 : getSpec(code).getArgState(i);
    }

    public static int getDefaultInt(int code, int i) {
        // Needs a known code. A default that is not an Integer, such as a String mime type, reads
        // as 0.
        return getSpec(code).getDefaultInt(i);
    }

    public static boolean getDefaultBool(int code, int i) {
        // Any nonzero default is true. Example: code 810 arg 3 has default 1, so it gives true.
        return getSpec(code).getDefaultInt(i) != 0;
    }

    /**
     * Bundle args are private (a plugin's settings); others are public.
     */
    public static AccessBase.ParamSourceType getDefaultVisibility(int code, int i) {
        // Among the specs in this table, only the plugin configuration arg has type 5.
        return getArgType(code, i) == 5 ? AccessBase.ParamSourceType.Private : AccessBase.ParamSourceType.Public;
    }

    /**
     * No built-in action holds a list of actions; the menu's entries count as items.
     */
    public static boolean isActionContainer(int code) {
        // Answers false for every code, plugin codes included.
        return false;
    }

    public static boolean needsWriteSettings(int code) {
        // Only code 810 answers true.
        return code == 810;
    }

    /**
     * Ints with a "min:max" hint are numbers; others index their choices.
     */
    public static boolean showsRawInt(int code, int i) {
        // Example: code 47 arg 2 has "0:200", so it shows as a number. Arg 1 has "" and uses the
        // 4701 choices instead. An unknown arg has hint "" and gives false.
        return getArgHint(code, i).contains(":");
    }

    /**
     * Code 133: mode 0 connects, and only then do its bools apply.
     */
    public static boolean isConnectedMode(int mode) {
        return mode == 0;
    }

    /**
     * Code 135, modes push, pop and clear: push uses every arg, pop the position and the array,
     * clear only the array.
     */
    public static boolean isArgUsedForMode(int mode, int arg) {
        // Traced through the switch: mode 0 uses every arg, and mode 1 every arg but 2. Any other
        // mode, negative ones too, uses only args 0 and 3. Example: mode 2 with arg 1 gives false.
        switch (mode) {
            case 0:
                return true;
            case 1:
                return arg != 2;
            default:
                return arg == 0 || arg == 3;
        }
    }

    /**
     * Null when the arg has no choices.
     */
    public static String[] getArgChoices(Resources res, int code, int i, TaskAction action) {
        // Example: code 343 arg 0 looks up key 34300. The strings are read from res through
        // ResourceStrings.
        Integer id = choices.get(code * 100 + i);
        return id == null ? null : ResourceStrings.getStringArray(res, id);
    }

    /**
     * Code 812 with no names clears every variable.
     */
    public static boolean isMatchAll(TaskAction action) {
        // Reads text arg 0 without checking the code. Null and "" both count as no names, through
        // TextUtils.isEmpty.
        return TextUtils.isEmpty(action.getTextArg(0).getValue());
    }

    public static boolean isAppArg(TaskAction action, int i) {
        // The count test stops an index past the action's args from being read.
        return action.getArgCount() > i && action.getArgType(i) == 2;
    }

    public static boolean isTaskArg(TaskAction action, int i) {
        // Example: code 130 arg 0 is text with hint "tname", so it gives true; a "var" hint gives
        // false.
        return action.getArgCount() > i && action.getArgType(i) == 1 && getArgHint(action.getCode(), i).equals("tname");
    }

    public static boolean isSceneArg(TaskAction action, int i) {
        // Example: code 47 arg 0 and code 877 arg 0 carry "sname". ActionEdit gives such rows a
        // scene picker and a scene edit button.
        return action.getArgCount() > i && action.getArgType(i) == 1 && getArgHint(action.getCode(), i).equals("sname");
    }

    /**
     * Whether the script of code 129 calls function.
     */
    public static boolean usesFunction(TaskAction action, String function) {
        // Reads text arg 0 as the script. A call is the name as a whole word, optional spaces,
        // then parentheses, so "myflash(" does not count as a call of "flash".
        return callsOf(action, function).find();
    }

    /**
     * Whether the script calls function with arg argIndex matching regex; a call without that arg
     * uses defaultArg.
     */
    public static boolean usesFunctionMatching(TaskAction action, String function, String defaultArg, int argIndex, String regex) {
        // Each call is tried in turn, and the first one whose chosen arg matches returns true.
        Matcher m = callsOf(action, function);
        while (m.find()) {
            String[] callArgs = m.group(1).split(",");
            // The arg is trimmed, and one quote mark at each end is stripped; a missing or blank
            // arg uses defaultArg. Example: in flash("on", 2), argIndex 0 yields on, and argIndex
            // 2 yields defaultArg.
            String arg = argIndex < callArgs.length && !callArgs[argIndex].trim().isEmpty() ? callArgs[argIndex].trim().replaceAll("^['\"]|['\"]$", "") : defaultArg;
            // The regex must match the whole arg, as String.matches requires.
            if (arg.matches(regex))
                return true;
        }
        return false;
    }

    private static Matcher callsOf(TaskAction action, String function) {
        String script = action.getTextArg(0).getValue();
        // Pattern.quote makes the function name literal. A null script is matched as "" and finds
        // nothing. The pattern is compiled anew on each call.
        return Pattern.compile("\\b" + Pattern.quote(function) + "\\s*\\(([^)]*)\\)").matcher(script == null ? "" : script);
    }

    /**
     * Whether int arg 0 lies in from..to.
     */
    public static boolean hasIntArgInRange(TaskAction action, int from, int to) {
        // Both ends are included: with from 0, to 3 and arg 0 at 3, the result is true.
        int v = action.getIntArg(0).getValue();
        return v >= from && v <= to;
    }

    public static boolean isOptionEnabled(TaskAction action, int option) {
        // option is the index of the bool arg to read.
        return action.getBoolArg(option).isTrue();
    }

    // Action pickers: the built-in actions that a run carries out, by name

    public static String[] getLabels() {
        // Only codes in the map that ExecuteService.canRun accepts are listed, so plugin codes
        // never appear. The names are sorted in String order.
        List<String> labels = new ArrayList<>();
        for (int code : specs.keySet()) {
            if (ExecuteService.canRun(code))
                labels.add(getName(code));
        }
        Collections.sort(labels);
        return labels.toArray(new String[0]);
    }

    // -1 for a name no built-in action has
    public static int getCode(String label) {
        // Scans the same map by display name, runnable or not, so a label from getLabels maps back
        // to its code. A plugin name gives -1. If two codes shared a name, HashMap order would
        // decide which one is returned.
        for (int code : specs.keySet()) {
            if (getName(code).equals(label))
                return code;
        }
        return -1;
    }
}

/*
 * Defines each kind of profile variable as an enum constant that carries its type id, title
 * string, flags, optional picker and fallback picker, needed permissions, SDK flags and widget
 * hooks. Each constant goes through the defaults constructor, whose bit mask replaces the selected
 * arguments with defaults. The full constructor then stores the fields and wraps each non-null
 * picker in a PermissionGuardFunction bound to the constant itself. Callers look types up through
 * Companion, which filters by SdkInfo support, and run pickers only through the wrapped getters,
 * so permissions are requested first.
 */
package com.fenvolia.taskerm.profile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.reactivex.Single;

import com.fenvolia.taskerm.util.BundleUtil;
import com.fenvolia.taskerm.util.Permissions;
import com.fenvolia.taskerm.util.SdkInfo;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import net.ixletro.android.taskerm.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Declaration order is the order values() returns, so getSupported lists types in this order and
 * findByTypeId returns the first match in it.
 */
public enum ProfileVariableType {
    /**
     * Mask 8176 sets every bit from 16 through 4096, so Text ends with isPickable false, no picker
     * or fallback, requiredCount 0, an empty permission array, extraFlags 0 and no widget hooks.
     */
    Text("t", R.string.pl_text, false, true, false, null, null, 0, null, 0, false, null, null, 8176, null),
    /**
     * 8048 is 8176 without bit 128, so Number keeps its passed requiredCount of 2; it is the only
     * mask here that leaves bit 128 clear.
     */
    Number("n", R.string.pl_number, false, true, false, null, null, 2, null, 0, false, null, null, 8048, null),
    /**
     * 8128 leaves bits 16 and 32 clear, so the passed isPickable and picker are kept, and bit 64
     * replaces the null fallback with that same picker; this holds for every constant using 8128.
     */
    TrueOrFalse("b", R.string.pl_true_or_false, false, true, false, PickTrueOrFalseFunction.INSTANCE, null, 0, null, 0, false, null, null, 8128, null),
    YesOrNo("yn", R.string.pl_yes_or_no, false, true, false, PickYesOrNoFunction.INSTANCE, null, 0, null, 0, false, null, null, 8128, null),
    OnOrOff("onoff", R.string.pl_on_or_off, false, true, false, PickOnOrOffFunction.INSTANCE, null, 0, null, 0, false, null, null, 8128, null),
    /**
     * 8064 also leaves bit 64 clear, so the fallback from pickFileFallback is kept instead of
     * being replaced by the picker; the file, image and directory constants below share this mask.
     */
    File("f", R.string.pl_file, true, false, true, PickFileFunction.INSTANCE, ProfileVariableHelper.pickFileFallback(true, false), 0, null, 0, false, null, null, 8064, null),
    FileSystemPicker("fs", R.string.pl_file_system_picker, true, false, true, PickFileSystemFunction.INSTANCE, ProfileVariableHelper.pickFileFallback(false, false), 0, null, 0, false, null, null, 8064, null),
    FilesSystemPicker("fss", R.string.pl_files_system_picker, true, false, true, PickFilesFunction.INSTANCE, ProfileVariableHelper.pickFileFallback(false, false), 0, null, 0, false, null, null, 8064, null),
    Image("i", R.string.pl_image, true, false, true, PickImageFunction.INSTANCE, ProfileVariableHelper.pickFileFallback(false, false), 0, null, 0, false, null, null, 8064, null),
    Images("is", R.string.images, true, false, true, PickImagesFunction.INSTANCE, ProfileVariableHelper.pickFileFallback(false, false), 0, null, 0, false, null, null, 8064, null),
    Directory("d", R.string.pl_dir, true, false, true, PickDirectoryFunction.INSTANCE, ProfileVariableHelper.pickFileFallback(true, false), 0, null, 0, false, null, null, 8064, null),
    DirectorySystemPicker("ds", R.string.pl_dir_system_picker, true, false, true, PickDirectorySystemFunction.INSTANCE, ProfileVariableHelper.pickFileFallback(false, false), 0, null, 0, false, null, null, 8064, null),
    WifiSSID("ws", R.string.test_net_wifi_ssid, false, false, false, PickWifiSsidFunction.INSTANCE, null, 0, null, 0, false, null, null, 8128, null),
    WifiMac("wm", R.string.test_net_wifi_mac, false, false, false, PickWifiMacFunction.INSTANCE, null, 0, null, 0, false, null, null, 8128, null),
    /**
     * The annotation suppresses the Android lint check for a missing permission on this constant.
     */
    @SuppressLint("MissingPermission") BluetoothName("bn", R.string.bt_connect_name_description, false, false, false, PickBluetoothNameFunction.INSTANCE, null, 0, null, 0, false, null, null, 8128, null),
    @SuppressLint("MissingPermission") BluetoothMac("bm", R.string.bt_connect_address_description, false, false, false, PickBluetoothMacFunction.INSTANCE, null, 0, null, 0, false, null, null, 8128, null),
    Contact("c", R.string.pl_contact, true, false, false, PickContactFunction.INSTANCE, null, 0, null, 0, false, null, null, 8128, null),
    ContactNumber("cn", R.string.pl_contact_number, true, false, false, PickContactNumberFunction.INSTANCE, null, 0, null, 0, false, null, null, 8128, null),
    ContactGroup("cg", R.string.pl_contact_or_contact_group, true, false, false, PickContactGroupFunction.INSTANCE, null, 0, null, 0, false, null, null, 8128, null),
    Time("ti", R.string.pl_time, false, true, true, PickTimeFunction.INSTANCE, null, 0, null, 0, false, null, null, 8128, null),
    Date("da", R.string.pl_date, false, true, true, PickDateFunction.INSTANCE, null, 0, null, 0, false, null, null, 8128, null),
    App("a", R.string.pl_app, true, false, false, PickAppFunction.INSTANCE, null, 0, null, 0, false, null, null, 8128, null),
    Apps("as", R.string.apps, true, false, false, PickAppsFunction.INSTANCE, null, 0, null, 0, false, null, null, 8128, null),
    AppLauncher("la", R.string.ml_launcher, true, false, false, PickLauncherFunction.INSTANCE, null, 0, null, 0, false, null, null, 8128, null),
    Color("cl", R.string.pl_colour, false, false, true, PickColorFunction.INSTANCE, null, 0, null, 0, false, null, null, 8128, null),
    Language("ln", R.string.settings_lang_label, false, false, false, PickLanguageFunction.INSTANCE, null, 0, null, 0, false, null, null, 8128, null),
    TTSVoice("ttsv", R.string.tts_voice, false, false, false, PickTtsVoiceFunction.INSTANCE, null, 0, null, 0, false, null, null, 8128, null),
    /**
     * 7872 is 8128 without bit 256, so the calendar permission array is kept and
     * PermissionGuardFunction requests it before PickCalendarFunction runs; CalendarEntry uses the
     * same mask.
     */
    CalendarName("can", R.string.pl_calendar, false, true, false, PickCalendarFunction.INSTANCE, null, 0, Permissions.Companion.getCalendarPermissions(), 0, false, null, null, 7872, null),
    CalendarEntry("cae", R.string.sn_calendar_entry, false, true, false, PickCalendarEntryFunction.INSTANCE, null, 0, Permissions.Companion.getCalendarPermissions(), 0, false, null, null, 7872, null),
    /**
     * 7616 is 8128 without bit 512, so extraFlags 26 is kept and getSupported passes it to
     * SdkInfo.isSupported; every other constant ends with extraFlags 0.
     */
    TimeZone("tz", R.string.time_zone, false, true, false, PickTimeZoneFunction.INSTANCE, null, 0, null, 26, false, null, null, 7616, null),
    Task("ta", R.string.word_task, false, true, true, PickTaskFunction.INSTANCE, null, 0, null, 0, false, null, null, 8128, null),
    Profile("prf", R.string.word_profile, false, true, true, PickProfileFunction.INSTANCE, null, 0, null, 0, false, null, null, 8128, null),
    Project("prj", R.string.word_project, false, true, true, PickProjectFunction.INSTANCE, null, 0, null, 0, false, null, null, 8128, null),
    Scene("scn", R.string.word_scene, false, true, true, PickSceneFunction.INSTANCE, null, 0, null, 0, false, null, null, 8128, null),
    UsertCertificate("cac", R.string.user_certificate, true, true, false, PickUserCertificateFunction.INSTANCE, null, 0, null, 0, false, null, null, 8128, null),
    /**
     * 960 sets only bits 64 through 512, so WidgetV2 keeps requiresWidgetContext true,
     * EditWidgetFunction as its edit handler and WidgetResultParser as its result parser, while
     * its fallback still becomes the picker.
     */
    WidgetV2("wv2", R.string.an_widget_v2, true, false, true, PickWidgetFunction.INSTANCE, null, 0, null, 0, true, EditWidgetFunction.INSTANCE, WidgetResultParser.INSTANCE, 960, null);

    public static final Companion Companion = new Companion(null);

    /**
     * After the defaults constructor this holds either the explicit fallback or, when bit 64 is
     * set without bit 32, the same object as pickerFunction.
     */
    private final Function4<Activity, ProfileVariable, Boolean, Long, Single<String>> fallbackPickerFunction;
    /**
     * It has no getter, so outside code reaches it only through wrappedPicker.
     */
    private final Function4<Activity, ProfileVariable, Boolean, Long, Single<String>> pickerFunction;
    private final String typeId;
    /**
     * This and wrappedPicker are built once in the constructor and are null exactly when the
     * matching raw function is null.
     */
    private final Function4<Activity, ProfileVariable, Boolean, Long, Single<String>> wrappedFallbackPicker;
    private final Function4<Activity, ProfileVariable, Boolean, Long, Single<String>> wrappedPicker;
    private final int titleResId;
    private final boolean isSearchable;
    private final boolean hasValueFromUi;
    private final boolean isPickable;
    private final int requiredCount;
    /**
     * Bit 256 turns this into an empty array instead of null, which matters because
     * PermissionGuardFunction copies it by its length.
     */
    private final String[] neededPermissions;
    /**
     * Handed to SdkInfo.isSupported to decide whether the type appears in getSupported.
     */
    private final int extraFlags;
    private final boolean requiresWidgetContext;
    private final Function2<Activity, String, Unit> editHandler;
    private final Function3<Integer, Integer, Intent, String> activityResultParser;

    /**
     * Each call recomputes the supported list, so the results follow whatever SdkInfo reports at
     * that moment.
     */
    public static final class Companion {
        private Companion() {
        }

        /**
         * The marker parameter only gives this constructor a separate signature; the enum passes
         * null.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final List<ProfileVariableType> getSupported() {
            // values() returns a new array on each call, and the loop keeps declaration order.
            ProfileVariableType[] types = ProfileVariableType.values();
            List<ProfileVariableType> supported = new ArrayList<>();
            for (ProfileVariableType type : types) {
                // A type whose extraFlags SdkInfo rejects is left out here, and so findByTypeId
                // cannot return it either.
                if (SdkInfo.Companion.isSupported(type.getExtraFlags())) {
                    supported.add(type);
                }
            }
            return supported;
        }

        /**
         * Linear search over the supported list for an exact, case-sensitive id match through
         * Intrinsics.areEqual; the first match wins, so ids must stay unique, as they are in the
         * constants above. For example "tz" returns TimeZone only while SdkInfo supports its flags
         * 26.
         */
        public final ProfileVariableType findByTypeId(String typeId) {
            ProfileVariableType found;
            Iterator<ProfileVariableType> it = getSupported().iterator();
            while (true) {
                if (it.hasNext()) {
                    ProfileVariableType next = it.next();
                    if (Intrinsics.areEqual(next.getTypeId(), typeId)) {
                        found = next;
                        break;
                    }
                } else {
                    found = null;
                    break;
                }
            }
            if (found != null) {
                return found;
            }
            // An unknown id, an unsupported type's id and null all end here, so callers get
            // NoSuchElementException rather than null.
            throw new NoSuchElementException("Collection contains no element matching the predicate.");
        }
    }

    // Applies the default value of every argument whose bit is set in defaults.
    ProfileVariableType(String typeId, int titleResId, boolean isSearchable, boolean hasValueFromUi, boolean isPickable, Function4 pickerFunction, Function4 fallbackPickerFunction, int requiredCount, String[] neededPermissions, int extraFlags, boolean requiresWidgetContext, Function2 editHandler, Function3 activityResultParser, int defaults, DefaultConstructorMarker marker) {
        // Bit 64 takes the picker as the fallback, but when bit 32 also nulls the picker the
        // fallback is null too. Trace for TrueOrFalse with 8128: bits 16 and 32 are clear, so
        // false and the picker stay; bit 64 makes the fallback that same picker; bits 128 to 4096
        // give 0, an empty array, 0, false, null and null.
        this(typeId, titleResId, isSearchable, hasValueFromUi, (defaults & 16) != 0 ? false : isPickable, (defaults & 32) != 0 ? null : pickerFunction, (defaults & 64) != 0 ? ((defaults & 32) != 0 ? null : pickerFunction) : fallbackPickerFunction, (defaults & 128) != 0 ? 0 : requiredCount, (defaults & 256) != 0 ? new String[0] : neededPermissions, (defaults & 512) != 0 ? 0 : extraFlags, (defaults & 1024) != 0 ? false : requiresWidgetContext, (defaults & 2048) != 0 ? null : editHandler, (defaults & 4096) != 0 ? null : activityResultParser);
    }

    /**
     * Stores every argument as given without applying defaults, so a direct call must pass a
     * non-null neededPermissions for any type that gets a picker.
     */
    ProfileVariableType(String typeId, int titleResId, boolean isSearchable, boolean hasValueFromUi, boolean isPickable, Function4 pickerFunction, Function4 fallbackPickerFunction, int requiredCount, String[] neededPermissions, int extraFlags, boolean requiresWidgetContext, Function2 editHandler, Function3 activityResultParser) {
        this.typeId = typeId;
        this.titleResId = titleResId;
        this.isSearchable = isSearchable;
        this.hasValueFromUi = hasValueFromUi;
        this.isPickable = isPickable;
        this.pickerFunction = pickerFunction;
        this.fallbackPickerFunction = fallbackPickerFunction;
        this.requiredCount = requiredCount;
        this.neededPermissions = neededPermissions;
        this.extraFlags = extraFlags;
        this.requiresWidgetContext = requiresWidgetContext;
        this.editHandler = editHandler;
        this.activityResultParser = activityResultParser;
        Function4<Activity, ProfileVariable, Boolean, Long, Single<String>> picker = this.pickerFunction;
        // The guard keeps a reference to this constant while it is still being built; it reads
        // neededPermissions only when invoked, by which time the field is set.
        this.wrappedPicker = picker != null ? wrapPicker(picker) : null;
        Function4<Activity, ProfileVariable, Boolean, Long, Single<String>> fallbackPicker = this.fallbackPickerFunction;
        // When the fallback is the picker itself, this builds a second, separate guard around the
        // same function.
        this.wrappedFallbackPicker = fallbackPicker != null ? wrapPicker(fallbackPicker) : null;
    }

    public final String getTypeId() {
        return this.typeId;
    }

    public final int getTitleResId() {
        return this.titleResId;
    }

    public final boolean isSearchable() {
        return this.isSearchable;
    }

    public final boolean hasValueFromUi() {
        return this.hasValueFromUi;
    }

    public final boolean isPickable() {
        return this.isPickable;
    }

    public final int getRequiredCount() {
        return this.requiredCount;
    }

    /**
     * Returns the stored array itself, not a copy; PermissionGuardFunction copies it before use.
     */
    public final String[] getNeededPermissions() {
        return this.neededPermissions;
    }

    public final int getExtraFlags() {
        return this.extraFlags;
    }

    public final boolean getRequiresWidgetContext() {
        return this.requiresWidgetContext;
    }

    public final Function2<Activity, String, Unit> getEditHandler() {
        return this.editHandler;
    }

    public final Function3<Integer, Integer, Intent, String> getActivityResultParser() {
        return this.activityResultParser;
    }

    /**
     * True for every constant built with a picker; Text and Number are the only ones without one,
     * because their masks set bit 32.
     */
    public final boolean hasWrappedPicker() {
        return this.wrappedPicker != null;
    }

    /**
     * Resolves titleResId through BundleUtil with no format arguments.
     */
    public final String getTitle(Context context) {
        return BundleUtil.getString(this.titleResId, context, new Object[0]);
    }

    /**
     * Binds the picker to this constant so the guard reads this type's permissions; a null picker
     * gives null.
     */
    private final Function4<Activity, ProfileVariable, Boolean, Long, Single<String>> wrapPicker(Function4<? super Activity, ? super ProfileVariable, ? super Boolean, ? super Long, ? extends Single<String>> picker) {
        return picker != null ? new PermissionGuardFunction(picker, this) : null;
    }

    /**
     * Only the wrapped forms of both pickers are exposed, so every picker run from outside goes
     * through PermissionGuardFunction's permission request.
     */
    public final Function4<Activity, ProfileVariable, Boolean, Long, Single<String>> getWrappedPicker() {
        return this.wrappedPicker;
    }

    public final Function4<Activity, ProfileVariable, Boolean, Long, Single<String>> getWrappedFallbackPicker() {
        return this.wrappedFallbackPicker;
    }
}

/*
 * Builds the app's user prompts as RxJava Singles. Each Single shows an Android dialog on the main
 * thread when subscribed and succeeds with the user's choice. Most prompts go through onMain and
 * show, which tie the dialog to its emitter: cancelling the dialog errors with
 * CancellationException, and disposing the subscription (for example through withTimeout)
 * dismisses it. List pickers feed dialogPickItem, which shows the keys of KeyedItems and returns
 * the picked item. File, directory and image choices use either the in-app browser or the system
 * document picker, which runs through a headless ResultFragment and has primary-storage URIs
 * turned back into file paths.
 */
package com.fenvolia.taskerm.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.CalendarContract;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.widget.EditText;

import com.fenvolia.taskerm.rx.RxScheduler;
import com.fenvolia.taskerm.state.State;
import com.fenvolia.taskerm.util.KeyedItem;
import com.fenvolia.taskerm.util.StringDialogKey;
import com.fenvolia.taskerm.util.StringHolder;
import com.fenvolia.taskerm.util.TextValue;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.io.File;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

import net.ixletro.android.taskerm.R;

public class Dialogs {
    /**
     * Asks the user to make this app the assistant. True when the user chose to open the settings;
     * "don't show again" records the message, so stateIn reports it from then on.
     */
    public static Single<Boolean> createAssistantDialog(Activity activity, int messageId, int textRes, int titleRes, int buttonRes, String message) {
        // The dialog is built inside Single.create and subscribed on the main scheduler, so it is
        // made on the main thread. The dismiss listener also runs after either button, but the
        // emitter keeps only its first value, so opening settings still yields true; back yields
        // false.
        return Single.<Boolean>create(emitter -> new AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setMessage(message + "\n\n" + activity.getString(textRes))
                .setPositiveButton(buttonRes, (dialog, which) -> emitter.onSuccess(true))
                .setNeutralButton(R.string.button_label_dont_show_again, (dialog, which) -> {
                    // The message text itself is stored as the key, so the same message is
                    // recognised later whichever resource ids were passed.
                    State.stateAdd(activity, new StringHolder(message));
                    emitter.onSuccess(false);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(dialog -> emitter.onSuccess(false))
                .show()).subscribeOn(RxScheduler.mainScheduler);
    }

    /**
     * Authority of the system's external storage documents provider; openDocument builds the
     * picker's initial URI under it.
     */
    private static final String STORAGE_DOCUMENTS = "com.android.externalstorage.documents";
    /**
     * One request code serves every document pick; the parse in pickDocuments does not read it.
     */
    private static final int REQUEST_DOCUMENT = 112;

    // one of the items, listed by their keys
    public static <K extends CharSequence, V> Single<KeyedItem<K, V>> dialogPickItem(Context context, CharSequence title, Callable<List<KeyedItem<K, V>>> items) {
        // items.call() runs inside the subscription, on the main thread, so the list is built
        // afresh on each subscribe; an exception it throws errors the Single.
        return onMain(emitter -> {
            List<KeyedItem<K, V>> list = items.call();
            // which is a position in list, because keys keeps the list order.
            show(new AlertDialog.Builder(context).setTitle(title)
                    .setItems(keys(list), (dialog, which) -> emitter.onSuccess(list.get(which))), emitter);
        });
    }

    // those of the items that are ticked when OK is pressed
    public static <K extends CharSequence, V> Single<List<KeyedItem<K, V>>> dialogPickItems(Context context, CharSequence title, Callable<List<KeyedItem<K, V>>> items) {
        return onMain(emitter -> {
            List<KeyedItem<K, V>> list = items.call();
            // All boxes start unticked, and the listener keeps this array in step with the screen.
            // OK collects ticked positions in list order, so ticking items 2 then 0 gives [item 0,
            // item 2]; nothing ticked gives an empty list.
            boolean[] checked = new boolean[list.size()];
            show(new AlertDialog.Builder(context).setTitle(title)
                    .setMultiChoiceItems(keys(list), checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        List<KeyedItem<K, V>> picked = new ArrayList<>();
                        for (int i = 0; i < checked.length; i++) {
                            if (checked[i])
                                picked.add(list.get(i));
                        }
                        emitter.onSuccess(picked);
                    }), emitter);
        });
    }

    public static Single<String> dialogPickString(Context context, CharSequence title, Callable<? extends Collection<String>> texts) {
        // Each text is both key and value, so mapping to the key returns the picked text; a list
        // with repeats shows each repeat as its own row.
        return dialogPickItem(context, title, () -> {
            List<KeyedItem<String, String>> items = new ArrayList<>();
            for (String text : texts.call())
                items.add(new KeyedItem<>(text, text));
            return items;
        }).map(KeyedItem::getKey);
    }

    public static Single<String> dialogEnterText(Context context, CharSequence title, String initial) {
        return onMain(emitter -> {
            // The field starts with initial, and OK returns whatever it then holds, which may be
            // empty.
            EditText input = new EditText(context);
            input.setText(initial);
            show(new AlertDialog.Builder(context).setTitle(title).setView(input)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> emitter.onSuccess(input.getText().toString())), emitter);
        });
    }

    // today when there is nothing to preselect
    public static Single<DateValue> dialogPickDate(Activity activity, DateValue initial, String title) {
        return onMain(emitter -> {
            Calendar today = Calendar.getInstance();
            // DatePickerDialog counts months from 0 and DateValue from 1. A DateValue for March
            // (3) opens the picker at month 2, and picking month 2 emits 3.
            DatePickerDialog dialog = new DatePickerDialog(activity, (view, year, month, day) -> emitter.onSuccess(new DateValue(year, month + 1, day)),
                    initial != null ? initial.getYear() : today.get(Calendar.YEAR),
                    initial != null ? initial.getMonth() - 1 : today.get(Calendar.MONTH),
                    initial != null ? initial.getDay() : today.get(Calendar.DAY_OF_MONTH));
            dialog.setTitle(title);
            show(dialog, emitter);
        });
    }

    // now when there is nothing to preselect
    public static Single<TimeValue> dialogPickTime(Activity activity, TimeValue initial, String title) {
        return onMain(emitter -> {
            Calendar now = Calendar.getInstance();
            // The final true selects the 24 hour view, matching TimeValue.
            TimePickerDialog dialog = new TimePickerDialog(activity, (view, hour, minute) -> emitter.onSuccess(new TimeValue(hour, minute)),
                    initial != null ? initial.getHour() : now.get(Calendar.HOUR_OF_DAY),
                    initial != null ? initial.getMinute() : now.get(Calendar.MINUTE), true);
            dialog.setTitle(title);
            show(dialog, emitter);
        });
    }

    public static Single<String> dialogPickTimeZone(Activity activity) {
        // The TreeSet sorts the zone ids alphabetically before they are listed.
        return dialogPickString(activity, activity.getString(R.string.time_zone), () -> new TreeSet<>(ZoneId.getAvailableZoneIds()));
    }

    // the paired devices, by name, or by address when they have none
    public static Single<DeviceChoice<BluetoothDevice>> dialogPairedBluetoothDevices(Activity activity) {
        // A null title shows the list without a heading; the picked device is wrapped in a
        // DeviceChoice below.
        return dialogPickItem(activity, null, () -> {
            List<KeyedItem<String, BluetoothDevice>> devices = new ArrayList<>();
            BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
            for (BluetoothDevice device : manager.getAdapter().getBondedDevices())
                devices.add(new KeyedItem<>(device.getName() != null ? device.getName() : device.getAddress(), device));
            return devices;
        }).map(item -> new DeviceChoice<>(item.getValue()));
    }

    // what field gives for the results of the last Wi-Fi scan, each value once and sorted
    public static Single<String> dialogPickScanResult(Activity activity, CharSequence title, Function1<ScanResult, String> field) {
        return dialogPickString(activity, title, () -> {
            Set<String> found = new TreeSet<>();
            // Reads the results the Wi-Fi service already holds through the application context;
            // no new scan is started here.
            for (ScanResult result : ((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getScanResults()) {
                String value = field.invoke(result);
                // Values that field returns as null or empty are dropped, and the TreeSet keeps
                // one copy of a value seen from several access points.
                if (!TextUtils.isEmpty(value))
                    found.add(value);
            }
            return found;
        });
    }

    public static Single<KeyedItem<String, Long>> dialogPickCalendar(Activity activity, TextValue title) {
        // Keys are calendar display names; values are their _ID numbers.
        return dialogPickItem(activity, title.getText(), () -> queryItems(activity, CalendarContract.Calendars.CONTENT_URI, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME));
    }

    public static Single<KeyedItem<String, Long>> dialogPickCalendarEntry(Activity activity, TextValue title) {
        return dialogPickItem(activity, title.getText(), () -> queryItems(activity, CalendarContract.Events.CONTENT_URI, CalendarContract.Events.TITLE));
    }

    // the rows of uri, sorted and keyed by column, with their ids
    public static List<KeyedItem<String, Long>> queryItems(Context context, Uri uri, String column) {
        List<KeyedItem<String, Long>> items = new ArrayList<>();
        // The projection order fixes the indexes read below: 0 is _ID and 1 is column, and rows
        // come sorted by column ascending. A null cursor gives an empty list, and
        // try-with-resources skips closing a null resource.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{BaseColumns._ID, column}, null, null, column)) {
            while (cursor != null && cursor.moveToNext())
                items.add(new KeyedItem<>(cursor.getString(1), cursor.getLong(0)));
        }
        return items;
    }

    /**
     * Paths of files: the app's own browser, opened at initial, gives one; the system picker one
     * or, with multiple, several.
     */
    public static Single<String[]> dialogSelectFile(Context context, String title, boolean multiple, String initial, boolean ownDialog, boolean systemPicker, boolean showHidden, Long timeoutMs) {
        // With ownDialog, the in-app browser yields one path wrapped in a one-element array.
        // Otherwise context must be an Activity for the cast, and multiple becomes
        // EXTRA_ALLOW_MULTIPLE.
        return withTimeout(ownDialog
                ? Dialogs.<String>onMain(emitter -> browse(context, title, startDir(initial), false, showHidden, emitter)).map(path -> new String[]{path})
                : pickDocuments((Activity) context, openDocument(Intent.ACTION_OPEN_DOCUMENT, "*/*", multiple, initial)), timeoutMs);
    }

    public static Single<String> dialogSelectDirectory(Context context, boolean showHidden, String initial, boolean ownDialog, boolean systemPicker, Long timeoutMs) {
        return withTimeout(ownDialog
                ? Dialogs.<String>onMain(emitter -> browse(context, null, startDir(initial), true, showHidden, emitter))
                : pickDocuments((Activity) context, openDocument(Intent.ACTION_OPEN_DOCUMENT_TREE, null, false, initial)).map(paths -> paths[0]), timeoutMs);
    }

    public static Single<String[]> dialogSelectImage(Activity activity, boolean multiple, String initial, Long timeoutMs) {
        return withTimeout(pickDocuments(activity, openDocument(Intent.ACTION_OPEN_DOCUMENT, "image/*", multiple, initial)), timeoutMs);
    }

    /**
     * Starts intent for its result through a fragment, so the host activity needs no wiring of its
     * own. parse turns the result into the value; null counts as cancelled.
     */
    public static <T> Single<T> startForResult(Activity activity, Intent intent, int requestCode, Function3<Integer, Integer, Intent, T> parse) {
        // Runs on the main thread, where the fragment transaction and startActivityForResult are
        // made.
        return onMain(emitter -> {
            ResultFragment fragment = new ResultFragment();
            fragment.parse = parse;
            // Raw cast, because the fragment stores an emitter of Object so that it can serve any
            // T.
            fragment.emitter = (SingleEmitter) emitter;
            // commitNow attaches the fragment at once, since a fragment must be attached to its
            // activity before it can start an activity for a result.
            activity.getFragmentManager().beginTransaction().add(fragment, null).commitNow();
            fragment.startActivityForResult(intent, requestCode);
        });
    }

    @SuppressWarnings("deprecation")
    public static class ResultFragment extends Fragment {
        /**
         * Set by startForResult before the fragment is added. These are plain fields, so a
         * fragment restored by the system has both null.
         */
        private Function3<Integer, Integer, Intent, ?> parse;
        private SingleEmitter<Object> emitter;

        // a fragment made again after the activity was recreated has nobody waiting
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (emitter != null) {
                // requestCode and resultCode are passed on unchanged; pickDocuments maps anything
                // but RESULT_OK to null.
                Object value = parse.invoke(requestCode, resultCode, data);
                if (value != null)
                    emitter.onSuccess(value);
                else
                    emitter.tryOnError(new CancellationException());
            }
            // The fragment removes itself after any result. Allowing state loss keeps the removal
            // from throwing when the activity has already saved its state.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    private static <T> Single<T> onMain(SingleOnSubscribe<T> source) {
        // subscribeOn moves the whole subscribe body onto the main scheduler, including dialog
        // creation and any item loading.
        return Single.create(source).subscribeOn(RxScheduler.mainScheduler);
    }

    // a dialog still open after timeoutMs is closed, and the pick errors with TimeoutException
    private static <T> Single<T> withTimeout(Single<T> pick, Long timeoutMs) {
        // A null timeout returns pick unchanged, with no limit. On expiry the subscription is
        // disposed, and for in-app dialogs the cancellable set in show does the dismissing.
        return timeoutMs == null ? pick : pick.timeout(timeoutMs, TimeUnit.MILLISECONDS);
    }

    private static void show(Dialog dialog, SingleEmitter<?> emitter) {
        // Back, or the Cancel button added by the builder variant, cancels the dialog and so
        // errors the Single; tryOnError is a no-op once the Single has ended.
        dialog.setOnCancelListener(d -> emitter.tryOnError(new CancellationException()));
        // Disposing the subscription dismisses the dialog. A dismiss is not a cancel, so it raises
        // no second error.
        emitter.setCancellable(dialog::dismiss);
        dialog.show();
    }

    private static void show(AlertDialog.Builder builder, SingleEmitter<?> emitter) {
        // Cancel calls dialog.cancel() rather than only closing the dialog, so it passes through
        // the cancel listener and errors with CancellationException.
        show(builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel()).create(), emitter);
    }

    private static CharSequence[] keys(List<? extends KeyedItem<? extends CharSequence, ?>> items) {
        // Keys stay in list order, so the index the dialog reports is also the item's index in
        // items.
        CharSequence[] keys = new CharSequence[items.size()];
        for (int i = 0; i < keys.length; i++)
            keys[i] = items.get(i).getKey();
        return keys;
    }

    // the directory of initial, or the nearest one above it; else the external storage
    private static File startDir(String initial) {
        File dir = initial != null ? new File(initial) : null;
        // Climbs to the nearest existing directory. For /sdcard/Music/song.mp3 the file is not a
        // directory, so /sdcard/Music is used. A relative path like "foo" runs out of parents and
        // falls back to external storage.
        while (dir != null && !dir.isDirectory())
            dir = dir.getParentFile();
        return dir != null ? dir : Environment.getExternalStorageDirectory();
    }

    // one directory, ".." first, then its directories and files; picking a directory opens it
    private static void browse(Context context, String title, File dir, boolean dirsOnly, boolean showHidden, SingleEmitter<String> emitter) {
        List<File> entries = new ArrayList<>();
        // listFiles returns null for a directory it cannot read, which then shows as empty.
        File[] files = dir.listFiles();
        for (File file : files != null ? files : new File[0]) {
            // Hidden entries stay only with showHidden; with dirsOnly, plain files are left out.
            if ((showHidden || !file.isHidden()) && (file.isDirectory() || !dirsOnly))
                entries.add(file);
        }
        // Directories come before files, and each group is ordered by name ignoring case, e.g. b/,
        // C/, a.txt, B.txt.
        Collections.sort(entries, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName()));
        boolean hasParent = dir.getParentFile() != null;
        // The parent is inserted after sorting so that it stays at position 0; a root directory
        // has no parent and gets no .. row.
        if (hasParent)
            entries.add(0, dir.getParentFile());
        String[] labels = new String[entries.size()];
        for (int i = 0; i < labels.length; i++) {
            File entry = entries.get(i);
            // Position 0 is labelled .. only when it holds the parent; other directories get a
            // trailing slash.
            labels[i] = i == 0 && hasParent ? ".." : entry.isDirectory() ? entry.getName() + "/" : entry.getName();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title != null ? title : dir.getPath())
                .setItems(labels, (dialog, which) -> {
                    File entry = entries.get(which);
                    if (entry.isDirectory())
                        browse(context, title, entry, dirsOnly, showHidden, emitter);
                    else
                        emitter.onSuccess(entry.getPath());
                });
        if (dirsOnly)
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> emitter.onSuccess(dir.getPath()));
        show(builder, emitter);
    }

    // opens where initial is, when that is a path on the primary storage
    private static Intent openDocument(String action, String type, boolean multiple, String initial) {
        // EXTRA_ALLOW_MULTIPLE is put in every case, including false.
        Intent intent = new Intent(action).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        // The tree action is given a null type, so it gets neither CATEGORY_OPENABLE nor a MIME
        // type.
        if (type != null)
            intent.addCategory(Intent.CATEGORY_OPENABLE).setType(type);
        String root = Environment.getExternalStorageDirectory().getPath() + "/";
        // Only paths under the external storage root get a start location. If the root were
        // /sdcard, then /sdcard/DCIM/a.jpg becomes document id primary:DCIM/a.jpg; other paths
        // leave the start location to the picker.
        if (initial != null && initial.startsWith(root))
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentsContract.buildDocumentUri(STORAGE_DOCUMENTS, "primary:" + initial.substring(root.length())));
        return intent;
    }

    private static Single<String[]> pickDocuments(Activity activity, Intent intent) {
        // Any result other than RESULT_OK maps to null, which startForResult turns into a
        // CancellationException.
        return startForResult(activity, intent, REQUEST_DOCUMENT, (requestCode, resultCode, data) -> resultCode == Activity.RESULT_OK ? paths(data) : null);
    }

    // a document on the primary storage as its file path, any other as its URI
    private static String[] paths(Intent data) {
        ClipData clip = data.getClipData();
        // Several documents arrive in the ClipData; a single one arrives only in getData, which
        // gives a one-element array.
        String[] paths = new String[clip != null ? clip.getItemCount() : 1];
        for (int i = 0; i < paths.length; i++) {
            Uri uri = clip != null ? clip.getItemAt(i).getUri() : data.getData();
            String id = uri.getLastPathSegment();
            // substring(8) drops the eight characters of "primary:". The id primary:Download/a.pdf
            // becomes Download/a.pdf under the external storage directory.
            paths[i] = id != null && id.startsWith("primary:") ? new File(Environment.getExternalStorageDirectory(), id.substring(8)).getPath() : uri.toString();
        }
        return paths;
    }

    /**
     * Asks a question; "don't show again" records the key, and from then on the answer is no
     * without asking. Cancelling answers no.
     */
    public static Single<TaskDialogResult> confirm(Activity activity, int titleRes, int textRes, StringDialogKey key) {
        // The same holder is checked below and stored by the neutral button.
        StringHolder seen = new StringHolder(key.getKey());
        // Checked when confirm is called, not on subscribe. A recorded key returns at once,
        // without going to the main thread.
        if (State.stateIn(activity, seen))
            return Single.just(new TaskDialogResult(false));
        // Unlike show, cancelling here succeeds with false instead of erroring; disposing the
        // subscription still dismisses the dialog through the cancellable.
        return onMain(emitter -> {
            AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(titleRes).setMessage(textRes)
                    .setPositiveButton(android.R.string.ok, (d, which) -> emitter.onSuccess(new TaskDialogResult(true)))
                    .setNeutralButton(R.string.button_label_dont_show_again, (d, which) -> {
                        State.stateAdd(activity, seen);
                        emitter.onSuccess(new TaskDialogResult(false));
                    })
                    .setNegativeButton(android.R.string.cancel, (d, which) -> emitter.onSuccess(new TaskDialogResult(false)))
                    .setOnCancelListener(d -> emitter.onSuccess(new TaskDialogResult(false)))
                    .create();
            emitter.setCancellable(dialog::dismiss);
            dialog.show();
        });
    }

    // what ADB Wifi is and where it is turned on; true when the user went to the developer options
    public static Single<Boolean> showAdbWifiHelp(Activity activity) {
        return onMain(emitter -> {
            // The dismiss listener runs after the button as well, but the first value wins, so
            // going to the developer options stays true.
            AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.an_adb_wifi).setMessage(R.string.adb_wifi_help)
                    .setPositiveButton(R.string.button_label_developer_options, (d, which) -> {
                        activity.startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                        emitter.onSuccess(true);
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .setOnDismissListener(d -> emitter.onSuccess(false))
                    .create();
            emitter.setCancellable(dialog::dismiss);
            dialog.show();
        });
    }

    // a message with an OK button; closing it any other way is an error (CancellationException)
    public static Single<TaskDialogResult> showInfo(Activity activity, int textRes) {
        // No title and no Cancel button, so back is the only cancel, and it errors through show.
        return onMain(emitter -> show(new AlertDialog.Builder(activity).setMessage(textRes)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> emitter.onSuccess(new TaskDialogResult(true))).create(), emitter));
    }

    // a message under a title with an OK button; subscribe() shows it and forgets it
    public static Single<TaskDialogResult> info(Activity activity, int titleRes, int textRes) {
        // onErrorReturnItem turns the cancellation error from show into a false result, so closing
        // the dialog without OK yields false instead of an error.
        return Dialogs.<TaskDialogResult>onMain(emitter -> show(new AlertDialog.Builder(activity).setTitle(titleRes).setMessage(textRes)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> emitter.onSuccess(new TaskDialogResult(true))).create(), emitter))
                .onErrorReturnItem(new TaskDialogResult(false));
    }
}

/*
 * Tests profile variable types, mostly through the picker each type offers. pick runs a type's
 * wrapped picker for a variable with an optional current value and returns a TestObserver. The
 * test then drives the dialog, or answers the started document request, and checks the one string
 * that was emitted. The companion helpers act on the latest dialog or on the package manager.
 * Further cases cover looking up types by stored id, cancelling, the widget type's result parser
 * and edit handler, and task variables that survive a round trip through XML.
 */
package com.fenvolia.taskerm.profile

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.TimePickerDialog
import android.bluetooth.BluetoothManager
import android.content.ClipData
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.CalendarContract
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import io.reactivex.observers.TestObserver
import net.ixletro.android.taskerm.ActionBundle
import net.ixletro.android.taskerm.ActionEdit
import net.ixletro.android.taskerm.Task
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException

@RunWith(RobolectricTestRunner::class)
class ProfileVariableTypeTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets a fresh resumed activity
     * that hosts its dialogs and started requests.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    // the picker as the app calls it, wrapped in the permission guard
    private fun pick(type: ProfileVariableType, value: String? = null): TestObserver<String> {
        // The picker gets the activity, a variable named v with description d, then false and
        // null. The idle afterwards runs anything the picker posted to the main looper, so its
        // dialog or request exists before the test acts on it.
        val observer = type.wrappedPicker!!.invoke(activity, ProfileVariable("v", value, "d", type), false, null).test()
        idle()
        return observer
    }

    private fun answerDocuments(data: Intent, resultCode: Int = Activity.RESULT_OK) {
        // Replies to the most recent request started for a result, consuming it, then idles so the
        // picker handles the reply.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, resultCode, data)
        idle()
    }

    /**
     * Expected paths are built under the external storage root, because documents on the primary
     * volume are expected to map to paths there.
     */
    private fun storage(path: String) = File(Environment.getExternalStorageDirectory(), path).path

    // also for the pickers run from the task properties (MainTest)
    companion object {
        private fun idle() = shadowOf(Looper.getMainLooper()).idle()

        @JvmStatic
        fun choose(label: CharSequence) {
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            // Items are matched by their string form; a label that is not in the list gives index
            // -1.
            shadowOf(dialog).clickOnItem(shadowOf(dialog).items.map { it.toString() }.indexOf(label.toString()))
            idle()
        }

        @JvmStatic
        fun press(button: Int) {
            // Takes the latest dialog of any kind, which must be an AlertDialog (TimePickerDialog
            // is one), and clicks the given button, such as BUTTON_POSITIVE.
            ShadowDialog.getLatestDialog().let { (it as AlertDialog).getButton(button).performClick() }
            idle()
        }

        @JvmStatic
        fun addApp(context: Context, category: String, pkg: String, label: String) {
            // The entry is registered for ACTION_MAIN with the given category, so a query for
            // launcher or home apps finds it under the label.
            val info = ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = context.applicationInfo }
                nonLocalizedLabel = label
            }
            shadowOf(context.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(category), info)
        }
    }

    @Test
    fun typesAreFoundByTheirStoredIds() {
        // what the static Companion field holds; Kotlin names the nested class instead
        val types = ProfileVariableType.Companion(null)
        // supported is expected to list every enum value, in declaration order.
        assertEquals(ProfileVariableType.values().toList(), types.supported)
        assertEquals(ProfileVariableType.Date, types.findByTypeId("da"))
        // Unknown ids and null both throw NoSuchElementException; neither returns null.
        assertThrows(NoSuchElementException::class.java) { types.findByTypeId("zz") }
        assertThrows(NoSuchElementException::class.java) { types.findByTypeId(null) }
    }

    @Test
    fun timeStartsAtTheValueAndIsStoredPadded() {
        // The value 9.5 opens the dialog at 9:05, and 13:04 is stored as 13.04, so the minutes are
        // zero-padded when stored but need not be padded when read.
        val time = pick(ProfileVariableType.Time, "9.5")
        val timeDialog = ShadowDialog.getLatestDialog() as TimePickerDialog
        assertEquals(listOf(9, 5), shadowOf(timeDialog).let { listOf(it.hourOfDay, it.minute) })
        timeDialog.updateTime(13, 4)
        press(DialogInterface.BUTTON_POSITIVE)
        time.assertValue("13.04")
    }

    @Test
    fun theAppsBrowserPicksADirectory() {
        val dir = File(activity.filesDir, "pick")
        File(dir, "sub").mkdirs()
        File(dir, "a.txt").writeText("a")
        val directory = pick(ProfileVariableType.Directory, dir.path)
        // The listing starts with .. and shows only directories, marked with a trailing slash, so
        // a.txt is left out.
        assertEquals(listOf("..", "sub/"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items.map { it.toString() })
        choose("sub/")
        press(DialogInterface.BUTTON_POSITIVE)
        directory.assertValue(File(dir, "sub").path)
    }

    @Test
    fun systemPickersStorePathsOfTheDocuments() {
        val files = pick(ProfileVariableType.FilesSystemPicker)
        val documents = "content://com.android.externalstorage.documents/document/"
        answerDocuments(Intent().apply {
            clipData = ClipData.newRawUri("", Uri.parse(documents + "primary%3ADownload%2Fa.txt")).apply {
                addItem(ClipData.Item(Uri.parse("content://media/external/file/7")))
            }
        })
        files.assertValue(storage("Download/a.txt") + ",content://media/external/file/7")

        val image = pick(ProfileVariableType.Image)
        assertEquals("image/*", shadowOf(activity).peekNextStartedActivityForResult().intent.type)
        answerDocuments(Intent().setData(Uri.parse(documents + "primary%3ADCIM%2Fb.jpg")))
        image.assertValue(storage("DCIM/b.jpg"))

        val directory = pick(ProfileVariableType.DirectorySystemPicker)
        // A tree URI from a directory pick maps to its directory path under the storage root in
        // the same way.
        answerDocuments(Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic")))
        directory.assertValue(storage("Music"))
    }

    @Test
    fun bluetoothNameAndAddressOfPairedDevices() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val car = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(car).setName("Car")
        val unnamed = adapter.getRemoteDevice("66:77:88:99:AA:BB")
        // Two devices are bonded: one named Car and one without a name.
        shadowOf(adapter).setBondedDevices(setOf(car, unnamed))
        val name = pick(ProfileVariableType.BluetoothName)
        choose("Car")
        name.assertValue("Car")
        val mac = pick(ProfileVariableType.BluetoothMac)
        choose("Car")
        mac.assertValue("00:11:22:33:44:55")
        // a device without a name has no name to store
        val none = pick(ProfileVariableType.BluetoothName)
        // The unnamed device is listed under its address.
        choose("66:77:88:99:AA:BB")
        none.assertError(RuntimeException::class.java)
    }

    /**
     * A stub provider whose query returns one row with id 1 and a text: Home when the URI path
     * names calendars, Dentist otherwise. This gives the calendar picker and the entry picker one
     * item each.
     */
    class CalendarProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(projection).apply { addRow(arrayOf(1L, if (uri.path!!.contains("calendars")) "Home" else "Dentist")) }
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun calendarsAndEntriesAreStoredByName() {
        // The stub is registered under the calendar authority so that the pickers' queries reach
        // it; READ_CALENDAR is granted so that the permission guard lets the pickers run.
        Robolectric.setupContentProvider(CalendarProvider::class.java, CalendarContract.AUTHORITY)
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_CALENDAR)
        val calendar = pick(ProfileVariableType.CalendarName)
        choose("Home")
        calendar.assertValue("Home")
        val entry = pick(ProfileVariableType.CalendarEntry)
        choose("Dentist")
        entry.assertValue("Dentist")
    }

    @Test
    fun listChoicesAreStoredAsTheirValues() {
        // Each triple gives a type, the label shown in its list and the value that is stored.
        // Color shows a prefix before the hex code but stores the code alone, and Language shows
        // the locale's display name but stores the tag en-GB.
        for ((type, label, stored) in listOf(
            Triple(ProfileVariableType.TrueOrFalse, "false", "false"),
            Triple(ProfileVariableType.YesOrNo, "yes", "yes"),
            Triple(ProfileVariableType.OnOrOff, "off", "off"),
            Triple(ProfileVariableType.Color, "\u25A0 #FFFF0000", "#FFFF0000"),
            Triple(ProfileVariableType.Language, Locale.UK.displayName, "en-GB"))) {
            val picked = pick(type)
            choose(label)
            picked.assertValue(stored)
        }
    }

    @Test
    fun appsAndLaunchersAreStoredByName() {
        addApp(activity, Intent.CATEGORY_LAUNCHER, "com.maps", "Maps")
        addApp(activity, Intent.CATEGORY_LAUNCHER, "com.notes", "Notes")
        // Apps is a multiple choice, confirmed with the positive button, that stores the chosen
        // labels joined by a comma. AppLauncher stores a single choice on click, here the app
        // registered under the home category.
        addApp(activity, Intent.CATEGORY_HOME, "com.home", "Home Screen")
        val apps = pick(ProfileVariableType.Apps)
        choose("Maps")
        choose("Notes")
        press(DialogInterface.BUTTON_POSITIVE)
        apps.assertValue("Maps,Notes")
        val launcher = pick(ProfileVariableType.AppLauncher)
        choose("Home Screen")
        launcher.assertValue("Home Screen")
    }

    @Test
    fun voicesComeFromTheSpeechEngine() {
        ShadowTextToSpeech.addVoice(Voice("en-gb-x-one", Locale.UK, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        val voice = pick(ProfileVariableType.TTSVoice)
        // The voice list is expected to wait for the speech engine, so the test completes its
        // initialisation by hand and idles before choosing a voice.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        idle()
        choose("en-gb-x-one")
        voice.assertValue("en-gb-x-one")
    }

    @Test
    fun cancellingGivesNoValue() {
        val choice = pick(ProfileVariableType.TrueOrFalse)
        // Cancelling a list dialog, or a document request as below, ends the picker with
        // CancellationException and emits no value.
        press(DialogInterface.BUTTON_NEGATIVE)
        choice.assertNoValues().assertError(CancellationException::class.java)
        val file = pick(ProfileVariableType.FileSystemPicker)
        answerDocuments(Intent(), Activity.RESULT_CANCELED)
        file.assertNoValues().assertError(CancellationException::class.java)
    }

    @Test
    fun aWidgetEditedFromTheActionEditorKnowsItsTask() {
        // another request's result is not the widget's
        assertNull(ProfileVariableType.WidgetV2.activityResultParser!!.invoke(1, Activity.RESULT_OK, Intent().putExtra("value", "{}")))

        // from the action editor the widget gets the task, project, profile and scene of the action
        val names = listOf(ActionEdit.EXTRA_TASK, ActionEdit.EXTRA_PROJECT, ActionEdit.EXTRA_PROFILE, ActionEdit.EXTRA_SCENE)
        // The editor is opened with action code 547 and a distinct value in each of the four
        // extras, so the widget intent can be checked field by field.
        val opened = Intent(activity, ActionEdit::class.java).putExtra("actioncode", 547)
        names.forEach { opened.putExtra(it, "my $it") }
        val actionEdit = Robolectric.buildActivity(ActionEdit::class.java, opened).setup().get()
        ProfileVariableType.WidgetV2.editHandler!!.invoke(actionEdit, "{}")
        val fromEdit = shadowOf(actionEdit).nextStartedActivityForResult.intent
        // The four values arrive in the widget intent under the short keys task, project, profile
        // and scene, in that order.
        assertEquals(names.map { "my $it" }, listOf("task", "project", "profile", "scene").map { fromEdit.getStringExtra(it) })
    }

    @Test
    fun taskVariablesSavedWithATaskComeBackEqual() {
        val task = Task(1)
        task.taskVariables = ProfileVariables(listOf(ProfileVariable("%colour", "#FFFF0000", "Paint", ProfileVariableType.Color)))
        // The task is packed, written to XML, read back into a bundle and rebuilt, and the
        // variable's name, value, description and type must all come back unchanged.
        val saved = Task(ActionBundle(task.toPacked(0).toXml())).taskVariables!!.single()
        assertEquals(listOf("%colour", "#FFFF0000", "Paint", ProfileVariableType.Color), listOf(saved.name, saved.value, saved.description, saved.type))
    }
}

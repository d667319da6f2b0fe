/*
 * Tests app events by subscribing to the Fired events on RxRegistry, triggering one event and
 * checking its type, its input and its outputs, flattened into a map. The cases are an assistant
 * action fired from an activity, the secondary app activity opened with and without intent data,
 * and an event whose outputs follow from comma-separated variable names. That last event's edit
 * screen also saves an argument with one command number and restores it with one trigger number.
 */
package com.fenvolia.taskerm.event.app

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import android.widget.EditText
import com.fenvolia.taskerm.event.TaskerEvent
import com.fenvolia.taskerm.inputoutput.TaskerOutputs
import com.fenvolia.taskerm.rx.RxRegistry
import com.fenvolia.taskerm.util.ActivitySecondaryApp
import net.ixletro.android.taskerm.EventEdit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EventsTest {
    /**
     * The observer is attached before fire runs, and single() fails the test unless exactly one
     * Fired event was recorded.
     */
    private fun fired(fire: () -> Unit): TaskerEvent.Fired {
        val observer = RxRegistry.events.ofType(TaskerEvent.Fired::class.java).test()
        fire()
        return observer.values().single()
    }

    /**
     * Each key joins the output's prefix and name with an underscore, which gives keys such as
     * secondary_app_action. toMap keeps the last value when two keys are the same.
     */
    private fun TaskerEvent.Fired.values() = outputs.map { "${it.prefix}_${it.name}" to it.value }.toMap()

    @Test
    fun assistantActionFiresItsEvent() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val event = fired { activity.triggerAssistantAction("lights") }
        assertTrue(event.event is EventAssistantAction)
        assertEquals("lights", (event.input as InputAssistantAction).action)
        assertEquals(mapOf("assistant_action" to "lights"), event.values())
    }

    @Test
    fun openingSecondaryAppFiresItsEventWithTheIntent() {
        val intent = Intent("com.x.OPEN").addCategory("com.x.CATEGORY").putExtra("n", 5)
        val controller = Robolectric.buildActivity(ActivitySecondaryApp::class.java, intent)
        val event = fired { controller.setup() }
        assertTrue(event.event is EventSecondaryAppOpened)
        assertEquals(
            mapOf("secondary_app_action" to "com.x.OPEN", "secondary_app_category" to "com.x.CATEGORY", "secondary_app_extras" to "{\"n\":5}"),
            event.values()
        )
        // The secondary app activity is expected to finish itself once the event has fired.
        assertTrue(controller.get().isFinishing)

        val bare = fired { Robolectric.buildActivity(ActivitySecondaryApp::class.java, Intent()).setup() }
        // An intent with no action, no category and no extras yields null for all three outputs,
        // not empty strings.
        assertEquals(mapOf("secondary_app_action" to null, "secondary_app_category" to null, "secondary_app_extras" to null), bare.values())
    }

    @Test
    fun variablesOutputEventListsOutputsAndHandlesEditScreen() {
        val edit = Robolectric.buildActivity(EventEdit::class.java).setup().get()
        val event = VariablesOutputEvent(edit, EventWithVariables())
        val outputs = TaskerOutputs()
        event.addOutputs(RuntimeEnvironment.getApplication(), InputWithVariables("a, b,c", true), outputs)
        // Two fixed outputs come first, then one output per name; the spaces around the commas in
        // "a, b,c" are dropped.
        assertEquals(listOf("parameters", "prefix", "a", "b", "c"), outputs.map { it.name })
        // With true as the second input, parameters and the last named variable are arrays; with
        // null, as below, the last variable stays single.
        assertEquals(listOf(true, false, false, false, true), outputs.map { it.isArray })
        // outputs[3] is b, the second name, and names start at index 2, so the parameter number is
        // index minus one, here 3 - 1 = 2.
        assertEquals("b will be set to parameter number 2", outputs[3].description)
        assertEquals("Command Parameters", outputs[0].label)

        val single = TaskerOutputs()
        event.addOutputs(RuntimeEnvironment.getApplication(), InputWithVariables("a,b", null), single)
        assertFalse(single.last().isArray)

        // Command 3 saves argument 0; trigger 2 shows the saved value again
        event.editScreen().refreshArgs(intArrayOf(0))
        // The first child of the first view group in the content frame is expected to be the field
        // for argument 0, which refreshArgs put on screen.
        val field = (edit.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as EditText
        field.setText("%par")
        assertTrue(event.handleCommand(3, true))
        // Command 4 is not handled, so handleCommand reports false.
        assertFalse(event.handleCommand(4, true))
        // Changing the text after the save shows that the trigger handler writes back the stored
        // value instead of keeping what the field holds.
        field.setText("changed")
        event.getTriggerHandlers().getValue(2)("")
        assertEquals("%par", field.text.toString())
    }
}

package com.fenvolia.taskerm.event

import android.content.Context
import com.fenvolia.taskerm.inputoutput.input.EventInputs
import com.fenvolia.taskerm.inputoutput.outputs.OutputBuilder
import com.fenvolia.taskerm.inputoutput.outputs.OutputItem
import com.fenvolia.taskerm.rx.RxRegistry

// an event the app fires; the profiles listening for it get its outputs as variables
abstract class TaskerEvent<TInput, TOutput : Any> {

    /**
     * Fires the event: its subscribers on the app's event bus get the input to match against and
     * the output's values.
     */
    fun handle(context: Context, source: Any?, input: TInput, output: TOutput, inputs: EventInputs? = null) {
        val outputs = OutputBuilder().apply { add(context, output) }.items
        RxRegistry.post(Fired(this, source, input, outputs, inputs))
    }

    class Fired(
        val event: TaskerEvent<*, *>,
        val source: Any?,
        val input: Any?,
        val outputs: List<OutputItem>,
        val inputs: EventInputs?
    )
}

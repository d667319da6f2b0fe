package com.fenvolia.oldtaskercompat.actions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import net.ixletro.android.taskerm.R

/**
 * Edits a Widget v2 value, the widget's layout as text. OK hands the edited value back to the
 * caller under EXTRA_VALUE; back leaves it as it was.
 */
class GenericActionActivityEditWidgetV2 : Activity() {
    private lateinit var editor: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra(EXTRA_TITLE) ?: getString(R.string.an_widget_v2)
        // the task, project, profile and scene whose variables the widget may show
        val owners = TextView(this)
        owners.text = listOf(EXTRA_TASK, EXTRA_PROJECT, EXTRA_PROFILE, EXTRA_SCENE).mapNotNull { intent.getStringExtra(it) }.joinToString(" / ")
        editor = EditText(this)
        editor.setText(intent.getStringExtra(EXTRA_VALUE))
        val ok = Button(this)
        ok.setText(android.R.string.ok)
        ok.setOnClickListener {
            setResult(RESULT_OK, Intent().putExtra(EXTRA_VALUE, editor.text.toString()))
            finish()
        }
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(owners)
        layout.addView(editor)
        layout.addView(ok)
        setContentView(layout)
    }

    companion object {
        const val REQUEST_CODE = 113
        const val EXTRA_VALUE = "value"
        const val EXTRA_TASK = "task"
        const val EXTRA_PROJECT = "project"
        const val EXTRA_TITLE = "title"
        const val EXTRA_PROFILE = "profile"
        const val EXTRA_SCENE = "scene"

        // the names of the task, project, profile and scene the widget belongs to; null for none
        fun getIntent(context: Context, value: String?, task: String?, project: String?, title: String?, profile: String?, scene: String?): Intent =
            Intent(context, GenericActionActivityEditWidgetV2::class.java).putExtra(EXTRA_VALUE, value).putExtra(EXTRA_TASK, task)
                .putExtra(EXTRA_PROJECT, project).putExtra(EXTRA_TITLE, title).putExtra(EXTRA_PROFILE, profile).putExtra(EXTRA_SCENE, scene)

        // the result comes to the activity's onActivityResult under REQUEST_CODE, for WidgetResultParser
        fun start(context: Context, value: String?, task: String?, project: String?, title: String?, profile: String?, scene: String?) =
            (context as Activity).startActivityForResult(getIntent(context, value, task, project, title, profile, scene), REQUEST_CODE)
    }
}

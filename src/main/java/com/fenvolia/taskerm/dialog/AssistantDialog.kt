/*
 * Opens the system's voice input settings when the dialog's answer is to open them; otherwise
 * nothing happens.
 */
package com.fenvolia.taskerm.dialog

import android.app.Activity
import android.content.Intent
import android.provider.Settings

// openSettings: the answer of Dialogs.createAssistantDialog
fun Activity.assistantDialogAction(openSettings: Boolean) {
    if (openSettings) startActivity(Intent(Settings.ACTION_VOICE_INPUT_SETTINGS))
}

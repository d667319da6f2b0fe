package com.fenvolia.taskerm.util

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import org.json.JSONArray
import java.text.Normalizer

// a string used as a key, e.g. for a message the user has seen
class StringHolder(val value: String)

fun String.toStringHolder() = StringHolder(this)

fun Int.getResString(context: Context): String = context.getString(this)

// the device's assistant as Android's settings name it, null when there is none
fun Context.getDefaultAssistComponent(): ComponentName? =
    Settings.Secure.getString(contentResolver, "assistant")?.let { ComponentName.unflattenFromString(it) }

/**
 * The app holds WRITE_SECURE_SETTINGS (granted through ADB), so it can do what would otherwise
 * need the user to change a setting or grant a permission.
 */
fun Context.isNoPermMode() =
    checkCallingOrSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED

// compatibility forms (e.g. no-break spaces) become their plain forms
fun String.normalize(): String = Normalizer.normalize(this, Normalizer.Form.NFKC)

fun String.asHtmlString(): String = TextUtils.htmlEncode(this)

fun Map<String, Any?>.toJson(): String = BundleUtil.toJson(this)

fun List<*>.toJson() = JSONArray(this).toString()

fun Bundle.toMap(): HashMap<String, Any?> = BundleUtil.destructureCurrentBundle(this)

fun Intent.toMap(): HashMap<String, Any?> = extras?.toMap() ?: hashMapOf()

inline fun <T> tryOrNull(block: () -> T): T? = try {
    block()
} catch (e: Exception) {
    null
}

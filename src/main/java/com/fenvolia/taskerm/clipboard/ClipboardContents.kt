/*
 * Captures a snapshot of the clipboard: text, the last item's uri and html, mime types,
 * description extras and a resolved image uri. Instances come from plain text, a bare uri, or the
 * live clipboard. fromClipboard reads the clip once. It keeps the uri as the resolved uri when the
 * single mime type is an image or the uri decodes to a bitmap. Otherwise it takes the first img
 * src found in the html. Equality and hashing use only text and uri, so snapshots that differ just
 * in html, mime types or extras compare equal.
 */
package com.fenvolia.taskerm.clipboard

import android.annotation.TargetApi
import android.content.Context
import android.net.Uri
import com.fenvolia.taskerm.image.BitmapDecoder
import com.fenvolia.taskerm.util.BundleUtil
import com.fenvolia.taskerm.util.Clipboard
import com.fenvolia.taskerm.util.DeviceFeatures
import net.ixletro.android.taskerm.ClipboardHelper

class ClipboardContents private constructor(val text: String?, val uri:Uri? = null, val html:String? = null, val mimeTypes:List<String>? = null, val resolvedUri:Uri? = null, val extras:HashMap<String, Any?>? = null) {
    /**
     * Html, mime types and extras do not count here; a clip holding only html is still empty.
     */
    val isEmpty get() = text.isNullOrEmpty() && uri?.toString().isNullOrEmpty()
    companion object {
        fun empty() = ClipboardContents(null, null, null, null, null, null)
        fun fromText(text: String) = ClipboardContents(text, null, null, listOf("text/plain"), null, null)
        fun fromUri(uri: Uri, mimeTypes: List<String>?) = ClipboardContents(null, uri, null, mimeTypes, null, null)
        @TargetApi(24)
        fun  fromClipboard(context: Context): ClipboardContents {
            val clipboardData = Clipboard.getClipboardData(context)
            val items = clipboardData.items()?.toList()
            val mimeTypes = clipboardData.mimeTypes()?.toList()
            // Description extras are read only when the device feature check passes; otherwise
            // extras stay null.
            val extras = if (DeviceFeatures.hasClipDescriptionExtras()) {
                val clipDescription = clipboardData.description()
                clipDescription?.extras?.let {
                    BundleUtil.toHashMap(it)
                }
            } else null

            // Only the last clip item's html and uri are kept, even when the clip holds several
            // items.
            val html = items?.map { it.htmlText }?.last()
            val uri = items?.map { it.uri }?.last()
            // An image mime type or a uri that decodes to a bitmap keeps the uri; otherwise look for an image in the html
            val uriResolved = if (mimeTypes != null && mimeTypes.size == 1 && mimeTypes.first().contains("image")
                    || uri?.let { BundleUtil.tryOrNull { BitmapDecoder.decode(context.contentResolver.openInputStream(it)) } } != null) {
                uri
            } else {
                html?.let {
                    if(it.isEmpty()) null
                    else {
                        val imageUrl = "<img[^>]+src=\"([^\"]+)".toRegex().find(it)?.groupValues?.getOrNull(1)
                        imageUrl?.let { Uri.parse(it) }
                    }
                }
            }
            // Text comes from ClipboardHelper rather than from the items read above.
            return ClipboardContents(ClipboardHelper.getText(context), uri, html, mimeTypes, uriResolved, extras)
        }
    }

    /**
     * Only text and uri take part, matching hashCode below.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ClipboardContents

        if (text != other.text) return false
        if (uri != other.uri) return false

        return true
    }

    override fun hashCode(): Int {
        var result = text?.hashCode() ?: 0
        result = 31 * result + (uri?.hashCode() ?: 0)
        return result
    }
}

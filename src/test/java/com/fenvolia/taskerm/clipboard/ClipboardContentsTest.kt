/*
 * Builds clipboard snapshots from text, from a URI or from the device clipboard, and checks what
 * each exposes. Two snapshots of the same text must be equal, and a URI snapshot must differ from
 * them. An HTML clip put through ClipboardManager must keep its plain text and its markup, and
 * must take the image source as its resolved URI.
 */
package com.fenvolia.taskerm.clipboard

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClipboardContentsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun snapshotsFromTextAndUri() {
        assertTrue(ClipboardContents.empty().isEmpty)
        val text = ClipboardContents.fromText("hi")
        assertEquals(listOf("text/plain"), text.mimeTypes)
        // Two separate snapshots of the same text are expected to compare equal, so equality
        // compares content rather than the instances.
        assertEquals(text, ClipboardContents.fromText("hi"))
        val uri = ClipboardContents.fromUri(Uri.parse("content://x/1"), listOf("image/png"))
        assertFalse(uri.isEmpty)
        assertNotEquals(text, uri)
    }

    @Test
    fun readsDeviceClipboardWithImageFromHtml() {
        val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        manager.setPrimaryClip(ClipData.newHtmlText("label", "plain", "<p><img alt=\"x\" src=\"http://h/a.png\"></p>"))
        val contents = ClipboardContents.fromClipboard(context)
        assertEquals("plain", contents.text)
        assertEquals("<p><img alt=\"x\" src=\"http://h/a.png\"></p>", contents.html)
        // The resolved URI comes from the img src inside the HTML, because the plain text carries
        // no link.
        assertEquals(Uri.parse("http://h/a.png"), contents.resolvedUri)
        assertEquals(listOf("text/html"), contents.mimeTypes)
    }
}

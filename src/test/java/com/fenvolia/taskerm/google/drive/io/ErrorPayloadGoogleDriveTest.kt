/*
 * Checks both constructors of the error payload. A server error object is kept as the very same
 * instance. A plain message is wrapped into an error with code 0 and a single entry in the local
 * domain that carries the same message.
 */
package com.fenvolia.taskerm.google.drive.io

import com.fenvolia.taskerm.retrofit.ErrorTaskerServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class ErrorPayloadGoogleDriveTest {
    @Test
    fun wrapsServerErrorAndPlainMessage() {
        val server = ErrorTaskerServer.Error(arrayOf(ErrorTaskerServer.ErrorFromList("global", "notFound", "File not found", "parameter", "fileId")), 404, "File not found")
        assertSame(server, ErrorPayloadGoogleDrive(server).error)

        val local = ErrorPayloadGoogleDrive("no network").errorTasker
        assertEquals(0, local.code)
        assertEquals("no network", local.message)
        assertEquals("local", local.errors.single().domain)
        assertEquals("no network", local.errors.single().message)
    }
}

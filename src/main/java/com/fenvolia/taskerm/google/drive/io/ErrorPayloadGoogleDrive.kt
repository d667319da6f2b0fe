/*
 * Adapts an ErrorTaskerServer.Error into a Toastable ErrorTaskerServer subtype that carries no
 * throwable.
 */
package com.fenvolia.taskerm.google.drive.io

import com.fenvolia.taskerm.retrofit.ErrorTaskerServer
import com.fenvolia.taskerm.util.Toastable

data class ErrorPayloadGoogleDrive(val errorTasker: ErrorTaskerServer.Error) :
    ErrorTaskerServer(errorTasker), Toastable {
    /**
     * Wraps a plain message as one ErrorFromList tagged "local", and also passes the same message
     * and 0 to Error.
     */
    constructor(error: String) : this(
        ErrorTaskerServer.Error(
            arrayOf(ErrorTaskerServer.ErrorFromList("local", "local error", error, null, null)),
            0,
            error
        )
    )

    override val throwable: Void? = null
}

package com.fenvolia.taskerm.retrofit

// an error answered by a server, in the Google JSON error shape
open class ErrorTaskerServer(val error: Error) {
    open val throwable: Any? = null

    class Error(val errors: Array<ErrorFromList>, val code: Int, val message: String)

    class ErrorFromList(val domain: String, val reason: String, val message: String, val locationType: String?, val location: String?)
}

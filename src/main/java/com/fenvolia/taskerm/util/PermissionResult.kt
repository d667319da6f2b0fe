package com.fenvolia.taskerm.util

/** The outcome of a permission request, or of any job that can fail; error says why it failed. */
open class PermissionResult(val isSuccess: Boolean, val error: String? = null)

class PermissionGranted : PermissionResult(true)

class PermissionDenied(message: String) : PermissionResult(false, message)

/** A success that carries a value back to the caller. */
class PermissionResultPayload(val data: Any?) : PermissionResult(true)

package com.fenvolia.taskerm.util

import android.Manifest
import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import c.a.l_2
import com.fenvolia.taskerm.rx.RxScheduler
import io.reactivex.Single
import io.reactivex.SingleEmitter
import net.ixletro.android.taskerm.R

/**
 * A set of Android permissions, checked through the Context and asked of the user with the
 * given request code. Drawing over other apps is granted in the system settings instead.
 */
class Permissions(private val context: Context, private val requestCode: Int, val permissions: Array<String>) {

    private val isOverlay get() = Manifest.permission.SYSTEM_ALERT_WINDOW in permissions

    val isGranted: Boolean
        get() = permissions.all {
            if (it == Manifest.permission.SYSTEM_ALERT_WINDOW) Settings.canDrawOverlays(context)
            else context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }

    private fun result(): PermissionResult =
        if (isGranted) PermissionGranted()
        else PermissionDenied(context.getString(R.string.err_permission_denied, permissions.joinToString()))

    private fun overlaySettings() =
        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.packageName))

    /**
     * Emits once the user has answered. Without an Activity nobody can be asked: the overlay
     * settings are opened and the present state is emitted.
     */
    @JvmOverloads
    fun request(activity: Activity? = context as? Activity): l_2<PermissionResult> = l_2(Single.create { emitter ->
        when {
            isGranted -> emitter.onSuccess(PermissionGranted())
            activity == null -> {
                if (isOverlay) context.startActivity(overlaySettings().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                emitter.onSuccess(result())
            }
            else -> {
                val fragment = RequestFragment()
                fragment.permissions = this
                fragment.emitter = emitter
                @Suppress("DEPRECATION")
                activity.fragmentManager.beginTransaction().add(fragment, null).commitNow()
                fragment.ask()
            }
        }
    }.subscribeOn(RxScheduler.mainScheduler))

    /** Takes the answer for the host Activity, which therefore needs no wiring of its own. */
    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
    class RequestFragment : Fragment() {
        internal var permissions: Permissions? = null
        internal var emitter: SingleEmitter<PermissionResult>? = null

        internal fun ask() {
            val asked = permissions ?: return
            if (asked.isOverlay) startActivityForResult(asked.overlaySettings(), asked.requestCode)
            else requestPermissions(asked.permissions, asked.requestCode)
        }

        override fun onRequestPermissionsResult(requestCode: Int, names: Array<String>, grantResults: IntArray) = answer()

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = answer()

        // A fragment made again after the Activity was recreated has nobody waiting
        private fun answer() {
            permissions?.let { emitter?.onSuccess(it.result()) }
            fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
        }
    }

    companion object {
        val calendarPermissions = arrayOf(Manifest.permission.READ_CALENDAR)
        val cameraPermissions = arrayOf(Manifest.permission.CAMERA)
        // the permission that su apps grant root by
        val rootPermissions = arrayOf("android.permission.ACCESS_SUPERUSER")
        val loadLastAppPermissions = arrayOf(Manifest.permission.PACKAGE_USAGE_STATS)
        // the network name needs location too
        @JvmStatic
        val wifiPermissions = arrayOf(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_FINE_LOCATION)

        // What an action or a state always needs, beside what its arguments ask for
        private val actionPermissions = mapOf(22 to loadLastAppPermissions, 367 to cameraPermissions, 368 to calendarPermissions)
        private val statePermissions = mapOf(40 to arrayOf(Manifest.permission.READ_PHONE_STATE), 160 to wifiPermissions)

        @JvmStatic
        fun getPhoneState(context: Context) = Permissions(context, 111, arrayOf(Manifest.permission.READ_PHONE_STATE))

        @JvmStatic
        fun forOverlay(context: Context) = Permissions(context, 111, arrayOf(Manifest.permission.SYSTEM_ALERT_WINDOW))

        @JvmStatic
        fun forAction(context: Context, code: Int, requestCode: Int, background: Boolean) =
            forCode(context, actionPermissions[code], requestCode, background)

        @JvmStatic
        fun forState(context: Context, code: Int, requestCode: Int, background: Boolean) =
            forCode(context, statePermissions[code], requestCode, background)

        // Location used in the background needs the background permission as well
        private fun forCode(context: Context, names: Array<String>?, requestCode: Int, background: Boolean): Permissions {
            val all = names.orEmpty().toMutableList()
            if (background && Manifest.permission.ACCESS_FINE_LOCATION in all) all += Manifest.permission.ACCESS_BACKGROUND_LOCATION
            return Permissions(context, requestCode, all.toTypedArray())
        }
    }
}

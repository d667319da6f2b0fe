/*
 * Wraps a picker so that the permissions listed by its ProfileVariableType are requested before
 * the picker runs. ProfileVariableType builds one guard for each non-null picker and fallback,
 * passing itself as type, and exposes only these wrapped forms.
 */
package com.fenvolia.taskerm.profile;

import android.app.Activity;

import io.reactivex.Single;
import io.reactivex.functions.Function;

import com.fenvolia.taskerm.util.PermissionResult;
import com.fenvolia.taskerm.util.Permissions;

import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

import java.util.Arrays;

// Requests the permissions the type needs before running its picker.
final class PermissionGuardFunction extends Lambda<Single<String>> implements Function4<Activity, ProfileVariable, Boolean, Long, Single<String>> {
    final Function4<Activity, ProfileVariable, Boolean, Long, Single<String>> picker;
    final ProfileVariableType type;

    PermissionGuardFunction(Function4<? super Activity, ? super ProfileVariable, ? super Boolean, ? super Long, ? extends Single<String>> picker, ProfileVariableType type) {
        super(4);
        // Casting through the raw Function4 drops the wildcard bounds, so invoke can pass its
        // arguments straight through.
        this.picker = (Function4<Activity, ProfileVariable, Boolean, Long, Single<String>>) (Function4) picker;
        this.type = type;
    }

    @Override
    public Single<String> invoke(Activity activity, ProfileVariable profileVariable, Boolean flag, Long timeoutMs) {
        // Unboxing throws NullPointerException when flag is null.
        return invoke(activity, profileVariable, flag.booleanValue(), timeoutMs);
    }

    public final Single<String> invoke(final Activity activity, final ProfileVariable profileVariable, final boolean flag, final Long timeoutMs) {
        // The copy gives Permissions its own array; types built with bit 256 pass an empty one.
        Permissions permissions = new Permissions(activity, 111, Arrays.copyOf(this.type.getNeededPermissions(), this.type.getNeededPermissions().length));
        return permissions.request(activity).flatMap(new Function<PermissionResult, Single<String>>() {
            @Override
            public Single<String> apply(PermissionResult permissionResult) {
                // The PermissionResult is not inspected: the picker runs once the request emits,
                // and a request error skips it and flows on to the subscriber.
                return PermissionGuardFunction.this.picker.invoke(activity, profileVariable, Boolean.valueOf(flag), timeoutMs);
            }
        });
    }
}

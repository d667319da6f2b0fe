package com.fenvolia.taskerm.profile;

import android.app.Activity;
import android.security.KeyChain;

import io.reactivex.Single;

import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

import java.util.concurrent.CancellationException;

final class PickUserCertificateFunction extends Lambda<Single<String>> implements Function4<Activity, ProfileVariable, Boolean, Long, Single<String>> {
    public static final PickUserCertificateFunction INSTANCE = new PickUserCertificateFunction();

    PickUserCertificateFunction() {
        super(4);
    }

    @Override
    public Single<String> invoke(Activity activity, ProfileVariable profileVariable, Boolean flag, Long timeoutMs) {
        // The system's chooser of installed certificates, with the current alias preselected; it
        // answers on a thread of its own, with null when nothing was chosen.
        return Single.create(emitter -> KeyChain.choosePrivateKeyAlias(activity, alias -> {
            if (alias != null)
                emitter.onSuccess(alias);
            else
                emitter.onError(new CancellationException());
        }, null, null, null, -1, profileVariable.getValue()));
    }
}

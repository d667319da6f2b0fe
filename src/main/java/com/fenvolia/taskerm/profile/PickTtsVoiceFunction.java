/*
 * Binds the device's default text-to-speech engine and collects the names of its voices, then lets
 * the user pick one in a string dialog and returns that name.
 */
package com.fenvolia.taskerm.profile;

import android.app.Activity;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import io.reactivex.Single;

import com.fenvolia.taskerm.dialog.Dialogs;
import com.fenvolia.taskerm.rx.RxScheduler;

import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

final class PickTtsVoiceFunction extends Lambda<Single<String>> implements Function4<Activity, ProfileVariable, Boolean, Long, Single<String>> {
    public static final PickTtsVoiceFunction INSTANCE = new PickTtsVoiceFunction();

    PickTtsVoiceFunction() {
        super(4);
    }

    @Override
    public Single<String> invoke(Activity activity, ProfileVariable profileVariable, Boolean flag, Long timeoutMs) {
        // The default engine's voices are known once it is bound; it is let go before the list shows.
        return Single.<Collection<String>>create(emitter -> {
            // A one-slot array lets the init listener reach the engine it is being handed to,
            // because a lambda cannot read a local that is still being assigned.
            TextToSpeech[] engine = new TextToSpeech[1];
            // The subscribeOn below runs this creation on RxScheduler.mainScheduler, so the engine
            // is built there.
            engine[0] = new TextToSpeech(activity, status -> {
                if (status != TextToSpeech.SUCCESS) {
                    emitter.onError(new IllegalStateException("no text to speech engine"));
                    return;
                }
                // TreeSet sorts the names and keeps each only once, so two voices with one name
                // show as a single row.
                Set<String> names = new TreeSet<>();
                for (Voice voice : engine[0].getVoices())
                    names.add(voice.getName());
                engine[0].shutdown();
                emitter.onSuccess(names);
            });
        }).subscribeOn(RxScheduler.mainScheduler).flatMap(names -> Dialogs.dialogPickString(activity, ProfileVariableHelper.getTitle(profileVariable), () -> names));
    }
}

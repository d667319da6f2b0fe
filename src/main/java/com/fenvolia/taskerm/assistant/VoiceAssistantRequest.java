package com.fenvolia.taskerm.assistant;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Something for the assistant session to do: start the intent as a voice activity, which Android
 * allows only the current assistant to do (e.g. Settings.ACTION_VOICE_CONTROL_AIRPLANE_MODE).
 */
public class VoiceAssistantRequest implements Parcelable {
    private final Intent intent;

    public VoiceAssistantRequest(Intent intent) {
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }

    public String getAction() {
        return intent == null ? null : intent.getAction();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(intent, flags);
    }

    public static final Creator<VoiceAssistantRequest> CREATOR = new Creator<VoiceAssistantRequest>() {
        @Override
        public VoiceAssistantRequest createFromParcel(Parcel source) {
            return new VoiceAssistantRequest(source.readParcelable(Intent.class.getClassLoader()));
        }

        @Override
        public VoiceAssistantRequest[] newArray(int size) {
            return new VoiceAssistantRequest[size];
        }
    };
}

package com.fenvolia.taskerm.assistant;

import android.os.Parcel;

// asks for the assist data of the screen the user is on, answered as a TaskerRequest
public class VoiceAssistantRequestAssistInfo extends VoiceAssistantRequest {
    public VoiceAssistantRequestAssistInfo() {
        super(null);
    }

    public static final Creator<VoiceAssistantRequestAssistInfo> CREATOR = new Creator<VoiceAssistantRequestAssistInfo>() {
        @Override
        public VoiceAssistantRequestAssistInfo createFromParcel(Parcel source) {
            source.readParcelable(null);
            return new VoiceAssistantRequestAssistInfo();
        }

        @Override
        public VoiceAssistantRequestAssistInfo[] newArray(int size) {
            return new VoiceAssistantRequestAssistInfo[size];
        }
    };
}

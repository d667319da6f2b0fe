package com.fenvolia.taskerm.util;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;

public class Clipboard {
    // what the device clipboard holds now
    public static ClipboardData getClipboardData(Context context) {
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        return new ClipboardData(manager == null ? null : manager.getPrimaryClip());
    }

    public static class ClipboardData {
        private final ClipData clip;

        ClipboardData(ClipData clip) {
            this.clip = clip;
        }

        public ClipData.Item[] items() {
            if (clip == null) {
                return null;
            }
            ClipData.Item[] items = new ClipData.Item[clip.getItemCount()];
            for (int i = 0; i < items.length; i++) {
                items[i] = clip.getItemAt(i);
            }
            return items;
        }

        public String[] mimeTypes() {
            ClipDescription description = description();
            if (description == null) {
                return null;
            }
            String[] types = new String[description.getMimeTypeCount()];
            for (int i = 0; i < types.length; i++) {
                types[i] = description.getMimeType(i);
            }
            return types;
        }

        public ClipDescription description() {
            return clip == null ? null : clip.getDescription();
        }
    }
}

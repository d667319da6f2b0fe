package net.ixletro.android.taskerm;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A plain android Bundle of ints, strings, booleans and bundles, such as a plugin's settings. Its
 * keys are the ids a flow-control action defines.
 */
public class BundleArg extends ActionArg implements StateArg {
    private Bundle value = new Bundle();

    public BundleArg() {
    }

    public BundleArg(ActionBundle b) {
        if (b != null && b.getBundle("val") != null)
            value = b.getBundle("val").toBundle();
    }

    public Bundle getValue() {
        return value;
    }

    public void setBundle(Bundle value) {
        this.value = value;
    }

    /**
     * A flow-control action lists the ids it defines; other actions list key=value pairs.
     */
    public String getDescription(boolean isFlowControl) {
        List<String> keys = new ArrayList<>(value.keySet());
        Collections.sort(keys);
        if (!isFlowControl)
            for (int i = 0; i < keys.size(); i++)
                keys.set(i, keys.get(i) + "=" + value.get(keys.get(i)));
        return String.join(", ", keys);
    }

    @Override
    public ActionBundle toBundle(int flags) {
        ActionBundle b = new ActionBundle("Bundle", 1);
        b.putBundle("val", new ActionBundle(value));
        return b;
    }
}

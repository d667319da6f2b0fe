/*
 * Checks for root by running "id" through the Shell helper with a 5000 timeout and reporting
 * whether it succeeded as uid 0.
 */
package net.ixletro.android.taskerm;

import android.content.Context;

import com.fenvolia.taskerm.util.Shell;

import io.reactivex.Single;

public class Init {
    private static final String TAG = "Init";

    /**
     * Whether su gives a root shell; logFailure logs why it doesn't.
     */
    public static Single<Boolean> canRoot(Context context, boolean logFailure) {
        return Shell.Companion.run("id", 5000).map(result -> {
            // A shell that runs as another user, e.g. output "uid=2000(shell)", counts as no root.
            boolean root = result.isSuccess() && result.getOutput().contains("uid=0");
            if (!root && logFailure)
                Log.warning(TAG, "no root: " + result);
            return root;
        });
    }
}

package net.ixletro.android.taskerm;

public class LicenceValidator {
    /** checkType 0 = licence, 2 = release key; result 299 = licensed, 499 = otherwise. */
    public interface Listener {
        void onCheckResult(int checkType, int result, int errorType);
    }
}

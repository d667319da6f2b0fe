package net.ixletro.android.taskerm;

// fixed choice lists of argument editors
public class ListOptions {
    public static class Versions {
        // Android versions by API level
        public static class Choice {
            public static final int[] codes = {26, 27, 28, 29, 30, 31, 32, 33, 34, 35};
            public static final String[] names = {"8.0", "8.1", "9", "10", "11", "12", "12L", "13", "14", "15"};
        }
    }
}

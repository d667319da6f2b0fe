package net.ixletro.android.taskerm;

/**
 * The test actions 342 to 348, which replaced the one old test action 115. Arg 0 of each is the
 * test type, an index into that code's list; arg 1 is the data some types test.
 */
public class TestActions {
    // per code, from 342: the old type number of each new type, and which types use arg 1
    private static final int[][] OLD_TYPES = {{0, 1, 2}, {3, 4}, {5, 6, 7}, {8, 9}, {10, 11}, {12, 13}, {14, 15}};
    private static final boolean[][] USES_DATA = {{true, true, true}, {false, false}, {false, true, true},
            {false, false}, {true, true}, {true, true}, {true, true}};

    private static int indexOfOldType(int code, int oldType) {
        int[] types = OLD_TYPES[code - 342];
        for (int i = 0; i < types.length; i++)
            if (types[i] == oldType)
                return i;
        return -1;
    }

    public static boolean hasTypeArg(int code) {
        return code >= 342 && code <= 348;
    }

    /**
     * Whether test type shows arg 1; false for a type outside the code's list.
     */
    public static boolean isArgUsed(int code, int type) {
        boolean[] uses = USES_DATA[code - 342];
        return type >= 0 && type < uses.length && uses[type];
    }

    public static class Code341 {
        public enum Item {MasterSync, WifiHidden, WifiMac, WifiSSID, WifiIP}
    }

    public static class Code342 {
        public static int indexOfOldType(int oldType) {
            return TestActions.indexOfOldType(342, oldType);
        }
    }

    public static class Code343 {
        public static int indexOfOldType(int oldType) {
            return TestActions.indexOfOldType(343, oldType);
        }
    }

    /**
     * Types 1 and 2 read the calendar.
     */
    public static class Code344 {
        public static int indexOfOldType(int oldType) {
            return TestActions.indexOfOldType(344, oldType);
        }

        public static int rangeStart() {
            return 1;
        }

        public static int rangeEnd() {
            return 2;
        }
    }

    public static class Code345 {
        public static int indexOfOldType(int oldType) {
            return TestActions.indexOfOldType(345, oldType);
        }
    }

    public static class Code346 {
        public static int indexOfOldType(int oldType) {
            return TestActions.indexOfOldType(346, oldType);
        }
    }

    public static class Code347 {
        public static int indexOfOldType(int oldType) {
            return TestActions.indexOfOldType(347, oldType);
        }
    }

    public static class Code348 {
        public static int indexOfOldType(int oldType) {
            return TestActions.indexOfOldType(348, oldType);
        }
    }
}

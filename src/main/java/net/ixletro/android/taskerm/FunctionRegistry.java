package net.ixletro.android.taskerm;

/**
 * What the JavaScript action's editor offers to insert: the functions scripts may call (see
 * JsFunctions) and libraries a script can load by URL. Indexes follow the label arrays.
 */
public class FunctionRegistry {
    private static final String[] FUNCTIONS = {"getVar", "setVar", JsFunctions.GET_LOCATION};
    // a template ends with ";", and the editor puts the cursor in its first quotes
    private static final String[] TEMPLATES = {"getVar('');", "setVar('', '');", JsFunctions.GET_LOCATION + "();"};
    private static final int[] ARG_COUNTS = {1, 2, 0};

    private static final String[] LIBRARIES = {"jQuery"};
    private static final String[] LIBRARY_URLS = {"https://code.jquery.com/jquery-3.7.1.min.js"};

    public static String[] getFunctionLabels() {
        return FUNCTIONS;
    }

    public static String getFunctionLabel(int index) {
        return FUNCTIONS[index];
    }

    public static String getFunctionTemplate(int index) {
        return TEMPLATES[index];
    }

    public static int getFunctionNoArgs(int index) {
        return ARG_COUNTS[index];
    }

    public static String[] getLibraryLabels() {
        return LIBRARIES;
    }

    public static String getLibraryURL(int index) {
        return LIBRARY_URLS[index];
    }
}

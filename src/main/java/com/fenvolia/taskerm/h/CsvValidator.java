package com.fenvolia.taskerm.h;

public class CsvValidator {
    /**
     * Valid when there is some text and every line closes the quotes it opens.
     */
    public static boolean isValid(String text) {
        if (text == null || text.trim().isEmpty()) {
            return false;
        }
        for (String line : text.split("\n")) {
            int quotes = 0;
            for (int i = 0; i < line.length(); i++) {
                if (line.charAt(i) == '"') {
                    quotes++;
                }
            }
            if (quotes % 2 != 0) {
                return false;
            }
        }
        return true;
    }
}

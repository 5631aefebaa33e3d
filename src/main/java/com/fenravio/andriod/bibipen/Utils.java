package com.fenravio.andriod.bibipen;

public class Utils {
    /**
     * The text read as a decimal number, so "0512" gives 512; text that is not a number gives 0.
     */
    public static int getIntByStr(String str) {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

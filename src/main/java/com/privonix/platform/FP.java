package com.privonix.platform;

public class FP {
    public static boolean empty(String s) {
        return s == null || s.length() == 0;
    }
}

package com.zalsaza.live.utils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * The media SDK's log: each line goes to android.util.Log under the tag's name (a String, a Class,
 * or the class of any other object) and, once setFilePath has been called, is appended to
 * yclog.txt in that folder. verbose and debug lines are written only after setDebug(true).
 */
public class YCLog {
    private static final String LOG_FILE_NAME = "yclog.txt";

    private static volatile boolean sDebug = false;
    private static volatile File sLogFile = null;

    public static void setFilePath(String path) {
        sLogFile = (path == null) ? null : new File(path, LOG_FILE_NAME);
    }

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static void verbose(Object tag, String format, Object... args) {
        if (sDebug) {
            write(Log.VERBOSE, "V", tag, format(format, args));
        }
    }

    public static void debug(Object tag, String format, Object... args) {
        if (sDebug) {
            write(Log.DEBUG, "D", tag, format(format, args));
        }
    }

    public static void info(Object tag, String format, Object... args) {
        write(Log.INFO, "I", tag, format(format, args));
    }

    public static void warn(Object tag, String format, Object... args) {
        write(Log.WARN, "W", tag, format(format, args));
    }

    public static void error(Object tag, String format, Object... args) {
        write(Log.ERROR, "E", tag, format(format, args));
    }

    public static void error(Object tag, Throwable t) {
        StringWriter trace = new StringWriter();
        if (t != null) {
            t.printStackTrace(new PrintWriter(trace));
        }
        write(Log.ERROR, "E", tag, trace.toString());
    }

    private static String tagName(Object tag) {
        if (tag == null) {
            return "YCLog";
        }
        if (tag instanceof String) {
            return (String) tag;
        }
        Class<?> cls = (tag instanceof Class) ? (Class<?>) tag : tag.getClass();
        String name = cls.getSimpleName();
        return name.isEmpty() ? cls.getName() : name;
    }

    // A message with no arguments is taken as it is; a format that does not fit its arguments
    // is logged with the arguments appended, so that logging never throws.
    private static String format(String format, Object... args) {
        if (args == null || args.length == 0) {
            return String.valueOf(format);
        }
        try {
            return String.format(Locale.US, format, args);
        } catch (IllegalFormatException e) {
            StringBuilder sb = new StringBuilder(String.valueOf(format));
            for (Object arg : args) {
                sb.append(' ').append(arg);
            }
            return sb.toString();
        }
    }

    private static void write(int priority, String level, Object tag, String msg) {
        String name = tagName(tag);
        Log.println(priority, name, msg);
        File file = sLogFile;
        if (file == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        synchronized (YCLog.class) {
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            try (FileWriter out = new FileWriter(file, true)) {
                out.write(time + " " + level + "/" + name + ": " + msg + "\n");
            } catch (IOException e) {
                Log.w("YCLog", "cannot write " + file + ": " + e);
            }
        }
    }
}

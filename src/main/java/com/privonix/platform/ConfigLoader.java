/*
 * Reads the optional debug config file sigconfig.txt from the yysdk folder at the external storage
 * root, which PlatformManager.configDbgInfo parses. A missing, empty or unreadable file yields an
 * empty string, never null.
 */
package com.privonix.platform;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.http.util.EncodingUtils;

public class ConfigLoader {
    private final static String CONFIG_FILE_DIR = "/yysdk/";
    private final static String CONFIG_FILE_NAME = "sigconfig.txt";

    public static String readConfig() {
        String res = "";
        String path = Environment.getExternalStorageDirectory().getPath();
        String fileName = path + CONFIG_FILE_DIR + CONFIG_FILE_NAME;
        // The file counts only when it exists and has nonzero length, so an empty file is treated
        // as absent.
        if(isFileExist(fileName)) {
            try{
                res = readSDFile(fileName);
            }catch(Throwable e){
                Log.e("YCSDK", "loadConfig.readSDFile exception, " + e);
            }
        } else {
            Log.i("YCSDK", "loadConfig.readSDFile file not exist");
        }

        return res;
    }

    public static Boolean isFileExist(String fileName){
        if (FP.empty(fileName)){
            return false;
        }
        try{
            File file = new File(fileName);
            // Any exception from the file checks is reported as false rather than thrown.
            return file.exists() && file.length() > 0;
        }catch(Exception e){
            return false;
        }
    }

    public static String readSDFile(String fileName) throws IOException {
        File file = new File(fileName);

        FileInputStream fis = new FileInputStream(file);

        int length   = fis.available();
        byte[] buffer = new byte[length];
        fis.read(buffer);
        // The bytes read are decoded as UTF-8 into the returned text.
        String res = EncodingUtils.getString(buffer, "UTF-8");

        fis.close();
        return res;
    }
}

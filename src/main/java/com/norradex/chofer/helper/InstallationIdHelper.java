package com.norradex.chofer.helper;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * A random id made on first use and kept in a private file, so it is stable for the life of the
 * installation (a reinstall or clearing the app data makes a new one).
 */
public class InstallationIdHelper {

    private static final String TAG = "InstallationIdHelper";
    private static final String INSTALLATION_FILE = "INSTALLATION";

    public static synchronized String id(Context context) {
        File installation = new File(context.getFilesDir(), INSTALLATION_FILE);
        try {
            if (!installation.exists()) {
                writeInstallationFile(installation);
            }
            return readInstallationFile(installation);
        } catch (IOException e) {
            // Without the file the id can't be kept; this call still gets a usable one.
            LogHelper.getInstance(context).logError(TAG, "id", e);
            return UUID.randomUUID().toString();
        }
    }

    private static String readInstallationFile(File installation) throws IOException {
        FileInputStream in = new FileInputStream(installation);
        byte[] bytes = new byte[(int) installation.length()];
        int read = 0;
        while (read < bytes.length) {
            int n = in.read(bytes, read, bytes.length - read);
            if (n < 0) break;
            read += n;
        }
        in.close();
        return new String(bytes, 0, read, "UTF-8").trim();
    }

    private static void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
        out.close();
    }
}

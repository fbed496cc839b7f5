/*
 * Handles two broadcasts, chosen by action string. The password action writes a digit password to
 * a fixed file, taking it from the "password" extra or generating five random digits when the
 * extra is absent. The local-version action copies a boolean extra into the static
 * Configuration.LOCAL_VERSION flag, which lasts for the rest of the process. Any other action is
 * ignored.
 */
package com.ralronix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralronix.content.Configuration;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.SecureRandom;
import java.util.Random;

public class FkBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "FkBroadcastReceiver";

    private static final String ACTION_SETUP_PASSWORD = "com.ralronix.setup_password";
    private static final String ACTION_SETUP_LOCAL_VERSION = "com.ralronix.local_version";
    private static final String EXTRA_PASSWORD = "password";
    private static final String EXTRA_IS_LOCAL = "is_local";

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if (ACTION_SETUP_PASSWORD.equals(action)) {
            String password = intent.getStringExtra(EXTRA_PASSWORD);
            // Only a missing extra triggers generation; an empty string is written as given. For
            // example, drawn digits 0, 3, 7, 7, 1 become "03771". Leading zeros survive because
            // the digits are joined as text.
            if (password == null) {
                password = "";
                Random random = new SecureRandom();
                for (int i = 0; i < 5; ++i) {
                    password += Integer.toString(random.nextInt(10));
                }
            }

            // write to the file
            File out = new File("/data/data/movie.pwd");

            BufferedWriter bufWriter = null;
            try {
                // Passing false as the append flag truncates the file, so it holds only the latest
                // password, encoded as UTF-8.
                bufWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(out, false), "utf8"));

                bufWriter.write(password);
                bufWriter.close();
                logd("password updated");
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // On success the writer was already closed in the try block, and closing a closed
                // BufferedWriter again has no effect. This close matters when write fails part
                // way.
                if (bufWriter != null) {
                    try {
                        bufWriter.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        } else if (ACTION_SETUP_LOCAL_VERSION.equals(action)) {

            // If the extra is missing the flag becomes false.
            Configuration.LOCAL_VERSION = intent.getBooleanExtra(EXTRA_IS_LOCAL, false);
            logd("local version: " + Configuration.LOCAL_VERSION);
        }


    }

    protected void logd(String msg) {
        Log.d(TAG, msg);
    }

}

/*
 * Checks the app log from three sides: AppLogger.getLogContent returns a JSON object whose "data"
 * array holds one Base64 AES/CBC entry for each line of app.log in the external files directory;
 * with no log file it returns a fixed placeholder; and an exception no code catches on a worker
 * thread is written to the log with its stack.
 */
package com.velreza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.velreza.app.common.AppLogger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LogTest extends AppTestBase {

    @Test
    public void logContentHasOneEncryptedEntryPerLine() throws Exception {
        AppLogger.info("LogTest", "line %d", 1);
        AppLogger.warn("LogTest", "line %s", "two");
        List<String> lines = Files.readAllLines(new File(app().getExternalFilesDir(null), "app.log").toPath());

        JSONArray data = new JSONObject(AppLogger.getLogContent()).getJSONArray("data");
        // The expected count is read from the file rather than fixed at two, so any lines already
        // in the log are counted too.
        assertEquals(lines.size(), data.length());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The same transformation, key and IV must be used here as for writing, or decoding fails.
        // One cipher serves every entry because doFinal puts it back in the state it had after
        // init.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("stand-in-log-key".getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(new byte[16]));
        for (int i = 0; i < lines.size(); i++) {
            String line = new String(cipher.doFinal(Base64.decode(data.getString(i), Base64.DEFAULT)), StandardCharsets.UTF_8);
            // Entry i carries its one-based line number, so the file's first line comes back as
            // "#msg:1: " followed by that line.
            assertEquals("#msg:" + (i + 1) + ": " + lines.get(i), line);
        }
        // The last line is the warning: level W, tag LogTest and the formatted argument.
        assertTrue(lines.get(lines.size() - 1).endsWith(" W/LogTest: line two"));
    }

    @Test
    public void noLogFileGivesTheEmptyPlaceholder() {
        assertTrue(new File(app().getExternalFilesDir(null), "app.log").delete());
        assertEquals("#msg:0: 00-00-0000 00:00:00.000 | Empty", AppLogger.getLogContent());
    }

    @Test
    public void uncaughtExceptionGoesToTheLog() throws Exception {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("nobody catches this");
        }, "Worker");
        thread.start();
        thread.join();
        assertTrue(appLog().contains(" Worker E/CrashReporter: Uncaught exception in thread Worker: java.lang.IllegalStateException: nobody catches this"));
        // The stack trace is logged as well, down to the lambda's own frame.
        assertTrue(appLog().contains("at com.velreza.app.LogTest.lambda$uncaughtExceptionGoesToTheLog$"));
    }
}

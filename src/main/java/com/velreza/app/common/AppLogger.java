/*
 * Writes timestamped log lines to app.log in the app's external files folder through one lazily
 * created instance, and can return the whole file as JSON with each line encrypted. info, warn and
 * error format the message, then writeEntry appends it and flushes. Before writing to a new, empty
 * or oversized file, writeEntry reopens the file and writes a device header; reopening appends
 * below the size limit and truncates above it. The public static methods are synchronized on the
 * class, so the shared instance and writer are used by one caller at a time.
 */
package com.velreza.app.common;

import android.os.Build;
import android.util.Log;

import com.velreza.app.core.P2PApplication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AesEncryptor;

public class AppLogger
{
    private static final int LOG_FILE_LIMIT_LENGTH = 1024 * 1024 * 10; // Limit maximum length to 10Mb
    /**
     * Created on the first info, warn or error call through getInstance, which only the
     * synchronized static methods reach.
     */
    private static AppLogger instance;
    private final File logFile;
    /**
     * Built once in the constructor and written at the top of every new, emptied or truncated
     * file.
     */
    private String logHeader;
    private FileWriter fileWriter;
    private BufferedWriter bufferedWriter;
    /**
     * SimpleDateFormat is not thread-safe; it is used only in writeEntry, which runs under the
     * class lock of its static callers.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS", Locale.US);

    /**
     * AppLogger constructor
     */
    private AppLogger()
    {
        // Loads the native library that provides getKey, which is used when encrypting log lines.
        System.loadLibrary("keys");
        logHeader = "OS Version: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
        logHeader += "\nOS API Level: " + Build.VERSION.SDK_INT;
        logHeader += "\nDevice: " + Build.DEVICE;
        logHeader += "\nModel (and Product): " + Build.MODEL + " (" + Build.PRODUCT + ")";
        logHeader += "\nApplication version: 3.4.6bA";
        logFile = new File(P2PApplication.getInstance().getExternalFilesDir(null) + "/app.log");

        reopenLogFile();
    }

    private void reopenLogFile()
    {
        try
        {
            // createNewFile returns false when the file already exists; that case is only logged,
            // and the writer is opened either way.
            if (!logFile.createNewFile())
            {
                Log.w("AppLogger", "P2P Log file already exists");
            }

            // The previous writers are closed first, so each reopen leaves only one open handle on
            // the file.
            if (bufferedWriter != null) bufferedWriter.close();
            if (fileWriter != null) fileWriter.close();

            // The append flag is true below the limit and false at or above it, which truncates
            // the file. For example, a file of 10485760 bytes gets false and starts empty.
            fileWriter = new FileWriter(logFile, (logFile.length() < LOG_FILE_LIMIT_LENGTH));
            bufferedWriter = new BufferedWriter(fileWriter);
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Method to encrypt string message
     *
     * @param sourceMsg - source message to encrypt
     */
    private static String encryptMessage(String sourceMsg)
    {
        // Each line is encrypted with the native key through AesEncryptor; if a
        // GeneralSecurityException is thrown, the empty string is returned and that line appears
        // empty in the output.
        String key = getKey();
        String encMsg = "";
        try
        {
            // Pick a local IV
            byte[] localIV = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

            encMsg = AesEncryptor.encryptAes(key, localIV, sourceMsg);
        } catch (GeneralSecurityException e)
        {
            e.printStackTrace();
        }
        return encMsg;
    }

    /**
     * Native method to get key for log encryption
     *
     * @return - string value of the key
     */
    private static native String getKey();

    /**
     * Method to get or create new AppLogger instance
     *
     * @return - instance of AppLogger
     */
    private static AppLogger getInstance()
    {
        // The null check itself takes no lock; it relies on its callers being synchronized static
        // methods.
        if (instance == null)
            instance = new AppLogger();

        return instance;
    }

    /**
     * Method to get encrypted log content in JSON format
     *
     * @return - log content in JSON format (if it exists)
     */
    public synchronized static String getLogContent()
    {
        // This fixed placeholder is returned unencrypted when no log file exists or reading fails.
        String content =  "#msg:0: 00-00-0000 00:00:00.000 | Empty";
        final ArrayList<String> formattedLog = new ArrayList<>(1000); // Create array of strings
        final File logFile = new File(P2PApplication.getInstance().getExternalFilesDir(null) + "/app.log");
        if (!logFile.exists())
        {
            return content;
        }

        try (FileInputStream fileInputStream = new FileInputStream(logFile);
             InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
             BufferedReader bufferedReader = new BufferedReader(inputStreamReader))
        {
            String line = bufferedReader.readLine();
            int linecount = 0;

            while (line != null)
            {
                // Lines are numbered from 1 before encryption; for example, the third line becomes
                // #msg:3: followed by its text.
                linecount += 1;
                String logLine = "#msg:" + linecount + ": " + line;
                formattedLog.add(encryptMessage(logLine));
                line = bufferedReader.readLine();
            }
            // The JSON form below overwrites this list string; if building the JSON throws, this
            // list string is returned instead.
            content = formattedLog.toString();
            // This call goes through writeEntry and appends one more line to the file that was
            // just read.
            AppLogger.info("AppLogger", "getLog() -> msg count: " + linecount);

        } catch (IOException e)
        {
            e.printStackTrace();
            return content;
        }

        try
        {
            JSONObject jsonObject = new JSONObject();
            // The result is an object whose data key holds an array with one encrypted string per
            // log line, in file order.
            jsonObject.put("data", new JSONArray(formattedLog));
            content = jsonObject.toString();
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        return content;
    }

    /**
     * Method for DEBUG log messages; they are not recorded
     *
     * @param tag     - tag for message
     * @param message - log message
     * @param args    - format arguments
     */
    public synchronized static void debug(String tag, String message, Object... args)
    {
    }

    /**
     * Method to create INFO log message
     *
     * @param tag     - tag for message
     * @param message - log message
     * @param args    - format arguments
     */
    public synchronized static void info(String tag, String message, Object... args)
    {
        // Formatting with Locale.US makes numbers in messages read the same on every device.
        String mes = String.format(Locale.US,  message, args);
        getInstance().writeEntry("I", tag, mes);
    }

    /**
     * Method to create WARNING log message
     *
     * @param tag     - tag for message
     * @param message - log message
     * @param args    - format arguments
     */
    public synchronized static void warn(String tag, String message, Object... args)
    {
        String mes = String.format(Locale.US,  message, args);
        getInstance().writeEntry("W", tag, mes);
    }

    /**
     * Method to create ERROR log message
     *
     * @param tag     - tag for message
     * @param message - log message
     * @param args    - format arguments
     */
    public synchronized static void error(String tag, String message, Object... args)
    {
        String mes = String.format(Locale.US,  message, args);
        getInstance().writeEntry("E", tag, mes);
    }

    /**
     * Method to write content to log file
     *
     * @param messageType - type of log message
     * @param tag         - tag of log message
     * @param message     - content of log message
     */
    private void writeEntry(final String messageType, final String tag, final String message)
    {
        // The calling thread's name is captured here and written into each log line.
        String threadName = Thread.currentThread().getName();

        try
        {
            // A missing, empty or oversized file triggers a reopen followed by the header; because
            // an oversized file is truncated by reopenLogFile, every file starts with a header.
            if (!logFile.exists() || logFile.length() >= LOG_FILE_LIMIT_LENGTH || logFile.length() == 0)
            {
                reopenLogFile();

                this.bufferedWriter.append(logHeader);
                this.bufferedWriter.newLine();
            }

            String parsedDate = dateFormat.format(Calendar.getInstance().getTime());
            String msg =
                    String.format(Locale.US, "%s %s %s/%s: %s", parsedDate, threadName, messageType, tag, message);

            this.bufferedWriter.append(msg);
            this.bufferedWriter.newLine();

            // Flush the stream
            this.bufferedWriter.flush();
        } catch (IOException e)
        {
            // On a write error the stack trace is printed and the entry is dropped; the caller
            // never sees the exception.
            e.printStackTrace();
        }
    }
}

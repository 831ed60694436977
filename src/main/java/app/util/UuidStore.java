package app.util;

import android.content.Context;

import com.velreza.app.common.AppLogger;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Keeps the device id, a UUID in a file of its own.
 */
public class UuidStore {

    /**
     * @param path File of the device id
     * @return the id the file holds, "" when there is none
     */
    public static String readUuid(String path) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line = reader.readLine();
            return line == null ? "" : line.trim();
        } catch (IOException e) {
            return "";
        }
    }

    public static boolean isValidUuid(String uuid) {
        try {
            return UUID.fromString(uuid).toString().equals(uuid);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * @return the valid id the file holds, else a new one written to it
     */
    public static String loadOrCreateUuid(Context context, String path) {
        String uuid = readUuid(path);
        if (isValidUuid(uuid)) {
            return uuid;
        }

        uuid = UUID.randomUUID().toString();
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(uuid.getBytes(StandardCharsets.UTF_8));
            AppLogger.info("UuidStore", "New device id stored in %s", path);
        } catch (IOException e) {
            AppLogger.error("UuidStore", "Storing the device id in %s failed -> %s", path, e.toString());
        }
        return uuid;
    }
}

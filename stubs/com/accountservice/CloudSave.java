// Stands in for the cloud save of the game-account service behind com.ixtenix.vessel.O7Vessel. Each
// account's save is a file named after the account, in the folder named by the System property "stubs.cloud".
package com.accountservice;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class CloudSave {

    /**
     * The account's saved state, or null when it has none.
     */
    public static String read(String account) throws IOException {
        File file = file(account);
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    public static void write(String account, String state) throws IOException {
        Files.write(file(account).toPath(), state.getBytes(StandardCharsets.UTF_8));
    }

    private static File file(String account) throws IOException {
        String folder = System.getProperty("stubs.cloud");
        if (folder == null || folder.isEmpty()) {
            throw new IOException("cloud save service unreachable");
        }
        return new File(folder, account);
    }
}

/*
 * Loads the agent's status snapshot from agent-status.json in the .jalbevo folder of the user's
 * home directory into a Status record. It returns null when the file is absent or cannot be read
 * or parsed, so callers treat null as "no token".
 */
package com.jalbevo.signer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;

/** Reads the status file the agent writes locally, so the signer
 *  UI reflects the real token state. */
public final class LocalStatus {

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Status(boolean present, String holderName, String tcNo,
                         String validFrom, String validTo, String issuer,
                         boolean connected, String updatedAt) {}

    private static final ObjectMapper M = new ObjectMapper();
    /**
     * The path is resolved once, when the class loads, from the user.home system property.
     */
    private static final Path FILE = Path.of(System.getProperty("user.home"),
            ".jalbevo", "agent-status.json");

    private LocalStatus() {}

    public static Status read() {
        try {
            if (!Files.exists(FILE)) return null;
            // Any I/O or parse failure is swallowed and becomes null, the same result as a missing
            // file.
            return M.readValue(Files.readAllBytes(FILE), Status.class);
        } catch (Exception e) { return null; }
    }
}

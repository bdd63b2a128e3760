/*
 * Static helpers that move whole text files to and from strings, using UTF-8 both ways so that
 * written text reads back unchanged.
 */
package se.melsanor.cs.ds.causa.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads and writes whole text files.
 */
public class FileAccessor {
    private FileAccessor() {
    }

    public static String readFile(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static void writeString(File file, String value) throws IOException {
        // With no open options, Files.write creates the file or truncates an existing one.
        Files.write(file.toPath(), value.getBytes(StandardCharsets.UTF_8));
    }
}

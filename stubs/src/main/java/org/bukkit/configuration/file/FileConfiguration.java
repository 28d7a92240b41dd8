// Stands in for the Paper server API: a configuration read from and written to text.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection {
    protected FileConfiguration() {}

    public abstract String saveToString();

    /** Replaces every value with those of the text. */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    /** A missing file throws FileNotFoundException (an IOException). */
    public void load(File file) throws IOException, InvalidConfigurationException {
        if (!file.isFile()) throw new java.io.FileNotFoundException(file.getPath());
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[8192];
        for (int n; (n = reader.read(buffer)) != -1; ) text.append(buffer, 0, n);
        loadFromString(text.toString());
    }
}

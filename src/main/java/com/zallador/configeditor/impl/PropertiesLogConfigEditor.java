/*
 * Reads a java.util.logging properties file once, in the constructor. The levels come from a
 * Properties parse into a sorted map, and the file's raw lines are kept in a list. Each edit or
 * delete finds the category's line with indexOf, changes the line list, and save rewrites the
 * whole file from that list before updating the map. Only the matched line changes, so comments,
 * other entries and their order stay in the file.
 */
package com.zallador.configeditor.impl;

import com.zallador.configeditor.LogConfigurationEditor;
import com.zallador.configeditor.LogConfigurationException;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * PropertiesLogConfigEditor edits a java.util.logging properties file, where each logger is one
 * &lt;category&gt;.level=&lt;LEVEL&gt; entry. Each change is written to the file at once; other lines
 * stay as they are.
 */
public class PropertiesLogConfigEditor implements LogConfigurationEditor {

    private static final String LEVEL_SUFFIX = ".level";

    private final Path file;
    /**
     * The raw lines, not the parsed Properties, are what gets written back, which keeps comments
     * and unrelated entries.
     */
    private final List<String> lines;
    /**
     * A TreeMap keeps categories sorted by name, so getLoggers lists them alphabetically.
     */
    private final Map<String, String> loggers = new TreeMap<String, String>();

    public PropertiesLogConfigEditor(File file) throws IOException, LogConfigurationException {
        this.file = file.toPath();
        // ISO-8859-1 is the encoding Properties uses for byte streams, and save writes with the
        // same charset, so untouched lines come back byte for byte.
        String content = Files.readString(this.file, StandardCharsets.ISO_8859_1);
        Properties properties = new Properties();
        try {
            properties.load(new StringReader(content));
        } catch (IllegalArgumentException e) {
            throw new LogConfigurationException("Not a log configuration: " + file, e);
        }
        // Keys here are already parsed, so "  a.level : INFO" counts as a.level. a.level.x is
        // skipped because it does not end with the suffix, and ab.level yields the category ab.
        properties.stringPropertyNames().stream()
                .filter(key -> key.endsWith(LEVEL_SUFFIX))
                .forEach(key -> loggers.put(
                        key.substring(0, key.length() - LEVEL_SUFFIX.length()), properties.getProperty(key)));
        // lines() splits on \n, \r and \r\n, so save writes every line with the platform's line
        // separator.
        lines = content.lines().collect(Collectors.toList());
    }

    @Override
    public Map<String, String> getLoggers() {
        // A copy, so callers can change the returned map without touching this editor's state.
        return new TreeMap<String, String>(loggers);
    }

    @Override
    public void editLogger(String category, String level) throws IOException {
        // Only the first matching line is replaced; a later duplicate entry stays as it was.
        int index = indexOf(category);
        if (index < 0) {
            // An unknown category is appended as a new last line.
            lines.add(entry(category, level));
        } else {
            // The replacement is written in the form category.level=LEVEL, so "  a.level : INFO"
            // becomes "a.level=FINE".
            lines.set(index, entry(category, level));
        }
        // The map is updated only after the file write returns.
        save(category, level);
    }

    @Override
    public void addLogger(String category, String level) throws IOException {
        // Adding an existing category replaces its line rather than adding a second one.
        editLogger(category, level);
    }

    @Override
    public void deleteLogger(String category) throws IOException {
        int index = indexOf(category);
        // Deleting an absent category still rewrites the file, unchanged, and drops the category
        // from the map.
        if (index >= 0) {
            lines.remove(index);
        }
        save(category, null);
    }

    private static String entry(String category, String level) {
        return category + LEVEL_SUFFIX + "=" + level;
    }

    /**
     * @return the index of the line holding the category's level entry, or -1
     */
    private int indexOf(String category) {
        String key = category + LEVEL_SUFFIX;
        for (int i = 0; i < lines.size(); i++) {
            // Leading blanks are stripped so indented entries match, and lines starting with # or
            // ! are comments that are never touched.
            String line = lines.get(i).stripLeading();
            if (!line.startsWith("#") && !line.startsWith("!")
                    && line.split("[=:\\s]", 2)[0].equals(key)) {
                return i;
            }
        }
        return -1;
    }

    private void save(String category, String level) throws IOException {
        Files.write(file, lines, StandardCharsets.ISO_8859_1);
        if (level == null) {
            loggers.remove(category);
        } else {
            loggers.put(category, level);
        }
    }
}

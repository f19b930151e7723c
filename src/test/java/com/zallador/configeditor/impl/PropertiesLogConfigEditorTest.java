/*
 * Writes small properties files into a temporary folder and checks which lines
 * PropertiesLogConfigEditor reads as loggers, which line it rewrites or removes, and that a
 * malformed file is refused.
 */
package com.zallador.configeditor.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zallador.configeditor.LogConfigurationException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertiesLogConfigEditorTest {

    @TempDir
    Path temp;

    @Test
    void changesOnlyTheLoggersEntries() throws Exception {
        Path file = Files.write(temp.resolve("logging.properties"),
                List.of("#a.level=INFO", "  a.level : INFO", "ab.level=INFO", "a.level.x=1"));
        PropertiesLogConfigEditor editor = new PropertiesLogConfigEditor(file.toFile());
        assertEquals(Map.of("a", "INFO", "ab", "INFO"), editor.getLoggers());
        editor.editLogger("a", "FINE");
        // Only the second line changes, and it is rewritten in the form key=value.
        assertEquals(List.of("#a.level=INFO", "a.level=FINE", "ab.level=INFO", "a.level.x=1"), Files.readAllLines(file));
        editor.deleteLogger("ab");
        assertEquals(List.of("#a.level=INFO", "a.level=FINE", "a.level.x=1"), Files.readAllLines(file));
        // A fresh editor reads the file again, so this checks what was saved, not the cached map.
        assertEquals(Map.of("a", "FINE"), new PropertiesLogConfigEditor(file.toFile()).getLoggers());
    }

    @Test
    void refusesAFileThatIsNoLogConfiguration() throws Exception {
        Path file = Files.writeString(temp.resolve("logging.properties"), "a.level=\\uZZZZ\n");
        assertThrows(LogConfigurationException.class, () -> new PropertiesLogConfigEditor(file.toFile()));
    }
}

package com.zallador.configeditor;

import java.io.IOException;
import java.util.Map;

/**
 * LogConfigurationEditor reads and changes the logger levels of one log configuration.
 */
public interface LogConfigurationEditor {

    /**
     * @return a modifiable map of logger category to level
     */
    Map<String, String> getLoggers();

    void editLogger(String category, String level) throws IOException, LogConfigurationException;

    void addLogger(String category, String level) throws IOException, LogConfigurationException;

    void deleteLogger(String category) throws IOException, LogConfigurationException;
}

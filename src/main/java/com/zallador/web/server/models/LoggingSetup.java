/*
 * Wraps a per-profile map of logger names to level strings for the logging configuration editor;
 * Jackson reads and writes it as that bare map, and the lookups below read it directly.
 */
package com.zallador.web.server.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * LoggingSetup is the representation object for logging configuration editor.
 * 
 */
public class LoggingSetup {
    
    @JsonValue
    private Map<String, Map<String, String>> profileLevels = new LinkedHashMap<String, Map<String, String>>();
    
    public LoggingSetup() { }
    
    @JsonCreator
    public LoggingSetup(Map<String, Map<String, String>> profileLevels) {
        this.profileLevels.putAll(profileLevels);
    }
    
    /**
     * Get the profile Names
     */
    public Collection<String> getProfileNames() {
        // The key set is a live view backed by the map, in insertion order.
        return profileLevels.keySet();
    }
    
    public Map<String, String> getLoggerLevels(String profileName) {
        // Returns null when the profile name is not a key.
        return profileLevels.get(profileName);
    }   
}

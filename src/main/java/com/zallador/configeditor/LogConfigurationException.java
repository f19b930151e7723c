package com.zallador.configeditor;

/**
 * Thrown when a log configuration cannot be read or changed.
 */
public class LogConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public LogConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}

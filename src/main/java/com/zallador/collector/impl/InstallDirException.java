package com.zallador.collector.impl;

/**
 * Thrown when the installation directory is not set or cannot be used.
 */
public class InstallDirException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InstallDirException(String message) {
        super(message);
    }
}

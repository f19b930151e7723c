package com.zallador.archiver.impl;

/**
 * ArchiverConfiguration is handed to the collectors; the web tool only lists paths with them, so it
 * holds no settings.
 */
public class ArchiverConfiguration {

    private ArchiverConfiguration() { }

    public static ArchiverConfiguration createEmpty() {
        return new ArchiverConfiguration();
    }
}

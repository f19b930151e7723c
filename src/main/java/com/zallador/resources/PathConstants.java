package com.zallador.resources;

/**
 * Paths the collectors and the archive rely on, with forward slashes.
 */
public final class PathConstants {

    /** Relative to the installation directory. */
    public static final String BUNDLES_FOLDER_PATH = "bundles";

    /** Relative to the installation directory. */
    public static final String FIX_LEVEL_PATH = "bundles/fixlevel.properties";

    /** Relative to the update manager's directory. */
    public static final String SUM_LOGS_PATH = "data/logs";

    private PathConstants() { }
}

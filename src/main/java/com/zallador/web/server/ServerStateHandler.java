/*
 * Base for the handlers: it holds the shared ServerState and gives them the install directory,
 * failing with InstallDirException when none is set.
 */
package com.zallador.web.server;

import com.zallador.collector.impl.InstallDirException;
import com.zallador.web.server.models.ServerState;

import io.undertow.server.HttpHandler;

import java.util.Objects;

/**
 * Base HttpHandler working with the shared ServerState object.
 */
public abstract class ServerStateHandler implements HttpHandler {

    protected ServerState state;

    protected ServerStateHandler(ServerState state) {
        this.state = Objects.requireNonNull(state);
    }

    /**
     * InstallDirException is thrown here without a throws clause, so it is unchecked; subclasses
     * catch it and answer 409.
     */
    protected String getInstallDir() {
        String installDir = state.getInstallDir();
        if (installDir == null) {
            throw new InstallDirException("No installDir set");
        }
        return installDir;
    }

}

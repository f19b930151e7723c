package com.zallador.collector.headless.app;

/**
 * Receives each step that a HeadlessDiagnostic reports.
 */
public interface ProgressMonitor {

    void step(String message);
}

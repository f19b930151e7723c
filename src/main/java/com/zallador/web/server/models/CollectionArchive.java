package com.zallador.web.server.models;

import com.zallador.collector.headless.app.ProgressMonitor;

/**
 * CollectionArchive is the state of one diagnostic archive, from its creation until its zip is
 * written or it failed.
 */
public class CollectionArchive {

    public enum Status {
        RUNNING, DONE, ERROR
    }

    private volatile Status status = Status.RUNNING;
    /**
     * Appended to by the worker thread while the progress endpoint reads it.
     */
    private final StringBuffer log = new StringBuffer();
    /**
     * Empty until the zip is written, so that its path can be listed in any status.
     */
    private volatile String dir = "";
    private volatile String file = "";
    private volatile String downloadLink;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public StringBuffer getLog() {
        return log;
    }

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getDownloadLink() {
        return downloadLink;
    }

    public void setDownloadLink(String downloadLink) {
        this.downloadLink = downloadLink;
    }

    /**
     * @return a monitor that appends each step to this archive's log
     */
    public ProgressMonitor newMonitor() {
        return message -> log.append(message).append('\n');
    }
}

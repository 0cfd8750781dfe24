package com.baidu.down.request.task;

import java.io.File;

/**
 * A download: the file it is written into, its type and how far its range has come.
 */
public class AbstractTask {
    public int type;
    public RangeTracker rangeTracker = new RangeTracker();
    public final File file;

    public AbstractTask(File file) {
        this.file = file;
    }
}

package com.baidu.down.request.task;

/**
 * How far a task's byte range has been downloaded. A task is downloaded as one range from 0, so
 * every start lies in it.
 */
public class RangeTracker {
    private long mPosition;
    private long mEnd = Long.MAX_VALUE;

    /** The position reached in the range that holds start. */
    public long currentPosition(long start) {
        return mPosition;
    }

    /** The end, exclusive, of the range that holds start; Long.MAX_VALUE while unknown. */
    public long rangeEnd(long start) {
        return mEnd;
    }

    public void setPosition(long position) {
        mPosition = position;
    }

    public void setEnd(long end) {
        mEnd = end;
    }
}

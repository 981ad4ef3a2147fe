/*
 * Hands a finished download's result to its callback on the thread that runs this task.
 */
package tasks;

import callbacks.ResultCallback;

public final class DownloadResultTask implements Runnable {
    public final int kind;
    public final ResultCallback callback;
    public final Object result;

    public DownloadResultTask(ResultCallback callback, int kind, Object result) {
        this.kind = kind;
        this.callback = callback;
        this.result = result;
    }

    @Override
    public final void run() {
        callback.convert(result);
    }
}

/*
 * Hands a finished download's result to its callback on the thread that runs this task.
 */
package tasks;

import kotlin.jvm.functions.Function1;

public final class DownloadResultTask implements Runnable {
    public final int kind;
    public final Function1 callback;
    public final Object result;

    public DownloadResultTask(Function1 callback, int kind, Object result) {
        this.kind = kind;
        this.callback = callback;
        this.result = result;
    }

    @Override
    public final void run() {
        callback.invoke(result);
    }
}

/*
 * Cancellation handle tying one back callback to its dispatcher; cancelling detaches the callback
 * from the dispatcher's list and in-progress slot, and removes this handle from the callback's
 * cancellables.
 */
package androidx.activity;

import callback.Action;
import containers.DequeList;
import kotlin.jvm.internal.Intrinsics;
import support.BackCallback;

public final class A_2 implements c_2 {
    public final BackCallback a;
    public final C_2 b;

    public A_2(C_2 dispatcher, BackCallback onBackPressedCallback) {
        Intrinsics.checkNotNullParameter(onBackPressedCallback, "onBackPressedCallback");
        this.b = dispatcher;
        this.a = onBackPressedCallback;
    }

    @Override
    public final void cancel() {
        C_2 dispatcher = this.b;
        DequeList callbacks = dispatcher.b;
        BackCallback onBackPressedCallback = this.a;
        callbacks.remove(onBackPressedCallback);
        if (Intrinsics.areEqual(dispatcher.c, onBackPressedCallback)) {
            onBackPressedCallback.getClass();
            dispatcher.c = null;
        }
        onBackPressedCallback.cancellables.remove(this);
        // Runs after the removal so the hook sees the shortened list; nulling it afterwards stops
        // later enable changes from reaching it.
        Action enabledChanged = onBackPressedCallback.enabledChangedCallback;
        if (enabledChanged != null) {
            enabledChanged.a();
        }
        onBackPressedCallback.enabledChangedCallback = null;
    }
}

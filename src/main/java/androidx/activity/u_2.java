/*
 * Function object that the dispatcher C_2 builds on API 34, with its mode selected by a. Mode 0,
 * on a back event, finds the newest enabled callback in the dispatcher's list, resets any
 * still-pending callback via b(), and stores the new pick, possibly null, in c. Any other mode
 * checks the event argument and leaves the dispatcher unchanged.
 */
package androidx.activity;

import callback.Block;

import containers.DequeList;

import kotlin.Unit;

import kotlin.jvm.internal.Intrinsics;
import runtime.FunctionBase;

import support.BackCallback;

import java.util.ListIterator;

public final class u_2 extends FunctionBase implements Block {
    public final int a;
    public final C_2 b;

    public u_2(C_2 dispatcher, int i) {
        super();
        this.a = i;
        this.b = dispatcher;
    }

    @Override
    public final Object invoke(Object obj) {
        Object candidate;
        switch (this.a) {
            case 0:
                Intrinsics.checkNotNullParameter((b_2) obj, "backEvent");
                C_2 dispatcher = this.b;
                DequeList callbacks = dispatcher.b;
                // The scan starts at the list's end, so among enabled callbacks the most recently
                // added wins; with none enabled the result is null.
                ListIterator listIterator = callbacks.listIterator(callbacks.size());
                while (true) {
                    if (!listIterator.hasPrevious()) {
                        candidate = null;
                        break;
                    }
                    candidate = listIterator.previous();
                    if (((BackCallback) candidate).enabled) {
                        break;
                    }
                }
                BackCallback onBackPressedCallback = (BackCallback) candidate;
                // A back event that arrives while an earlier callback still holds c first resets
                // it through b() before c is overwritten.
                if (dispatcher.c != null) {
                    dispatcher.b();
                }
                dispatcher.c = onBackPressedCallback;
                return Unit.INSTANCE;
            default:
                Intrinsics.checkNotNullParameter((b_2) obj, "backEvent");
                C_2 owner = this.b;
                if (owner.c == null) {
                    DequeList pending = owner.b;
                    ListIterator pendingIterator = pending.listIterator(pending.size());
                    while (true) {
                        if (!pendingIterator.hasPrevious()) {
                            candidate = null;
                            break;
                        }
                        candidate = pendingIterator.previous();
                        if (((BackCallback) candidate).enabled) {
                            break;
                        }
                    }
                    BackCallback topCallback = (BackCallback) candidate;
                }
                return Unit.INSTANCE;
        }
    }
}

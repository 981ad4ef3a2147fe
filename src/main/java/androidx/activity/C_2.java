/*
 * Routes back presses to the newest enabled callback in b, or to the Runnable a when none is
 * enabled. a(...) registers a callback against a lifecycle owner, and e() recomputes whether any
 * callback is enabled, which on API 33+ toggles the platform callback through d(...). On API 34 a
 * back-event handler (u_2 mode 0) fixes c in advance, and c() delivers the press to it or to a
 * fresh pick.
 */
package androidx.activity;

import android.os.Build;
import android.webkit.WebView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import callback.Action;

import com.eltevik.app.MainActivity;

import containers.DequeList;

import kotlin.jvm.internal.Intrinsics;

import support.ActivityTask;
import support.BackCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.ListIterator;

public final class C_2 {
    /**
     * Platform dispatcher; while it is null, d(...) never registers anything.
     */
    public OnBackInvokedDispatcher e;
    /**
     * Platform callback, built only on API 33 and higher; it stays null below that.
     */
    public OnBackInvokedCallback d;
    /**
     * Whether d is registered with e, so each state change registers or unregisters exactly once.
     */
    public boolean f;
    /**
     * Registered callbacks in insertion order; lookups walk it from the end, so the newest enabled
     * one wins.
     */
    public final DequeList b;
    /**
     * Callback chosen by u_2 mode 0 on a back event; c() prefers it over a fresh search and always
     * clears it.
     */
    public BackCallback c;
    public final Runnable a;
    public boolean g;

    public C_2(Runnable runnable) {
        this.a = runnable;
        this.b = new DequeList();
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 34 the callback is built from four handlers, including both u_2 modes; API 33
            // gets a single handler.
            if (Build.VERSION.SDK_INT >= 34) {
                this.d = z_2.a.a(new u_2(this, 0), new u_2(this, 1), new v_2(0, this), new v_2(1, this));
            } else {
                this.d = x_2.a.a(new v_2(2, this));
            }
        }
    }

    public final void a(androidx.lifecycle.t_2 owner, BackCallback onBackPressedCallback) {
        Intrinsics.checkNotNullParameter(onBackPressedCallback, "onBackPressedCallback");
        androidx.lifecycle.o_2 lifecycle = owner.getLifecycle();
        // A destroyed owner never gets the callback registered, so the call is a no-op.
        if (((androidx.lifecycle.v_2) lifecycle).c == androidx.lifecycle.n_2.DESTROYED) {
            return;
        }
        onBackPressedCallback.cancellables.add(new OnBackPressedDispatcher$LifecycleOnBackPressedCancellable(this, lifecycle, onBackPressedCallback));
        e();
        onBackPressedCallback.enabledChangedCallback = new B_2(0, this);
    }

    /**
     * Clears the pending callback c; u_2 calls this when a new back event arrives while one is
     * still pending.
     */
    public final void b() {
        Object candidate;
        BackCallback onBackPressedCallback = this.c;
        if (onBackPressedCallback == null) {
            DequeList callbacks = this.b;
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
            onBackPressedCallback = (BackCallback) candidate;
        }
        this.c = null;
    }

    /**
     * Uses c when set, otherwise scans b from the end for the first enabled callback; with [A
     * enabled, B disabled] the scan skips B and picks A. c is cleared before dispatch so no later
     * press reuses it.
     */
    public final void c() {
        Object candidate;
        BackCallback onBackPressedCallback = this.c;
        if (onBackPressedCallback == null) {
            DequeList callbacks = this.b;
            callbacks.getClass();
            ListIterator listIterator = callbacks.listIterator(callbacks.count);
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
            onBackPressedCallback = (BackCallback) candidate;
        }
        this.c = null;
        if (onBackPressedCallback != null) {
            // kind 0 drives the main activity's web view, any other kind pops the fragment back stack
            switch (onBackPressedCallback.kind) {
                case 0:
                    // MainActivity's back behaviour stands in browser.BackNavigationCallback.
                    return;
                default:
                    androidx.fragment.app.s_2 fragmentManager = (androidx.fragment.app.s_2) onBackPressedCallback.target;
                    fragmentManager.e(true);
                    if (fragmentManager.g.enabled) {
                        fragmentManager.e(false);
                        fragmentManager.d(true);
                        ArrayList records = fragmentManager.B;
                        ArrayList pops = fragmentManager.C;
                        int i = -1;
                        ArrayList backStack = fragmentManager.d;
                        // i is the top back-stack index, or -1 for a null or empty stack, so the
                        // loop pops one entry: a stack of size 3 gives i=2 and removes only index
                        // 2.
                        if (backStack != null && !backStack.isEmpty()) {
                            i = fragmentManager.d.size() - 1;
                        }
                        if (i >= 0) {
                            for (int index = fragmentManager.d.size() - 1; index >= i; index--) {
                                records.add((androidx.fragment.app.a_2) fragmentManager.d.remove(index));
                                pops.add(Boolean.TRUE);
                            }
                            // The flag is set before j runs on the popped records, and a() in the
                            // finally block runs even when j throws.
                            fragmentManager.b = true;
                            try {
                                fragmentManager.j(fragmentManager.B, fragmentManager.C);
                            } finally {
                                fragmentManager.a();
                            }
                        }
                        fragmentManager.k();
                        fragmentManager.c.b.values().removeAll(Collections.singleton(null));
                    } else {
                        // When g is not enabled, the press is handed to f instead of popping.
                        fragmentManager.f.c();
                    }
                    return;
            }
        } else {
            this.a.run();
        }
    }

    /**
     * Does nothing until both e and d exist; f makes repeated calls with the same value no-ops.
     */
    public final void d(boolean enabled) {
        OnBackInvokedCallback onBackInvokedCallback;
        OnBackInvokedDispatcher onBackInvokedDispatcher = this.e;
        if (onBackInvokedDispatcher != null && (onBackInvokedCallback = this.d) != null) {
            x_2 impl = x_2.a;
            if (enabled && !this.f) {
                impl.b(onBackInvokedDispatcher, 0, onBackInvokedCallback);
                this.f = true;
            } else if (!enabled && this.f) {
                impl.c(onBackInvokedDispatcher, onBackInvokedCallback);
                this.f = false;
            }
        }
    }

    /**
     * Recomputes g, which is false for an empty list; only a change on API 33+ touches the
     * platform registration.
     */
    public final void e() {
        boolean wasEnabled = this.g;
        DequeList callbacks = this.b;
        boolean anyEnabled = false;
        if (callbacks == null || !callbacks.isEmpty()) {
            Iterator it = callbacks.iterator();
            while (it.hasNext()) {
                if (((BackCallback) it.next()).enabled) {
                    anyEnabled = true;
                    break;
                }
            }
        }
        this.g = anyEnabled;
        if (anyEnabled != wasEnabled && Build.VERSION.SDK_INT >= 33) {
            d(anyEnabled);
        }
    }
}

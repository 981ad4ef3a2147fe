/*
 * Holds a listener list, a B_2 field the constructors leave unset, an enabled flag and a host
 * object with a type tag.
 */
package R;

import com.eltevik.app.MainActivity;

import java.util.concurrent.CopyOnWriteArrayList;

public final class HostHolder {
    public final CopyOnWriteArrayList listeners;
    public androidx.activity.B_2 onBackPressedCallback;
    public boolean enabled;
    public Object host;
    public int hostType;

    public HostHolder(boolean enabled) {
        this.enabled = enabled;
        this.listeners = new CopyOnWriteArrayList();
    }

    /**
     * Activity hosts get tag 0 and start enabled; the s_2 constructor uses tag 1 and starts
     * disabled.
     */
    public HostHolder(MainActivity activity) {
        this(true);
        this.hostType = 0;
        this.host = activity;
    }

    public HostHolder(androidx.fragment.app.s_2 fragment) {
        this(false);
        this.hostType = 1;
        this.host = fragment;
    }
}

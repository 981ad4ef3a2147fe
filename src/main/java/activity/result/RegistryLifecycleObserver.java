/*
 * Ties one registered key to a lifecycle, so its callback only receives results while the owner is
 * started. ON_START puts the callback into the registry's keyToCallbacks map and then delivers any
 * result that was held back for this key. ON_STOP removes the callback, so dispatchResult saves
 * results arriving in the meantime. ON_DESTROY unregisters the key completely, and all other
 * events are ignored.
 */
package activity.result;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import contract.ResultContract;

import java.util.LinkedHashMap;
import java.util.Map;

import util.BundleUtils;

public final class RegistryLifecycleObserver implements LifecycleEventObserver {
    public final ActivityResultRegistry registry;
    public final String key;
    public final ActivityResultCallback callback;
    public final ResultContract contract;

    public RegistryLifecycleObserver(ActivityResultRegistry activityResultRegistry, String str, ActivityResultCallback activityResultCallback, ResultContract activityResultContract) {
        this.registry = activityResultRegistry;
        this.key = str;
        this.callback = activityResultCallback;
        this.contract = activityResultContract;
    }

    @Override
    public final void onStateChanged(LifecycleOwner lifecycleOwner, Lifecycle.Event event) {
        ActivityResultRegistry activityResultRegistry = this.registry;
        String str = this.key;
        ActivityResultCallback activityResultCallback = this.callback;
        ResultContract activityResultContract = this.contract;
        Lifecycle.Event event2 = Lifecycle.Event.ON_START;
        Map map = activityResultRegistry.keyToCallbacks;
        // ON_STOP removes only the callback entry; the key's request code stays mapped, so a
        // result that arrives while stopped is still matched and kept in savedResults.
        if (event2 != event) {
            if (Lifecycle.Event.ON_STOP == event) {
                map.remove(str);
            } else if (Lifecycle.Event.ON_DESTROY == event) {
                activityResultRegistry.unregister(str);
            }
        } else {
            // The callback is stored before the held results are flushed, so the registry already
            // sees an active callback while they are being delivered.
            map.put(str, new CallbackEntry(activityResultContract, activityResultCallback));
            LinkedHashMap linkedHashMap = activityResultRegistry.pendingResults;
            if (linkedHashMap.containsKey(str)) {
                // A pendingResults value is handed over as it is, without going through the
                // contract.
                Object obj = linkedHashMap.get(str);
                linkedHashMap.remove(str);
                activityResultCallback.onActivityResult(obj);
            }
            Bundle bundle = activityResultRegistry.savedResults;
            // A saved ActivityResult holds only the raw code and Intent, so it goes through
            // parseResult before delivery and is removed first so it is delivered at most once.
            ActivityResult activityResult = (ActivityResult) BundleUtils.getParcelable(bundle, str);
            if (activityResult != null) {
                bundle.remove(str);
                int i = activityResult.resultCode;
                Object parseResult = activityResultContract.parseResult(activityResult.data, i);
                activityResultCallback.onActivityResult(parseResult);
            }
        }
    }
}

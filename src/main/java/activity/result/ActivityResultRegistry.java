/*
 * Keeps two-way maps between string keys and random integer request codes, the callbacks for those
 * keys, and results that arrived with no callback ready. register assigns a code and returns a
 * launcher, and dispatchResult routes an incoming code back to its key. A result is delivered at
 * once only if a callback exists and the key is marked as launched; otherwise it is kept in
 * savedResults until register or an ON_START replays it. unregister clears a key's callback, held
 * results and lifecycle observers.
 */
package activity.result;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.LifecycleEventObserver;

import contract.ResultContract;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.NoSuchElementException;

import sequence.RandomCodeGenerator;
import sequence.RequestCodeSequence;
import sequence.SequenceIterable;

import util.BundleUtils;

public abstract class ActivityResultRegistry {
    public final LinkedHashMap codeToKey = new LinkedHashMap();
    public final LinkedHashMap keyToCode = new LinkedHashMap();
    public final LinkedHashMap keyToObservers = new LinkedHashMap();
    /**
     * Keys are removed from this list after their one delivered result, so a key appears here only
     * while a result is still expected.
     */
    public final ArrayList launchedKeys = new ArrayList();
    public final transient LinkedHashMap keyToCallbacks = new LinkedHashMap();
    public final LinkedHashMap pendingResults = new LinkedHashMap();
    public final Bundle savedResults = new Bundle();

    public final boolean dispatchResult(int i, int i2, Intent intent) {
        // An unknown code returns false, which tells the caller that this registry did not handle
        // the result.
        String str = (String) this.codeToKey.get(i);
        if (str == null) {
            return false;
        }
        CallbackEntry callbackEntry = (CallbackEntry) this.keyToCallbacks.get(str);
        ActivityResultCallback activityResultCallback = callbackEntry != null ? callbackEntry.callback : null;
        if (activityResultCallback != null && this.launchedKeys.contains(str)) {
            activityResultCallback.onActivityResult(callbackEntry.contract.parseResult(intent, i2));
            // Removing the key after delivery means a second result for the same code is not
            // delivered directly but falls through to savedResults.
            this.launchedKeys.remove(str);
            return true;
        }
        // No active callback for a launched request: keep the result until one registers.
        this.pendingResults.remove(str);
        this.savedResults.putParcelable(str, new ActivityResult(intent, i2));
        return true;
    }

    /**
     * Subclasses implement this to start the request for code i using the given contract and
     * input.
     */
    public abstract void onLaunch(int i, ResultContract activityResultContract, Object obj);

    /**
     * Code generation does nothing if the key already has a code, so registering the same key
     * again keeps its old code and replaces the callback. Any held result is delivered to the new
     * callback right away: first a pendingResults value as it is, then a savedResults entry after
     * parseResult.
     */
    public final RegistryLauncher register(String str, ResultContract activityResultContract, final ActivityResultCallback activityResultCallback) {
        generateRequestCode(str);
        this.keyToCallbacks.put(str, new CallbackEntry(activityResultContract, activityResultCallback));
        LinkedHashMap linkedHashMap = this.pendingResults;
        if (linkedHashMap.containsKey(str)) {
            Object obj = linkedHashMap.get(str);
            linkedHashMap.remove(str);
            activityResultCallback.onActivityResult(obj);
        }
        ActivityResult activityResult = (ActivityResult) BundleUtils.getParcelable(this.savedResults, str);
        if (activityResult != null) {
            this.savedResults.remove(str);
            int i = activityResult.resultCode;
            Object parseResult = activityResultContract.parseResult(activityResult.data, i);
            activityResultCallback.onActivityResult(parseResult);
        }
        return new RegistryLauncher(this, str, activityResultContract, 1);
    }

    /**
     * Draws random candidates until one is not already a key in codeToKey, then records it in both
     * directions, so no two keys share a code. The exception is reached only if the iterator runs
     * out without a free code.
     */
    public final void generateRequestCode(String str) {
        LinkedHashMap linkedHashMap = this.keyToCode;
        if (((Integer) linkedHashMap.get(str)) != null) {
            return;
        }
        SequenceIterable sequenceIterable = new SequenceIterable(new RequestCodeSequence(new RandomCodeGenerator()));
        Iterator it = sequenceIterable.iterator();
        while (it.hasNext()) {
            Number number = (Number) it.next();
            if (!this.codeToKey.containsKey(Integer.valueOf(number.intValue()))) {
                int intValue = number.intValue();
                this.codeToKey.put(Integer.valueOf(intValue), str);
                linkedHashMap.put(str, Integer.valueOf(intValue));
                return;
            }
        }
        throw new NoSuchElementException("Sequence contains no element matching the predicate.");
    }

    public final void unregister(String str) {
        ArrayList arrayList = this.launchedKeys;
        // A key that is still launched keeps its code mappings, so a late result for it can still
        // be matched by dispatchResult and saved instead of returning false.
        if (!arrayList.contains(str)) {
            Integer num = (Integer) this.keyToCode.remove(str);
            if (num != null) {
                this.codeToKey.remove(num);
            }
        }
        this.keyToCallbacks.remove(str);
        LinkedHashMap linkedHashMap = this.pendingResults;
        if (linkedHashMap.containsKey(str)) {
            Log.w("ActivityResultRegistry", "Dropping pending result for request " + str + ": " + linkedHashMap.get(str));
            linkedHashMap.remove(str);
        }
        Bundle bundle = this.savedResults;
        if (bundle.containsKey(str)) {
            ActivityResult activityResult = (ActivityResult) BundleUtils.getParcelable(bundle, str);
            Log.w("ActivityResultRegistry", "Dropping pending result for request " + str + ": " + activityResult);
            bundle.remove(str);
        }
        // Observers are removed from the Lifecycle before the holder is dropped, so no
        // RegistryLifecycleObserver can bring the callback back on a later ON_START.
        LifecycleHolder lifecycleHolder = (LifecycleHolder) this.keyToObservers.get(str);
        if (lifecycleHolder != null) {
            ArrayList arrayList2 = lifecycleHolder.observers;
            for (Object observer : arrayList2) {
                lifecycleHolder.lifecycle.removeObserver((LifecycleEventObserver) observer);
            }
            arrayList2.clear();
            this.keyToObservers.remove(str);
        }
    }
}

/*
 * Gives an implementer its view-model store and lifecycle by casting itself to the androidx owner
 * interfaces. A class that is not also such an owner throws ClassCastException.
 */
package app.aim;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

/**
 * An owner of a lifecycle, a saved-state registry and a view-model store (androidx
 * SavedStateRegistryOwner + ViewModelStoreOwner). An activity satisfies it through the defaults.
 */
public interface SavedStateOwner {
    default ViewModelStore viewModelStore() {
        return ((ViewModelStoreOwner) this).getViewModelStore();
    }

    default Lifecycle lifecycle() {
        return ((LifecycleOwner) this).getLifecycle();
    }

    /**
     * Each call builds a new StateRegistry, so nothing is kept between calls.
     */
    default StateRegistry savedStateRegistry() {
        return new StateRegistry();
    }
}

// Stand-ins for the androidx.lifecycle saved-state internals (SavedStateHandleSupport,
// SavedStateHandlesVM/Provider, ViewModelProvider, SavedStateRegistry's
// component map) that MainActivityAction's else-branch and registerSavedStateProvider name.
package app.aim

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass

class StateRegistry {
    val components: Any? = ComponentMap()

    /**
     * Stores nothing in this stub, whereas SavedStateRegistry keeps the provider and throws
     * IllegalArgumentException when the key is already registered.
     */
    fun registerProvider(key: String, provider: StateProvider) {
    }
}

class ComponentMap {
    fun iterator(): ComponentIterator = ComponentIterator()
}

class ComponentIterator {
    fun hasNext(): Boolean = false

    fun next(): Any? = null
}

interface StateProvider

interface ViewModelStoreHolder

class SavedStateHandlesProvider(registry: StateRegistry, owner: ViewModelStoreHolder) : StateProvider

class ObserverCallback(kind: Int, provider: SavedStateHandlesProvider) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
    }
}

class SavedStateHandlesFactory

class SavedStateHandlesModel

class ModelProvider(store: ViewModelStore, factory: SavedStateHandlesFactory, extras: CreationExtras) {
    fun get(modelClass: KClass<*>, key: String): Any = SavedStateHandlesModel()
}

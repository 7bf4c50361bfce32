/*
 * Runs one of three actions chosen by kind against its owner. Kind 0 hides the main screen's
 * details panel and redraws it. Kind 1 opens the system screen-capture consent through the
 * activity's projection launcher. Any other kind fetches the saved-state handles view model from
 * the owner's store.
 */
package app.aim

import android.media.projection.MediaProjectionManager
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.viewmodel.CreationExtras
import com.quatelin.aimtools.ui.activation.MainActivity

class MainActivityAction(
    val activity: SavedStateOwner,
    val kind: Int
) : Provider {
    override fun getValue(): Any? {
        val owner = this.activity
        when (this.kind) {
            0 -> {
                val mainActivity = owner as MainActivity
                mainActivity.detailsVisible = false
                mainActivity.refreshState()
            }
            1 -> {
                val mainActivity = owner as MainActivity
                val mediaProjectionManager = mainActivity.getSystemService(android.content.Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
                val intent = mediaProjectionManager.createScreenCaptureIntent()
                mainActivity.projectionLauncher.launch(intent)
            }
            else -> {
                // Resolves the saved-state handles view model from the owner's store
                val factory = SavedStateHandlesFactory()
                val store = owner.viewModelStore()
                // Owners with a default factory pass their own creation extras, and all others use
                // empty extras.
                val extras: CreationExtras = if (owner is HasDefaultViewModelProviderFactory) owner.defaultViewModelCreationExtras else CreationExtras.Empty
                return ModelProvider(store, factory, extras).get(SavedStateHandlesModel::class, "androidx.lifecycle.internal.SavedStateHandlesVM") as SavedStateHandlesModel
            }
        }
        // Kinds 0 and 1 are run only for their side effects, so they return Unit.
        return Unit
    }
}

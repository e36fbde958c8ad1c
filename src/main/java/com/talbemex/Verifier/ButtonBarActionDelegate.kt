/*
 * Adds torch and signal-sight flags and an observable event stream to the button bar callbacks.
 */
package com.talbemex.Verifier

import androidx.lifecycle.LiveData
import com.talbemex.Verifier.util.ButtonBar

interface ButtonBarActionDelegate : ButtonBar.ButtonBarAction {
  val isTorchOn: Boolean
  val isSignalSightOn: Boolean
  val buttonBarEvents: LiveData<ButtonBarEvent>
}

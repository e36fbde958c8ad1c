/*
 * Keeps the torch and signal-sight toggle state behind read-only properties and reports every
 * click by setting a ButtonBarEvent on a LiveData. Each toggle flips its flag before posting, so
 * the event carries the new value.
 */
package com.talbemex.Verifier

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.talbemex.Verifier.util.Event

class ButtonBarActionDelegateImpl : ButtonBarActionDelegate {
  private val _buttonBarEvents = MutableLiveData<ButtonBarEvent>()
  override val buttonBarEvents: LiveData<ButtonBarEvent>
    get() = _buttonBarEvents

  private var _isTorchOn = false
  override val isTorchOn: Boolean
    get() = _isTorchOn

  private var _isSignalSightOn = false
  override val isSignalSightOn: Boolean
    get() = _isSignalSightOn

  override fun onTorchClick() {
    _isTorchOn = !_isTorchOn
    _buttonBarEvents.value = ButtonBarEvent.TorchClick(_isTorchOn)
  }

  override fun onSignalSightClick() {
    _isSignalSightOn = !_isSignalSightOn
    _buttonBarEvents.value = ButtonBarEvent.SignalSightClick(_isSignalSightOn)
  }

  /**
   * The reset event is set before signal-sight is cleared, so observers that setValue dispatches
   * to synchronously still read the old flag.
   */
  override fun onResetClick() {
      _buttonBarEvents.value = ButtonBarEvent.ResetClick(Event(Unit))
    _isSignalSightOn = false
  }
}

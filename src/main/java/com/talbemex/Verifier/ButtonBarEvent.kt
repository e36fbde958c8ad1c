/*
 * Closed set of button bar events: the toggle events carry the new flag, and reset wraps Unit in
 * an Event.
 */
package com.talbemex.Verifier

import com.talbemex.Verifier.util.Event

sealed class ButtonBarEvent {
  class SignalSightClick(val isSignalSightOn: Boolean) : ButtonBarEvent()
  class TorchClick(val isTorchOn: Boolean) : ButtonBarEvent()
  class ResetClick(val resetEvent: Event<Unit>) : ButtonBarEvent()
}

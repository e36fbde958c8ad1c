/*
 * Each mode is a distinct single bit: Scan 1, SignalSight 2.
 */
package com.talbemex.Verifier.data.db.entity

enum class ScanMode(val bit:Int) {
    Scan(1),
    SignalSight(1 shl 1),
}

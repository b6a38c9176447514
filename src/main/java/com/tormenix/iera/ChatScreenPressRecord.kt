/*
 * Handles one hold-to-record press: it skips presses while already recording and requests
 * microphone permission when it is missing. Otherwise it starts recording and stops it once the
 * press ends.
 */
package com.tormenix.iera

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset
import androidx.core.content.ContextCompat

// Hold to record: recording starts on press and stops when the press ends
internal suspend fun PressGestureScope.recordWhileHeld(
    vm: AppVm,
    micPerm: ManagedActivityResultLauncher<String, Boolean>,
    offset: Offset
) {
  if (vm.recording) return
  if (ContextCompat.checkSelfPermission(vm.getApplication<Application>(), Manifest.permission.RECORD_AUDIO) !=
      PackageManager.PERMISSION_GRANTED) {
    // Only the permission request is launched, so this press records nothing and the user must
    // press again.
    micPerm.launch(Manifest.permission.RECORD_AUDIO)
    return
  }
  if (!vm.startRecord()) return
  // tryAwaitRelease suspends until the press ends and yields true on release and false on
  // cancellation, and that flag is passed to stopRecord.
  vm.stopRecord(tryAwaitRelease())
}

/*
 * Saves the picked image as the custom background, both in memory and in prefs, then selects it.
 */
package com.tormenix.iera

import java.io.File

fun appVmPickBgImage(vm: AppVm, f: File) {
        vm.bgFile = f.absolutePath
        vm.prefs.bgFile = f.absolutePath
        vm.chooseBg("custom")
    }

/*
 * Builds a Capabilities snapshot from three live checks: a root `id` run, the
 * WRITE_SECURE_SETTINGS grant, and Settings.System.canWrite.
 */
package dev.hermes.androset.exec

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings

class BackendProbe(private val context: Context, private val shell: ShellEngine) {

    /**
     * Root counts only when su succeeds and prints uid=0; a failed run gives null, which compares
     * as false.
     */
    fun snapshot() = Capabilities(
        root = shell.runRoot("id").valueOrNull()?.combined?.contains("uid=0") == true,
        writeSecure = context.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) ==
            PackageManager.PERMISSION_GRANTED,
        writeSystem = Settings.System.canWrite(context),
    )
}

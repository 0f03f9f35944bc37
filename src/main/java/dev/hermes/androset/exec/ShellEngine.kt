package dev.hermes.androset.exec

import dev.hermes.androset.core.ConsoleLog
import dev.hermes.androset.core.FailureReason
import dev.hermes.androset.core.OpResult
import java.io.IOException

/** Runs commands in the device's root shell. Each command and its outcome go to the console. */
class ShellEngine {

    /** What a command printed, stdout and stderr together. */
    data class Output(val combined: String)

    fun runRoot(command: String): OpResult<Output> {
        ConsoleLog.append(ConsoleLog.Kind.COMMAND, "su -c $command")
        val process = try {
            ProcessBuilder("su", "-c", command).redirectErrorStream(true).start()
        } catch (e: IOException) {
            ConsoleLog.append(ConsoleLog.Kind.ERROR, "su non disponibile: ${e.message}")
            return OpResult.Failed(FailureReason.NO_ROOT, e.message.orEmpty())
        }
        process.outputStream.close()
        val combined = process.inputStream.bufferedReader().readText().trim()
        val exit = process.waitFor()
        if (exit != 0) {
            ConsoleLog.append(ConsoleLog.Kind.ERROR, "exit $exit: $combined")
            return OpResult.Failed(FailureReason.SHELL_ERROR, combined.ifEmpty { "exit $exit" })
        }
        ConsoleLog.append(ConsoleLog.Kind.OK, combined.ifEmpty { "exit 0" })
        return OpResult.Ok(Output(combined))
    }

    /** Quotes one value for the shell, so that an empty value stays one argument. */
    fun quote(raw: String): String = "'" + raw.replace("'", "'\\''") + "'"
}

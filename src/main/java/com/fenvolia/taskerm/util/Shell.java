/*
 * Runs a command through su as a Single that works on the io scheduler once subscribed, waits up
 * to a timeout, and gives the exit code with trimmed output and error text as a CommandResult.
 */
package com.fenvolia.taskerm.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

// runs commands as root, through su
public final class Shell {
    /**
     * The one shared instance, so Java callers write Shell.Companion.run(...).
     */
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private static final long DEFAULT_TIMEOUT_MS = 10000;

        /**
         * A command that can't be started (no su) or runs past the timeout ends with exit code -1.
         */
        public Single<CommandResult> run(String command, long timeoutMs) {
            return Single.fromCallable(() -> {
                try {
                    Process process = new ProcessBuilder("su", "-c", command).start();
                    // Nothing is written to the command's input; closing it gives it end of input
                    // at once.
                    process.getOutputStream().close();
                    if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                        // Kills the command still running so it doesn't outlive its result.
                        process.destroyForcibly();
                        return new CommandResult(-1, "", "timed out after " + timeoutMs + "ms");
                    }
                    return new CommandResult(process.exitValue(), read(process.getInputStream()), read(process.getErrorStream()));
                } catch (IOException e) {
                    // A failure to start or read shows up as the exception's message in the error
                    // text.
                    return new CommandResult(-1, "", e.getMessage());
                }
            }).subscribeOn(Schedulers.io());
        }

        // with the default timeout
        public Single<CommandResult> run(String command) {
            return run(command, DEFAULT_TIMEOUT_MS);
        }

        private static String read(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            // Trimmed, so a trailing newline is dropped.
            return out.toString().trim();
        }
    }
}

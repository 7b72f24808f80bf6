package org.norretro.liclipsetext.shared_core.process;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.norretro.liclipsetext.shared_core.log.Log;
import org.norretro.liclipsetext.shared_core.string.StringUtils;
import org.norretro.liclipsetext.shared_core.structure.Tuple;

public class ProcessUtils {

    /**
     * Starts the command (env null: this process's environment) in the given folder.
     *
     * @return the process and its command line.
     */
    public static Tuple<Process, String> run(String[] cmdarray, String[] envp, File workingDir,
            IProgressMonitor monitor) throws IOException {
        Process process = Runtime.getRuntime().exec(cmdarray, envp, workingDir);
        return new Tuple<Process, String>(process, getArgumentsAsStr(cmdarray, new String[0]));
    }

    /**
     * Closes the process's input, then reads its output and its errors to their end (encoding null:
     * the platform's).
     *
     * @return stdout and stderr.
     */
    public static Tuple<String, String> getProcessOutput(Process process, String executionString,
            IProgressMonitor monitor, String encoding) throws IOException {
        Charset charset = encoding == null ? Charset.defaultCharset() : Charset.forName(encoding);
        process.getOutputStream().close();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        Thread errReader = new Thread(() -> copy(process.getErrorStream(), err), "stderr of " + executionString);
        errReader.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(process.getInputStream(), out);
        try {
            errReader.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return new Tuple<String, String>(new String(out.toByteArray(), charset), new String(err.toByteArray(), charset));
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) {
        try (InputStream stream = in) {
            stream.transferTo(out);
        } catch (IOException e) {
            Log.log(e);
        }
    }

    /**
     * @return the command and the arguments joined with spaces.
     */
    public static String getArgumentsAsStr(String[] cmdarray, String[] args) {
        List<String> all = new ArrayList<>(Arrays.asList(cmdarray));
        all.addAll(Arrays.asList(args));
        return StringUtils.join(" ", all);
    }
}

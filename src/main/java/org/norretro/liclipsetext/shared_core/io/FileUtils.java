package org.norretro.liclipsetext.shared_core.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.EnumSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.norretro.liclipsetext.shared_core.callbacks.ICallback;
import org.norretro.liclipsetext.shared_core.log.Log;
import org.norretro.liclipsetext.shared_core.string.FastStringBuffer;
import org.norretro.liclipsetext.shared_core.string.StringUtils;

public class FileUtils {

    /**
     * @return the contents of the file (utf-8).
     */
    public static String getFileContents(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Writes the string (utf-8) to the file, creating its parent folders when needed.
     */
    public static void writeStrToFile(String str, File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        Files.write(file.toPath(), str.getBytes(StandardCharsets.UTF_8));
    }

    public static long lastModified(File file) {
        return file.lastModified();
    }

    public static long lastModified(java.nio.file.Path path) throws IOException {
        return Files.getLastModifiedTime(path).toMillis();
    }

    public static String getFileExtension(String name) {
        return StringUtils.getFileExtension(name);
    }

    /**
     * Reads the whole stream into the buffer (the stream is closed afterwards). Stops early if the
     * monitor is cancelled.
     */
    public static void fillBufferWithStream(InputStream contentStream, String encoding, IProgressMonitor monitor,
            FastStringBuffer buffer) throws IOException {
        try (Reader in = new InputStreamReader(contentStream, encoding != null ? encoding : "utf-8")) {
            char[] readBuffer = new char[8192];
            int n;
            while ((n = in.read(readBuffer)) > 0) {
                if (monitor != null && monitor.isCanceled()) {
                    return;
                }
                buffer.append(readBuffer, 0, n);
            }
        }
    }

    /**
     * @return the contents of the stream as a String (the only returnType supported).
     */
    public static Object getStreamContents(InputStream contentStream, String encoding, IProgressMonitor monitor,
            Class<?> returnType) throws IOException {
        FastStringBuffer buffer = new FastStringBuffer(8192);
        fillBufferWithStream(contentStream, encoding, monitor, buffer);
        return buffer.toString();
    }

    /**
     * @return a document with the contents of the file (in the file's charset) or null if it can't be read.
     */
    public static IDocument getDocFromResource(IFile file) {
        try {
            String contents = (String) getStreamContents(file.getContents(true), file.getCharset(), null,
                    String.class);
            return new Document(contents);
        } catch (Exception e) {
            Log.log(e);
            return null;
        }
    }

    /**
     * @return the absolute path of the file, without "." and ".." parts.
     */
    public static String getFileAbsolutePath(File file) {
        return file.toPath().toAbsolutePath().normalize().toString();
    }

    /**
     * Calls onFile with each file in the directory (and in its sub-directories when recursive)
     * until it returns false. Entries that can't be read are skipped.
     */
    public static void visitDirectory(Path directory, boolean recursive, final ICallback<Boolean, Path> onFile)
            throws IOException {
        Files.walkFileTree(directory, EnumSet.noneOf(FileVisitOption.class),
                recursive ? Integer.MAX_VALUE : 1, new SimpleFileVisitor<Path>() {

                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                        if (!attrs.isRegularFile()) {
                            return FileVisitResult.CONTINUE;
                        }
                        return onFile.call(file) ? FileVisitResult.CONTINUE : FileVisitResult.TERMINATE;
                    }

                    @Override
                    public FileVisitResult visitFileFailed(Path file, IOException exc) {
                        return FileVisitResult.CONTINUE;
                    }
                });
    }
}

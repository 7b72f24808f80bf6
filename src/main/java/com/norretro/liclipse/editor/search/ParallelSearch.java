/*
 * Searches file contents in parallel. The index search reports each candidate file through
 * onFound, which queues a command. One worker thread per available processor takes commands from a
 * shared blocking queue, runs the string matcher over the file text and adds the resulting matches
 * to the search result under a lock shared by all workers. Once every file has been reported,
 * waitSearchFinished queues one finish command per worker and polls until all threads have ended
 * or the monitor is canceled, updating the task name with progress.
 */
package com.norretro.liclipse.editor.search;

import com.norretro.liclipse.editor.index.LiClipseIndexSearch;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.norretro.liclipsetext.shared_core.io.FileUtils;
import org.norretro.liclipsetext.shared_core.log.Log;
import org.norretro.liclipsetext.shared_core.out_of_memory.OnExpectedOutOfMemory;
import org.norretro.liclipsetext.shared_core.string.FastStringBuffer;
import org.norretro.liclipsetext.shared_core.string.StringUtils;
import org.norretro.liclipsetext.shared_core.string.TextSelectionUtils;
import org.norretro.liclipsetext.shared_core.structure.LinkedListWarningOnSlowOperations;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.search.ui.text.Match;
import org.python.pydev.shared_ui.search.StringMatcherWithIndexSemantics;

public class ParallelSearch implements LiClipseIndexSearch.ICollector {

    /**
     * Unit of work on the queue. A finish command makes the worker that takes it stop, so each
     * worker consumes at most one. File commands fill matches from run and leave it null when
     * nothing was read.
     */
    private static class Command {

        public final boolean finish;
        public List<LiClipseModuleMatch> matches;

        public Command(boolean finish) {
            this.finish = finish;
        }

        /**
         * The no-argument form is the finish marker queued by waitSearchFinished.
         */
        public Command() {
            this.finish = true;
        }

        private void loadBuffer(FastStringBuffer bufFileContents, InputStream stream) throws IOException {
            for (int i = 0; i < 5; i++) {
                try {
                    bufFileContents.clear();
                    FileUtils.fillBufferWithStream(stream, null, new NullProgressMonitor(), bufFileContents);
                    return;
                } catch (OutOfMemoryError e) {
                    bufFileContents.clearMemory();
                    Object waitLock = new Object();
                    synchronized (waitLock) {
                        try {
                            waitLock.wait(50);
                        } catch (InterruptedException e1) {
                            // ignore
                        }
                    }
                    if (i == 3) {
                        // gc should've worked by now, so, we'll clear the global cache
                        OnExpectedOutOfMemory.clearCacheOnOutOfMemory.call(null);
                    }
                }
            }
            // Try if it fails now!
            bufFileContents.clear();
            FileUtils.fillBufferWithStream(stream, null, new NullProgressMonitor(), bufFileContents);
        }

        /**
         * Walks the contents with the matcher and starts each new search at the previous match's
         * end, so reported matches do not overlap. Each hit records its offset and length (start
         * 40, end 45 gives length 5) and a line element holding the line number, line start offset
         * and line text from the document. The offsets found in contents are used against doc, so
         * both must hold the same text.
         */
        public List<LiClipseModuleMatch> createMatches(IDocument doc, String contents, StringMatcherWithIndexSemantics stringMatcher,
                IFile workspaceFile) {
            List<LiClipseModuleMatch> lst = new LinkedListWarningOnSlowOperations<>();
            int end = 0;
            StringMatcherWithIndexSemantics.Position find = stringMatcher.find(contents, end);

            while (find != null) {
                int offset = find.getStart();
                end = find.getEnd();
                int length = end - offset;

                TextSelectionUtils ps = new TextSelectionUtils(doc, offset);
                int lineNumber = ps.getLineOfOffset();
                String lineContents = ps.getLine(lineNumber);
                int lineStartOffset = ps.getLineOffset(lineNumber);
                LiClipseModuleLineElement element = new LiClipseModuleLineElement(workspaceFile, lineNumber, lineStartOffset,
                        lineContents);
                lst.add(new LiClipseModuleMatch(workspaceFile, offset, length, element));

                find = stringMatcher.find(contents, end);
            }
            return lst;
        }

        /**
         * The base run leaves matches null, so the worker adds nothing for it.
         */
        public void run() {
            // Noop for base command.
        }

    }

    /**
     * Searches one file found on disk under an external project, identified by its path.
     */
    private static class ExternalCommand extends Command {

        private SearchesIProject baseExternal;
        private Path foundPath;
        private StringMatcherWithIndexSemantics stringMatcher;

        public ExternalCommand(SearchesIProject baseExternal, Path object, StringMatcherWithIndexSemantics stringMatcher) {
            super(false);
            this.baseExternal = baseExternal;
            this.foundPath = object;
            this.stringMatcher = stringMatcher;
        }

        @Override
        public void run() {
            try (SeekableByteChannel sbc = Files.newByteChannel(this.foundPath);
                    InputStream in = Channels.newInputStream(sbc);
                    BufferedInputStream stream = new BufferedInputStream(in);) {
                // The whole file is read as UTF-8 text. Any failure is caught and logged with the
                // path, which leaves matches null so the file adds nothing.
                String buf = (String) FileUtils.getStreamContents(stream, "utf-8", null, String.class);
                if (buf != null) {
                    // The path is wrapped in a SearchesIFile so that its matches can be grouped,
                    // filtered and opened like workspace files.
                    IFile workspaceFile = new SearchesIFile(baseExternal, this.foundPath);

                    Document doc = new Document(buf);
                    this.matches = createMatches(doc, buf, this.stringMatcher, workspaceFile);
                }
            } catch (Throwable e) {
                Log.log("Error loading: " + foundPath, e);
            }

        }

        @Override
        public String toString() {
            return foundPath.toString();
        }

    }

    /**
     * Searches one workspace file through its resource document.
     */
    private static class IFileCommand extends Command {

        private IFile file;
        private StringMatcherWithIndexSemantics stringMatcher;

        public IFileCommand(IFile file, StringMatcherWithIndexSemantics stringMatcher) {
            super(false);
            this.file = file;
            this.stringMatcher = stringMatcher;
        }

        @Override
        public String toString() {
            return this.file.toString();
        }

        @Override
        public void run() {
            try {
                // A file can disappear between being found and being searched. Missing files and
                // files whose contents cannot be loaded are logged at info level and skipped.
                if (this.file == null || !this.file.exists()) {
                    Log.logInfo(StringUtils.format("Ignoring: %s. File no longer exists.", this.file));
                    return;
                }
                IDocument doc = FileUtils.getDocFromResource(this.file);
                if (doc == null) {
                    Log.logInfo(StringUtils.format("Ignoring: %s. Unable to get contents.", this.file));
                    return;
                } else {
                    String contents = doc.get();
                    matches = this.createMatches(doc, contents, this.stringMatcher, this.file);
                }

            } catch (Exception e) {
                Log.log(e);
            }
        }

    }

    /**
     * Worker loop that runs on its own thread. The counter, timestamp and last command are
     * volatile because waitSearchFinished reads them from another thread to report progress.
     */
    private static class Searcher implements Runnable {

        private final BlockingQueue<Command> queue;

        private IProgressMonitor monitor;

        private volatile int nFilesSearched = 0;

        private volatile long lastSearch;

        private volatile Command lastCommand;

        private final Object lock;

        private final LiClipseSearchResult searchResult;

        public Searcher(BlockingQueue<Command> queue, IProgressMonitor monitor, Object lock, LiClipseSearchResult searchResult) {
            this.queue = queue;
            this.monitor = monitor;
            this.lock = lock;
            this.searchResult = searchResult;
        }

        @Override
        public void run() {
            try {
                try {
                    while (true) {
                        Command cmd = queue.take();
                        // The loop stops on a finish command or once the monitor is canceled;
                        // after a cancel, commands still in the queue are left unprocessed.
                        if (cmd.finish || monitor.isCanceled()) {
                            break;
                        }
                        nFilesSearched += 1;
                        lastCommand = cmd;
                        // The timestamp lets the progress report pick the most recently started
                        // file across all workers.
                        lastSearch = System.currentTimeMillis();

                        // An exception from one file is logged so that the worker carries on with
                        // the next command.
                        try {
                            cmd.run();
                        } catch (Exception e) {
                            Log.log(e);
                        }

                        if (cmd.matches != null) {
                            if (cmd.matches.size() > 0) {
                                // The lock is shared by every worker, so only one at a time adds
                                // matches to the search result.
                                synchronized (lock) {
                                    this.searchResult.addMatches(cmd.matches.toArray(new Match[0]));
                                }
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    Log.log("Not expecting to be interrupted in searcher. Results may be wrong.", e);
                }
            } catch (Throwable e) {
                Log.log(e);
            }
        }

    }

    private final LinkedBlockingQueue<Command> queue;
    private int nSearchers;

    private StringMatcherWithIndexSemantics stringMatcher;

    private final Thread[] threads;
    private Searcher[] searchers;

    /**
     * Workers start immediately, so files queued by onFound are searched while the index search is
     * still producing more. With 8 available processors, 8 threads are started and all of them
     * share the one queue.
     */
    public ParallelSearch(LiClipseSearchResult searchResult, StringMatcherWithIndexSemantics stringMatcher, IProgressMonitor monitor) {
        this.stringMatcher = stringMatcher;
        this.queue = new LinkedBlockingQueue<>();
        ParallelSearch.Searcher searcher;
        nSearchers = Runtime.getRuntime().availableProcessors();
        final Object lock = new Object();

        threads = new Thread[nSearchers];
        searchers = new Searcher[nSearchers];

        for (int i = 0; i < nSearchers; i++) {
            searcher = new Searcher(this.queue,
                    monitor, lock, searchResult);
            this.searchers[i] = searcher;
            Thread t = new Thread(searcher);
            threads[i] = t;
            t.start();
        }
    }

    /**
     * Call this after the last onFound. The finish commands are queued behind all file commands,
     * so unless the search is canceled, every file is taken before a worker stops. When already
     * canceled, it returns without waiting.
     */
    public void waitSearchFinished(IProgressMonitor monitor) {
        // Add all the finish events
        for (int i = 0; i < nSearchers; i++) {
            queue.add(new Command());
        }
        if (monitor.isCanceled()) {
            return;
        }
        int j = 0;
        // Polls every 15 ms until no worker thread is alive or the monitor is canceled.
        threadLoop: while (!monitor.isCanceled()) {
            j += 1;
            boolean liveFound = false;
            for (Thread t : threads) {
                if (t.isAlive()) {
                    liveFound = true;
                    break;
                }
            }
            if (!liveFound) {
                break threadLoop;
            }

            // Progress is refreshed on every 50th poll, about every 750 ms plus the time the
            // checks take. The file shown is the non-finish command with the newest start time
            // across workers; if two workers started files at 1000 and 1020, the one from 1020 is
            // shown.
            if (j % 50 == 0) {
                Command lastCommand = null;
                int total = 0;
                long lastTime = 0;
                for (Searcher s : searchers) {
                    total += s.nFilesSearched;
                    long currLastSearch = s.lastSearch;
                    if (currLastSearch > lastTime) {
                        Command l = s.lastCommand;
                        if (l != null && !l.finish) {
                            lastTime = currLastSearch;
                            lastCommand = l;
                        }
                    }
                }

                if (lastCommand != null) {
                    monitor.setTaskName("Searched: " + total + " files of " + totalFiles + " (last: " + lastCommand + ")");
                } else {
                    monitor.setTaskName("Searched: " + total + " files of " + totalFiles);
                }
                monitor.worked(1);
            }

            synchronized (this) {
                try {
                    this.wait(15);
                } catch (InterruptedException e) {
                    // Fine, keep waiting for the searcher threads.
                }
            }
        }
    }

    /**
     * Sums the per-worker counters; each count includes a file whose search may still be running.
     */
    public int countSearched() {
        int count = 0;
        for (Searcher s : this.searchers) {
            count += s.nFilesSearched;
        }
        return count;
    }

    /**
     * Number of files queued through either onFound overload, used as the total in the progress
     * text.
     */
    public volatile int totalFiles = 0;

    @Override
    public void onFound(IFile file) {
        try {
            this.totalFiles += 1;
            // The queue was created without a capacity, so put does not wait for the workers to
            // catch up.
            this.queue.put(new IFileCommand(file, stringMatcher));
        } catch (Exception e) {
            Log.log(e);
        }
    }

    /**
     * Same as the workspace overload, but for a file found on disk under an external project.
     */
    public void onFound(SearchesIProject baseExternal, Path next) {
        try {
            this.totalFiles += 1;
            this.queue.put(new ExternalCommand(baseExternal, next, stringMatcher));
        } catch (Exception e) {
            Log.log(e);
        }
    }

}

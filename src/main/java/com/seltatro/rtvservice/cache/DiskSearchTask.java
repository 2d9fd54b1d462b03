/*
 * Searches disks on a background thread for directories whose absolute path matches a regex, and
 * reports each hit to a SearchListener. For each disk it first replays the match list kept in
 * preferences. It then walks the volume breadth-first, stopping when the disk reaches maxResults
 * hits, when cancelled or interrupted, or when the time budget runs out. onPathFound is called
 * from the worker thread. The start and finish callbacks run on the main thread and are skipped
 * once cancelSearch has been called. The result is the total number of hits across all disks.
 */
package com.seltatro.rtvservice.cache;

import android.os.AsyncTask;
import android.util.Log;

import com.seltatro.rtvservice.syntrol.SyntrolService;
import com.seltatro.utils.Prefs;
import com.seltatro.utils.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

public class DiskSearchTask extends
        AsyncTask<CacheDisk, Void, Integer> {
    private static final String TAG = DiskSearchTask.class.getSimpleName();

    private static final String KEY_CACHE_PATH = "cache_main_path";
    /**
     * totalMs grows by one step only when at least this long has passed since lastCheckTime.
     * MAX_SEARCH_MS of 10000 therefore allows 20 steps, about ten seconds of walking per disk.
     */
    private static final int CHECK_INTERVAL_MS = 500;
    private static final int MAX_SEARCH_MS = 10000;

    /**
     * Loaded from preferences for each disk. Matches from the walk are appended, but the list is
     * written back only when a search is interrupted.
     */
    List<String> foundPaths;
    List<String> cachedPaths;
    /**
     * Shared across disks, unlike totalMs. The first check on a later disk counts a step only if
     * 500 ms have passed since the last counted one.
     */
    long lastCheckTime = 0;
    int maxResults;
    String rootPattern;
    private DiskSearchTask.SearchListener listener;
    int foundCount;
    boolean cancelled;

    public DiskSearchTask(String dataFolder) {
        // With the default of one, each disk stops after its first hit.
        this(dataFolder, 1);
    }

    public DiskSearchTask(String dataFolder, int maxResults) {
        this.rootPattern = dataFolder;
        this.cancelled = false;
        this.maxResults = maxResults;
    }

    @Override
    protected void onPreExecute() {
        Log.i(TAG, "================start search================");
        if (listener != null && !cancelled) {
            listener.onSearchStarted();
        }
    }

    @Override
    protected Integer doInBackground(CacheDisk... disks) {
        return searchDisks(disks);
    }

    protected Integer searchDisks(CacheDisk... disks) {
        Log.i(TAG, "================searching================");
        foundCount = 0;
        for (CacheDisk disk : disks) {
            int result = searchDisk(disk, Pattern.compile(rootPattern));
            // -2 means interrupted or cancelled: the paths are saved and the remaining disks are
            // skipped. Results 0, -1 and -4 move on to the next disk.
            if (result == -2) {
                try {
                    Prefs.getInstance(SyntrolService.getInstance()).writeList(
                            KEY_CACHE_PATH, foundPaths);
                } catch (Exception e) {
                    Logger.e("write cache main path failed!", e);
                }
                // 监听过程中, 中断
                break;
            }
        }

        // Cached paths replayed for each disk are counted as hits too.
        return foundCount;
    }

    @Override
    protected void onPostExecute(Integer result) {
        notifyFinished(result);
    }

    protected void notifyFinished(Integer result) {
        Log.i(TAG, "================finish search================");
        if (listener != null && !cancelled) {
            listener.onSearchFinished(result);
        }
    }

    /**
     * 广度优先搜索
     */
    private int searchDisk(CacheDisk disk, Pattern pattern) {
        try {
            // If the read throws, foundPaths keeps the previous disk's list; a null list is
            // replaced by an empty one below.
            foundPaths = Prefs.getInstance(SyntrolService.getInstance())
                    .readList(KEY_CACHE_PATH);
        } catch (Exception e) {
            Logger.e("read cache main path failed!", e);
        }
        // matches found on this disk only
        int found = 0;
        if (foundPaths != null) {
            for (String path : foundPaths) {
                // Reaching the limit from cached paths ends this disk with 0 and skips the walk.
                // For example, with maxResults 1, a first cached hit returns on the next
                // iteration. If that hit is the last cached path, the walk starts and stops at its
                // own limit check.
                if (found >= maxResults) {
                    Log.i(TAG, "search result reach max!");
                    return 0;
                }
                if (Thread.currentThread().isInterrupted() || cancelled) {
                    Log.i(TAG, "thread is interrupted");
                    return -2;
                }
                File f = new File(path);
                if (!f.exists() || f.isHidden() || !f.isDirectory()
                        || !f.canRead() || !f.canWrite()) {
                    // A cached path that is stale or unwritable is skipped; the walk still runs.
                    continue;
                }
                // Cached paths are reported against the disk being searched, without checking that
                // they lie on it.
                if (pattern.matcher(path).find()) {
                    found++;
                    foundCount++;
                    if (listener != null) {
                        listener.onPathFound(disk, path);
                    }
                }
            }
        } else {
            foundPaths = new ArrayList<String>();
        }

        LinkedList<File> queue = new LinkedList<File>();

        // The anonymous disk has no volume to walk.
        if (disk.getDiskInfo() != null) {
            queue.push(new File(disk.getDiskInfo().getPath()));
        }

        long totalMs = 0;

        while (!queue.isEmpty()) {
            if (found >= maxResults) {
                Log.i(TAG, "search result reach max!");
                break;
            }

            if (Thread.currentThread().isInterrupted() || cancelled) {
                Log.i(TAG, "thread is interrupted");
                return -2;
            }

            long curTime = System.currentTimeMillis();
            if (curTime - lastCheckTime >= CHECK_INTERVAL_MS) {
                lastCheckTime = curTime;
                totalMs += CHECK_INTERVAL_MS;
            }

            if (totalMs >= MAX_SEARCH_MS) {
                Log.i(TAG, "searching out of time limited");
                return -4; // Searching out of time limited
            }

            // push adds at the head and removeLast takes from the tail, so the queue is first-in
            // first-out and the walk goes level by level.
            File cur = queue.removeLast();

            // This ends the whole disk with -1, not just this entry. Children were already
            // filtered when queued, so this mostly catches a root that is missing, hidden,
            // unreadable or unwritable.
            if (!cur.exists() || cur.isHidden() || !cur.isDirectory()
                    || !cur.canRead() || !cur.canWrite()) {
                return -1;
            }

            String curPath = cur.getAbsolutePath();

            // A matching directory is recorded and not descended into. Otherwise its visible
            // subdirectories that are readable and writable are queued.
            if (pattern.matcher(curPath).find()) {
                found++;
                foundCount++;
                foundPaths.add(curPath);
                if (listener != null) {
                    listener.onPathFound(disk, curPath);
                }
            } else {
                File[] files = cur.listFiles();
                // listFiles returns null on an I/O error, and this directory's children are then
                // skipped.
                if (files != null) {
                    for (File f : files) {
                        if (f.isHidden() || !f.isDirectory() || !f.canRead()
                                || !f.canWrite()) {
                            continue;
                        }
                        queue.push(f);
                    }
                }
            }
        }

        return 0;
    }

    public void cancelSearch() {
        Log.d(TAG, "cancel");
        // searchDisk checks this between entries, and it suppresses the start and finish
        // callbacks.
        cancelled = true;
    }

    public void setListener(DiskSearchTask.SearchListener listener) {
        this.listener = listener;
    }

    public interface SearchListener {
        void onSearchStarted();

        void onPathFound(CacheDisk disk, String path);

        void onSearchFinished(int result);
    }
}

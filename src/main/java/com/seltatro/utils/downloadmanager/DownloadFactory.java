/*
 * Builds single and multi-file download tasks through static create overloads, and exposes a
 * lazily created singleton that owns a task list and a two-thread pool. The list-based overloads
 * expand shared values into per-URL lists and check their lengths before building a
 * MultipleDownloadTask.
 */
package com.seltatro.utils.downloadmanager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadFactory {

	/**
	 * The holder class is loaded only on the first getInstance call, which creates the singleton
	 * lazily without locking.
	 */
	static class DownloadFactoryHolder {
		static DownloadFactory instance = new DownloadFactory();
	}

	public static DownloadFactory getInstance() {
		return DownloadFactoryHolder.instance;
	}
	
	private static final String logTag = DownloadFactory.class.getSimpleName();

	private ExecutorService executor;
	
	private LinkedList<DownloadTask> tasks;

	public DownloadFactory() {
		tasks = new LinkedList<DownloadTask>();
		executor = Executors.newFixedThreadPool(2);
	}

	public static DownloadTask create(String url, String folder, String uid) {
		return new DownloadTask(url, folder, uid);
	}

    /**
     * Repeats the same uid and folder once per URL; for example, three URLs give three identical
     * uids and three identical folders, all passed to the length-checked overload.
     */
    public static MultipleDownloadTask create(List<String> urls, String uid, String folder) {
        List<String> uids = new ArrayList<String>();
        List<String> folders = new ArrayList<String>();
        
        for (int i=0; i<urls.size(); i++) { 
            uids.add(uid);
            folders.add(folder);
        }
    
        return create(urls, uids, folders, folder);
    }
    
    public static MultipleDownloadTask create(List<DownloadTask> tasks, String uid) {
        return new MultipleDownloadTask(tasks, uid);
    }
    
    public static MultipleDownloadTask create(List<String> urls, List<String> uids, List<String> folders, String uid) {
        // All three lists must have the same size; for example, 2 URLs with 3 folders throws
        // before any task is built.
        if (urls.size() != uids.size() || urls.size() != folders.size()) {
            throw new IllegalStateException("urls、uids、paths must the same length!");
        }
        return new MultipleDownloadTask(urls, uids, folders, uid);
    }

}

/*
 * Receives a folder and tag check, then each file's start and end.
 */
package com.seltatro.rtvservice.syntrol.file;

public interface FileListener {

    boolean validate(String folder, String tag);

    void onFileStart(FileInfo fileInfo);

    void onFileEnd(FileInfo fileInfo);
}

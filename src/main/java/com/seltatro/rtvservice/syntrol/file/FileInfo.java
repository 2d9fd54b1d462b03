/*
 * Describes one file in a transfer (folder, name, absolute path, byte size and a free-form tag),
 * built only through the two static factories because the constructor is private. fromPath goes
 * through fromFile and then overrides the size, and computeMd5 hashes a key built from a file's
 * parts.
 */
package com.seltatro.rtvservice.syntrol.file;

import com.seltatro.utils.Util;

import java.io.File;

public class FileInfo {

    private String folder;
    private String fileName;
    private long fileSize;
    private String filePath;
    private String tag;

    public static FileInfo fromFile(String folder, File file, String tag) {
        FileInfo fileInfo = new FileInfo();
        fileInfo.folder = folder;
        fileInfo.filePath = file.getAbsolutePath();
        fileInfo.fileName = file.getName();
        fileInfo.fileSize = file.length();
        fileInfo.tag = tag;

        return fileInfo;
    }

    public static FileInfo fromPath(String folder, String filePath, long size, String tag) {
        FileInfo fileInfo = fromFile(folder, new File(filePath), tag);
        // File.length() gives 0 for a path that does not exist locally, so the caller's size
        // replaces whatever fromFile measured.
        fileInfo.fileSize = size;

        return fileInfo;
    }

    private FileInfo() {
    }

    public String getFolder() {
        return folder;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getTag() {
        return tag;
    }

    public static String computeMd5(String dim, String folder, String fileName) {
        // The three strings are joined with no separator, so ("a", "bc", "d") and ("ab", "c", "d")
        // hash the same input.
        return Util.EncodeMD5(dim + folder + fileName);
    }
}

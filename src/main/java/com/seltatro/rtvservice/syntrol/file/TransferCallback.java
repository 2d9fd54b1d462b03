/*
 * Codes for file transfers: the STATUS_ values report whether the write socket can take a
 * transfer, and the SEND_ values go to notifyStatus when a file ends.
 */
package com.seltatro.rtvservice.syntrol.file;

public interface TransferCallback {

    int STATUS_IDLE = 0;
    int STATUS_CONNECTING = 1;
    int STATUS_NO_SOCKET = 2;
    int STATUS_BUSY = 3;
    int STATUS_CLOSED = 4;

    int SEND_DONE = 160;
    int SEND_FAILED = 161;
    int SEND_CANCELLED = 162;

    int startTransfer(String folder, String path, long size, String tag);

    void notifyStatus(int code, FileInfo fileInfo);

    void prepareReceive(FileInfo fileInfo);
}

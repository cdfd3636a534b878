/*
 * Plain mutable holder for one download's message id, file path and progress counts.
 */
package com.sytetec.nuzad;

public class DownloadItem {

    public String msgId;
    public String filePaht;
    public int sizeProgrss;
    public int currentProgress;
}

/*
 * Runs an install or an uninstall for a set of AppInfo entries and reports the outcome through
 * DownloadListener. Installing starts a DownloadRunnable on a new thread, with this object as its
 * ProgressListener. listener() turns the runnable's status codes into progress callbacks, and on
 * DOWNLOAD_SUCCESS it sends an install command to a local service over a socket. Uninstalling
 * skips the download and sends one command listing every entry. Apart from the empty-data case,
 * the callbacks arrive on background threads.
 */
package com.lorretra.installer.download;

import android.content.Context;
import android.util.Log;

import com.lorretra.installer.bean.AppInfo;
import com.lorretra.installer.func.ProgressListener;
import com.lorretra.installer.util.SystemUtils;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Iterator;

public class DownloadTask implements ProgressListener {

    private static final String TAG = "DownloadTask";

    private Context mContext;
    private boolean isInstall;
    private boolean isFromApi;
    private HashSet<AppInfo> data;
    private DownloadListener listener;
    private DownloadRunnable runnable;
    private String fileName;
    private DecimalFormat df;

    /**
     * onProgress carries a DownloadRunnable status code and a percentage from 0 to 100.
     */
    public interface DownloadListener {
        void onComplete(boolean result, String message);
        void onProgress(int stat, long speed, int percent);
    }

    public DownloadTask(Context context, boolean isInstall, HashSet<AppInfo> appInfoSet, DownloadListener listener){
        this.mContext = context;
        this.isInstall = isInstall;
        this.data = appInfoSet;
        this.listener = listener;
        df = new DecimalFormat("######0.00");
        initFileName();
    }

    public void setFromApi(boolean fromApi) {
        isFromApi = fromApi;
    }

    private void initFileName() {
        fileName = "gms-9.0.0";
    }

    /**
     * Null or empty data ends at once, with a failure reported on the calling thread.
     */
    public void start() {
        if (data == null || data.size() == 0) {
            if (listener != null) {
                listener.onComplete(false, "No data to download");
            }
            return;
        }
        if (isInstall) {
          startDownload(data);
        } else {
          new Thread(new Runnable() {
              @Override
              public void run() {
                  uninstall();
              }
          }).start();
        }
    }

    /**
     * Drops the reference after setting the flag, so a second cancel does nothing; the download
     * thread still sends its last callbacks.
     */
    public void cancel() {
        if (runnable != null) {
            runnable.setUserCancel();
            runnable = null;
        }
    }

    private void startDownload(HashSet<AppInfo> appInfoSet) {
        runnable = new DownloadRunnable(appInfoSet, this);
        new Thread(runnable).start();
    }

    @Override
    public void listener(int stat, long speed, long transReadBytes,
            long needReadBytes, String path) {
        Log.i(TAG, "download status:" + stat);
        if (listener == null) {
            return;
        }
        if (stat == DownloadRunnable.DOWNLOADING) {
            // For example, 1,048,576 of 4,194,304 bytes gives 25.
            int percent = (int) ((transReadBytes * 100) / needReadBytes);
            listener.onProgress(stat, speed, percent);
        } else if (stat == DownloadRunnable.DOWNLOAD_NEXT) {
            // Each finished entry reports 100 percent.
            listener.onProgress(stat, 0, 100);
        } else if (stat == DownloadRunnable.DOWNLOAD_SUCCESS) {
          // The install command runs on its own thread, so waiting on the socket does not hold the
          // download thread; other status codes lead to no callback.
          new Thread(new Runnable() {
              @Override
              public void run() {
                  execCmd();
              }
          }).start();
        } else if (stat == DownloadRunnable.DOWNLOAD_FAILED) {
            listener.onComplete(false, "Download failed");
        } else if (stat == DownloadRunnable.DOWNLOAD_CANCEL) {
            listener.onComplete(false, "Download canceled");
        } else if (stat == DownloadRunnable.DOWNLOAD_LINKING) {
            listener.onProgress(stat, 0, 0);
        }
    }

    private void uninstall() {
        StringBuilder uninstallStr = new StringBuilder();
        // The prefix is 20 characters long, so the length check below passes only once at least
        // one entry has been added.
        uninstallStr.append("installer:uninstall-");
        Iterator<AppInfo> it = data.iterator();
        while (it.hasNext()) {
            uninstallStr.append(it.next().getUrl());
            uninstallStr.append(";");
        }
        if (uninstallStr.toString().length() > 20) {
          String data = sendControlMsg(uninstallStr.toString());
          if (listener != null) {
              boolean ret;
              // Only the exact reply "reply:success" counts; null from a failed socket counts as
              // failure.
              if (data != null && data.equals("reply:success")) {
                  ret = true;
              } else {
                  ret = false;
              }

              String dstr = "Uninstall failed";
              if (ret) {
                  dstr = "Uninstall completed";
              }
              listener.onComplete(ret, dstr);
          }
        }
    }

    private void execCmd() {
        String data = sendControlMsg("installer:install");

        if (listener != null) {
            boolean ret;
            if (data != null && data.equals("reply:success")) {
                ret = true;
            } else {
                ret = false;
            }

            String dstr = "Install failed";
            if (ret) {
                // The marker file is written only after a successful install.
                writeToCache();
                if (isFromApi) {
                    dstr = "Install completed (API)";
                } else {
                    dstr = "Install completed";
                }
            }
            listener.onComplete(ret, dstr);
        }
    }

    private void writeToCache() {
        File cacheDir = SystemUtils.getCacheDirectory(mContext, null);
        if (cacheDir == null) {
            return;
        }
        File cache = new File(cacheDir, fileName + ".txt");
        try {
            // FileWriter creates or truncates the file and nothing is written into it, leaving an
            // empty file named after fileName.
            FileWriter writer = new FileWriter(cache);
            BufferedWriter bfWriter = new BufferedWriter(writer);
            bfWriter.close();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends cmd to a service on local port 21509 and returns its first reply line. It returns null
     * when connecting or reading fails, and for installer:restart, where no reply is read.
     */
    private String sendControlMsg(String cmd) {
        String data = null;
        try (Socket socket = new Socket("127.0.0.1", 21509)) {
            DataOutputStream output = new DataOutputStream(socket.getOutputStream());
            DataInputStream input = new DataInputStream(socket.getInputStream());
            // getBytes uses the platform default charset, and no line ending is sent.
            output.write(cmd.getBytes());
            output.flush();
            if (!cmd.equals("installer:restart")) {
                data = input.readLine();
            }
            input.close();
            output.close();
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }
}

/*
 * Downloads each AppInfo's package in turn onto external storage and reports every stage to a
 * ProgressListener through integer status codes. For each entry, run() first asks an endpoint from
 * Http for the real download URL. It then streams that URL into a freshly recreated file under
 * installCache, and retries the entry when an IOException occurs. Another thread can stop the work
 * with setUserCancel(), which sets a volatile flag that both the read loop and the per-entry loop
 * check. After all entries, one final DOWNLOAD_SUCCESS or DOWNLOAD_FAILED is always sent.
 */
package com.lorretra.installer.download;

import android.os.Environment;
import android.text.TextUtils;

import com.lorretra.installer.bean.AppInfo;
import com.lorretra.installer.constant.AppConstant;
import com.lorretra.installer.func.ProgressListener;
import com.lorretra.installer.util.Property;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;

/**
 * Download logic.
 */
public class DownloadRunnable implements Runnable {

    /**
     * An entry whose name equals this value uses the separate pch request and is saved under this
     * name instead of a name taken from the URL.
     */
    public static String PCH_FILE_NAME = "pch.tgz";

    /** Refresh progress every 512kb bytes downloaded. */
    private static final long REFRESH_INTEVAL_SIZE = 512 * 1024;

    /**
     * Status codes passed as the first argument of ProgressListener.listener; DownloadTask maps
     * them to its own callbacks.
     */
    public static final int DOWNLOADING = 1;
    public static final int DOWNLOAD_FAILED = 2;
    public static final int DOWNLOAD_SUCCESS = 3;
    public static final int DOWNLOAD_CANCEL = 4;
    public static final int DOWNLOAD_NEXT = 5;
    public static final int DOWNLOAD_LINKING = 6;
    public static final int INSTALLED_RESTART = 7;

    /**
     * Every download is written into this folder under external storage.
     */
    private final String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "installCache";

    private String downloadUrl;
    private String fileName;
    private ProgressListener listener;
    private HashSet<AppInfo> set;
    private int tryTimes;
    /**
     * Written by the cancelling thread and read by the download thread, so it is volatile.
     */
    private volatile boolean userCancel;
    private volatile long speed;

    public DownloadRunnable(String url, String fileName, ProgressListener listener) {
        this.downloadUrl = url;
        this.fileName = fileName;
        this.tryTimes = 0;
        this.listener = listener;
        userCancel = false;
    }

    /**
     * run() walks this set, one entry after another.
     */
    public DownloadRunnable(HashSet<AppInfo> set, ProgressListener listener) {
        this.set = set;
        tryTimes = 0;
        this.listener = listener;
        userCancel = false;
    }

    private String getNameFromUrl(String url) {
        int pos = url.lastIndexOf(File.separator);
        return pos != -1 ? url.substring(pos) : "";
    }

    @Override
    public void run() {
        String url = null;
        boolean completed;
        // Counts entries read to the end without cancel; a single one is enough for overall
        // success.
        int dlCount = 0;
        for (AppInfo appInfo : set) {
            completed = true;
            // Each entry gets its own retry budget.
            tryTimes = 0;
            do {
                RandomAccessFile raf = null;
                InputStream inputStream = null;
                try {
                    // Sent before every attempt, retries included.
                    listener.listener(DOWNLOAD_LINKING, 0, 0, 0, "");
                    // The result of Http.getRequest for this query is used as the file URL.
                    String httpStr = Http.getUrl() +
                        "name=" + appInfo.getUrl() +
                        "&version=" + AppConstant.OS_VERSION +
                        "&arch=" + AppConstant.OS_ARCH +
                        "&channel=" + Property.getChannel() +
                        "&app_version=" + appInfo.getAppVersion() +
                        "&htype=" + appInfo.getHoudiniType();
                    // A pch entry replaces the whole query; md5 is added only when the entry has
                    // one.
                    if (!TextUtils.isEmpty(appInfo.getName()) && appInfo.getName().equals(PCH_FILE_NAME)) {
                        httpStr = Http.getPchUrl() + "channel=" + Property.getChannel() + "&type=pch";
                        if (!TextUtils.isEmpty(appInfo.getMd5())) {
                            httpStr = httpStr + "&md5=" + appInfo.getMd5();
                        }
                    }
                    url = Http.getRequest(httpStr);
                    // An empty result skips this entry with no retry and without counting it.
                    if (!TextUtils.isEmpty(url)) {
                        String pchFileName;
                        if (!TextUtils.isEmpty(appInfo.getName()) && appInfo.getName().equals(PCH_FILE_NAME)) {
                            pchFileName = appInfo.getName();
                        } else {
                            pchFileName = getNameFromUrl(url);
                        }
                        if (!TextUtils.isEmpty(pchFileName)) {
                            // The target file is deleted and recreated before connecting, so every
                            // attempt starts from byte zero.
                            raf = buildDownloadFile(pchFileName);
                            HttpURLConnection connection = initConnection(url);
                            connection.connect();
                            inputStream = connection.getInputStream();

                            int len;
                            long speedLen = 0;
                            byte[] bytes = new byte[5 * 1024];

                            // This is -1 when the server sends no length, and it is passed on
                            // unchanged as the total.
                            long fileLen = connection.getContentLength();
                            long lastSize = 0;
                            long lastTime = System.currentTimeMillis();

                            // Cancel is checked only between chunks, so a cancel takes effect
                            // after the read already under way.
                            while ((len = inputStream.read(bytes)) != -1 && !userCancel) {
                                raf.write(bytes, 0, len);
                                speedLen += len;
                                if ((speedLen - lastSize) > REFRESH_INTEVAL_SIZE) {
                                    long currentTime = System.currentTimeMillis();
                                    // Bytes per millisecond converted to KB/s: 614,400 bytes in
                                    // 500 ms gives 614,400*1000/(500*1024) = 1200.
                                    speed = (speedLen - lastSize) * 1000 / ((currentTime - lastTime) * 1024);
                                    listener.listener(DOWNLOADING, speed, speedLen, fileLen, "");

                                    lastSize = speedLen;
                                    lastTime = currentTime;
                                }
                            }

                            // On cancel the partly written file stays on disk, and DOWNLOAD_FAILED
                            // still follows after the loop.
                            if (userCancel) {
                                listener.listener(DOWNLOAD_CANCEL, 0, 0, 0, "");
                            } else {
                                dlCount++;
                                // The path passed on is filePath followed directly by the chosen
                                // name.
                                listener.listener(DOWNLOAD_NEXT, 0, 0, 0, filePath + pchFileName);
                            }
                            close(raf, inputStream);
                        }
                    }
                    // Every path without an exception reaches this, ending the retry loop for this
                    // entry.
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                    close(raf, inputStream);
                    // Retries happen while tryTimes is 0 through 5, so an entry gets at most seven
                    // attempts; after the seventh failure it is given up and the next entry
                    // starts.
                    if (tryTimes > 5) {
                        break;
                    }
                    tryTimes++;
                    // Keeps the do-while running for another attempt.
                    completed = false;
                }
            } while(!completed);

            if (userCancel) {
                break;
            }
        }
        // Partial success counts: any downloaded entry with no cancel reports success.
        if (dlCount > 0 && !userCancel) {
            listener.listener(DOWNLOAD_SUCCESS, 0, 0, 0, "");
        } else {
            listener.listener(DOWNLOAD_FAILED, 0, 0, 0, "");
        }
    }

    /**
     * Closes on a new thread, so the caller goes on without waiting; a failure to close one stream
     * is only printed and does not stop the other.
     */
    private void close(RandomAccessFile randomFile, InputStream inputStream) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (randomFile != null) {
                    try {
                        randomFile.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Creates the folder if needed and deletes any old file of the same name; "rwd" makes each
     * write reach storage before write() returns.
     */
    private RandomAccessFile buildDownloadFile(String pchFileName) throws IOException {
        File file = new File(filePath, pchFileName);
        if (!file.getParentFile().isDirectory()
                && !file.getParentFile().mkdirs())
            throw new IOException("cannot create download folder");

        if (file.exists())
            file.delete();

        return new RandomAccessFile(file, "rwd");
    }

    /**
     * Same steps as above, but with the name given to the first constructor.
     */
    private RandomAccessFile buildDownloadFile() throws IOException {
        File file = new File(filePath, fileName);
        if (!file.getParentFile().isDirectory()
                && !file.getParentFile().mkdirs())
            throw new IOException("cannot create download folder");

        if (file.exists())
            file.delete();

        return new RandomAccessFile(file, "rwd");
    }

    /**
     * Both timeouts are 5 s; a stalled connect or read throws an IOException subclass, which goes
     * through run()'s retry path.
     */
    private HttpURLConnection initConnection(String url) throws IOException {
        URL connUrl = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) connUrl.openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.setUseCaches(true);
        return conn;
    }

    /**
     * Only sets the flag; the download thread notices it at its next chunk or after its current
     * entry.
     */
    public void setUserCancel() {
        if (userCancel) {
            return;
        }
        userCancel = true;
    }
}

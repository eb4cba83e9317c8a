/*
 * Callback through which DownloadRunnable reports status codes, speed and byte counts;
 * DownloadTask implements it.
 */
package com.lorretra.installer.func;

public interface ProgressListener {
	/**
	 * 
	 * @param stat
	 *            status
	 * @param speed
	 *            current download speed(downloading:KB/s)
	 * @param transReadBytes
	 *            current downloaded bytes
	 * @param needReadBytes
	 *            total bytes to be down
	 * @param path
	 *            download filename(successfully)
	 */
	public abstract void listener(int stat, long speed, long transReadBytes,
			long needReadBytes, String path);
}

package com.lorretra.installer.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorretra.installer.R;
import com.lorretra.installer.bean.AppInfo;
import com.lorretra.installer.constant.AppConstant;
import com.lorretra.installer.download.DownloadRunnable;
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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 下载对话框
 */
public class DownloadDialog extends AlertDialog implements ProgressListener, View.OnClickListener {
	// 下载按钮
	private TextView xyu_update_btn;
	private TextView download_cancel;
	private TextView xyu_update_status;
	private LinearLayout xyu_progress_ll;
	private TextView xyu_dl_speed;
	private TextView progress;
	private ProgressBar progressBar;

	/**
	 * Must be set by initDataAndShow or initDataAndDownload before any click or handler code that
	 * reads its size.
	 */
	private HashSet<AppInfo> data;

	/**
	 * Read only in initView, and onCreate runs only on the first show, so it must be set before
	 * that.
	 */
	private boolean isInstall = true;

	/**
	 * One entry per finished file, added on DOWNLOAD_NEXT; cleared on a retry click and read by
	 * execCmd and writeTocache.
	 */
	private List<String> filePaths = new ArrayList<String>();
	private List<String> cmdList = new ArrayList<String>();
	private List<String> filePathList = new ArrayList<String>();
	private DownloadRunnable runnable;
	private Context mContext;
	private DecimalFormat df;

	private String file_name;

	/**
	 * Set by initDataAndDownload; makes a successful install report through code 7, which hides
	 * the confirm button.
	 */
	private boolean isFromApi = false;

	/**
	 * Time of the last progress update shown, used to throttle DOWNLOADING updates to one per
	 * second.
	 */
	private long lasttime = System.currentTimeMillis();


	private Handler updateUiHandler = new Handler(Looper.getMainLooper());
	public DownloadDialog(Context context) {
		super(context, (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) ? R.style.XYGmsStyle : R.style.XYGms44Style);
		mContext = context;
		// 直接安装
		isInstall = true;
		addView(true);
		setIcon(R.mipmap.xyu_gms_icon);
		setTitle(R.string.app_name);
	}

	private void initView() {
		xyu_update_btn = (TextView) findViewById(R.id.xyu_update_btn);
		download_cancel = (TextView) findViewById(R.id.xyu_download_cancel);
		xyu_update_btn.setOnClickListener(this);
		download_cancel.setOnClickListener(this);

		xyu_update_status = (TextView) findViewById(R.id.xyu_update_status);
		if (isInstall) {
			xyu_update_status
					.setText(getContext().getResources().getString(R.string.xy_download_and_install));
			xyu_update_btn.setText(getContext().getString(R.string.xy_ensure));
		} else {
			String toset = getContext().getResources().getString(R.string.xy_selected_and_uninstall) + " (" +
					getContext().getResources().getString(R.string.xy_force_restart) + ")";
			xyu_update_status.setText(Html.fromHtml(toset));
			xyu_update_btn.setText(getContext().getString(R.string.xy_uninstall));
		}
		xyu_progress_ll = (LinearLayout) findViewById(R.id.xyu_progress_ll);
		xyu_progress_ll.setVisibility(View.GONE);
		xyu_dl_speed = (TextView) findViewById(R.id.xyu_dl_speed);
		progress = (TextView) findViewById(R.id.xyu_dl_progress);
		progressBar = (ProgressBar) findViewById(R.id.xyu_pb_progress);
	}

	/**
	 * Each call inflates a fresh layout: above API 20 it is attached with setView from the
	 * constructor (flag true), at API 20 and below with setContentView from onCreate (flag false),
	 * and the call with the other flag drops the view.
	 */
	private void addView(boolean isSetView) {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.xy_download_dialog, null);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH && isSetView) {
			setView(view);
		} else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH && !isSetView) {
			setContentView(view);
		}
	}


	public void initDataAndShow(boolean isInstall, HashSet<AppInfo> data) {
		this.isInstall = isInstall;
		this.data = data;
		show();

	}

	/**
	 * Unlike initDataAndShow, queues code 6 so the download starts without a click once the
	 * handler processes it.
	 */
	public void initDataAndDownload(boolean isInstall, HashSet<AppInfo> data) {
		this.isInstall = isInstall;
		this.data = data;
		show();
		isFromApi = true;
		handler.sendEmptyMessage(6);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initFileName();
		// Two decimals, e.g. 1536 KB/s gives 1536/1024 = 1.5, shown as "1.50".
		df = new DecimalFormat("######0.00");
		addView(false);
		initView();
	}

	@Override
	public void show() {
		// The window type must be set before super.show(); API 26+ uses TYPE_APPLICATION_OVERLAY
		// and older versions TYPE_SYSTEM_ALERT, so the dialog can appear from a non-activity
		// context.
		getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
		} else {
			getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		super.show();
	}

	@Override
	public void dismiss() {
		// Stops a running download before closing and drops the reference, so a later dismiss does
		// not cancel it again.
		if (runnable != null) {
			runnable.setUserCancel();
			runnable = null;
		}
		super.dismiss();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (R.id.xyu_update_btn == id) {
			//检测按钮状态
			String string = xyu_update_btn.getText().toString().trim();
			if (string.equals(getContext().getResources().getString(R.string.xy_restart))) {
				// 重启
				new Thread(new Runnable() {
					public void run() {
						// Runs on a new thread because sendControlMsg blocks on socket I/O; no
						// reply is read for restart.
						sendControlMsg("installer:restart");
					}
				}).start();
			} else if (string.equals(getContext().getResources().getString(R.string.xy_uninstall))) {
				// 卸载
				xyu_update_btn.setVisibility(View.GONE);
				setStatus(getContext().getResources().getString(R.string.xy_uninstalling_and_waiting));
				setCanceledOnTouchOutside(false);
				handler.sendEmptyMessage(5);
			} else {
				//重置一下
				filePaths.clear();
				handler.sendEmptyMessage(6);
			}
		} else if (R.id.xyu_cancel_btn == id) {
			if (runnable != null) {
				runnable.setUserCancel();
			}

		} else if (R.id.xyu_download_cancel == id) {
			// While a download runs this only cancels it; with no runnable the dialog closes.
			if (runnable != null) {
				runnable.setUserCancel();
			} else {
				dismiss();
			}
		}
	}

	/**
	 * True restores the idle view and chooses the labels, false shows the progress bar reset to 0
	 * and blocks outside-touch cancel.
	 */
	private void setClickable(boolean clickable) {
		if (clickable) {
			xyu_progress_ll.setVisibility(View.INVISIBLE);
			xyu_update_btn.setVisibility(View.VISIBLE);
			xyu_update_status.setVisibility(View.VISIBLE);
			setCanceledOnTouchOutside(true);

			// Compares against the status text, so setStatus must be called before
			// setClickable(true) for Restart/Later to appear.
			if (xyu_update_status.getText().toString().trim()
					.equals(getContext().getResources().getString(R.string.xy_installed_and_restart))
					|| xyu_update_status.getText().toString().trim()
					.equals(getContext().getResources().getString(R.string.xy_uninstalled_and_restart))) {
				xyu_update_btn.setText(R.string.xy_restart);
				download_cancel.setText(R.string.xy_later);
			} else {
				xyu_update_btn.setText(R.string.xy_ensure);
				download_cancel.setText(R.string.xy_cancel);
			}

		} else {
			xyu_update_btn.setVisibility(View.GONE);
			xyu_update_status.setVisibility(View.INVISIBLE);
			xyu_progress_ll.setVisibility(View.VISIBLE);
			progressBar.setProgress(0);
			setCanceledOnTouchOutside(false);
		}
	}

	private void startDownload(HashSet<AppInfo> data) {
		// With an empty set nothing starts and the view stays as it was.
		if (data.size() == 0) {
			return;
		}
		setClickable(false);
		// Kept in a field so dismiss and the cancel button can stop it.
		runnable = new DownloadRunnable(data, DownloadDialog.this);
		new Thread(runnable).start();
	}

	/**
	 * Codes: 1 link result, 2 URL for the GMS entry, 3 install, 4 show status, 5 uninstall, 6
	 * start download, 7 API result or failed uninstall.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {
				// With exactly one app a link failure is final; with more, the download still
				// starts for the whole set.
				if (data.size() == 1) {
					setStatus(getContext().getResources().getString(R.string.xy_link_fail));
					setClickable(true);
				} else {
					startDownload(data);
				}
			} else if (msg.what == 2) {
				// Only the first GMS entry in the set gets the URL.
				String url = (String) msg.obj;
				for (AppInfo appInfo : data) {
					if (appInfo.isGms()) {
						appInfo.setUrl(url);
						break;
					}
				}
				startDownload(data);
			} else if (msg.what == 3) {
				new Thread(new Runnable() {
					public void run() {
						execCmd();
					}
				}).start();
			} else if (msg.what == 7) {
				//显示安装结果,只保留"知道了"按钮
				String desc = (String) msg.obj;
				setStatus(desc);
				setClickable(true);
				xyu_update_btn.setVisibility(View.GONE);
				download_cancel.setText(getContext().getResources().getText(R.string.xy_user_know));
			} else if (msg.what == 4) {
				String desc = (String) msg.obj;
				setStatus(desc);
				setClickable(true);
			} else if (msg.what == 5) {
				new Thread(new Runnable() {
					public void run() {
						uninstall();
					}
				}).start();
			} else if (msg.what == 6) {
				startDownload(data);
			}
		}
	};

	/**
	 * Worker threads report through the handler's code 4 instead of touching views directly.
	 */
	private void sendMessage(String desc){
		Message msg = new Message();
		msg.what = 4;
		msg.obj = desc;
		handler.sendMessage(msg);
	}

	private void sendMessageApi(String desc){
		Message msg = new Message();
		msg.what = 7;
		msg.obj = desc;
		handler.sendMessage(msg);
	}

	/**
	 * 9.0 及以上统一使用 9.0 的文件名字,其他版本取系统版本号前三位
	 */
	private void initFileName() {
		// For example, an OS_VERSION of "7.1.2" gives "gms-7.1"; API 28 and above always gives
		// "gms-9.0.0".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { //9.0
			file_name = "gms-9.0.0";
		} else {
			String version = TextUtils.substring(AppConstant.OS_VERSION, 0, 3);
			file_name = "gms-" + version;
		}
	}

	@Override
	public void listener(final int status, final long speed, final long downloadedBytes,
						 final long totalBytes, final String filePath) {
		// Called on the download thread; all view updates are posted to the main looper.
		updateUiHandler.post(new Runnable() {
			@Override
			public void run() {
				if (status == DownloadRunnable.DOWNLOADING) {
					//是否一秒刷新一次
					long newTime = System.currentTimeMillis();
					// An update arriving within 1000 ms of the last shown one, e.g. 400 ms later,
					// is dropped.
					if(newTime - lasttime < 1000){
						return;
					}
					lasttime = newTime;
					setStatus(getContext().getResources().getString(R.string.xy_downloading));
					// Percent is downloadedBytes * 100 / totalBytes in long arithmetic, e.g. 512 of
					// 2048 bytes gives 25; totalBytes must be non-zero here.
					progress.setText((int) (downloadedBytes * 100 / totalBytes) + "%");
					progressBar.setProgress((int) (downloadedBytes * 100 / totalBytes));
					// Speed is in KB/s: 2048 shows "2.00 MB/s", while 1024 itself stays "1024
					// KB/s".
					String unit = speed > 1024 ? df.format((double) speed / 1024) + " MB/s" : speed + " KB/s";
					xyu_dl_speed.setText(unit);
				} else if (status == DownloadRunnable.DOWNLOAD_NEXT) {
					//下载完成.保存文件路径
					xyu_dl_speed.setText("");
					progress.setText("100%");
					progressBar.setProgress(100);
					filePaths.add(filePath);
				} else if (status == DownloadRunnable.DOWNLOAD_SUCCESS) {
					//安装文件
					xyu_dl_speed.setText("");
					progress.setText("100%");
					progressBar.setProgress(100);
					xyu_progress_ll.setVisibility(View.INVISIBLE);
					xyu_update_status.setVisibility(View.VISIBLE);
					setStatus(getContext().getResources().getString(R.string.xy_installing_and_wait));
					// Cleared before installing so a later dismiss does not cancel a finished run.
					runnable = null;
					handler.sendEmptyMessage(3);
				} else if (status == DownloadRunnable.DOWNLOAD_FAILED) {
					//下载失败
					setStatus(getContext().getResources().getString(R.string.xy_download_fail));
					setClickable(true);
					runnable = null;
					// The failure status is set just before the dialog closes.
					dismiss();
				} else if (status == DownloadRunnable.DOWNLOAD_CANCEL) {
					//下载安装gms
					setStatus(getContext().getResources().getString(R.string.xy_download_install_gms));
					setClickable(true);
					runnable = null;
				} else if (status == DownloadRunnable.DOWNLOAD_LINKING) {
					//正在链接中
					setStatus(getContext().getResources().getString(R.string.xy_linking));
				}
			}
		});

	}

	/**
	 * Writes only when the trimmed text differs, which avoids rewriting the same status on
	 * repeated updates.
	 */
	private void setStatus(String str){
		if(!xyu_update_status.getText().toString().trim().equals(str.trim())){
			xyu_update_status.setText(str);
		}
	}

	/**
	 * Builds "installer:uninstall-" followed by each app's URL and ";", e.g. URLs a and b give
	 * "installer:uninstall-a;b;". The prefix is exactly 20 characters, so length over 20 means at
	 * least one entry; with empty data nothing is sent and no result message is posted.
	 */
	private void uninstall() {
		StringBuilder temp = new StringBuilder();
		temp.append("installer:uninstall-");
		for (AppInfo appInfo : data) {
			temp.append(appInfo.getUrl());
			temp.append(";");
		}
		if (temp.toString().length() > 20) {
			String msg = sendControlMsg(temp.toString());
			// Only the exact reply "reply:success" counts as success; a null reply counts as
			// failure.
			if (!TextUtils.isEmpty(msg) && msg.equals("reply:success")) {
				sendMessage(getContext().getResources().getString(R.string.xy_uninstalled_and_restart));
			} else {
				sendMessageApi("uninstall failed");
			}
		}
	}

	/**
	 * Opens a TCP connection to port 21509 on the local host, writes the command bytes in the
	 * default charset with no terminator, and reads one line of reply except for restart. Returns
	 * null on IOException or when no reply is read; it blocks, so callers run it off the main
	 * thread.
	 */
	private String sendControlMsg(String command) {
		String reply=null;
		try (Socket socket = new Socket("127.0.0.1",21509)) {
			DataOutputStream writer = new DataOutputStream(
					socket.getOutputStream());
			DataInputStream reader = new DataInputStream(socket.getInputStream());
			writer.write(command.getBytes());
			writer.flush();
			if (!command.equals("installer:restart")) {
				reply = reader.readLine();
			}
			reader.close();
			writer.close();
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return reply;
	}

	private void execCmd() {
		// Does nothing when no file finished downloading; the install command itself carries no
		// paths.
		if(filePaths.size() <= 0){
			return;
		}
		String msg = sendControlMsg("installer:install");
		//收到成功的消息
		if(!TextUtils.isEmpty(msg) && msg.equals("reply:success")){
			if(isFromApi){
				sendMessageApi(getContext().getResources().getString(R.string.xy_installed_and_restart2));
			}else{
				sendMessage(getContext().getResources().getString(R.string.xy_installed_and_restart));
			}
			writeTocache();
		}else{
			// Failure is always reported through code 4, even when isFromApi is set.
			sendMessage("install failed");
		}

	}

	/**
	 * 在缓存文件写入已经下载的文件路径
	 */
	private void writeTocache() {
		// Writes one path per line to the cache directory as file_name plus ".txt", e.g.
		// "gms-7.1.txt"; FileWriter without append replaces any earlier content.
		if (filePaths.size() <= 0) {
			return;
		}
		File fileDir = SystemUtils.getCacheDirectory(getContext(), null);
		// Without a cache directory nothing is written and no error is reported.
		if (fileDir == null) {
			return;
		}

		File file = new File(fileDir, file_name + ".txt");
		try {
			FileWriter fileWriter = new FileWriter(file);
			BufferedWriter writer = new BufferedWriter(fileWriter);
			for (int i = 0; i < filePaths.size(); i++) {
				writer.write(filePaths.get(i) + "\n");
			}
			writer.close();
			fileWriter.close();
		} catch (IOException e) {
			// Write errors are printed and otherwise ignored, so the install result already shown
			// stays unchanged.
			e.printStackTrace();
		}
	}
}

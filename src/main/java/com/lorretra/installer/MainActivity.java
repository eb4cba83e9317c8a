/*
 * Single-screen GMS installer whose one button toggles between install and uninstall, depending on
 * whether the com.android.vending entry is installed. Install runs a DownloadRunnable on a worker
 * thread that reports through listener(). Those callbacks are posted to the main looper, collect
 * the downloaded file paths, and on success post message 3 to handler. handler then runs install()
 * or uninstall() on new threads, which send text commands over a local TCP socket and report the
 * reply as message 4 or 7. The button's current text acts as the state: onClick compares it with
 * string resources to decide the next step.
 */
package com.lorretra.installer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorretra.installer.bean.AppInfo;
import com.lorretra.installer.constant.AppConstant;
import com.lorretra.installer.dialog.DownloadDialog;
import com.lorretra.installer.download.DownloadRunnable;
import com.lorretra.installer.func.ProgressListener;
import com.lorretra.installer.util.PackageUtil;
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

public class MainActivity extends Activity implements ProgressListener, View.OnClickListener {
    /**
     * Holds only the GMS entry added in onCreate. It is both the download selection and the source
     * of the uninstall command.
     */
    private HashSet<AppInfo> selectedList = new HashSet<>();
    private Button installButton;
    private TextView speedTextView;
    private TextView progressTextView;
    /**
     * Renders MB/s with two decimals; for example, 1536 KB/s shows as 1.50 MB/s.
     */
    private DecimalFormat decimalFormat = new DecimalFormat("######0.00");
    private DownloadDialog downloadDialog;
    private ProgressBar installProgressBar;
    /**
     * When true, install() reports with message 7 and the restart2 text; otherwise it uses message
     * 4.
     */
    private boolean isFromApi = false;
    /**
     * Base name of the cache file written after a successful install, chosen per SDK in onCreate.
     */
    private String fileName;
    private List<String> filePathList = new ArrayList<>();
    /**
     * Paths reported by DOWNLOAD_NEXT callbacks, one per finished file. install() and
     * writeTocache() return at once while this list is empty.
     */
    private List<String> filePaths = new ArrayList<>();


    /**
     * Created without a looper argument, so it binds to the thread that builds the activity, the
     * main thread. Cases 3 and 5 start worker threads because install and uninstall block on
     * socket I/O. Cases 4 and 7 only update the button text.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3:
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            install();
                        }
                    }).start();
                    break;
                case 4:
                    setStatus((String) msg.obj);
                    break;
                case 5:
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            uninstall();
                        }
                    }).start();
                    break;
                case 7:
                    String txt = (String) msg.obj;
                    setStatus(txt);
                    break;

                default:
                    break;
            }
        }
    };
    private DownloadRunnable downloadRunnable;
    /**
     * Time of the last shown DOWNLOADING update, used to limit the UI to one update per second.
     */
    private long lastTime = System.currentTimeMillis();
    /**
     * Moves listener callbacks, which arrive from the download thread, onto the main thread.
     */
    private Handler updateUiHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // S and P get fixed names. Other versions use the first three characters of OS_VERSION;
        // for example, "7.1.2" gives "gms-7.1".
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.S) {
            fileName = "gms-12.0.0";
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            fileName = "gms-9.0.0";
        } else {
            fileName = "gms-" + TextUtils.substring(AppConstant.OS_VERSION, 0, 3);
        }

        AppInfo item = new AppInfo("com.android.vending", "com.android.vending", "GMS", true, "/data/app/GMS");
        selectedList.add(item);

        installButton = (Button) this.findViewById(R.id.btn_install);
        installProgressBar = (ProgressBar) this.findViewById(R.id.progress_install);
        speedTextView = (TextView) this.findViewById(R.id.txt_speed);
        progressTextView = (TextView) this.findViewById(R.id.txt_progress);

        installButton.setOnClickListener(this);

        // The initial button text decides what the first click does in onClick.
        if (PackageUtil.checkAppInstalled(item)) {
            installButton.setText(getResources().getString(R.string.xy_uninstall));
            speedTextView.setVisibility(View.GONE);
            progressTextView.setVisibility(View.GONE);
        } else {
            installButton.setText(getResources().getString(R.string.xy_install));
            speedTextView.setVisibility(View.VISIBLE);
            progressTextView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Runs on a worker thread started by handler case 3. Only an exact "reply:success" counts as
     * success, after which the restart text is shown and the paths are written to the cache. A
     * null reply from a failed connection reports "install failed".
     */
    private void install() {
        if (filePaths.size() <= 0) return;
        String replystr = sendControlMsg("installer:install");
        if (!TextUtils.isEmpty(replystr) && replystr.equals("reply:success")) {
            if (isFromApi) {
                sendMessage(7, this.getResources().getString(R.string.xy_installed_and_restart2));
            } else {
                sendMessage(4, this.getResources().getString(R.string.xy_installed_and_restart));
            }
            writeTocache();
        } else {
            sendMessage(4, "install failed");
        }
    }

    /**
     * The command is "installer:uninstall-" followed by each entry's url and a semicolon; one
     * entry with url X gives "installer:uninstall-X;". The prefix is exactly 20 characters, so the
     * length check sends the command only if at least one entry was appended.
     */
    private void uninstall() {
        StringBuilder command = new StringBuilder("installer:uninstall-");
        for (AppInfo item : this.selectedList) {
            command.append(item.getUrl()).append(";");
        }
        if (command.toString().length() > 20) {
            String replystr = sendControlMsg(command.toString());
            if (!TextUtils.isEmpty(replystr) && replystr.equals("reply:success")) {
                sendMessage(4, this.getResources().getString(R.string.xy_uninstalled_and_restart));
            } else {
                sendMessage(4, "uninstall failed");
            }
        }
    }

    private String sendControlMsg(String msg) {
        String reply = null;
        try (Socket socket = new Socket("127.0.0.1", 21509)) {
            DataOutputStream dataOutputStream = new DataOutputStream(socket.getOutputStream());
            DataInputStream dataInputStream = new DataInputStream(socket.getInputStream());

            byte[] commandBytes = msg.getBytes();
            dataOutputStream.write(commandBytes);
            dataOutputStream.flush();

            // installer:restart expects no reply. Every other command blocks in readLine until the
            // peer sends a line or closes the stream.
            if (!msg.equals("installer:restart")) reply = dataInputStream.readLine();

            dataInputStream.close();
            dataOutputStream.close();
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return reply;
    }

    /**
     * Dispatches to handler on the main thread. what selects the case, and the text travels in
     * obj.
     */
    private void sendMessage(int what, String message) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = message;
        this.handler.sendMessage(msg);
    }

    /**
     * Compares trimmed text and sets the button only when it differs. The button text is also the
     * state that onClick reads.
     */
    private void setStatus(String string) {
        if (!installButton.getText().toString().trim().equals(string.trim())) {
            installButton.setText(string);
        }
    }

    /**
     * Writes each collected path on its own line to fileName.txt in the cache directory,
     * overwriting any earlier file. Does nothing when there are no paths or no cache directory.
     */
    private void writeTocache() {
        if (filePaths.size() <= 0) return;
        File cacheDir = SystemUtils.getCacheDirectory(this, null);
        if (cacheDir == null) return;
        File file = new File(cacheDir, fileName + ".txt");
        try {
            FileWriter writer = new FileWriter(file);
            BufferedWriter bufferedWriter = new BufferedWriter(writer);
            for (int i = 0; i < filePaths.size(); i++) {
                bufferedWriter.write(filePaths.get(i) + "\n");
            }
            bufferedWriter.close();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_install) {
            if (getResources().getString(R.string.xy_install).equals(installButton.getText().toString())) {
                this.downloadRunnable = new DownloadRunnable(this.selectedList, this);
                new Thread(downloadRunnable).start();
            } else if (getResources().getString(R.string.xy_uninstall).equals(installButton.getText().toString())) {
                this.setStatus(getResources().getString(R.string.xy_uninstalling_and_waiting));
                handler.sendEmptyMessage(5);
            } else if (getResources().getString(R.string.xy_installed_and_restart).equals(installButton.getText().toString())) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.sendControlMsg("installer:restart");
                    }
                }).start();
            }
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void listener(int status, final long speed, final long curSize, final long totalSize, final String filePath) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                switch (status) {
                    case DownloadRunnable.DOWNLOADING: {
                        long now = System.currentTimeMillis();
                        // Drops DOWNLOADING updates that arrive less than 1000 ms after the last
                        // shown one. The return exits only this Runnable.
                        if (now - lastTime < 1000) return;
                        lastTime = now;
                        MainActivity.this.setStatus(MainActivity.this.getResources().getString(R.string.xy_downloading));
                        // Percent from byte counts; for example, curSize 5242880 of totalSize
                        // 10485760 gives 50. Multiplying before dividing keeps integer division
                        // from truncating small ratios to 0.
                        int progress = (int) (curSize * 100 / totalSize);
                        progressTextView.setText(progress + "%");
                        installProgressBar.setProgress(progress);
                        String speedStr;
                        // speed is treated as KB/s. Above 1024 it is shown in MB/s, so 2048 gives
                        // "2.00 MB/s", while exactly 1024 stays "1024 KB/s".
                        if (speed > 1024) {
                            speedStr = decimalFormat.format(speed / 1024.0) + " MB/s";
                        } else {
                            speedStr = speed + " KB/s";
                        }
                        speedTextView.setText(speedStr);
                        break;
                    }
                    // One file has finished; its path is kept for install() and writeTocache().
                    case DownloadRunnable.DOWNLOAD_NEXT: {
                        speedTextView.setText("");
                        progressTextView.setText("100%");
                        installProgressBar.setProgress(100);
                        filePaths.add(filePath);
                        break;
                    }
                    // All files are done, so message 3 makes handler start install() on a worker
                    // thread.
                    case DownloadRunnable.DOWNLOAD_SUCCESS: {
                        MainActivity.this.setStatus(MainActivity.this.getResources().getString(R.string.xy_installing_and_wait));
                        MainActivity.this.speedTextView.setText("");
                        MainActivity.this.progressTextView.setText("100%");
                        MainActivity.this.installProgressBar.setProgress(100);
                        MainActivity.this.downloadRunnable = null;
                        handler.sendEmptyMessage(3);
                        break;
                    }
                    // Clears the runnable reference and resets the button text. Paths collected
                    // before the cancel stay in filePaths.
                    case DownloadRunnable.DOWNLOAD_CANCEL: {
                        MainActivity.this.setStatus(MainActivity.this.getResources().getString(R.string.xy_download_install_gms));
                        MainActivity.this.downloadRunnable = null;
                        break;
                    }
                    case DownloadRunnable.DOWNLOAD_FAILED: {
                        MainActivity.this.setStatus(MainActivity.this.getResources().getString(R.string.xy_download_fail));
                        MainActivity.this.downloadRunnable = null;
                        break;
                    }
                    case DownloadRunnable.DOWNLOAD_LINKING: {
                        MainActivity.this.setStatus(MainActivity.this.getResources().getString(R.string.xy_linking));
                        break;
                    }
                }
            }
        };
        updateUiHandler.post(runnable);
    }
}

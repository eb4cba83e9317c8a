/*
 * Downloads plugin packages, has a local service install them, and then launches the target app,
 * all from one shared dialog. The two init methods fill the AppInfo set, show the dialog and post
 * message 6, which starts a DownloadRunnable on a worker thread. Its progress calls to listener
 * are moved onto the main looper, where finished file paths are collected. On success, message 3
 * runs execCmd on another thread; it unpacks .tgz archives, sends an install command over a
 * localhost socket, and posts 1 (launch and close) or 4 (show failure). A non-null runnable marks
 * a download in progress, and the cancel button and dismiss both check it.
 */
package com.lorretra.installer.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorretra.installer.R;
import com.lorretra.installer.bean.AppInfo;
import com.lorretra.installer.download.DownloadRunnable;
import com.lorretra.installer.func.ProgressListener;
import com.lorretra.installer.util.ShellUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class PluginDialog  extends AlertDialog implements ProgressListener, View.OnClickListener {

    /**
     * Created on the first getInstance call with that call's context; later calls return the same
     * dialog and ignore their context argument.
     */
    private static PluginDialog instance = null;

    private TextView xyu_update_btn;
    private TextView download_cancel;
    private TextView xyu_update_status;
    private TextView progress;
    private ProgressBar progressBar;
    private LinearLayout xyu_progress_ll;
    private Context mContext;
    private TextView xyu_dl_speed;
    private DownloadRunnable runnable;
    private DecimalFormat df;
    /**
     * Appended by listener on DOWNLOAD_NEXT and read by execCmd on a worker thread; cleared before
     * every new download so old paths are not installed again.
     */
    private List<String > filePaths = new ArrayList<>();//下载文件路径

    /**
     * Handed to DownloadRunnable; each init method clears it first, so it holds exactly one entry
     * per download.
     */
    HashSet<AppInfo> sets = new HashSet<>();//下载文件信息
    //目标包名
    private String targetPackage = null;
    /**
     * Time of the last DOWNLOADING redraw, used to throttle progress updates to about one per
     * second.
     */
    private long lasttime = System.currentTimeMillis();
    /**
     * Bound to the main looper so listener callbacks from the download thread update views on the
     * UI thread.
     */
    private Handler  updateUiHandler = new Handler(Looper.getMainLooper());

    /**
     * The no-argument Handler binds to the looper of the thread that builds the dialog. Handled
     * codes: 6 starts the download, 3 starts installation, 4 shows a failure and restores the
     * buttons, 7 shows a final result with a single acknowledge button, and 1 launches the target
     * and closes.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 3) {
                // execCmd does blocking shell and socket work, so it runs on its own thread rather
                // than on the handler's looper.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        execCmd();
                    }
                }).start();
            } else if (msg.what == 7) {
                String result = (String) msg.obj;
                setStatus(result);
                setClickable(true);
                xyu_update_btn.setVisibility(View.GONE);
                download_cancel.setText(getContext().getResources().getText(R.string.xy_user_know));
            } else if (msg.what == 4) {
                String result = (String) msg.obj;
                setStatus(result);
                setClickable(true);
            } else if (msg.what == 6) {
                startDownload(sets);
            } else if (msg.what == 1) {
                startActivity();
                dismiss();
            }
        }
    };

    public PluginDialog(Context context) {
        // Above API 20 (KITKAT_WATCH) one theme is used, otherwise the other; the same version
        // check decides where the layout is attached.
        super(context, (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) ? R.style.XYGmsStyle : R.style.XYGms44Style); //通过主题style来引进布局
        mContext = context;
        // On API 21 and up the layout is attached here, before creation; on older versions this
        // call does nothing and onCreate attaches it instead.
        addView(true); //API21及以上
        setTitle(R.string.xy_download_plugin);
    }

    private void initView() {
        xyu_update_btn = (TextView) findViewById(R.id.xyu_update_btn);
        download_cancel = (TextView) findViewById(R.id.xyu_download_cancel);
        xyu_update_btn.setOnClickListener(this);
        download_cancel.setOnClickListener(this);

        xyu_update_status = (TextView) findViewById(R.id.xyu_update_status);
        xyu_update_status.setText(getContext().getResources().getString(R.string.xy_download_and_install));
        xyu_update_btn.setText(getContext().getString(R.string.xy_ensure));

        xyu_progress_ll = (LinearLayout) findViewById(R.id.xyu_progress_ll);
        xyu_progress_ll.setVisibility(View.GONE);
        xyu_dl_speed = (TextView) findViewById(R.id.xyu_dl_speed);
        progress = (TextView) findViewById(R.id.xyu_dl_progress);
        progressBar = (ProgressBar) findViewById(R.id.xyu_pb_progress);
    }

    public static PluginDialog getInstance(Context context) {
        if (null == instance) {
            instance = new PluginDialog(context);
        }
        return instance;
    }

    /**
     * The flag and the version check together make exactly one path attach the layout: setView
     * before creation on newer versions, or setContentView in onCreate on older ones.
     */
    private void addView(boolean isSetView) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.xy_plugin_dialog, null);
        if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) && isSetView) {
            setView(view);
        } else if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) && !isSetView) {
            setContentView(view);
        }
    }

    /**
     * Returns an empty string when the package is not installed or the lookup fails, so the
     * AppInfo then carries an empty name.
     */
    public String getAppName(Context context,String pckName){
        try{
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(pckName, 0);
            return packageInfo.applicationInfo.loadLabel(packageManager).toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    public void initDataAndDownload(String pkgName, int appType) {
        targetPackage = pkgName;
        String appName = getAppName(getContext(), pkgName);
        sets.clear();
        AppInfo info = new AppInfo(appName, "null", "houdini", "/data/.houdini64/",
                pkgName, appType);
        sets.add(info);
        //显示后开始下载
        show();
        // Must follow show(): the view fields are only assigned in initView during onCreate, which
        // the first show triggers.
        setClickable(true);
        filePaths.clear();
        // The download starts through message 6 rather than directly, so it begins after this call
        // returns to the looper.
        handler.sendEmptyMessage(6);
    }

    public void initDataAndDownloadByPch(String pkgName, int appType, String md5) {
        targetPackage = pkgName;
        sets.clear();
        AppInfo info = new AppInfo(DownloadRunnable.PCH_FILE_NAME, "null", "houdini", "/data/.houdini64/",
                pkgName, -1);
        info.setMd5(md5);
        sets.add(info);
        //显示后开始下载
        show();
        setClickable(true);
        filePaths.clear();
        handler.sendEmptyMessage(6);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Two decimal places for the speed text, e.g. 1536 KB/s becomes "1.50 MB/s".
        df = new DecimalFormat("######0.00");
        addView(false); //API20及以下
        initView();
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void dismiss() {
        // Cancels any running download before closing. Clearing runnable means a later cancel
        // click closes the dialog instead of signalling a finished task.
        if (runnable != null) {
            runnable.setUserCancel();
            runnable = null;
        }
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        // The update button's meaning depends on its current text. Restart sends a restart command
        // over the socket from a new thread. Uninstall hides the button and posts 5. Any other
        // text clears the collected paths and downloads again.
        int id = v.getId();
        if (R.id.xyu_update_btn == id) {
            String updateSt = xyu_update_btn.getText().toString().trim();
            if (updateSt.equals(getContext().getResources().getString(R.string.xy_restart))) {
                //重启
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        sendControlMsg("installer:restart");
                    }
                }).start();
            } else if (updateSt.equals(getContext().getResources().getString(R.string.xy_uninstall))) {
                xyu_update_btn.setVisibility(View.GONE);
                setStatus(getContext().getResources().getString(R.string.xy_uninstalling_and_waiting));
                setCanceledOnTouchOutside(false);
                handler.sendEmptyMessage(5);
            } else {
                // 界面点击升级按钮时重新下载文件
                filePaths.clear();
                handler.sendEmptyMessage(6);
            }

        } else if (R.id.xyu_cancel_btn == id) {
            if (null != runnable) {
                runnable.setUserCancel();
            }
        } else if (R.id.xyu_download_cancel == id) {
            // During a download, cancel only signals the runnable, and the DOWNLOAD_CANCEL
            // callback then resets the UI; with no task running, it closes the dialog.
            if(runnable!=null){
                runnable.setUserCancel();
            }else{//没有下载任务时关闭
                dismiss();
            }
        }
    }

    /**
     * true restores the idle layout with buttons and status visible; false switches to the
     * progress layout with the bar reset to 0. In the idle layout, a status of installed- or
     * uninstalled-and-restart turns the buttons into restart and later.
     */
    private void setClickable(boolean enable) {
        if (enable) {
            xyu_progress_ll.setVisibility(View.INVISIBLE);
            xyu_update_btn.setVisibility(View.VISIBLE);
            xyu_update_status.setVisibility(View.VISIBLE);
            setCanceledOnTouchOutside(true);

            if (xyu_update_status.getText().toString().trim().equals(getContext().getResources().getString(R.string.xy_installed_and_restart))
                    || xyu_update_status.getText().toString().trim().equals(getContext().getResources().getString(R.string.xy_uninstalled_and_restart))) {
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
        // Runs in both states, so the cancel view is always hidden after this call.
        download_cancel.setVisibility(View.INVISIBLE); //默认关闭取消按钮（但是仍然可以取消下载）
    }

    private void startDownload(HashSet<AppInfo> set) {
        setClickable(false);

        runnable = new DownloadRunnable(set, this);
        new Thread(runnable).start();
    }


    private void sendMessage(String msg) {
        Message message = new Message();
        message.what = 4;
        message.obj = msg;
        handler.sendMessage(message);
    }

    private void sendStartMessage() {
        Message message = new Message();
        message.what = 1;
        handler.sendMessage(message);
    }

    @Override
    public void listener(int status, long speed, long curSize, long total, String singleFilePath) {
        updateUiHandler.post(new Runnable() {
            @Override
            public void run() {
                String msg = "";
                if (status == DownloadRunnable.DOWNLOADING) {
                    long curr = System.currentTimeMillis();
                    // Updates arriving within 1000 ms of the last one are dropped. The final 100%
                    // is still drawn, because DOWNLOAD_NEXT and DOWNLOAD_SUCCESS are not
                    // throttled.
                    if(curr - lasttime < 1000){
                        return;
                    }
                    lasttime = curr;
                    setStatus(getContext().getResources().getString(R.string.xy_downloading));
                    // Multiplying before dividing keeps integer precision, e.g. 512000 of 2048000
                    // gives 51200000 / 2048000 = 25%.
                    progress.setText((int) ((curSize * 100) / total) + "%");
                    progressBar.setProgress((int) ((curSize * 100) / total));
                    // Speed is treated as KB/s; above 1024 it is shown in MB/s, e.g. 2048 gives
                    // "2.00 MB/s".
                    if (speed > 1024) {
                        msg = df.format(((double) speed) / 1024) + " MB/s";
                    } else {
                        msg = speed + " KB/s";
                    }
                    xyu_dl_speed.setText(msg);
                } else if (status == DownloadRunnable.DOWNLOAD_NEXT) {
                    xyu_dl_speed.setText("");
                    progress.setText("100%");
                    progressBar.setProgress(100);
                    // Each finished file's path is recorded here for execCmd to process after the
                    // whole set succeeds.
                    filePaths.add(singleFilePath);
                } else if (status == DownloadRunnable.DOWNLOAD_SUCCESS) {
                    xyu_dl_speed.setText("");
                    progress.setText("100%");
                    progressBar.setProgress(100);
                    xyu_progress_ll.setVisibility(View.INVISIBLE);
                    xyu_update_status.setVisibility(View.VISIBLE);
                    setStatus(getContext().getResources().getString(R.string.xy_installing_and_wait));
                    // Cleared before installation starts, so the cancel button now closes the
                    // dialog instead of signalling the download.
                    runnable = null;
                    handler.sendEmptyMessage(3);
                } else if (status == DownloadRunnable.DOWNLOAD_FAILED) {
                    setStatus(getContext().getResources().getString(R.string.xy_download_fail));
                    setClickable(true);
                    runnable = null;
                    // runnable is already null, so dismiss closes the dialog without a second
                    // cancel call.
                    dismiss();
                } else if (status == DownloadRunnable.DOWNLOAD_CANCEL) {
                    setStatus(getContext().getResources().getString(R.string.xy_download_install_gms));
                    setClickable(true);
                    runnable = null;
                } else if (status == DownloadRunnable.DOWNLOAD_LINKING) {
                    setStatus(getContext().getResources().getString(R.string.xy_linking));
                }
            }
        });
    }

    /**
     * Does nothing when no target is set or the package has no launch intent. NEW_TASK is required
     * because the context used here may not be an Activity.
     */
    private void startActivity() {
        if (TextUtils.isEmpty(targetPackage)) {
            return;
        }
        PackageManager packageManager = mContext.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(targetPackage);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        }
    }

    private void setStatus(String string) {
        // Compares trimmed text and only calls setText when it differs; setClickable reads this
        // text to pick its button labels.
        if(!xyu_update_status.getText().toString().trim().equals(string.trim())){
            xyu_update_status.setText(string);
        }
    }

    /**
      * 发送控制消息
    */
    private String sendControlMsg(String msg){
        // Connects to localhost port 21509 and writes the command bytes with no terminator. For
        // every command except restart it reads one reply line. Returns null for restart or on any
        // IOException, and callers treat null as failure.
        String result = null;
        DataOutputStream output = null;
        DataInputStream input = null;
        try (Socket socket = new Socket("127.0.0.1", 21509)) {
            output = new DataOutputStream(socket.getOutputStream());
            input = new DataInputStream(socket.getInputStream());

            output.write(msg.getBytes());
            output.flush();
            if(!msg.equals("installer:restart")){//重启命令不等待回复
                result = input.readLine();
            }

            input.close();
            output.close();
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
      * 安装文件
    */
    private void execCmd(){
        // With no collected paths it returns before posting anything, so the dialog keeps its
        // current status.
        if(filePaths.size() <= 0){
            return;
        }
        for(int i = 0; i < filePaths.size(); i++){
            String filePath = filePaths.get(i);
            // Only .tgz archives are unpacked, and a path equal to PCH_FILE_NAME is skipped. Other
            // files reach the install command without extraction.
            if(filePath.endsWith(".tgz") && !filePath.equals(DownloadRunnable.PCH_FILE_NAME)){
                File file = new File(filePath);
                if(!file.exists()){
                    continue;
                }
                //解压文件到缓存目录
                String cacheDir = Environment.getExternalStorageDirectory() + "/installCache"; //临时缓存目录
                File cache = new File(cacheDir);
                if(!cache.exists()){
                    cache.mkdirs();
                }
                // The tar source is /sdcard plus the file's bare name, not filePath itself, so
                // extraction relies on the archive sitting directly under /sdcard.
                String cmd = "busybox tar xvf /sdcard/" + file.getName() + " -C /sdcard/installCache/";
                ShellUtils.execCommand(cmd, false, false);
            }
        }

        // One install request is sent after all archives are unpacked; only the exact reply
        // "reply:success" counts as success.
        String result = sendControlMsg("installer:install");
        if(!TextUtils.isEmpty(result) && result.equals("reply:success")){
            //删除缓存
            ShellUtils.execCommand("rm -r /sdcard/installCache/*", false, false);
            //down success
            sendStartMessage();
        }else{
            // Message 4 shows this text and restores the buttons so the user can retry.
            sendMessage("install failed");
        }
    }
}

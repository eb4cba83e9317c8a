/*
 * Runs one command string in an sh or su shell by writing it to the shell's standard input, drains
 * the combined output, and returns the shell's exit status.
 */
package com.lorretra.installer.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;

public class ShellUtils {

    private static final String TAG = "ShellUtils";

    /**
     * 在 shell 中执行命令并等待其结束
     * @param isRoot 为 true 时用 su 执行
     * @param isNeedResultMsg 为 true 时记录命令的输出
     * @return 命令的退出码,无法执行时为 -1
     */
    public static int execCommand(String command, boolean isRoot, boolean isNeedResultMsg) {
        try {
            // stderr is merged into stdout so the single read loop below drains both; an unread
            // full pipe could stall the shell and leave waitFor hanging.
            Process process = new ProcessBuilder(isRoot ? "su" : "sh").redirectErrorStream(true).start();
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            os.write(command.getBytes());
            // The appended exit ends the shell once the command is done; without it the shell
            // waits for more input and waitFor never returns.
            os.writeBytes("\nexit\n");
            os.flush();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            // The output is read to its end even when nothing is logged, so the shell is never
            // blocked on writing.
            while ((line = reader.readLine()) != null) {
                if (isNeedResultMsg) {
                    Log.d(TAG, line);
                }
            }
            int result = process.waitFor();
            Log.d(TAG, command + " exited with " + result);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // -1 covers both a shell that cannot start and an interrupted wait.
        return -1;
    }
}

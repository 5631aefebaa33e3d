/*
 * Downloads a URL to a file on an OkHttp background thread, streaming the body in 1 KB chunks and
 * reporting percent progress, completion or failure through DownloadCallback. The four-argument
 * download and downloadtoData both call the five-argument download, which picks the target
 * directory with isExistDir and names the file from fileName or the URL's last path segment. The
 * static counters filesize, filecount and secondsum are reset when each response arrives and
 * updated per chunk, so getrestTime and getsecondsum report on the most recent download in
 * progress.
 */
package com.dalrilor.bpen.common;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownLoadUtils {
    public static long filesize = 0;//文件总大小
    public static long filecount = 0;//已下载字节数
    public static long secondsum = 0;//1s下载的字节数
    /**
     * Bytes read since timestrame; each time more than 1000 ms pass, this total moves into
     * secondsum and restarts at 0.
     */
    public long secondsumtemp = 0;
    /**
     * Start time, in milliseconds, of the current one-second measuring window.
     */
    public long timestrame = 0;

    private static DownLoadUtils downloadUtil;
    private final OkHttpClient okHttpClient = new OkHttpClient();

    /**
     * Creates the shared instance on the first call, so later calls reuse the same OkHttpClient.
     */
    public static DownLoadUtils get() {
        if (downloadUtil == null) {
            downloadUtil = new DownLoadUtils();
        }
        return downloadUtil;
    }

    /**
     * @param url 下载连接
     */
    private String getNameFromUrl(String url) {
        int index = url.lastIndexOf("/");
        return url.substring(index + 1);
    }

    public static long getrestTime() {
        // Remaining bytes divided by the last second's bytes, e.g. (10000 - 4000) / 2000 = 3 s.
        // secondsum stays 0 until a full second passes; until then the time is unknown, -1.
        if (secondsum == 0) return -1;
        return (filesize - filecount) / secondsum;
    }

    public static long getsecondsum() {
        return secondsum;
    }

    /**
     * With isData true saveDir is used as a full path; otherwise it is resolved under the external
     * storage root.
     */
    private String isExistDir(String saveDir, boolean isData) {
        // 下载位置
        File downloadFile;
        if (isData) {
            downloadFile = new File(saveDir);
        } else {
            downloadFile = new File(Environment.getExternalStorageDirectory(), saveDir);
        }
        try {
            // If mkdirs returns false, for example because the directory already exists,
            // createNewFile is tried; any exception is ignored and the path is returned anyway.
            if (!downloadFile.mkdirs()) {
                downloadFile.createNewFile();
            }
        } catch (Exception e) {
        }
        return downloadFile.getAbsolutePath();
    }

    /**
     * saveDir here is relative to external storage.
     */
    public void download(final String url, final String saveDir, String fileName, final DownloadCallback callback) {
        download(url, saveDir, fileName, false, callback);
    }

    public void download(final String url, final String dirName, final String fileName, final boolean isData, final DownloadCallback callback) {
        Request request = new Request.Builder().url(url).build();
        // enqueue runs these callbacks on an OkHttp worker thread, so DownloadCallback methods are
        // called off the caller's thread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //失败
                callback.onError();
            }

            @Override
            public void onResponse(Call call, Response response) {
                byte[] buffer = new byte[1024];
                int len = 0;
                FileOutputStream fos = null;
                // 储存下载文件的目录
                String savePath = isExistDir(dirName, isData);
                InputStream is = null;
                try {
                    is = response.body().byteStream();
                    // An error status carries the server's error page, not the file.
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                    long total = response.body().contentLength();
                    filesize = total;
                    File file = null;
                    if (StringUtil.isEmpty(fileName))
                        file = new File(savePath, getNameFromUrl(url));
                    else
                        file = new File(savePath, fileName);

                    // Counters are cleared before reading so the remaining-time figures don't mix
                    // with an earlier download.
                    timestrame = System.currentTimeMillis();
                    secondsum = 0;
                    filecount = 0;
                    secondsumtemp = 0;
                    fos = new FileOutputStream(file);
                    long sum = 0;
                    while ((len = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                        sum += len;
                        // Percent of the reported length, e.g. 512000 of 1024000 bytes gives
                        // (int)(0.5 * 100) = 50.
                        int progress = (int) (sum * 1.0f / total * 100);
                        filecount = sum;
                        secondsumtemp += len;
                        long time = System.currentTimeMillis();
                        // When the window has run past 1000 ms, the bytes gathered in it become
                        // the new per-second rate.
                        if (DownLoadUtils.this.timestrame + 1000 < time) {
                            DownLoadUtils.this.timestrame = System.currentTimeMillis();
                            secondsum = secondsumtemp;
                            secondsumtemp = 0;
                        }

                        // Called once per chunk read, so the same percent can be reported many
                        // times.
                        callback.onProgress(progress);
                    }
                    fos.flush();
                    // 下载完成
                    callback.onComplete();
                } catch (Exception e) {
                    //失败
                    callback.onError();
                } finally {
                    // Each stream is closed in its own try, so a failure closing one still lets
                    // the other close.
                    try {
                        if (is != null) is.close();
                    } catch (IOException e) {
                    }
                    try {
                        if (fos != null) fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        });
    }

    /**
     * @param savePath 储存下载文件的完整目录路径
     */
    public void downloadtoData(final String url, final String savePath, String fileName, final DownloadCallback callback) {
        // savePath is used as given, not placed under external storage.
        download(url, savePath, fileName, true, callback);
    }

    /**
     * onProgress fires per chunk; onComplete follows a full read, and onError follows a request
     * failure, an error status or an exception during writing.
     */
    public interface DownloadCallback {
        void onProgress(int progress);
        void onComplete();
        void onError();
    }
}

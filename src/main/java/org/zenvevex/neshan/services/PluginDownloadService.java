package org.zenvevex.neshan.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import app.util.AppUtils;
import app.util.PluginManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.zenvevex.neshan.tools.plugins.data.PluginItem;

import app.util2.FileUtils;

/**
 * the downloading service and installation plugins in background
 */
public class PluginDownloadService extends IntentService {

    //constructor of class
    public PluginDownloadService() {
        super("PluginDownloadService");
    }

    //extract zip and install plugin to device
    public boolean extractZip(Context context, String zipFile) throws IOException {
        InputStream is;
        ZipInputStream zis;
        boolean succeed = false;
        is = new FileInputStream(zipFile);
        String basePath = context.getApplicationInfo().dataDir + "/plugins";
        zis = new ZipInputStream(is);

        ZipEntry ze;
        File folder = new File(basePath);
        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                return false;
            }
        }
        while ((ze = zis.getNextEntry()) != null) {
            if (ze.isDirectory()) {
                File dir = new File(basePath + "/" + ze.getName());
                // An entry that FileUtils.isOutsideDirectory reports as outside basePath ends the
                // whole extraction with false, and entries already written stay in place.
                if (FileUtils.isOutsideDirectory(basePath, dir)) {
                    return false;
                }
                // mkdirs also returns false when the folder already exists, so the isDirectory
                // check keeps an existing folder from counting as a failure.
                if (!dir.mkdirs() && !dir.isDirectory())
                    return false;
            } else {
                File f = new File(basePath + "/" + ze.getName());
                if (FileUtils.isOutsideDirectory(basePath, f)) {
                    return false;
                }
                if (f.exists()) {
                    f.delete();
                }
                FileOutputStream fOut = new FileOutputStream(
                        basePath + "/" + ze.getName());

                // copyStream reads only the current entry, because ZipInputStream reports end of
                // stream at the end of each entry.
                copyStream(zis, fOut);
                fOut.flush();
                fOut.close();
            }
        }
        zis.close();
        is.close();
        succeed = true;
        File zipEntry = new File(zipFile);
        zipEntry.delete();
        return succeed;
    }

    //Copies all bytes from the input stream to the output stream
    public final void copyStream(InputStream input, OutputStream output) throws IOException {
        // Copies through a 1024-byte buffer until read returns 0 or less; neither stream is closed
        // here.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = input.read(buffer)) > 0) {
            output.write(buffer, 0, read);
        }
    }

    //downloads the plugin file, installs it and reports the status by broadcast
    @Override
    public void onHandleIntent(Intent intent) {
        if (intent != null) {
            if (intent.hasExtra("url") && intent.hasExtra("tag")) {
                String url = intent.getStringExtra("url");
                String tag = intent.getStringExtra("tag");
                // The version defaults to 1 when the extra is missing.
                int version = intent.getIntExtra("version", 1);
                // When AppUtils.isPingOnline is false, status 4 is sent and nothing is downloaded.
                if (!AppUtils.isPingOnline(this)) {
                    Intent responseIntent = new Intent();
                    responseIntent.setAction("pluginDownloadService");
                    responseIntent.putExtra("status", 4);
                    responseIntent.putExtra("tag", tag);
                    sendBroadcast(responseIntent);
                }else {
                    try {
                        URL u = new URL(url);
                        // The saved file keeps the text after the URL's last dot as its extension;
                        // for a URL ending in pack.zip and the tag maps, the file is
                        // cacheDir/maps.zip.
                        String extension = url.substring(url.lastIndexOf('.') + 1);
                        URLConnection uc = u.openConnection();
                        uc.setUseCaches(false);
                        uc.connect();
                        // getContentLength gives -1 when the server sends no length; the percent
                        // then stays negative and no progress is broadcast.
                        int totalSize = uc.getContentLength();
                        String filePath = getCacheDir() + "/" + tag + "." + extension;
                        InputStream inputStream = new BufferedInputStream(uc.getInputStream());
                        OutputStream outputStream = new FileOutputStream(filePath);
                        byte[] data = new byte[8 * 1024];
                        long total = 0;
                        int count;
                        int lastSend = 0;
                        while ((count = inputStream.read(data)) != -1) {
                            // Cancellation is checked before each chunk is written; on cancel,
                            // status 3 is sent and the method returns, leaving the partial file in
                            // the cache.
                            if (PluginManager.isCancelled(this)) {
                                Intent responseIntent = new Intent();
                                responseIntent.setAction("pluginDownloadService");
                                responseIntent.putExtra("status", 3);
                                responseIntent.putExtra("tag", tag);
                                sendBroadcast(responseIntent);
                                return;
                            }
                            total += count;
                            outputStream.write(data, 0, count);
                            int progress = (int) ((100 * total) / totalSize);
                            // Progress is broadcast only when the whole percent rises, so there
                            // are at most about 100 updates. For example, with 200000 total bytes,
                            // three 8192-byte chunks make total 24576 and progress 12.
                            if (progress > lastSend) {
                                lastSend = progress;
                                Intent responseIntent = new Intent();
                                responseIntent.setAction("pluginDownloadService");
                                responseIntent.putExtra("status", 1);
                                responseIntent.putExtra("tag", tag);
                                responseIntent.putExtra("progress", progress);
                                sendBroadcast(responseIntent);
                            }
                        }
                        outputStream.flush();
                        outputStream.close();
                        inputStream.close();
                        boolean result = false;
                        // An unknown tag, or a plugin type other than the two handled, leaves
                        // result false, so status 4 is sent.
                        PluginItem pluginItem = PluginManager.findPlugin(this, tag);
                        if (pluginItem != null) {
                            switch (pluginItem.type) {
                                case dataBaseAdder:
                                    result = extractZip(this, filePath);
                                    break;
                                case codeCompiler:
                                    result = true;
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (result) {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction("pluginDownloadService");
                            responseIntent.putExtra("status", 2);
                            responseIntent.putExtra("tag", tag);
                            sendBroadcast(responseIntent);
                            // The version is stored only after the success broadcast, and only for
                            // a tag that PluginManager already has.
                            if (PluginManager.hasPlugin(this, tag)) {
                                PluginManager.setPluginVersion(this, tag, version);
                            }
                        } else {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction("pluginDownloadService");
                            responseIntent.putExtra("status", 4);
                            responseIntent.putExtra("tag", tag);
                            sendBroadcast(responseIntent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Intent responseIntent = new Intent();
                        responseIntent.setAction("pluginDownloadService");
                        responseIntent.putExtra("status", 4);
                        responseIntent.putExtra("tag", tag);
                        sendBroadcast(responseIntent);
                    }
                }
            }
        }
    }
}

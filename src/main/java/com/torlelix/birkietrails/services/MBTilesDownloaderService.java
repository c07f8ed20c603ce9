/*
 * Fetches a version document and, only when it advertises a newer map than the caller holds,
 * downloads the map file into the app's databases directory and announces its path by local
 * broadcast. The intent must carry the map URL as its data plus a "versionURL" string extra and an
 * int "version" extra. Failures in the network, the file write or the JSON are only logged, and no
 * broadcast is sent then.
 */
package com.torlelix.birkietrails.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MBTilesDownloaderService extends IntentService {

    public static final String DOWNLOAD_SUCCESS = MBTilesDownloaderService.class.toString()+".DOWNLOAD_SUCCESS";

    public MBTilesDownloaderService() {
        super(MBTilesDownloaderService.class.toString());
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        String dataString = workIntent.getDataString();
        // Without a "version" extra the current version is -1, so any online version of 0 or more
        // triggers a download.
        int currentVersion = workIntent.getIntExtra("version", -1);
        String versionURLString = workIntent.getStringExtra("versionURL");

        try {
            Log.d(MBTilesDownloaderService.class.toString(), "Fetching SkiTrails map version");

            URL versionURL = new URL(versionURLString);
            InputStream versionstream = versionURL.openStream();

            StringBuilder builder = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(versionstream));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();

            try {
                JSONObject json = new JSONObject(builder.toString());
                // getInt throws JSONException when "version" is missing or not numeric, which the
                // inner catch logs.
                int onlineVersion = json.getInt("version");
                Log.d(MBTilesDownloaderService.class.toString(), "Online has " + onlineVersion + ", we have " + currentVersion);

                // Strictly greater: online 3 against current 3 counts as up to date, while online
                // 4 against 3 downloads.
                if (onlineVersion > currentVersion) {
                    //Start the downloader
                    Log.d(MBTilesDownloaderService.class.toString(), "Downloading new map from " + dataString);

                    InputStream is = new URL(dataString).openStream();
                    // The download goes to a ".new" name, so the existing database file is not
                    // overwritten here; the receiver gets this path.
                    String workingFilename = this.getApplicationContext().getApplicationInfo().dataDir + "/databases/torlelix.mbtiles.new";

                    File dbfile = new File(workingFilename);
                    File destdir = new File(this.getApplicationContext().getApplicationInfo().dataDir + "/databases/");
                    // FileOutputStream throws FileNotFoundException if the directory is missing,
                    // so it is created first.
                    if (!destdir.exists()) destdir.mkdirs();

                    OutputStream os = new FileOutputStream(dbfile);
                    byte[] buffer = new byte[1024];

                    int length;
                    // read returns -1 at end of stream, ending the copy; each pass writes only the
                    // bytes actually read, at most 1024.
                    while ((length = is.read(buffer)) > 0) {
                        os.write(buffer, 0, length);
                    }

                    os.flush();
                    os.close();
                    is.close();

                    Log.d(MBTilesDownloaderService.class.toString(), "Download complete");


                    Intent localIntent = new Intent(DOWNLOAD_SUCCESS);
                    localIntent.setData(workIntent.getData());
                    // Receivers find the downloaded file's path in the "filename" extra.
                    localIntent.putExtra("filename", workingFilename);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localIntent);
                }
                else {
                    Log.d(MBTilesDownloaderService.class.toString(), "We are up to date");
                }
            }
            catch (JSONException e) {
                Log.e(MBTilesDownloaderService.class.toString(), e.getMessage());
            }

        } catch (IOException e) {
            Log.e(MBTilesDownloaderService.class.toString(), "Failed to download new map" + e.getMessage());
        }
    }
}

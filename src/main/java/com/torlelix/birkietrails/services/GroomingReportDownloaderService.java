/*
 * Downloads a JSON report from the URL carried as the data of each incoming intent and, if the
 * text parses as a JSON object, sends it out as a local broadcast. IntentService runs
 * onHandleIntent on its worker thread, one intent at a time, so the blocking network read stays
 * off the main thread. Network and parse failures are only logged, and no broadcast is sent then.
 */
package com.torlelix.birkietrails.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class GroomingReportDownloaderService extends IntentService {

    /**
     * Built from the class's toString, so its value begins with "class " and the full class name;
     * receivers must register for this exact string.
     */
    public static final String DOWNLOAD_SUCCESS = GroomingReportDownloaderService.class.toString()+".DOWNLOAD_SUCCESS";

    public GroomingReportDownloaderService() {
        // The name given to IntentService names its worker thread.
        super(GroomingReportDownloaderService.class.toString());
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        String dataString = workIntent.getDataString();

        try {
            Log.d(MBTilesDownloaderService.class.toString(), "Fetching current grooming report");

            // A malformed URL raises MalformedURLException, an IOException, so it ends in the
            // outer catch.
            URL reportURL = new URL(dataString);
            InputStream reportStream = reportURL.openStream();

            StringBuilder builder = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(reportStream));
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line terminators and the lines are joined with no separator,
                // which leaves a JSON document unchanged in meaning.
                builder.append(line);
            }
            reader.close();

            //Parse only to make sure the report is valid JSON before broadcasting it
            try {
                new JSONObject(builder.toString());

                Intent localIntent = new Intent(DOWNLOAD_SUCCESS);
                // Copying the data URI tells receivers which URL the report came from.
                localIntent.setData(workIntent.getData());
                // Receivers read the report text from the "reportJSON" extra.
                localIntent.putExtra("reportJSON", builder.toString());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localIntent);
                Log.d(GroomingReportDownloaderService.class.toString(), "Download of grooming report OK");
            }
            catch (JSONException e) {
                Log.e(GroomingReportDownloaderService.class.toString(), e.getMessage());
            }

        } catch (IOException e) {
            Log.e(MBTilesDownloaderService.class.toString(), "Failed to download report" + e.getMessage());
        }
    }
}

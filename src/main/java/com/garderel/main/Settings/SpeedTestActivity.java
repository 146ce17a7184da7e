/*
 * Runs a network speed test as soon as the screen opens. It picks the nearest speed test server
 * that is not blacklisted, runs a download test and, if that ends at 0.5 or more, starts an upload
 * test 300 ms later. Progress values are averaged and posted to the main thread through UpdateUI,
 * which moves the gauge and animates the digits into the download or upload text, depending on
 * showingDownload. A server whose download result falls below 0.5 is blacklisted and selection
 * runs again, giving up after three retries. Separately, the public IP is fetched in the
 * background and shown.
 */
package com.garderel.main.Settings;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.anastr.speedviewlib.PointerSpeedometer;
import com.garderel.main.R;
import com.garderel.main.Util.Utils;

import de.blinkt.openvpn.core.App;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONObject;

import pk.farimarwat.speedtest.Servers;
import pk.farimarwat.speedtest.TestDownloader;
import pk.farimarwat.speedtest.TestUploader;
import pk.farimarwat.speedtest.models.STServer;
import pk.farimarwat.speedtest.models.ServersResponse;

public class SpeedTestActivity extends AppCompatActivity {
    Button testspeed;
    /**
     * Last value given to the digit animator; the next animation starts from it, so digits count
     * on from the previous reading instead of from zero.
     */
    float prev = 0;
    TextView dltxt, dlsuf, tv_ip, serverLoc;
    TextView uptxt, upsuf;
    CardView chargerCard;
    /**
     * Written by UpdateUI types 1 and 2 and read by the animator listener to choose between the
     * download and upload text.
     */
    boolean showingDownload = true;
    PointerSpeedometer speedometer;
    Thread thread = null;
    /**
     * Seconds passed to setTimeOUt on both testers. It is raised to 10 on API 23 and below, then
     * multiplied by 1.5 when connection_status is 2; the int cast truncates, so 7 becomes 10 and
     * 10 becomes 15.
     */
    int TEST_TIMEOUT = 7;
    /**
     * Holds the first pick between the two server list fetches; null means a new selection starts.
     */
    STServer server = null;
    ValueAnimator speedAn;
    ImageView back_btn;
    /**
     * Counts blacklisting retries; SelectServer stops once this is above 2.
     */
    private int testRetries = 0;
    private boolean isLoaded = false;
    /**
     * Server URLs skipped during selection; cleared only when the retries run out.
     */
    private ArrayList<String> blackListed = new ArrayList<>();
    /**
     * Raw JSON body of the IP lookup; stays empty until a reply arrives.
     */
    String ipDetails = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_test);


        back_btn = findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tv_ip=findViewById(R.id.ipAddr);
        dltxt = findViewById(R.id.dltext);
        dlsuf = findViewById(R.id.dlSuffix);
        uptxt = findViewById(R.id.tv_up);
        upsuf = findViewById(R.id.uploadSuffix);
        serverLoc = findViewById(R.id.serverLoc);
        chargerCard = findViewById(R.id.charger_card);
        speedometer = findViewById(R.id.mygaugeview);
        speedAn = new ValueAnimator();
        // 300 ms for the digits to count to a new value, raised to 1000 ms on older devices below.
        speedAn.setDuration(300);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            TEST_TIMEOUT = 10;
            speedAn.setDuration(1000);
        }

        if (App.connection_status == 2)
            TEST_TIMEOUT = (int) (TEST_TIMEOUT * 1.5);

        speedAn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // "#.##" keeps at most two decimals, so 12.3456 shows as 12.35 and 5.0 as 5.
                DecimalFormat df = new DecimalFormat("#.##");
                if (showingDownload)
                    dltxt.setText(df.format((float) animation.getAnimatedValue()));
                else uptxt.setText(df.format((float) animation.getAnimatedValue()));
            }
        });

        getIpDetails();

        testspeed = findViewById(R.id.testspeed);
        testspeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button label acts as the running flag: during a test it reads a testing
                // text, so taps are ignored until UpdateUI restores the idle label.
                if (!testspeed.getText().equals(getString(R.string.test_network_speed))) {
                    return;
                }
                if (!Utils.hasInternetConnection(getApplicationContext())) {
                    showAlert("Does not have internet connection!");
                    return;
                }
                testspeed.setEnabled(false);
                testspeed.setText(R.string.testing_dl);
                // A null server makes SelectServer treat the next list as the first of its two
                // fetches.
                server = null;
                dltxt.setText("0");
                uptxt.setText("0");
                SelectServer();
            }
        });

        // Starts the test on opening through the same click path, so the connectivity check still
        // applies.
        testspeed.performClick();

    }


    private void showAlert(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Fetches the server list asynchronously; the callback either fetches a second time, starts
     * TestDownload or ends the test through UpdateUI(String).
     */
    private void SelectServer() {
        try {
            // Reached after the third blacklisting, or at once when every server is blacklisted
            // (retries forced to 3). It resets all selection state and restores the idle button.
            if (testRetries > 2) {
                testRetries = 0;
                server = null;
                blackListed.clear();
                UpdateUI("There was an issue in running the speed test, please try again later!");
                return;
            }

            Log.d("STS", "Blacklisted servers");
            for (String url : blackListed) {
                Log.d("STSBlacked", url);
            }

            Servers servers = new Servers.Builder().build();
            servers.listServers(new Servers.ServerStatusListener() {
                @Override
                public void onLoading() {
                }

                @Override
                public void onSuccess(ServersResponse response) {
                    // An empty list ends the test and re-enables the button; the retry count is
                    // left as it is.
                    if (response.getServers().size() == 0) {
                        UpdateUI("Could not discover any servers for speed test!");
                        return;
                    }
                    STServer tempServer = null;
                    for (STServer tserver : response.getServers()) {
                        Log.d("Server", "Server " + tserver.getName() + " Dist " + tserver.getDistance());
                        if (blackListed.contains(tserver.getUrl()))
                            continue;
                        // Keeps the smallest distance among servers that are not blacklisted.
                        if (tempServer == null ||
                                ((tserver.getDistance() < tempServer.getDistance())))
                            tempServer = tserver;
                    }
                    // Every server is blacklisted: the test ends as when the retries are used up.
                    if (tempServer == null) {
                        // Setting 3 makes the recursive call take the give-up branch straight
                        // away.
                        testRetries = 3;
                        SelectServer();
                        return;
                    }
                    Log.d("ServerInfo", "Server dist: " + tempServer.getDistance() + " Name: " + tempServer.getName() + " url: " + tempServer.getUrl());
                    // The list is fetched twice; the closer of the two picks is used for the test
                    if (server == null) {
                        server = tempServer;
                        SelectServer();
                    } else {
                        // On equal distance the first pick is kept.
                        if (server.getDistance() > tempServer.getDistance())
                            server = tempServer;
                        TestDownload(server);
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    // A failed fetch ends the test and re-enables the button.
                    UpdateUI("Could not fetch servers list for speedtest!");
                    Log.d("STSErr", errorMessage);
                }
            });

        } catch (Exception e) {
            // Shows only the exception message; the button keeps its disabled testing state.
            showAlert("Error in Select Server: " + e.getMessage());
        }
    }

    /**
     * Builds the upload tester but does not start it, then starts the downloader; the downloader's
     * onFinished either triggers a new server selection or starts the upload. Fresh averages are
     * made on each call, so a retry does not mix readings from the previous server.
     */
    private void TestDownload(final STServer stServer) {
        AverageCalculator dlval = new AverageCalculator();
        AverageCalculator upval = new AverageCalculator();
        Handler handler = new Handler(Looper.getMainLooper());
        // Posted to the main looper so the view is touched on the UI thread, whatever thread calls
        // this method.
        handler.post(() -> serverLoc.setText("Server: " + stServer.getName() + " - " + stServer.getSponsor()));
        Log.d("STS", "starting with server url " + stServer.getUrl());

        TestUploader tu = new TestUploader.Builder(stServer.getUrl())
                .addListener(new TestUploader.TestUploadListener() {
                    @Override
                    public void onStart() {
                    }

                    // On API 23 and below, progress is only used once speed has risen by more than
                    // 1 since the last accepted value, which thins out UI updates.
                    double lastSpeed = 0;

                    @Override
                    public void onProgress(double percent, double speed) {
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                            if (speed - lastSpeed > 1) {
                                lastSpeed = speed;
                                Log.d("STSUp", "Progress: " + percent);
                                // The gauge shows the running mean of accepted values, not the
                                // latest one, which smooths the spikes.
                                upval.update(percent);
                                UpdateUI((float) upval.getAverage(), 2);
                            }
                        } else {
                            Log.d("STSUp", "Progress: " + percent);
                            upval.update(percent);
                            UpdateUI((float) upval.getAverage(), 2);
                        }
                    }

                    @Override
                    public void onFinished(double finalPercent, int timeTaken, double totalSize) {
                        Log.d("STSUp", "Finished " + timeTaken);
                        // Type 3 ignores the value: it resets the gauge and makes the button idle
                        // again.
                        UpdateUI((float) finalPercent, 3);
                        // Clearing these lets the next tap start a fresh two-fetch selection; the
                        // blacklist is kept.
                        server = null;
                        testRetries = 0;
                    }

                    @Override
                    public void onError(String errorMessage) {
                        Log.d("STSUpErr", errorMessage);
                        // An upload error ends the test the same way a finish does.
                        UpdateUI(0f, 3);
                    }
                }).setTimeOUt(TEST_TIMEOUT).setThreadsCount(2).build();
        // The download base is the server URL without "upload.php", so ".../speedtest/upload.php"
        // becomes ".../speedtest/".
        String dlUrl = stServer.getUrl().replace("upload.php", "");

        new TestDownloader.Builder(dlUrl)
                .addListener(new TestDownloader.TestDownloadListener() {
                    @Override
                    public void onStart() {
                        Log.d("STS", "Starting listener - " + dlUrl);
                    }

                    // Same thinning of progress updates as the upload listener, kept separately
                    // for the download phase.
                    double lastSpeed = 0;

                    @Override
                    public void onProgress(double percent, double speed) {
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                            if (speed - lastSpeed > 1) {
                                lastSpeed = speed;
                                Log.d("STS", "Progress: " + (int) lastSpeed);
                                dlval.update(percent);
                                UpdateUI((float) dlval.getAverage(), 1);
                            }
                        } else {
                            dlval.update(percent);
                            UpdateUI((float) dlval.getAverage(), 1);
                        }
                    }

                    @Override
                    public void onFinished(double finalPercent, int timeTaken, double totalSize) {
                        Log.d("STSDl", "Finished " + dlval.getAverage() + " if " + (finalPercent < .5));
                        // Too slow: blacklist this server and pick another one
                        if (finalPercent < .5) {
                            // Uses the server field, which still holds the server under test,
                            // because it is cleared only after this step.
                            blackListed.add(server.getUrl());
                            testRetries += 1;
                            Log.d("STS", "retry number: " + testRetries + " blacklisting: " + server.getUrl());
                            server = null;
                            SelectServer();
                            return;
                        }
                        // Switches to the upload phase: the label changes to the upload text, and
                        // the upload digits count down from the last download value to 0.
                        UpdateUI(0f, 2);
                        Handler handler = new Handler(Looper.getMainLooper());
                        // The uploader built above starts 300 ms after the download ends.
                        handler.postDelayed(() -> tu.start(), 300);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        Log.d("STSErr", errorMessage);
                        // Resets the retries but keeps the blacklist; the error text is only
                        // logged by UpdateUI(String).
                        testRetries = 0;
                        UpdateUI(errorMessage);
                    }
                }).setTimeOUt(TEST_TIMEOUT).setThreadsCount(2).build().start();
    }

    /**
     * Running mean of every value passed to update; for example, 4, 6 and 8 give 6. It returns 0
     * before the first update, so there is no division by zero.
     */
    public class AverageCalculator {
        private double sum;
        private int count;

        public void update(double number) {
            sum += number;
            count++;
        }

        public double getAverage() {
            if (count == 0) return 0;
            return sum / count;
        }
    }

    /**
     * Type 1 shows download progress, type 2 upload progress and type 3 the end of a test; any
     * other type does nothing. All view work is posted to the main looper.
     */
    private void UpdateUI(float mb, int type) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (type == 1) {
                    // The gauge moves over 2000 ms, while the digits follow speedAn's shorter
                    // duration.
                    speedometer.speedTo(mb, 2000);
                    showingDownload = true;
                    speedAn.setFloatValues(prev, mb);
                    speedAn.start();
                    prev = mb;
                    testspeed.setEnabled(false);
                    testspeed.setText(R.string.testing_dl);
                } else if (type == 2) {
                    speedometer.speedTo(mb, 2000);
                    showingDownload = false;
                    speedAn.setFloatValues(prev, mb);
                    speedAn.start();
                    prev = mb;
                    testspeed.setEnabled(false);
                    testspeed.setText(R.string.testing_up);
                } else if (type == 3) {
                    // Snaps the gauge to 0 and stops any gauge animation still running.
                    speedometer.speedTo(0, 0);
                    speedometer.cancelSpeedAnimator();
                    testspeed.setText(R.string.test_network_speed);
                    testspeed.setEnabled(true);
                }
            }
        });
    }

    /**
     * Restores the idle gauge and button after a failure; the message goes only to the log, not to
     * the user.
     */
    private void UpdateUI(String err) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                speedometer.speedTo(0, 0);
                speedometer.cancelSpeedAnimator();
                testspeed.setText(R.string.test_network_speed);
                testspeed.setEnabled(true);
                Log.d("ErrUIUpdate", err);
            }
        });
    }

    /**
     * Fades the card over 500 ms. It is hidden with GONE only after the fade-out ends, and showing
     * clears the listener so a pending fade-out end cannot hide the card again.
     */
    private void toggleChargerCard(boolean show) {
        if (show) {
            chargerCard.setVisibility(View.VISIBLE);
            chargerCard.animate().alpha(1F).setDuration(500).setListener(null);

        } else {
            chargerCard.animate().alpha(0F).setDuration(500).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    chargerCard.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
    }

    /**
     * Creates a new Volley queue for one GET to a public IP lookup service. Caching is disabled
     * and the cache is cleared so a fresh reply is fetched, and the body is stored in ipDetails.
     */
    private void getIpDetails() {
        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://ip-api.com/json",
                response -> {
                    ipDetails = response;
                }, error -> {
        });
        stringRequest.setShouldCache(false);
        queue.getCache().clear();
        queue.add(stringRequest);

        // The finished listener fires for errors too, so an empty ipDetails means no reply was
        // stored. The queue serves this one request, so it is stopped then.
        queue.addRequestFinishedListener(request -> {
            queue.stop();
            if (!ipDetails.equalsIgnoreCase("")) {
                try {
                    JSONObject jsonObject = new JSONObject(ipDetails);
                    // Shows the "query" field of the reply; a parse failure is swallowed and the
                    // IP text stays as it was.
                    tv_ip.setText(jsonObject.getString("query"));

                } catch (Exception e) {

                }
            }
        });
    }
}

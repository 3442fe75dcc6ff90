package crop.computer.askey.spiderwifimesh.dashboard.meshnetwork.speedTest;

import android.support.annotation.NonNull;

import crop.computer.askey.spiderwifimesh.logger.LOG;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Runs the system ping binary and parses its summary into a round-trip time or an error text.
 */
public class PingProcess {

    private final static String TAG = PingProcess.class.getSimpleName();

    private String hostname;
    private boolean isReachable;
    private String errorState;
    /**
     * -1 means no successful measurement yet.
     */
    private float pingTime;

    public PingProcess() {
        hostname = "127.0.0.1";
        isReachable = false;
        errorState = null;
        pingTime = -1;
    }

    public PingProcess(@NonNull String hostname) {
        this.hostname = hostname;
        isReachable = false;
        errorState = null;
        pingTime = -1;
    }

    public void setHost(@NonNull String hostname) {
        this.hostname = hostname;
    }

    public void ping() throws IOException, InterruptedException {
        LOG.e(TAG, "start to ping [" + hostname + "]");

        ProcessBuilder builder = new ProcessBuilder();

        // Each option is its own argument; -i 0.2 lets the 10 probes finish inside the 5 s deadline
        // (ping exits 1 when fewer than -c replies arrive by -w). stderr is merged into the output.
        Process process = builder.command("/system/bin/ping", "-c", "10", "-w", "5", "-i", "0.2", hostname).redirectErrorStream(true).start();
        // A new ping starts from no measurement, so a failure is not reported with an earlier
        // success.
        isReachable = false;
        pingTime = -1;
        try {
            LOG.e(TAG, "waiting ... ");
            // Blocks the calling thread until ping exits, so it must not run on the UI thread.
            process.waitFor();
            int exitValue = process.exitValue();
            // Output is read only on exit code 0; exit code 1 and any other code only set an error
            // text.
            if (exitValue == 0) {
                LOG.e(TAG, "normal case");

                InputStream in = process.getInputStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
                String line = "";
                StringBuffer output = new StringBuffer();
                while ((line = reader.readLine()) != null) {
                    LOG.e(TAG, line);
                    output.append(line);
                    output.append("\n");
                }

                reader.close();

                LOG.d(TAG, output.toString());

                parsePingOutput(output.toString());
            } else {
                if (exitValue == 1) {
                    LOG.d(TAG, "Error:1");

                    errorState = "Error:1";
                } else {
                    LOG.d(TAG, "Error:2");

                    errorState = "Error:2";
                }
            }
        } finally {
            // Closes the process streams, and ends a child still running after an error or an
            // interrupt.
            process.destroy();
        }

    }

    private void parsePingOutput(@NonNull String s) {
        // The leading space keeps "10% packet loss" and "100% packet loss" out of this branch.
        if (s.contains(" 0% packet loss")) {
            LOG.e(TAG, "length of s = " + s.length());
            // The offset 8 below skips the length of "/mdev = "; for "/mdev = 1.2/3.4/5.6/0.7 ms"
            // the first field, 1.2, is kept.
            int start = s.indexOf("/mdev = ");
            int end = s.indexOf(" ms", start);
            LOG.e(TAG, "start = " + start);
            LOG.e(TAG, "end = " + end);

            String pingTimeTemp = s.substring(start + 8, end);
            pingTimeTemp = pingTimeTemp.split("/")[0];

            pingTime = Float.valueOf(pingTimeTemp);
            isReachable = true;

            errorState = null;

            LOG.e(TAG, "isReachable = " + isReachable);
        } else if (s.contains("100% packet loss")) {
            errorState = "100% packet loss";
        } else if (s.contains("% packet loss")) {
            errorState = "partial packet loss";
        } else if (s.contains("unknown host")) {
            errorState = "unknown host";
        } else {
            errorState = "unknown error in getPingStats";
        }
    }

    public float getPingTime() {
        return pingTime;
    }

    public boolean isReachable() {
        return isReachable;
    }

    public String getErrorState() {
        return errorState;
    }
}

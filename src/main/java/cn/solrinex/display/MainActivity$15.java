package cn.solrinex.display;

import java.net.HttpURLConnection;

class MainActivity$15 implements Runnable {
    final MainActivity activity;
    final HttpURLConnection connection;

    MainActivity$15(MainActivity activity, HttpURLConnection connection) {
        this.activity = activity;
        this.connection = connection;
    }

    /**
     * Disconnects the captured HTTP connection and touches no activity state.
     */
    public void run() {
        connection.disconnect();
    }
}

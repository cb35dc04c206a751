// Stand-in for com.google.firebase.perf.network.FirebasePerfOkHttpClient (Firebase Performance):
// the Firebase library and its performance service are not served here. It measures nothing and
// runs the call unchanged.
package com.google.firebase.perf.network;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class FirebasePerfOkHttpClient {
    public static Response execute(Call call) throws IOException {
        return call.execute();
    }
}

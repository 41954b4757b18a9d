package app.transfer2;

import android.os.Handler;
import android.os.Looper;

import app.transfer.SmartioConfig;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Finds receivers through the relay server (internet mode): asks channel.php for the list of receivers waiting
 * ({"list":[{"id","name"}]}) and hands the answer to the listener on the main thread.
 */
public class ThreadIdResolver {

    public PacketQueue.ScanBridgeListener listener;
    public final OkHttpClient client = new OkHttpClient();
    public final Handler handler = new Handler(Looper.getMainLooper());

    private boolean asked;

    /** The first call asks at once; DiscoveryAgent calls again on every answer, which then waits a poll's pause. */
    public void startDiscovery() {
        handler.postDelayed(this::requestList, asked ? PacketQueue.pollDelayMillis : 0);
        asked = true;
    }

    private void requestList() {
        Request request = new Request.Builder().url(SmartioConfig.channelUrl)
                .post(new FormBody.Builder().add("list", "1").build()).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver("", false, new Error(e.getMessage(), e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body() == null ? "" : response.body().string();
                boolean ok = response.isSuccessful();
                response.close();
                deliver(body, ok, ok ? null : new Error("HTTP " + response.code()));
            }
        });
    }

    private void deliver(String body, boolean ok, Error error) {
        handler.post(() -> {
            PacketQueue.ScanBridgeListener target = listener;
            if (target != null) {
                target.onRequestCompleted(SmartioConfig.listRequestId, body, ok, error);
            }
        });
    }
}

/*
 * Timer task that turns the client's statistics map into a nested JSON string and hands it to the
 * stat listener. It returns early unless the game is running with a client.
 */
package app.zennorio.impl;

import android.os.Build;
import android.support.annotation.RequiresApi;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.TimerTask;

public class StatReportTask extends TimerTask {
    public final ZennoRioImpl game;

    public StatReportTask(ZennoRioImpl game) {
        this.game = game;
    }

    /**
     * Map.getOrDefault needs API level 24, which is why the annotation is present.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void run() {
        // Reports only while running and a client exists. The lock covers just this check.
        synchronized (game.lock) {
            if ((game.state != ZennoRioImpl.STATE_RUNNING)
                    || (game.casClient == null)) {
                return;
            }
        }
        // This call happens outside the lock, so the client could change between the check and
        // this line.
        Map<String, String> statInfo = game.casClient.getReportStatisticInfo();
        // A null or empty map sends nothing, so the listener only gets reports that carry data.
        if ((statInfo == null) || (statInfo.size() == 0)) {
            return;
        }
        // Keys that are missing default to "0". The result looks like
        // {"refresh_fps":"30","capture_time":{"avg":"..","max":".."},"encode_time":{..},"decode_time":{..}},
        // with every value kept as a string.
        JsonObject stat = new JsonObject();
        stat.addProperty("refresh_fps", statInfo.getOrDefault("refresh_fps", "0"));
        JsonObject capTime = new JsonObject();
        capTime.addProperty("avg", statInfo.getOrDefault("capture_time_avg", "0"));
        capTime.addProperty("max", statInfo.getOrDefault("capture_time_max", "0"));
        stat.add("capture_time", capTime);
        JsonObject encodeTime = new JsonObject();
        encodeTime.addProperty("avg", statInfo.getOrDefault("encode_time_avg", "0"));
        encodeTime.addProperty("max", statInfo.getOrDefault("encode_time_max", "0"));
        stat.add("encode_time", encodeTime);
        JsonObject decodeTime = new JsonObject();
        decodeTime.addProperty("avg", statInfo.getOrDefault("decode_time_avg", "0"));
        decodeTime.addProperty("max", statInfo.getOrDefault("decode_time_max", "0"));
        stat.add("decode_time", decodeTime);
        if (game.statDataListener != null) {
            game.statDataListener.onReceiveStatData(new Gson().toJson(stat));
        }
    }
}

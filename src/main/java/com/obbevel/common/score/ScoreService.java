package com.obbevel.common.score;

import android.util.Log;

import com.obbevel.common.R;
import com.obbevel.common.saves.SavesHandler;
import com.obbevel.common.util.ConfigJsonReader;
import com.obbevel.common.util.HashUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

/**
 * Client of the score server for one score in one game and mode. Every call is a blocking HTTP
 * request, so it must run off the main thread. The server address is the string resource
 * server_url.
 */
public class ScoreService {

    private static final String TAG = "ScoreService";

    private final int score;
    private final String gameName;
    private final String mode;

    public ScoreService(int score, String gameName, String mode) {
        this.score = score;
        this.gameName = gameName;
        this.mode = mode;
    }

    /** The server's base address, ending with "/". */
    public static String getServerUrl() {
        // A SavesHandler must have been built before this call, since the context comes from
        // SavesHandler.getAppContext().
        String url = SavesHandler.getAppContext().getString(R.string.server_url);
        // A base address without a final slash gets one, so paths can be appended directly.
        return url.endsWith("/") ? url : url + "/";
    }

    static String encode(String value) {
        try {
            // Null is sent as an empty value. UTF-8 is always supported by Java, so the exception
            // path does not occur in practice.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The 0-based rank of this score in its game and mode (the number of stored scores that are
     * strictly higher), or null when the server can't be reached.
     */
    public Integer getPosition() {
        try {
            JSONObject json = ConfigJsonReader.readJsonFromUrl(getServerUrl() + "score/rank?score=" + score
                    + "&game=" + encode(gameName) + "&mode=" + encode(mode));
            // A reply without "position" is treated the same as a failed request.
            if (!json.has("position")) {
                return null;
            }
            return json.getInt("position");
        } catch (IOException | JSONException e) {
            Log.w(TAG, "rank not retrieved: " + e);
            return null;
        }
    }

    public boolean submit(String userId, String name) {
        return submit(userId, name, "");
    }

    /**
     * Sends the score with the player's name, signed with HashUtil.getScoreHash. The addon is an
     * optional note stored with the score. True when the server accepted it.
     */
    public boolean submit(String userId, String name, String addon) {
        try {
            // The hash covers user id, name, score and game; mode and addon are not part of it.
            String hash = HashUtil.getScoreHash(userId, name, score, gameName);
            JSONObject json = ConfigJsonReader.readJsonFromUrl(getServerUrl() + "score/submit?user=" + encode(userId)
                    + "&name=" + encode(name) + "&score=" + score + "&game=" + encode(gameName)
                    + "&mode=" + encode(mode) + "&addon=" + encode(addon) + "&hash=" + hash);
            // A reply without "ok" counts as a rejection.
            if (json.optBoolean("ok", false)) {
                return true;
            }
            Log.w(TAG, "score rejected: " + json.optString("error"));
            return false;
        } catch (IOException | JSONException | NoSuchAlgorithmException e) {
            Log.w(TAG, "score not submitted: " + e);
            return false;
        }
    }

    /**
     * The best count scores of this game and mode, highest first, as objects with "name" and
     * "score"; null when the server can't be reached.
     */
    public JSONArray getTop(int count) {
        try {
            JSONObject json = ConfigJsonReader.readJsonFromUrl(getServerUrl() + "score/top?game=" + encode(gameName)
                    + "&mode=" + encode(mode) + "&count=" + count);
            JSONArray scores = json.optJSONArray("scores");
            // A reply without "scores" gives an empty list, not null. The dialog then shows its
            // empty placeholder rather than the connection error.
            return scores == null ? new JSONArray() : scores;
        } catch (IOException | JSONException e) {
            Log.w(TAG, "top scores not retrieved: " + e);
            return null;
        }
    }
}

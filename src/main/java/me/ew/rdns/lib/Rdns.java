/*
 * Keeps one shared host-to-replacement table, loaded as a JSON object from a configured server by
 * a blocking OkHttp call. init stores the URL and loads once; each later reload swaps in a new
 * table, which lookupRpl then reads.
 */
package me.ew.rdns.lib;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Host replacements from the rdns server, a JSON object from host to replacement.
 */
public final class Rdns {

    private static final Rdns INSTANCE = new Rdns();

    private final OkHttpClient mClient = new OkHttpClient();

    private volatile String mServerUrl;
    /**
     * Starts empty and is only ever replaced whole, never modified, so a lookup sees either the
     * old table or the new one.
     */
    private volatile JSONObject mTable = new JSONObject();

    public static Rdns getInstance() {
        return INSTANCE;
    }

    /**
     * 设置rdns服务器地址并加载一次
     */
    public void init(String serverUrl) {
        mServerUrl = serverUrl;
        loadRDnsFromServer();
    }

    /**
     * 获取host的替换地址，没有时返回""
     */
    public String lookupRpl(String host) {
        return mTable.optString(host);
    }

    /**
     * 从rdns服务器重新加载，未init时不做任何事
     */
    public void loadRDnsFromServer() {
        if (mServerUrl == null) {
            return;
        }
        Request request = new Request.Builder().url(mServerUrl).build();
        try (Response response = mClient.newCall(request).execute()) {
            mTable = new JSONObject(response.body().string());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

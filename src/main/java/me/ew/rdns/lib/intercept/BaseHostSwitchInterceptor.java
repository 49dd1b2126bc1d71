/*
 * Sends each request through a list of base hosts in order, rebuilding the URL as host plus the
 * original encoded path and query. Subclasses supply the hosts, extra failure codes and a hook
 * that sees every attempt, and a non-empty replacement from Rdns overrides a listed host. A status
 * from 400 to 600 or an extra code moves on to the next host. The shared volatile index keeps the
 * start point across calls and is reset, with an Rdns reload, when the list is used up.
 */
package me.ew.rdns.lib.intercept;

import android.text.TextUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import me.ew.rdns.lib.Rdns;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.RandomUtils;

/**
 * Retries one request across the configured hosts in list order, keeping the request's encoded
 * path and query and swapping only the host.
 */
public abstract class BaseHostSwitchInterceptor implements Interceptor {

    private List<String> mHosts;
    private List<String> externalCodeList;

    private volatile int hostIndex = 0;

    public BaseHostSwitchInterceptor() {
        // Runs from the constructor, so the overridden hooks execute before any subclass
        // constructor body or field initializer.
        init();
    }

    private void init() {
        mHosts = new ArrayList<>();
        externalCodeList = addExternalCode();
        List<String> hosts = onAddHosts();
        if (hosts != null) {
            mHosts.addAll(hosts);
        }
        // Chosen after the hosts are added because a random start needs their count.
        hostIndex = initServerIndex();
    }

    @Override
    public final Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder newBuilder = request.newBuilder();
        String query = request.url().encodedQuery();
        String path = request.url().encodedPath() + (query == null ? "" : "?" + query);
        Response response = null;
        // Hosts before the saved index are not tried in this call.
        for (int i = hostIndex; i < mHosts.size(); i++) {
            String host = mHosts.get(i);
            String replacement = Rdns.getInstance().lookupRpl(host);
            host = TextUtils.isEmpty(replacement) ? host : replacement;
            try {
                Request realRequest = newBuilder.url(host + path).build();
                onPreProcess(realRequest);
                response = chain.proceed(realRequest);
                // Stored even when the status is an error.
                hostIndex = i;
                if (response != null) {
                    int responseCode = response.code();
                    if ((responseCode >= 400 && responseCode <= 600)
                            || (externalCodeList != null
                            && externalCodeList.contains(String.valueOf(responseCode)))) {
                        // On the last host the error response is returned to the caller instead of
                        // being closed.
                        if (i == mHosts.size() - 1) {
                            hostIndex = initServerIndex();
                            Rdns.getInstance().loadRDnsFromServer();
                        } else {
                            response.close();
                            response = null;
                        }
                    } else {
                        break;
                    }
                }
            } catch (IOException e) {
                // The response stays null, so the loop tries the next host.
                e.printStackTrace();
            }
        }
        // Null means every attempt threw, or no host was tried.
        if (response == null) {
            hostIndex = initServerIndex();
            Rdns.getInstance().loadRDnsFromServer();
            throw new ConnectException();
        }
        return response;
    }

    public final String getHost() {
        try {
            // An empty host list makes this return null.
            return mHosts.get(hostIndex);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 获取Host索引
     */
    public final int getHostIndex() {
        return hostIndex;
    }

    /**
     * 添加默认地址
     */
    public abstract List<String> onAddHosts();

    /**
     * 除400~600之外的其他状态码
     */
    public List<String> addExternalCode() {
        return null;
    }

    /**
     * 前置处理
     */
    public abstract void onPreProcess(Request request);

    /**
     * 是否随机选择地址<br/>
     * 如果为true，请注意随机时范围是"onAddHosts" - 1
     */
    public boolean randomServerIndex() {
        return false;
    }

    private int initServerIndex() {
        // With three hosts the start is 0, 1 or 2, since the upper bound is exclusive.
        return randomServerIndex() ? RandomUtils.nextInt(0, mHosts.size()) : 0;
    }

}

/*
 * Loads the rdns table from the first argument, then sends one GET through a
 * BaseHostSwitchInterceptor whose candidate hosts are the remaining arguments, and prints the
 * status, the interceptor's reported host and the body.
 */
package me.ew.rdns.example;

import java.util.Arrays;
import java.util.List;

import me.ew.rdns.lib.Rdns;
import me.ew.rdns.lib.intercept.BaseHostSwitchInterceptor;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Args: rdns server URL, path, hosts. */
public class Example {

    public static void main(final String[] args) throws Exception {
        Rdns.getInstance().init(args[0]);
        BaseHostSwitchInterceptor interceptor = new BaseHostSwitchInterceptor() {
            @Override
            public List<String> onAddHosts() {
                return Arrays.asList(args).subList(2, args.length);
            }

            @Override
            public void onPreProcess(Request request) {
            }
        };
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(interceptor).build();
        // Only the path matters here, because the interceptor sends it on to the hosts it picks.
        Request request = new Request.Builder().url("http://localhost" + args[1]).build();
        Response response = client.newCall(request).execute();
        System.out.println(response.code() + " from " + interceptor.getHost());
        System.out.println(response.body().string());
    }
}

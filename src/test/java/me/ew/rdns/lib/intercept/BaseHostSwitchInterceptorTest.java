/*
 * Runs BaseHostSwitchInterceptor against local MockWebServer instances. A request moves past error
 * codes and refused connections until some host answers, and the answering index is kept for the
 * next request. A failing last host resets the index and reloads rdns replacements, and a random
 * start index reaches every host.
 */
package me.ew.rdns.lib.intercept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.ConnectException;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import me.ew.rdns.lib.Rdns;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;

public class BaseHostSwitchInterceptorTest {

    /**
     * Counts onPreProcess calls. JUnit builds a new test instance per test, so this starts at zero
     * each time.
     */
    private int preProcessed;

    private BaseHostSwitchInterceptor interceptor(final boolean random, final String... hosts) {
        return new BaseHostSwitchInterceptor() {
            @Override
            public List<String> onAddHosts() {
                return Arrays.asList(hosts);
            }

            @Override
            public List<String> addExternalCode() {
                // Makes 201 a failing code, which is why the first test skips its 201 server.
                return Arrays.asList("201");
            }

            @Override
            public void onPreProcess(Request request) {
                preProcessed++;
            }

            @Override
            public boolean randomServerIndex() {
                return random;
            }
        };
    }

    private static String get(BaseHostSwitchInterceptor interceptor) throws Exception {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(interceptor).build();
        return client.newCall(new Request.Builder().url("http://localhost/a/b?c").build())
                .execute().body().string();
    }

    private static MockWebServer server(int code, String... bodies) {
        MockWebServer server = new MockWebServer();
        for (String body : bodies) {
            server.enqueue(new MockResponse().setResponseCode(code).setBody(body));
        }
        return server;
    }

    private static String base(MockWebServer server) {
        return "http://127.0.0.1:" + server.getPort();
    }

    /**
     * The server is shut down before use, so connecting to this URL is refused.
     */
    private static String refused() throws Exception {
        MockWebServer server = new MockWebServer();
        String base = base(server);
        server.shutdown();
        return base;
    }

    @Test
    public void failuresMoveOnAndNextRequestStartsAtAnsweringHost() throws Exception {
        MockWebServer error = server(500, "down");
        MockWebServer ok = server(200, "ok", "again");
        BaseHostSwitchInterceptor interceptor =
                interceptor(false, base(error), refused(), base(server(201, "")), base(ok));

        assertEquals("ok", get(interceptor));
        assertEquals("/a/b?c", ok.takeRequest().getPath());
        // One call per host tried: 500, refused, 201 and the final 200.
        assertEquals(4, preProcessed);
        assertEquals(3, interceptor.getHostIndex());
        assertEquals("again", get(interceptor));
        // The second request began at index 3, so the 500 server saw only one request.
        assertEquals(1, error.getRequestCount());
    }

    @Test
    public void lastHostFailingResetsIndexAndReloadsRdnsReplacements() throws Exception {
        String last = base(server(503, "last", "last"));
        // The first body maps the second host to the 503 server, and the later bodies fail to
        // parse, so that mapping stays.
        MockWebServer rdns =
                server(200, "{\"http://a.example.com\":\"" + last + "\"}", "not json", "", "");
        Rdns.getInstance().init(base(rdns));
        BaseHostSwitchInterceptor interceptor = interceptor(false, refused(), "http://a.example.com");

        // The 503 body still comes back; the two rdns hits are init plus the reload after the last
        // host failed.
        assertEquals("last", get(interceptor));
        assertEquals(0, interceptor.getHostIndex());
        assertEquals(2, rdns.getRequestCount());
        assertEquals("last", get(interceptor));
        try {
            get(interceptor(false, refused()));
            fail();
        } catch (ConnectException expected) {
            // The previous call and this one each reloaded once more, taking the count from 2 to
            // 4.
            assertEquals(4, rdns.getRequestCount());
        }
    }

    @Test
    public void randomStartIndexCoversAllHosts() {
        TreeSet<Integer> indexes = new TreeSet<>();
        for (int i = 0; i < 200; i++) {
            indexes.add(interceptor(true, "http://a", "http://b", "http://c").getHostIndex());
        }
        assertEquals("[0, 1, 2]", indexes.toString());
    }
}

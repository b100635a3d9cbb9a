package com.teldatec.gamesfeed;

import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.robolectric.Shadows.shadowOf;

/**
 * The feed server for tests: a MockWebServer on the port that gamesfeed.server names, answering each
 * endpoint (the path's last part, e.g. "fetchshow.php") with the body set for it, "" when none is set.
 */
public class FeedServerRule extends ExternalResource {
    public final Map<String, String> answers = new HashMap<>();
    public final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    private final MockWebServer server = new MockWebServer();

    public FeedServerRule() {
        answers.put("minvers.php", "1");
        answers.put("fetchplatforms.php", PLATFORMS);
    }

    @Override
    protected void before() throws Throwable {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                String path = request.getRequestUrl().encodedPath();
                String body = answers.get(path.substring(path.lastIndexOf('/') + 1));
                return new MockResponse().setBody(body == null ? "" : body);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), Integer.getInteger("feed.port"));
    }

    @Override
    protected void after() {
        try {
            server.shutdown();
        } catch (Exception ignored) {
        }
    }

    /** The requests made to one endpoint, in order. */
    public List<RecordedRequest> requestsTo(String endpoint) {
        List<RecordedRequest> list = new CopyOnWriteArrayList<>();
        for (RecordedRequest r : requests) {
            if (r.getRequestUrl().encodedPath().endsWith("/" + endpoint)) list.add(r);
        }
        return list;
    }

    /** A release as the feed endpoints send it, dated days from today. */
    public static String release(int releaseId, int gameId, String title, int days, String platformConcat,
                                 String youtubeVideoId, String steamAppId) {
        String date = java.time.LocalDate.now().plusDays(days).toString();
        return "{\"releaseId\":" + releaseId + ",\"releaseDate\":\"" + date + "\",\"publisherId\":1,\"fakeDate\":\"\","
                + "\"gameId\":" + gameId + ",\"title\":\"" + title + "\",\"youtubeVideoId\":\"" + youtubeVideoId + "\","
                + "\"youtubeCredit\":\"\",\"youtubeChannelId\":\"\",\"g2aLink\":\"\",\"viewAmount\":10,"
                + "\"officialLink\":\"https://example.org/" + gameId + "\",\"platformConcat\":\"" + platformConcat + "\","
                + "\"steamappid\":\"" + steamAppId + "\",\"regionId\":1,\"creationTimestamp\":" + System.currentTimeMillis() / 1000 + "}";
    }

    /** Platforms 3 and 7, both shown, as fetchplatforms.php sends them. */
    public static final String PLATFORMS = "[{\"platformId\":3,\"platformName\":\"PC\",\"listOrder\":1,\"visible\":1},"
            + "{\"platformId\":7,\"platformName\":\"Console\",\"listOrder\":2,\"visible\":1}]";

    /** Starts main, its region stored, and waits until its feed has loaded, before a test moves on. */
    public static main startMain() {
        main activity = Robolectric.buildActivity(main.class).setup().get();
        waitUntil(() -> !((SwipeRefreshLayout) activity.findViewById(R.id.swiperefreshlayout)).isRefreshing());
        return activity;
    }

    /** Runs the main looper, letting background tasks finish, until the condition holds (10 s at most). */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

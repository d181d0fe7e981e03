/*
 * Runs the background job twice against a local HTTP server and checks what it sends and stores.
 * The first reply carries two messages, which must be saved, must raise one notification and must
 * move the last id to 9. The second reply is empty; that request must carry last_id 9, and the run
 * must post nothing.
 */
package com.sollero.pupilbookinstitute;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowJobService;

@RunWith(RobolectricTestRunner.class)
public class PupilBookServiceTest {

    private static final String MESSAGES = "{\"user_data\":["
            + "{\"id\":7,\"poston\":\"01-12-2026\",\"numbers\":\"9876543210\",\"message\":\"Fees due\"},"
            + "{\"id\":9,\"poston\":\"02-12-2026\",\"numbers\":\"9123456789\",\"message\":\"Holiday\"}]}";

    /**
     * Written on the server's handler thread and read on the test thread, hence a thread-safe
     * list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @Test
    public void fetchesStoresAndNotifiesNewMessages() throws Exception {
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
        db.insertRowMobileNo("9876543210");
        db.insertRowMobileNo("9123456789");
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/AndroidApp/PupilBookInstitute/get_notification.php", exchange -> {
            requests.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), UTF_8), UTF_8));
            // Only the first request gets messages; every later one gets an empty list, so the
            // second run sees nothing new.
            byte[] reply = (requests.size() == 1 ? MESSAGES : "{\"user_data\":[]}").getBytes(UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        System.setProperty("server.url", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
            runJob();
            assertEquals("numbers=numbers='9876543210' or id>'0' and numbers='9123456789'&last_id=0", requests.get(0));
            assertEquals(2, db.getRowCountMessages());
            // 9 is the larger of the two received ids, 7 and 9.
            assertEquals(9, db.getLastMessageId());
            assertEquals(1, shadowOf(notifications).size());
            assertEquals("New Notification From Institute",
                    shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.text"));

            // Cleared so that the size check after the second run counts only notifications that
            // run posted.
            notifications.cancelAll();
            runJob();
            assertEquals("numbers=numbers='9876543210' or id>'9' and numbers='9123456789'&last_id=9", requests.get(1));
            assertEquals(0, shadowOf(notifications).size());
        } finally {
            // Runs whether or not an assertion fails, so the server, the property and the open
            // database do not carry into other tests.
            server.stop(0);
            System.clearProperty("server.url");
            db.close();
        }
    }

    private static void runJob() throws InterruptedException {
        // onStartJob is passed null parameters. Completion is then polled for up to 1000 × 10 ms,
        // about ten seconds, and the assertions run either way.
        PupilBookService service = Robolectric.setupService(PupilBookService.class);
        service.onStartJob(null);
        ShadowJobService job = shadowOf(service);
        for (int i = 0; i < 1000 && !job.getIsJobFinished(); i++) {
            Thread.sleep(10);
        }
    }
}

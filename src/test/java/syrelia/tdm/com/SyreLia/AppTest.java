/*
 * Each test gets a fresh Phone, a list of the forms the server decoded in arrival order, and the
 * server it started, which is stopped after the test. serve binds port 80 on loopback and hands
 * each parsed form to the test's function. signedIn stores a user in "Prefs", so the launch skips
 * the sign-in form.
 */
package syrelia.tdm.com.SyreLia;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** What the tests share: the phone, a music server of each test's own, and a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    final Phone phone = new Phone();
    /**
     * A copy-on-write list, because the server thread adds forms while the test thread reads them.
     */
    final List<Map<String, String>> asked = new CopyOnWriteArrayList<>();
    HttpServer server;

    /** Answers each form POST to /radio/api.php of the app's hosts with answer(form). */
    void serve(Function<Map<String, String>, String> answer) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/radio/api.php", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                // The limit of 2 keeps a value that contains '=' whole; each pair needs an '=' or
                // kv[1] throws.
                String[] kv = pair.split("=", 2);
                form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            asked.add(form);
            byte[] body = answer.apply(form).getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, while 0 would announce a chunked
            // body.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    Phone signedIn() throws Exception {
        // commit writes synchronously, so the values are stored before launch makes LoginActivity
        // read them.
        phone.app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit()
                .putString("user", "ali").putString("name", "Ali Rezaei").putString("email", "ali@example.com").commit();
        return phone.launch();
    }

    /** Every address plays for the given seconds. */
    static void tracksLast(int seconds) {
        // Seconds become milliseconds for MediaInfo, so 30 gives 30000; the 100 is the preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(seconds * 1000, 100));
    }
}

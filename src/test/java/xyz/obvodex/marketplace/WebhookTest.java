/*
 * Checks that publishing an item and then buying it each send one Discord-style webhook post. A
 * local HTTP endpoint stores every request body it receives, and the server under test is started
 * with its webhook pointed at that endpoint. The test then scripts both players and checks the
 * stored JSON.
 */
package xyz.obvodex.marketplace;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class WebhookTest extends ServerTest {
    static HttpServer hook;
    /**
     * Written on the HTTP server's handler thread and read by the test thread, hence a concurrent
     * list.
     */
    static final List<String> posts = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the hook URL.
        hook = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        hook.createContext("/hook", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the 204 status with no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        hook.start();
        start("discordWebhook:\n  enabled: true\n  url: http://127.0.0.1:" + hook.getAddress().getPort() + "/hook\n");
    }

    @AfterAll
    static void tearDown() {
        hook.stop(0);
    }

    @Test
    void publishAndPurchasePostAnEmbed() {
        run("join Wes", "perm Wes market.publish", "hand Wes DIAMOND_SWORD 1", "name Wes &cBlade", "cmd Wes market publish 100",
                "join Kim", "perm Kim market.search", "money Kim 500", "cmd Kim market search all", "click Kim 0", "click Kim 53");
        // There must be exactly two posts, the publish first and then the purchase.
        assertTrue(posts.size() == 2, posts.toString());
        assertTrue(posts.get(0).contains("\"name\":\"New Item Published\"")
                && posts.get(0).contains("**Wes** published **Diamond Sword** (with custom name: **Blade**) for **$100**"), posts.get(0));
        assertTrue(posts.get(1).contains("\"name\":\"Item Purchased\"")
                && posts.get(1).contains("**Kim** purchased **Diamond Sword** (with custom name: **Blade**) for **$100** published by **Wes**"), posts.get(1));
        assertTrue(posts.get(0).contains("\"username\":\"MarketPlace\"") && posts.get(0).contains("\"color\":16696833"), posts.get(0));
    }
}

/*
 * Tests GetProfileTask against a local HTTP server from the JDK's com.sun.net.httpserver that
 * listens on a free loopback port. The single handler records the Authorization header and answers
 * with the status and body fields that each test sets before calling executeSync. The tests show
 * that a 200 with a data member yields that member's JSON text, that a 401 fails with a
 * TokenExpiredException cause, and that a 200 without data fails with no cause.
 */
package gr.valmevex.network;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import gr.valmevex.error.TokenExpiredException;
import gr.valmevex.network.task.GetProfileTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A network task against a local HTTP server that answers what each test sets.
 */
@RunWith(RobolectricTestRunner.class)
public class GetProfileTaskTest {
    private HttpServer server;
    private int status;
    private String body;
    private String authorization;

    @Before
    public void setUp() throws IOException {
        // Port 0 picks a free port; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v1/customer/profile", new HttpHandler() {
            @Override public void handle(HttpExchange exchange) throws IOException {
                // Recorded so that a test can check the header the task sent.
                authorization = exchange.getRequestHeaders().getFirst("Authorization");
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                // The declared length is the byte length of the UTF-8 body, which may differ from
                // its character count.
                exchange.sendResponseHeaders(status, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        // The property is set before NetworkManager is initialized, so that it points at this
        // server.
        System.setProperty("rewards.server", "http://127.0.0.1:" + server.getAddress().getPort());
        NetworkManager.initialize(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("rewards.server");
    }

    @Test
    public void successWithDataGivesTheProfileText() {
        status = 200;
        body = "{\"data\":{\"email\":\"a@b.gr\"}}";
        GetProfileTask task = new GetProfileTask("token1");
        // Only the text of the data member comes back, not the whole body.
        assertEquals("{\"email\":\"a@b.gr\"}", task.executeSync());
        assertTrue(task.isSucceeded());
        // The token is sent with the Bearer prefix.
        assertEquals("Bearer token1", authorization);
    }

    @Test
    public void unauthorizedFailsWithTokenExpired() {
        status = 401;
        body = "{}";
        GetProfileTask task = new GetProfileTask("old");
        task.executeSync();
        assertFalse(task.isSucceeded());
        // A 401 is reported as an expired token through the failure's cause.
        assertTrue(task.getFailure().getCause() instanceof TokenExpiredException);
    }

    @Test
    public void successWithoutDataFails() {
        status = 200;
        body = "{}";
        GetProfileTask task = new GetProfileTask("token1");
        assertNull(task.executeSync());
        assertFalse(task.isSucceeded());
        // The failure carries no cause, which tells this case apart from a refused token.
        assertNull(task.getFailure().getCause());
    }
}

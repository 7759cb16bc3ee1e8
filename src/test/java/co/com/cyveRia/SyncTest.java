/*
 * Tests Sync against a small HTTP server on the loopback interface. startPage() opens the server
 * on a free port and points the JVM's http proxy properties at it, so whatever URL Sync requests
 * lands here and is answered with the code held in status. probe() sets that code, runs a Sync
 * with this test as its callback and waits for it to finish. RespSync stores the callback's
 * arguments for the assertions. stopPage() clears the proxy properties and closes the socket,
 * which ends the server thread.
 */
package co.com.cyveRia;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Sync probes a public page; here the JVM's proxy settings send it to a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest implements Sincronizador {
    private ServerSocket server;
    /**
     * Written by the test thread and read by the server thread, so it is volatile.
     */
    private volatile int status;
    /**
     * Starts true, so the assertFalse in the failure test passes only if the callback actually ran
     * and reported false.
     */
    private boolean resp = true;
    private String strIn;
    private String msgIn;
    private int codePet;

    @Before
    public void startPage() throws Exception {
        // Port 0 lets the system pick a free port, and the backlog is 5.
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread page = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket client = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    // Reads up to the blank line that ends the headers and ignores any request
                    // body. A closed stream makes readLine return null, and the resulting
                    // exception ends the thread.
                    while (!request.readLine().isEmpty()) {
                        // headers of the proxied request
                    }
                    // Content-Length is taken from body.length(), which matches the byte count
                    // because the text is ASCII, one byte per character.
                    String body = status == 204 ? "" : "<html>\nok</html>\n";
                    client.getOutputStream().write(("HTTP/1.1 " + status + " Status\r\nContent-Length: " + body.length()
                            + "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.US_ASCII));
                } catch (Exception closed) {
                    // accept() throws once stopPage closes the socket, so this return is how the
                    // thread stops. Any error in a single request also ends it.
                    return;
                }
            }
        });
        // A daemon thread cannot keep the JVM alive after the tests finish.
        page.setDaemon(true);
        page.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
    }

    @After
    public void stopPage() throws Exception {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.close();
    }

    @Override
    public void RespSync(boolean resp, String strIn, String msgIn, int codePet) {
        this.resp = resp;
        this.strIn = strIn;
        this.msgIn = msgIn;
        this.codePet = codePet;
    }

    private void probe(int status) throws InterruptedException {
        this.status = status;
        Sync sync = new Sync(this, 7);
        sync.start();
        // Waits at most ten seconds. If Sync has not called back by then, the assertions see the
        // fields from before this probe.
        sync.join(10000);
    }

    @Test
    public void reachablePageGivesItsBody() throws Exception {
        probe(200);
        // The page is served as "<html>\nok</html>\n" but arrives as "<html>ok</html>", so Sync
        // joins the body's lines without separators.
        assertEquals("<html>ok</html>", strIn);
        assertNull(msgIn);
        assertTrue(resp);
        assertEquals(7, codePet);
    }

    @Test
    public void failuresGiveReadableMessages() throws Exception {
        probe(404);
        assertFalse(resp);
        assertEquals("", strIn);
        assertEquals("No se pudo verificar conectividad\n\nMotivo: Pagina no Encontrada: TestConectividad.asp", msgIn);

        // Uses the same server again. Only msgIn is checked, and it now reflects the 204 reply
        // with its empty body.
        probe(204);
        assertEquals("Conexion no Disponible. Http Error Code: 204.", msgIn);
    }
}

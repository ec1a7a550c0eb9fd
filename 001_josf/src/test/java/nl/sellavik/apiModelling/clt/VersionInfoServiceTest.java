/*
 * Checks that VersionInfoService takes the module version from the module's moduleversioninfo
 * endpoint, takes the API version from the screen's script, and writes both into a request body. A
 * local HttpServer serves one module, Shop: a JSON version token, and a script whose
 * callDataAction call has "api-7" after the data action path. Every other path answers 404. The
 * second test uses a module that is not served and checks the exception message.
 */
package nl.sellavik.apiModelling.clt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Module and API versions of a deployed screen service, from a small server on localhost. */
class VersionInfoServiceTest {

    static HttpServer server;
    static String base;

    @BeforeAll
    static void serve() throws IOException {
        // Port 0 lets the system choose a free port; the actual port is read back when base is
        // built.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The version endpoint sits under the module name taken from the screen URL, here Shop.
        server.createContext("/Shop/moduleservices/moduleversioninfo", exchange -> respond(exchange, 200, "{\"versionToken\":\"mv-42\"}"));
        // The script path is built from the module, flow and screen names (Shop.Orders.List); the
        // API version "api-7" follows the data action path that matches the URL used in the test.
        server.createContext("/Shop/scripts/Shop.Orders.List.mvc.js", exchange -> respond(exchange, 200,
                "var x = 1;\nreturn controller.callDataAction(\"GetOrders\", \"screenservices/Shop/Orders/List/DataActionGetOrders\", \"api-7\", callContext);\n"));
        // The root context catches every path not served above, so the Gone module's version
        // endpoint answers 404.
        server.createContext("/", exchange -> respond(exchange, 404, "not deployed"));
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    static void respond(com.sun.net.httpserver.HttpExchange exchange, int status, String body) throws IOException {
        // The length sent in the headers is the UTF-8 byte count, not the character count, so the
        // client reads exactly this body.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Test
    void givesTheModuleAndApiVersionAndRewritesARequestBody() {
        VersionInfoService service = new VersionInfoService(HttpClient.newHttpClient());
        // The part before screenservices gives the module, Shop; the rest gives flow, screen and
        // data action.
        OutSystemsURL url = new OutSystemsURL(base + "/Shop/screenservices/Shop/Orders/List/DataActionGetOrders");

        VersionInfo info = service.getVersionInfo(url);
        assertEquals("mv-42", info.getModuleVersion());
        assertEquals("api-7", info.getApiVersion());

        String body = "{\"versionInfo\":{\"moduleVersion\" : \"old\",\"apiVersion\":\"old\"},\"viewName\":\"Orders.List\"}";
        // Only the two values inside versionInfo change; the spacing around the moduleVersion
        // colon and the other fields are kept exactly as given.
        assertEquals("{\"versionInfo\":{\"moduleVersion\" : \"mv-42\",\"apiVersion\":\"api-7\"},\"viewName\":\"Orders.List\"}",
                service.updateVersionInfo(url, body));
    }

    @Test
    void aMissingModuleAnswersItsOwnMessage() {
        VersionInfoService service = new VersionInfoService(HttpClient.newHttpClient());
        OutSystemsURL url = new OutSystemsURL(base + "/Gone/screenservices/Gone/Flow/Screen/Action");
        // The 404 from the version endpoint becomes this exception, whose message names the
        // endpoint URL and the status code.
        OutSystemsActionPackException missing = assertThrows(OutSystemsActionPackException.class, () -> service.getVersionInfo(url));
        assertEquals("There is an issue collecting the version information. The module seems not deployed to this environment or the path is incorrect. URL: "
                + base + "/Gone/moduleservices/moduleversioninfo Status code: 404", missing.getMessage());
    }
}

/*
 * Boots the server and drives the /configurations REST resource over HTTP as admin. One test runs
 * a full lifecycle: create, read, update, list anonymized, delete, then a 404 when reading again.
 * The other checks that an unknown type or an unparsable body gives 400, and that the descriptors
 * listing names the runner type the first test uses.
 */
package com.torrotro.xlrelease.api.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.xlrelease.booter.XlrBooter;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.web.context.WebServerApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigurationResourceTest {

    private static final ObjectMapper json = new ObjectMapper();
    private static String base;

    @BeforeAll
    static void start() {
        // The base URL uses the port the started server actually listens on.
        base = "http://localhost:" + ((WebServerApplicationContext) XlrBooter.start()).getWebServer().getPort() + "/configurations";
    }

    @AfterAll
    static void stop() {
        XlrBooter.stop();
    }

    private static HttpResponse<String> call(String method, String path, String body) throws Exception {
        // A new client is made for each call. Every request carries admin basic-auth and a JSON
        // content type, and a null body sends no content.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes()))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void createsReadsUpdatesAndDeletesAConfiguration() throws Exception {
        JsonNode created = json.readTree(call("POST", "", "{\"type\":\"runner.RemoteJobRunner\",\"title\":\"Runner\",\"properties\":{\"capacity\":3}}").body());
        String id = created.get("id").asText();
        // The stored id is a repository path, but the resource addresses the configuration by its
        // last segment only; for example, Configuration/Custom/Configuration123 is read at
        // /Configuration123.
        String viewId = id.substring(id.lastIndexOf('/') + 1);
        assertTrue(id.startsWith("Configuration/Custom/Configuration"), id);
        // The capacity sent at create must come back as the number 3 under properties.
        assertEquals(3, json.readTree(call("GET", "/" + viewId, null).body()).get("properties").get("capacity").asInt());

        call("PUT", "/" + viewId, "{\"type\":\"runner.RemoteJobRunner\",\"title\":\"Renamed\",\"properties\":{\"capacity\":5}}");
        // The anonymized listing must show the new title and no capacity anywhere, since it
        // carries only id, type and title.
        JsonNode anonymized = json.readTree(call("GET", "?anonymized=true", null).body());
        assertTrue(anonymized.toString().contains("\"title\":\"Renamed\""), anonymized.toString());
        assertTrue(anonymized.findValues("capacity").isEmpty());

        // Delete answers 204, and a read of the same id afterwards is 404.
        assertEquals(204, call("DELETE", "/" + viewId, null).statusCode());
        assertEquals(404, call("GET", "/" + viewId, null).statusCode());
    }

    @Test
    void answersAnUnknownTypeOrABrokenBodyWithBadRequest() throws Exception {
        assertEquals(400, call("POST", "", "{\"type\":\"no.Such\",\"properties\":{}}").statusCode());
        // A body that is not JSON is refused with 400, like an unknown type.
        assertEquals(400, call("POST", "", "not json").statusCode());
        assertTrue(call("GET", "/descriptors", null).body().contains("runner.RemoteJobRunner"));
    }
}

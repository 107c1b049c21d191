/*
 * Starts the whole server once for the class and checks the repository REST endpoints over real
 * HTTP as admin. It covers reading one item by id, reading a batch of ids, limiting depth with
 * level, and exporting the root or one item. Each test sends requests through call, parses the
 * bodies with Jackson and compares the item ids that ids collects.
 */
package com.torrotro.deployit.plumbing;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.xlrelease.booter.XlrBooter;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.web.context.WebServerApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExtendedRepositoryServiceTest {

    /**
     * One client and one mapper serve all tests; base is set only after the server has started,
     * because it needs the port the server picked.
     */
    private static final HttpClient client = HttpClient.newHttpClient();
    private static final ObjectMapper json = new ObjectMapper();
    private static String base;

    @BeforeAll
    static void start() {
        // Deleting repository.json from the work directory before boot keeps changes from earlier
        // runs out of what these tests read.
        new java.io.File(com.torrotro.xlrelease.config.XlrConfig.getInstance().repository().workDir(), "repository.json").delete();
        WebServerApplicationContext context = (WebServerApplicationContext) XlrBooter.start();
        // Reading the port from the running web server lets the tests work whatever port is
        // configured.
        base = "http://localhost:" + context.getWebServer().getPort() + "/repository/";
    }

    @AfterAll
    static void stop() {
        XlrBooter.stop();
    }

    /**
     * Every request sends admin basic-auth credentials and asks for JSON. A null body sends no
     * content and no Content-Type, and any other body goes out as JSON with the given method.
     */
    private static HttpResponse<String> call(String method, String path, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).header("Accept", "application/json")
                .header("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString("admin:admin".getBytes()));
        request = body == null ? request.method(method, HttpRequest.BodyPublishers.noBody())
                : request.header("Content-Type", "application/json").method(method, HttpRequest.BodyPublishers.ofString(body));
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static List<String> ids(JsonNode items) {
        List<String> ids = new ArrayList<>();
        // Every element must carry an id, and the ids keep the array's order, so tests can compare
        // whole lists.
        items.forEach(item -> ids.add(item.get("id").asText()));
        return ids;
    }

    @Test
    void readsOneItemById() throws Exception {
        // A single GET with level=1 still returns the item itself, and the Users directory is
        // expected to be typed core.Directory.
        assertEquals("core.Directory", json.readTree(call("GET", "tree/Configuration/Users?level=1", null).body()).get("type").asText());
    }

    @Test
    void readsABatchOfIdsSkippingTheUnknownOnes() throws Exception {
        // The unknown id is dropped instead of failing the batch, and the found items keep the
        // order they were asked for in.
        JsonNode items = json.readTree(call("POST", "tree?level=1", "[\"Configuration/Users\",\"Nope\",\"Applications\"]").body());
        assertEquals(List.of("Configuration/Users", "Applications"), ids(items));
    }

    @Test
    void readsABatchToDepthOneAndOneItemWithAllItContains() throws Exception {
        String template = "Applications/FolderSamplesAndTutorials/ReleaseTemplate_welcome";
        // At level=1 the template's phases are present but their task lists come back empty, while
        // a GET without level includes the tasks. The first phase has the same id in both answers,
        // so both show the same phase.
        JsonNode shallow = json.readTree(call("POST", "tree?level=1", "[\"" + template + "\"]").body()).get(0);
        assertTrue(shallow.get("phases").get(0).get("tasks").isEmpty());
        JsonNode deep = json.readTree(call("GET", "tree/" + template, null).body());
        assertEquals(shallow.get("phases").get(0).get("id"), deep.get("phases").get(0).get("id"));
        assertTrue(deep.get("phases").get(0).get("tasks").size() > 0);
    }

    @Test
    void exportsTheRootsContentsAndAnItemWithItsDescendants() throws Exception {
        // Export without a path must include ids from several branches under the root. With a path
        // it returns exactly the item followed by its descendant, in that order.
        List<String> all = ids(json.readTree(call("GET", "export", null).body()));
        assertTrue(all.containsAll(List.of("Applications/ActivityLogs", "Configuration/Users", "Configuration/versions/release-server")), all.toString());
        List<String> versions = ids(json.readTree(call("GET", "export/Configuration/versions", null).body()));
        assertEquals(List.of("Configuration/versions", "Configuration/versions/release-server"), versions);
    }
}

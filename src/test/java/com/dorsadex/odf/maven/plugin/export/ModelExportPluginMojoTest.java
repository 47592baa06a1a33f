package com.dorsadex.odf.maven.plugin.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.dorsadex.odf.maven.plugin.MojoTestSupport;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import org.awaitility.Awaitility;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModelExportPluginMojoTest {

    private final MockWebServer http = new MockWebServer();

    @BeforeEach
    void pollAtOnce() {
        // Awaitility's first poll otherwise waits the whole 15 s poll interval.
        Awaitility.setDefaultPollDelay(Duration.ZERO);
    }

    @AfterEach
    void tearDown() throws IOException {
        Awaitility.reset();
        http.shutdown();
    }

    @Test
    void pullsExportsDownloadsAndExtractsModel(@TempDir Path dir) throws Exception {
        http.enqueue(json(MojoTestSupport.LOGIN));
        http.enqueue(json("{\"uuid\":\"u1\",\"status\":\"ACCEPTED\",\"errors\":[],\"warnings\":[]}"));
        http.enqueue(json("{\"status\":\"SUCCEEDED\"}"));
        http.enqueue(json("{\"status\":\"SUCCEEDED\"}"));
        http.enqueue(new MockResponse().setBody(new Buffer().write(zip("meta-info.json", "model/weights.bin"))));

        ModelExportPluginMojo mojo = new ModelExportPluginMojo();
        MojoTestSupport.configure(mojo, "ct", http.url("/").toString(), "user", "secret");
        mojo.model = "m1";
        mojo.downloadPath = dir.resolve("download").toFile();
        mojo.extractionPath = dir.resolve("resources").toFile();
        mojo.maxWaitingTime = 1;

        mojo.execute();

        assertTrue(Files.isRegularFile(dir.resolve("download/u1.zip")));
        assertEquals("model/weights.bin", Files.readString(dir.resolve("resources/model/weights.bin")));
        assertFalse(Files.exists(dir.resolve("resources/meta-info.json")));

        RecordedRequest login = http.takeRequest();
        assertEquals("/dorsadex/api/dologin", login.getPath());
        assertEquals("j_username=user&j_password=secret", login.getBody().readUtf8());
        RecordedRequest export = http.takeRequest();
        assertEquals("POST /dorsadex/api/v1/bundle-export/trained-model/ HTTP/1.1", export.getRequestLine());
        assertEquals("modelName=m1", export.getBody().readUtf8());
        assertEquals("t", export.getHeader("X-CSRF-TOKEN"));
        for (String path : new String[] {"u1", "u1", "download/u1"}) {
            RecordedRequest request = http.takeRequest();
            assertEquals("GET /dorsadex/api/v1/bundle-export/" + path + " HTTP/1.1", request.getRequestLine());
            assertEquals("t", request.getHeader("X-CSRF-TOKEN"));
        }
    }

    static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    static byte[] zip(String... names) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }
}

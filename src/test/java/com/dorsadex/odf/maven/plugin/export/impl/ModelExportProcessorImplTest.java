package com.dorsadex.odf.maven.plugin.export.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;

import com.dorsadex.odf.maven.plugin.MojoTestSupport;
import com.dorsadex.odf.maven.plugin.export.exception.PullModelException;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.apache.maven.settings.Server;
import org.awaitility.Awaitility;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModelExportProcessorImplTest {

    private final MockWebServer http = new MockWebServer();

    @TempDir
    Path dir;

    @AfterEach
    void tearDown() throws IOException {
        Awaitility.reset();
        http.shutdown();
    }

    @Test
    void rejectsBadLoginAnswers() {
        assertEquals("Login failed. Check your credentials", fail(ok("{\"success\":false}")));
        assertEquals("CSRF token is missing", fail(ok("{\"success\":true,\"csrfHeaderName\":\"X-CSRF-TOKEN\"}")));
        assertEquals("Server responded with HTTP status 500 on login request with error: 'down'",
                fail(new MockResponse().setResponseCode(500).setBody("{\"message\":\"down\"}")));
    }

    @Test
    void failsOnExportAndStatusErrors() {
        assertEquals("Model pull failed. Check errors above",
                fail(ok(MojoTestSupport.LOGIN), ok("{\"status\":\"FAILED\",\"errors\":[\"no such model\"],\"warnings\":[]}")));
        assertEquals("Server responded with HTTP status 400 on model export request with error: 'bad model'",
                fail(ok(MojoTestSupport.LOGIN), new MockResponse().setResponseCode(400).setBody("bad model")));

        Awaitility.setDefaultPollDelay(Duration.ZERO); // skip the 15 s wait before the first poll
        MockResponse failed = ok("{\"status\":\"FAILED\",\"errorMessage\":\"out of memory\"}");
        assertEquals("Model pull failed: out of memory",
                fail(ok(MojoTestSupport.LOGIN), ok("{\"uuid\":\"u1\",\"status\":\"ACCEPTED\",\"errors\":[],\"warnings\":[]}"), failed, failed));
    }

    private String fail(MockResponse... responses) {
        for (MockResponse response : responses) {
            http.enqueue(response);
        }
        Server credentials = new Server();
        credentials.setUsername("user");
        credentials.setPassword("secret");
        ModelExportProcessorImpl processor = new ModelExportProcessorImpl(credentials, http.url("/").uri());
        return assertThrows(PullModelException.class, () -> processor.exportModel(
                "m1", dir.resolve("download"), dir.resolve("resources"), Duration.ofMinutes(1))).getMessage();
    }

    private static MockResponse ok(String body) {
        return new MockResponse().setBody(body);
    }
}

package com.dorsadex.odf.maven.plugin.bundleimport;

import static com.dorsadex.odf.maven.plugin.MojoTestSupport.LOGIN;
import static com.dorsadex.odf.maven.plugin.MojoTestSupport.json;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsadex.odf.maven.plugin.MojoTestSupport;
import com.dorsadex.odf.maven.plugin.utils.Timeouts;
import com.dorsadex.spoke.ctclient.model.BundleConflictResolutionDto.ConflictResolutionStrategyEnum;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.apache.maven.plugin.MojoExecutionException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BundleImportPluginMojoTest {
    private static final String RUNNING = "{\"uuid\":\"1\",\"status\":\"RUNNING\"}";

    @TempDir
    Path dir;

    private final MockWebServer ct = new MockWebServer();
    private File bundle;
    private String url;

    @BeforeEach
    void setUp() throws IOException {
        bundle = Files.write(dir.resolve("bundle.zip"), new byte[]{'P', 'K', 3, 4, 1, 2}).toFile();
        ct.start();
        url = ct.url("/").toString();
    }

    @AfterEach
    void tearDown() throws IOException {
        ct.shutdown();
    }

    @Test
    void importPostsBundleWithStrategyAndCsrfHeader() throws Exception {
        ct.enqueue(json(200, LOGIN));
        ct.enqueue(json(200, RUNNING));
        ct.enqueue(json(200, "{\"uuid\":\"1\",\"status\":\"SUCCEEDED\",\"importedBusinessProcesses\":[{\"bpUuid\":\"bp\"}],\"errors\":[]}"));

        mojo("ct", url, "user", "secret", bundle).execute();

        RecordedRequest login = ct.takeRequest();
        assertEquals("/dorsadex/api/dologin", login.getPath());
        assertEquals("j_username=user&j_password=secret", login.getBody().readUtf8());
        RecordedRequest upload = ct.takeRequest();
        assertEquals("POST /dorsadex/api/v1/bundle-import?conflictResolutionStrategy=SKIP HTTP/1.1", upload.getRequestLine());
        assertEquals("t", upload.getHeader("X-CSRF-TOKEN"));
        assertArrayEquals(Files.readAllBytes(bundle.toPath()), upload.getBody().readByteArray());
        assertEquals("/dorsadex/api/v1/bundle-import/1", ct.takeRequest().getPath());
    }

    @Test
    void failedImportEndsInMojoExecutionException() {
        ct.enqueue(json(200, LOGIN));
        ct.enqueue(json(200, RUNNING));
        ct.enqueue(json(200, "{\"uuid\":\"1\",\"status\":\"FAILED\",\"errors\":[\"bad bundle\"]}"));

        assertThrows(MojoExecutionException.class, mojo("ct", url, "user", "secret", bundle)::execute);
        assertEquals(3, ct.getRequestCount());
    }

    @Test
    void validateRejectsEachMissingOrInvalidSetting() {
        BundleImportPluginValidator validator = new BundleImportPluginValidator();
        assertTrue(validator.validate(mojo("ct", url, "user", "secret", bundle)));
        assertFalse(validator.validate(mojo(null, url, "user", "secret", bundle)), "no id");
        assertFalse(validator.validate(mojo("ct", null, "user", "secret", bundle)), "no url");
        assertFalse(validator.validate(mojo("ct", "http://ct host", "user", "secret", bundle)), "invalid url");
        assertFalse(validator.validate(mojo("other", url, "user", "secret", bundle)), "no settings entry");
        assertFalse(validator.validate(mojo("ct", url, null, "secret", bundle)), "no username");
        assertFalse(validator.validate(mojo("ct", url, "user", "", bundle)), "no password");
        assertFalse(validator.validate(mojo("ct", url, "user", "secret", dir.resolve("none.zip").toFile())), "no bundle");
    }

    @Test
    void timeoutsAreParsedFromServerMap() {
        Timeouts defaults = Timeouts.fromServerConfig(Map.of());
        assertEquals(Duration.ZERO, defaults.getReadTimeout());
        assertEquals(Duration.ofSeconds(60), defaults.getConnectTimeout());
        assertEquals(Duration.ofMinutes(10), defaults.getImportTimeout());

        Timeouts parsed = Timeouts.fromServerConfig(Map.of("readTimeout", " 500 ", "importTimeout", "30000", "connectTimeout", " "));
        assertEquals(Duration.ofMillis(500), parsed.getReadTimeout());
        assertEquals(Duration.ofSeconds(30), parsed.getImportTimeout());
        assertEquals(Duration.ofSeconds(60), parsed.getConnectTimeout());

        assertThrows(IllegalArgumentException.class, () -> Timeouts.fromServerConfig(Map.of("callTimeout", "1s")));
    }

    private static BundleImportPluginMojo mojo(String id, String url, String username, String password, File bundle) {
        BundleImportPluginMojo mojo = new BundleImportPluginMojo();
        MojoTestSupport.configure(mojo, id, url, username, password);
        mojo.bundle = bundle;
        mojo.importStrategy = ConflictResolutionStrategyEnum.SKIP;
        return mojo;
    }
}

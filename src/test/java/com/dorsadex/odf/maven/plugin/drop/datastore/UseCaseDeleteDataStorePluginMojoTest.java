package com.dorsadex.odf.maven.plugin.drop.datastore;

import static com.dorsadex.odf.maven.plugin.MojoTestSupport.LOGIN;
import static com.dorsadex.odf.maven.plugin.MojoTestSupport.json;
import static com.dorsadex.odf.maven.plugin.drop.datastore.UseCaseDeleteDataStoreProcessor.DATA_STORES_ARE_USED_MESSAGE;
import static com.dorsadex.odf.maven.plugin.drop.datastore.UseCaseDeleteDataStoreProcessor.ENDPOINT_MISSING_MESSAGE;
import static com.dorsadex.odf.maven.plugin.drop.datastore.UseCaseDeleteDataStoreProcessor.INTERNAL_DELETION_ERROR_MESSAGE_PATTERN;
import static com.dorsadex.odf.maven.plugin.drop.datastore.UseCaseDeleteDataStoreProcessor.LOGIN_FAILED_MESSAGE;
import static com.dorsadex.odf.maven.plugin.drop.datastore.UseCaseDeleteDataStoreProcessor.PERMISSION_DENIED_MESSAGE;
import static com.dorsadex.odf.maven.plugin.drop.datastore.UseCaseDeleteDataStoreProcessor.UNEXPECTED_STATUS_ERROR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsadex.odf.maven.plugin.MojoTestSupport;
import com.dorsadex.odf.maven.plugin.drop.datastore.exception.UseCaseDeleteDataStoreException;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.apache.maven.settings.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UseCaseDeleteDataStorePluginMojoTest {
    @TempDir
    Path dir;

    private final MockWebServer ct = new MockWebServer();
    private UseCaseDeleteDataStorePluginMojo mojo;

    @BeforeEach
    void setUp() throws IOException {
        ct.start();
        Path metaInfo = Files.writeString(dir.resolve("meta-info.json"),
                "{\"USE_CASE_CODE\":\"uc\",\"USE_CASE_VERSION\":\"1.0\",\"DATA_MODEL_VERSION\":\"2.0\"}");
        mojo = new UseCaseDeleteDataStorePluginMojo();
        MojoTestSupport.configure(mojo, "ct", ct.url("/").toString(), "user", "secret");
        mojo.metaInfoFile = metaInfo.toFile();
    }

    @AfterEach
    void tearDown() throws IOException {
        ct.shutdown();
    }

    @Test
    void deletesVersionFromMetaInfoOrFromOverrides() throws Exception {
        ct.enqueue(json(200, LOGIN));
        ct.enqueue(new MockResponse());
        mojo.execute();
        assertEquals("/dorsadex/api/dologin", ct.takeRequest().getPath());
        assertEquals("DELETE /dorsadex/api/v1/use-cases/uc/2.0/data-model HTTP/1.1", ct.takeRequest().getRequestLine());

        mojo.useCaseCode = "other";
        mojo.useCaseVersion = "3.0";
        ct.enqueue(json(200, LOGIN));
        ct.enqueue(new MockResponse());
        mojo.execute();
        ct.takeRequest();
        assertEquals("/dorsadex/api/v1/use-cases/other/3.0/data-model", ct.takeRequest().getPath());
    }

    @Test
    void deleteFailuresAreMappedToMessages() {
        Server config = new Server();
        config.setUsername("user");
        config.setPassword("secret");
        UseCaseDeleteDataStoreProcessor processor = new UseCaseDeleteDataStoreProcessor(URI.create(ct.url("/").toString()), config);
        ct.enqueue(json(200, LOGIN));

        assertEquals(PERMISSION_DENIED_MESSAGE, failure(processor, 403, error("FORBIDDEN", "Access is denied")));
        assertEquals(LOGIN_FAILED_MESSAGE, failure(processor, 403, error("FORBIDDEN", "Full authentication is required")));
        assertEquals(ENDPOINT_MISSING_MESSAGE, failure(processor, 405, "<html>Method Not Allowed</html>"));
        assertEquals(DATA_STORES_ARE_USED_MESSAGE + "in use", failure(processor, 409, error("DS_IN_USE", "in use")));
        assertEquals(String.format(INTERNAL_DELETION_ERROR_MESSAGE_PATTERN, "E1", "boom"), failure(processor, 500, error("E1", "boom")));
        assertEquals(UNEXPECTED_STATUS_ERROR + 404, failure(processor, 404, error("NOT_FOUND", "no use case")));
        assertEquals("Can't parse response = not json", failure(processor, 409, "not json"));
    }

    @Test
    void validatorNeedsEitherVersion() {
        UseCaseDeleteDataStorePluginValidator validator = new UseCaseDeleteDataStorePluginValidator();
        mojo.useCaseCode = "uc";
        mojo.useCaseVersion = "1.0";
        assertTrue(validator.validate(mojo));
        mojo.useCaseVersion = null;
        mojo.dataModelVersion = "2.0";
        assertTrue(validator.validate(mojo));
        mojo.dataModelVersion = "";
        assertFalse(validator.validate(mojo));
    }

    private String failure(UseCaseDeleteDataStoreProcessor processor, int code, String body) {
        ct.enqueue(json(code, body));
        return assertThrows(UseCaseDeleteDataStoreException.class, () -> processor.deleteDataStores("uc", "1.0")).getMessage();
    }

    private static String error(String code, String message) {
        return "{\"code\":\"" + code + "\",\"message\":\"" + message + "\"}";
    }
}

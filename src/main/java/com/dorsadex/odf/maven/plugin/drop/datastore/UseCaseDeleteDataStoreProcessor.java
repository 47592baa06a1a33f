/*
 * Deletes a use case's data stores through the server's data-stores API and turns API failures
 * into an exception with a readable message. The client is built once per processor.
 * deleteDataStores makes a single DELETE call and logs success. On ApiException it maps the HTTP
 * status and the parsed error body to one of the message constants below and throws
 * UseCaseDeleteDataStoreException wrapping the original error.
 */
package com.dorsadex.odf.maven.plugin.drop.datastore;

import com.dorsadex.odf.maven.plugin.drop.datastore.exception.UseCaseDeleteDataStoreException;
import com.dorsadex.odf.maven.plugin.utils.ApiClientFactory;
import com.dorsadex.odf.maven.plugin.utils.JsonUtils;
import com.dorsadex.spoke.ctclient.ApiClient;
import com.dorsadex.spoke.ctclient.ApiException;
import com.dorsadex.spoke.ctclient.api.DataStoresApi;
import com.dorsadex.spoke.ctclient.model.BaseErrorEntity;

import java.io.IOException;
import java.net.URI;

import org.apache.maven.settings.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UseCaseDeleteDataStoreProcessor {
    /**
     * Server error message that distinguishes a missing permission from a failed login on 403.
     */
    static final String ACCESS_DENIED_API_MESSAGE_RESPONSE = "Access is denied";
    static final String LOGIN_FAILED_MESSAGE = "Invalid user credentials. Please make sure that provided CT user credentials are valid";
    static final String PERMISSION_DENIED_MESSAGE = "User doesn't have a permission to remove data stores " +
            "Please check that user have 'Erase Use Case Datastores' permission to be able to remove use case Data Stores";
    static final String ENDPOINT_MISSING_MESSAGE = "Drop use case datastores endpoint is missing. " +
            "Please make sure that you are executing this operation for Control Tower " +
            "that have DELETE /v1/use-cases/{useCaseCode}/{useCaseVersion}/data-model endpoint";
    static final String DATA_STORES_ARE_USED_MESSAGE = "Can't delete use case Data Stores, they are used" +
            "in answers or in automated campaign (as training set) or used in Campaign Configuration. Message: ";
    static final String INTERNAL_DELETION_ERROR_MESSAGE_PATTERN = "Can't delete use case Data Stores. " +
            "Error code = '%s'. Message: '%s'";
    static final String UNEXPECTED_STATUS_ERROR = "Can't delete use case Data Stores. " +
            "Unexpected error, status code = ";
    private static final Logger logger = LoggerFactory.getLogger(UseCaseDeleteDataStoreProcessor.class);
    private final ApiClient apiClient;

    UseCaseDeleteDataStoreProcessor(final URI serverUrl, final Server config) {
        apiClient = ApiClientFactory.newApiClient(serverUrl, config);
    }

    public void deleteDataStores(final String useCaseCode, final String useCaseVersion) {
        try {
            DataStoresApi dataStoresApi = new DataStoresApi(apiClient);
            dataStoresApi.deleteUseCaseVersionUsingDELETE1(useCaseCode, useCaseVersion);
        } catch (ApiException e) {
            // The response body is logged only at debug level; the thrown message already
            // summarises it.
            if (logger.isDebugEnabled()) {
                logger.debug("Get following exception during use case Data Store deletion. " +
                        "response = '{}', message = '{}'", e.getResponseBody(), e.getMessage(), e);
            }
            String errorDescription = getApiErrorMessageDescription(e);
            throw new UseCaseDeleteDataStoreException(errorDescription, e);
        }
        logger.info("Successfully deleted Data Stores and migration logs for code='{}', version='{}'", useCaseCode, useCaseVersion);
    }

    private String getApiErrorMessageDescription(final ApiException apiException) {
        // Checked before parsing, so a 405 never needs a parseable error body.
        if (405 == apiException.getCode()) {
            return ENDPOINT_MISSING_MESSAGE;
        }

        // Parsed for every other status, including those that end in default; if the body is not
        // valid error JSON, the parse-failure exception is thrown instead of the unexpected-status
        // message.
        BaseErrorEntity response = getParsedResponse(apiException);
        switch (apiException.getCode()) {
            case 403:
                // Any 403 whose message differs from the access-denied text is reported as bad
                // credentials.
                return ACCESS_DENIED_API_MESSAGE_RESPONSE.equals(response.getMessage()) ?
                        PERMISSION_DENIED_MESSAGE : LOGIN_FAILED_MESSAGE;
            case 409:
                return DATA_STORES_ARE_USED_MESSAGE + response.getMessage();
            case 500:
                // For example, error code E1 and message boom give a message ending "Error code =
                // 'E1'. Message: 'boom'".
                return String.format(INTERNAL_DELETION_ERROR_MESSAGE_PATTERN, response.getCode(), response.getMessage());
            default:
                // A 404, for example, yields the fixed text followed by 404.
                return UNEXPECTED_STATUS_ERROR + apiException.getCode();
        }
    }

    private BaseErrorEntity getParsedResponse(ApiException apiException) {
        try {
            return JsonUtils.toModel(apiException.getResponseBody(), BaseErrorEntity.class);
        } catch (IOException e) {
            logger.error("Exception during parsing ApiException response body, message = {}",
                    e.getMessage(), e);
            // The new exception's cause is the original ApiException, not the parsing IOException,
            // which is only logged.
            throw new UseCaseDeleteDataStoreException(
                    String.format("Can't parse response = %s", apiException.getResponseBody()), apiException);
        }
    }


}

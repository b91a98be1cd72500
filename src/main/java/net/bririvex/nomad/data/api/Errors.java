/*
 * Turns raw HTTP error bodies into short status strings and defines the exceptions that API calls
 * report failures with. Each parser acts only on one HTTP code (FORBIDDEN or BAD_REQUEST), reads
 * one JSON field, and otherwise returns the message unchanged, logging a warning when the expected
 * field is missing. The Gson parses are not wrapped in try/catch, so a body that is not a JSON
 * object makes those methods throw. The org.json path in getErrorMessageForPhotogrammetry catches
 * JSONException instead. The exception classes form one tree under APIException, which carries the
 * name of the API that failed.
 */
package net.bririvex.nomad.data.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.bririvex.utils.NomadConstants;
import net.bririvex.utils.NomadLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Errors {

    /**
     * Replacement message returned by createJobErrorMessageParser when the server rejects a job
     * for its image count.
     */
    public static final String NOT_ENOUGH_PHOTOS_RESPONSE = "not_enough_photos";
    /**
     * A job rejection is read as {"non_field_errors":[{"code":"image_count"}]}, and only the first
     * array entry is checked.
     */
    private static final String NOT_ENOUGH_PHOTOS_ARRAY_KEY = "non_field_errors";
    private static final String NOT_ENOUGH_PHOTOS_ERROR = "image_count";
    private static final String NOT_ENOUGH_PHOTOS_CODE_KEY = "code";

    private static final String EXISTING_USER = "existing-user";
    private static final String MULTIPLE_USERS = "multiple_share_with_users";
    public static final String INVALID_DATA = "invalid-data";

    private static final String STATUS = "status";
    private static final String DETAIL = "detail";
    private static final String REASON = "reason";
    private static final String CODE = "code";

    public static final String OLD_AGENT = "old agent";

    /**
     * For a FORBIDDEN code the body must be a JSON object; its "reason" string becomes the result.
     * Any other code returns errorMessage untouched without parsing it.
     */
    public static String oldClientErrorMessageParser(int code, String errorMessage) {
        if (code == NomadConstants.FORBIDDEN) {
            JsonParser parser = new JsonParser();
            JsonObject element = parser.parse(errorMessage).getAsJsonObject();
            if (element.has(REASON)) {
                errorMessage = element.get(REASON).getAsString();
            } else {
                NomadLogger.INSTANCE.logWarning("parseError", "Tried to find reason, but to no avail... message was " + errorMessage);
            }
        }

        return errorMessage;
    }

    /**
     * getErrorMessageStatus returns a non-empty status only when both "status" and "detail" exist,
     * so reading DETAIL below cannot hit a missing key. For example,
     * {"status":"invalid-data","detail":"Bad email"} yields "Bad email". Other statuses keep the
     * raw body.
     */
    public static String existingUserErrorParser(int code, String errorMessage) {
        if (code == NomadConstants.BAD_REQUEST) {
            JsonParser parser = new JsonParser();
            JsonObject element = parser.parse(errorMessage).getAsJsonObject();
            String errorStatus = getErrorMessageStatus(errorMessage);
            if (errorStatus.equals(EXISTING_USER) || errorStatus.equals(INVALID_DATA)) {
                errorMessage = element.get(DETAIL).getAsString();
            }
        }

        return errorMessage;
    }

    /**
     * With the body {"non_field_errors":[{"code":"image_count"}]} and BAD_REQUEST, this returns
     * "not_enough_photos". Any other code, or a body missing that shape, returns the raw body and
     * logs a warning.
     */
    public static String createJobErrorMessageParser(int code, String errorMessage) {
        if (code == NomadConstants.BAD_REQUEST) {
            String errorCode = getErrorMessageForPhotogrammetry(errorMessage);
            if (errorCode.equals(NOT_ENOUGH_PHOTOS_ERROR)) {
                errorMessage = NOT_ENOUGH_PHOTOS_RESPONSE;
            } else {
                NomadLogger.INSTANCE.logWarning("parseError", "Tried to find reason, but to no avail... message was " + errorMessage);
            }
        }

        return errorMessage;
    }

    /**
     * Returns "" rather than null when either key is absent, so callers can call equals on the
     * result directly.
     */
    public static String getErrorMessageStatus(String errorMessage) {
        JsonParser parser = new JsonParser();
        JsonObject element = parser.parse(errorMessage).getAsJsonObject();
        String status = "";
        if (element.has(STATUS) && element.has(DETAIL)) {
            status = element.get(STATUS).getAsString();
        } else {
            NomadLogger.INSTANCE.logWarning("parseError", "Tried to find reason, but to no avail... message was " + errorMessage);
        }

        return status;
    }

    /**
     * A missing key, an empty array (getJSONObject(0) fails) or an invalid body all raise
     * JSONException, which leaves the result at "".
     */
    private static String getErrorMessageForPhotogrammetry(String body) {
        String errorCode = "";

        try {
            JSONObject jsonObject = new JSONObject(body);
            JSONArray errorArray = jsonObject.getJSONArray(NOT_ENOUGH_PHOTOS_ARRAY_KEY);
            JSONObject errorObject = errorArray.getJSONObject(0);
            errorCode = errorObject.getString(NOT_ENOUGH_PHOTOS_CODE_KEY);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return errorCode;
    }

    /**
     * Root of the API failure types; both constructors are package-private, so only subclasses can
     * be built outside this package.
     */
    public static class APIException extends Exception {
        String fAPIName;

        APIException(Throwable throwable, String apiName) {
            super(throwable);
            fAPIName = apiName;
        }

        APIException(String apiName) {
            super();
            fAPIName = apiName;
        }

        public String getAPIName() {
            return fAPIName;
        }
    }

    /**
     * Keeps the HTTP status code and body text. getMessage is overridden to return that text
     * instead of Throwable's own message.
     */
    public static class HttpErrorException extends APIException {
        int fCode;
        String fMessage;

        HttpErrorException(int code, String message, String apiName) {
            super(apiName);
            fCode = code;
            fMessage = message;
        }

        public int getCode() {
            return fCode;
        }

        public String getMessage() {
            return fMessage;
        }
    }

    public static class CannotConnectException extends APIException {
        public CannotConnectException(String apiName) {
            super(apiName);
        }
    }

    public static class TimeoutException extends APIException {
        public TimeoutException(String apiName) {
            super(apiName);
        }
    }

    public static class HttpGeneralErrorException extends APIException{
        public HttpGeneralErrorException(Throwable throwable, String apiName) {
            super(throwable, apiName);
        }
    }

    /**
     * The server, client and unexpected-code variants share HttpErrorException, so a single catch
     * on it gets getCode() for all three.
     */
    public static class HttpServerErrorException extends HttpErrorException{
        public HttpServerErrorException(int code, String message, String apiName) {
            super(code, message, apiName);
        }
    }

    public static class HttpClientErrorException extends HttpErrorException {
        public HttpClientErrorException(int code, String message, String apiName) {
            super(code, message, apiName);
        }
    }

    public static class HttpUnexpectedCodeException extends HttpErrorException {
        public HttpUnexpectedCodeException(int code, String message, String apiName) {
            super(code, message, apiName);
        }
    }

    public static class NotLoggedInException extends APIException {
        public NotLoggedInException(String apiName) {
            super(apiName);
        }
    }

    public static class InvalidUriException extends APIException {
        public InvalidUriException(String apiName) {
            super(apiName);
        }
    }

    public static class FileDoesNotExistException extends APIException {

        public FileDoesNotExistException(String apiName) {
            super(apiName);
        }
    }

}

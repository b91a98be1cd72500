/*
 * Converts a stream of Retrofit Result wrappers into a stream of Response objects, turning
 * transport failures and rejected HTTP codes into Errors exceptions tagged with the API name. The
 * shorter overloads pass null for each hook they omit and end in the five-argument form. There
 * each Result is flatMapped on its own. A Result holding a throwable becomes a connect, timeout or
 * general error, and an accepted response is emitted as is. Any other response has its error body
 * read and is classified by status range, optionally reshaped by a parser callback and reported to
 * the side-effect hook before it is emitted as an error.
 */
package net.bririvex.nomad.data.api.retrofit;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import net.bririvex.nomad.data.api.Errors;
import net.bririvex.utils.NomadLogger;

import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.adapter.rxjava.Result;

import rx.Observable;
import rx.functions.Action3;
import rx.functions.Func1;
import rx.functions.Func2;

class Transformers {
  public static <T> Observable.Transformer<Result<T>, Response<T>> resultToResponseWithHttpErrorHandling(String apiName) {
    return resultToResponseWithHttpErrorHandling(apiName, null, null, null);
  }

  static <T> Observable.Transformer<Result<T>, Response<T>> resultToResponseWithHttpErrorHandling(String apiName, Func1<Integer, Boolean> isCallSuccess) {
    return resultToResponseWithHttpErrorHandling(apiName, isCallSuccess, null, null);
  }

  static <T> Observable.Transformer<Result<T>, Response<T>> resultToResponseWithHttpErrorHandling(String apiName, Func2<Integer, String, String> clientErrorMessageParser) {
    return resultToResponseWithHttpErrorHandling(apiName, null, clientErrorMessageParser, null);
  }

  static <T> Observable.Transformer<Result<T>, Response<T>> resultToResponseWithHttpErrorHandling(String apiName, Func1<Integer, Boolean> isCallSuccess, Func2<Integer, String, String> clientErrorMessageParser, Func2<Integer, String, String> serverErrorMessageParser) {
    return resultToResponseWithHttpErrorHandling(apiName, isCallSuccess, clientErrorMessageParser, serverErrorMessageParser, null);
  }

  /**
   * The returned transformer keeps no state between items, so one instance can be applied to
   * several streams; every hook may be null and is then skipped or replaced by a default.
   */
  static <T> Observable.Transformer<Result<T>, Response<T>> resultToResponseWithHttpErrorHandling(String apiName, Func1<Integer, Boolean> isCallSuccess, Func2<Integer, String, String> clientErrorMessageParser, Func2<Integer, String, String> serverErrorMessageParser, Action3<Integer, String, Response<?>> sideEffectOnError) {
    return observable ->
        observable.flatMap(r -> {
          final Observable otherFlatMapObservable;
          Response<T> response = r.response();
          // An error Result carries a throwable and no HTTP response, so response stays null in
          // this branch and is only read in the else branch.
          if (r.isError()) {
            Throwable e = r.error();
            e.printStackTrace();
            if (e instanceof IOException) {
              NomadLogger.INSTANCE.logWarning("obsTransform", "Retrofit connection error. API: " + apiName);
              // ConnectException maps to CannotConnectException and SocketTimeoutException maps to
              // TimeoutException; any other IOException also falls back to CannotConnectException.
              otherFlatMapObservable = (e instanceof ConnectException) ?
                  Observable.error(new Errors.CannotConnectException(apiName)) :
                  (e instanceof SocketTimeoutException) ?
                      Observable.error(new Errors.TimeoutException(apiName)) :
                      Observable.error(new Errors.CannotConnectException(apiName));
            } else {
              NomadLogger.INSTANCE.logWarning("obsTransform", "Retrofit general error - fatal. API: " + apiName);
              otherFlatMapObservable = Observable.error(new Errors.HttpGeneralErrorException(r.error(), apiName));
            }
          } else { // Successful result (or so it seems at first glance)
            int responseCode = response.code();

            Func1<Integer, Boolean> isCallSuccessTemp;
            if (isCallSuccess == null) {
              // Without a custom predicate the code argument is ignored and Retrofit's
              // isSuccessful decides, which accepts only codes 200 to 299.
              isCallSuccessTemp = (c) -> response.isSuccessful();
            } else {
              isCallSuccessTemp = isCallSuccess;
            }
            // A custom predicate can widen success: one that accepts 404 lets a 404 response
            // through as a normal value.
            if (isCallSuccessTemp.call(responseCode)) {
              otherFlatMapObservable = Observable.just(r.response());
            } else {
              String errorBodyString;
              try {
                ResponseBody errorBody = response.errorBody();
                // errorBody can be null, and string() consumes the body. A read failure or a null
                // body leaves an empty string, and classification still goes on.
                errorBodyString = errorBody.string();
              } catch (IOException | NullPointerException e) {
                NomadLogger.INSTANCE.logError("obsTransform", "Error reading errorBody from response API: " + apiName);
                errorBodyString = "";
              }
              NomadLogger.INSTANCE.logDebug("obsTransform", "Server responded with error. Code: " + responseCode + " message: " + errorBodyString + " + API:" + apiName);
              Throwable resultingException;
              // Codes 400 to 499 are client errors and 500 and above are server errors. Anything
              // else, such as 302 or a 2xx rejected by a custom predicate, becomes
              // HttpUnexpectedCodeException without going through a parser.
              if (responseCode >= 400 && responseCode < 500) {
                NomadLogger.INSTANCE.logError("Error", response.raw().request().url().toString());
                resultingException = new Errors.HttpClientErrorException(response.code(), clientErrorMessageParser != null ? clientErrorMessageParser.call(responseCode, errorBodyString) : errorBodyString, apiName);
              } else if (responseCode >= 500) {
                resultingException = new Errors.HttpServerErrorException(response.code(), serverErrorMessageParser != null ? serverErrorMessageParser.call(responseCode, errorBodyString) : errorBodyString, apiName);
              } else {
                resultingException = new Errors.HttpUnexpectedCodeException(responseCode, errorBodyString, apiName);
              }
              // The hook runs before the error is emitted and receives the code, the built
              // exception's message and the raw response.
              if (sideEffectOnError != null) {
                sideEffectOnError.call(responseCode, resultingException.getMessage(), response);
              }
              otherFlatMapObservable = Observable.error(resultingException);
            }
          }

          return otherFlatMapObservable;
        });
  }
}

package com.fenretix.sdk.wepay.network;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.fenretix.sdk.wepay.platform.exception.Failure;
import com.fenretix.utils.result.Either;
import com.fenretix.volley.InvalidationRequestError;
import com.fenretix.volley.oio.Call;

/**
 * Runs a prepared call and turns its outcome into a result or a Failure.
 */
public final class ApiHandler {

    private ApiHandler() {
    }

    /**
     * Blocks until the call ends. A server refusal (a WbxResultException anywhere in the error's
     * cause chain) becomes WbxResultError; no connection or a timeout becomes
     * NetworkConnectionError; an HTTP error answer becomes HttpStatusError; anything else
     * UnknownError.
     */
    public static <E> Either<Failure, E> request(Call<E> call) {
        final Response<E> response = call.execute();
        if (response == null) {
            return new Either.Left<>(new Failure.NetworkConnectionError());
        }
        if (response.isSuccess()) {
            return new Either.Right<>(response.result);
        }
        VolleyError error = response.error;
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof WbxResultException) {
                return new Either.Left<>(new Failure.WbxResultError((WbxResultException) cause));
            }
            if (cause.getCause() == cause) {
                break;
            }
        }
        if (error instanceof NoConnectionError || error instanceof TimeoutError
                || error instanceof InvalidationRequestError) {
            return new Either.Left<>(new Failure.NetworkConnectionError());
        }
        if (error != null && error.networkResponse != null) {
            return new Either.Left<>(new Failure.HttpStatusError(error,
                    "服务器异常(" + error.networkResponse.statusCode + ")"));
        }
        return new Either.Left<>(new Failure.UnknownError(
                error == null ? "未知异常" : String.valueOf(error.getMessage())));
    }
}

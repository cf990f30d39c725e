package com.fenretix.volley;

import com.android.volley.VolleyError;

/**
 * A synchronous call saw no response or error within its wait.
 */
public class InvalidationRequestError extends VolleyError {
    public InvalidationRequestError() {
        super();
    }
}

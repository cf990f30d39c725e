package com.fenretix.volley.toolbox;

import com.android.volley.VolleyError;

/**
 * The task was cancelled before it delivered a result.
 */
public class CancelError extends VolleyError {
    public CancelError() {
        super();
    }
}

/*
 * A VolleyError with no extra state, so listeners can tell a cancelled request apart by its type.
 */
package com.tm.datamanager.webservicesmanager.error;

import com.android.volley.VolleyError;

public class CancelError extends VolleyError {
}

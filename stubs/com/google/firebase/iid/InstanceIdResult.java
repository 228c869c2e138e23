/* Stand-in for Firebase's InstanceIdResult (not served here): holds this app instance's id. */
package com.google.firebase.iid;

/**
 * Has no getToken, unlike the real InstanceIdResult.
 */
public final class InstanceIdResult {
    private final String id;

    InstanceIdResult(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}

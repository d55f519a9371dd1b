/*
 * Immutable pair of a user id and an integer online status code, both set once at construction.
 */
package nl.mivenix.model;

public class OnlineStatus {

    private String userId;
    private int status;

    public OnlineStatus(String userId, int status) {
        this.userId = userId;
        this.status = status;
    }

    public String getUserId() {
        return this.userId;
    }

    public int getStatus() {
        return status;
    }
}

package sg.com.norreto.skylink.sdk.rtc;

/**
 * The user data of a peer (or of the local user), as given to {@code connectToRoom} or received.
 */
public class UserInfo {

    private Object userData;

    UserInfo(SkylinkConfig config, Object userData) {
        this.userData = userData;
    }

    public Object getUserData() {
        return userData;
    }

    void setUserData(Object userData) {
        this.userData = userData;
    }
}

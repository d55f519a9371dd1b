/*
 * Bundles what is needed to show one notification: the user, either a Match or a VideoMatch, a
 * title, body text and extra key/value string pairs. The constructor used decides which match
 * field is set, and the other stays null. The pairs are split into two parallel lists read by
 * index.
 */
package nl.mivenix.tasks;

import java.util.ArrayList;

import nl.mivenix.model.Match;
import nl.mivenix.model.User;
import nl.mivenix.model.VideoMatch;

public class NotificationResult {
    private User user;
    private Match match;
    private String title;
    private String content;
    private VideoMatch vmatch;

    private ArrayList<String> keys = new ArrayList<>();
    private ArrayList<String> values = new ArrayList<>();

    /**
     * The varargs alternate key, value: ("a","1","b","2") gives keys [a,b] and values [1,2]. An
     * odd count makes objects[i+1] throw ArrayIndexOutOfBoundsException.
     */
    public NotificationResult(User user, Match match, String title, String content, String ... objects) {
        this.user = user;
        this.match = match;
        this.content = content;
        this.title = title;
        int n = objects.length;
        for (int i=0; i<n; i+=2) {
            keys.add(objects[i]);
            values.add(objects[i+1]);
        }
    }
    /**
     * Sets only vmatch, so getMatch returns null for objects built here.
     */
    public NotificationResult(User user, VideoMatch match, String title, String content, String ... objects) {
        this.user = user;
        this.vmatch = match;
        this.content = content;
        this.title = title;
        int n = objects.length;
        for (int i=0; i<n; i+=2) {
            keys.add(objects[i]);
            values.add(objects[i+1]);
        }
    }


    /**
     * getKey and getValue share an index: the same k gives one pair. An index at or past the pair
     * count throws IndexOutOfBoundsException.
     */
    public String getKey(int k) { return keys.get(k); }
    public String getValue(int k) { return values.get(k); }
    public User getUser() { return user; }
    public Match getMatch() { return match; }
    public String getContent() { return content; }
    public String getTitle() { return title; }
    public VideoMatch getVMatch() { return vmatch; }
}

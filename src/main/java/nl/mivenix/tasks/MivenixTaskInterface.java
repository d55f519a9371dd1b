/*
 * Callback through which tasks hand their MivenixResult back to the UI thread.
 */
package nl.mivenix.tasks;

public interface MivenixTaskInterface {
    public void onPostExecute(MivenixResult result);
}

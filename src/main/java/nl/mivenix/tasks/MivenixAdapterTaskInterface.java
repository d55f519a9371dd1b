/*
 * Callback for a finished adapter task, giving an error result and two data objects.
 */
package nl.mivenix.tasks;

public interface MivenixAdapterTaskInterface {
    void onPostExecute(MivenixResult error, Object data, Object data2);
}

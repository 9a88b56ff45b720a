/*
 * Lazily creates one shared InstanceHolder; getInstance is synchronized, so concurrent first calls
 * receive the same object.
 */
package app.instance;

public class InstanceHolder {

    public static InstanceHolder instance;


    public static synchronized InstanceHolder getInstance() {
        if (instance == null) {
            instance = new InstanceHolder();
        }
        return instance;
    }


}

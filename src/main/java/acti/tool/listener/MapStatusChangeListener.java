/*
 * Callbacks fired when the map is moved or when it is rotated.
 */
package acti.tool.listener;

public interface MapStatusChangeListener {
    void onMapMove();
    void onMapRotate();
}

package screen;

/**
 * Told when the screen turns on or off.
 */
public interface ScreenListener {
    /**
     * Can be called repeatedly, since ScreenReceiver keeps no state between broadcasts.
     */
    void startMonitoring();

    void stopMonitoring();
}

// Stand-in for the host server's thread-local switches (jetbrains.youtrack.api.application.ThreadLocalToggle): a toggle
// is on or off for the current thread.
package jetbrains.youtrack.api.application;

public interface ThreadLocalToggle {
    boolean isOn();

    void on();

    void off();
}

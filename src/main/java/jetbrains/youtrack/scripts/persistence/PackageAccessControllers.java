/*
 * Holds the list of package access controllers, which is set through its setter.
 */
package jetbrains.youtrack.scripts.persistence;

public class PackageAccessControllers {

    private java.util.List<PackageAccessController> myControllers;

    public java.util.List<PackageAccessController> getControllers() {
        return myControllers;
    }

    public void setControllers(java.util.List<PackageAccessController> value) {
        myControllers = value;
    }
}

// Stand-in for the Hub API's dashboard permissions (jetbrains.jetpass.api.dashboard): a permission ("READ" or "EDIT")
// given to a user, a user group or a project team.
package jetbrains.jetpass.api.dashboard;

public interface DashboardPermission {
    String getPermission();

    interface Subject {
        String getId();
    }
}

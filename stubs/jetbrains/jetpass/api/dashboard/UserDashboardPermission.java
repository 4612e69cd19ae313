// Stand-in for the Hub API's dashboard permissions (jetbrains.jetpass.api.dashboard.UserDashboardPermission).
package jetbrains.jetpass.api.dashboard;

public interface UserDashboardPermission extends DashboardPermission {
    Subject getUser();
}

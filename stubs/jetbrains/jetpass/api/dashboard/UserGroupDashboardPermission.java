// Stand-in for the Hub API's dashboard permissions (jetbrains.jetpass.api.dashboard.UserGroupDashboardPermission).
package jetbrains.jetpass.api.dashboard;

public interface UserGroupDashboardPermission extends DashboardPermission {
    Subject getUserGroup();
}

// Stand-in for the Hub API's dashboard permissions (jetbrains.jetpass.api.dashboard.ProjectTeamDashboardPermission).
package jetbrains.jetpass.api.dashboard;

public interface ProjectTeamDashboardPermission extends DashboardPermission {
    Subject getProjectTeam();
}

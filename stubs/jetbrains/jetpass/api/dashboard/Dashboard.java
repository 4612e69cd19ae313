// Stand-in for the Hub API's dashboard (jetbrains.jetpass.api.dashboard.Dashboard): a dashboard stored in Hub, with its
// owner, its permissions and its layout as JSON data. There is no Hub here; the stand-in Hub client gives out none.
package jetbrains.jetpass.api.dashboard;

import java.util.List;

public interface Dashboard {
    String getId();

    String getName();

    String getData();

    DashboardOwner getOwner();

    List<DashboardPermission> getPermissions();

    interface DashboardOwner {
        String getId();
    }
}

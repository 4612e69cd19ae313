// Stand-in for the host server's star tags (jetbrains.charisma.persistent.issueFolders.starService): the name of the
// tag that marks the issues a user watches.
package jetbrains.charisma.persistent.issueFolders;

import jetbrains.youtrack.persistent.XdIssueTag;

public class StarService {
    public String getStarName() {
        return XdIssueTag.STAR_NAME;
    }
}

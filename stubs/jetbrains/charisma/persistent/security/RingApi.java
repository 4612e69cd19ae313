// Stand-in for the host server's Hub ("ring") API (jetbrains.charisma.persistent.security.ringApi): the Hub client and
// the Hub widget store. There is no Hub here: the client gives empty pages and the widget store holds no archives.
package jetbrains.charisma.persistent.security;

import jetbrains.jetpass.client.accounts.RingClient;
import jetbrains.jetpass.client.accounts.WidgetClient;

import java.io.InputStream;

public class RingApi {
    private final RingClient ringClient = new RingClient();
    private final WidgetDAO widgetDAO = new WidgetDAO(ringClient.getWidgetClient());

    public RingClient getRingClient() {
        return ringClient;
    }

    public WidgetDAO getWidgetDAO() {
        return widgetDAO;
    }

    public static class WidgetDAO {
        private final WidgetClient client;

        public WidgetDAO(WidgetClient client) {
            this.client = client;
        }

        public WidgetClient getClient() {
            return client;
        }

        /** The archive of the Hub widget of [key]; there are no Hub widgets here. */
        public InputStream getArchive(String key) {
            throw new IllegalArgumentException("There is no Hub widget " + key);
        }
    }
}

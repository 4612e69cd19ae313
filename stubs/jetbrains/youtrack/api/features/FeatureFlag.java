// Stand-in for the host server's feature flags (jetbrains.youtrack.api.features.FeatureFlag): a named switch, on when the
// system property "jetbrains.youtrack.feature.<name>" is true, else by its default.
package jetbrains.youtrack.api.features;

public class FeatureFlag {
    private final String name;
    private final boolean enabledByDefault;

    public FeatureFlag(String name, boolean enabledByDefault) {
        this.name = name;
        this.enabledByDefault = enabledByDefault;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        String value = System.getProperty("jetbrains.youtrack.feature." + name);
        return value == null ? enabledByDefault : Boolean.parseBoolean(value);
    }
}

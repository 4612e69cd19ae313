// Stand-in for the Xodus entity API (the maker's entity store), backed by the in-memory store in
// com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl.
package jetbrains.exodus.entitystore;

import java.io.InputStream;
import java.util.List;

/**
 * Only part of the Xodus Entity interface is declared here: unlike Xodus, which also has getStore
 * and getBlobNames, an entity here cannot name its store or list its blobs.
 */
public interface Entity extends Comparable<Entity> {
    EntityId getId();

    String getType();

    String toIdString();

    Comparable<?> getProperty(String propertyName);

    boolean setProperty(String propertyName, Comparable<?> value);

    boolean deleteProperty(String propertyName);

    List<String> getPropertyNames();

    String getBlobString(String blobName);

    boolean setBlobString(String blobName, String blobString);

    InputStream getBlob(String blobName);

    void setBlob(String blobName, InputStream blob);

    long getBlobSize(String blobName);

    boolean deleteBlob(String blobName);

    Entity getLink(String linkName);

    boolean setLink(String linkName, Entity target);

    boolean addLink(String linkName, Entity target);

    boolean deleteLink(String linkName, Entity target);

    void deleteLinks(String linkName);

    EntityIterable getLinks(String linkName);

    List<String> getLinkNames();

    boolean delete();
}

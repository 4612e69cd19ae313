/*
 * Reads a package entity from a JSON stream, or writes it to one.
 */
package jetbrains.youtrack.scripts.persistence;

import java.io.InputStream;
import java.io.OutputStream;

import jetbrains.exodus.entitystore.Entity;

public interface PackageJsonMarshaller {
    void unmarshall(Entity pkg, InputStream is);
    void marshall(Entity pkg, OutputStream os);
}

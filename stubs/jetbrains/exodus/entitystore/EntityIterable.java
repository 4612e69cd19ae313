// Stand-in for the Xodus entity iterable: a re-iterable sequence of entities.
package jetbrains.exodus.entitystore;

public interface EntityIterable extends Iterable<Entity> {
    long size();

    boolean isEmpty();

    Entity getFirst();
}

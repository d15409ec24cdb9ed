/*
 * Holds one lazily created, process-wide instance that wraps a set of library versions.
 */
package libversion;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Process-wide registry of library versions. */
public class LibraryVersionRegistry {

  public static volatile LibraryVersionRegistry instance;

  public final Set<LibraryVersion> versions = new HashSet<LibraryVersion>();

  /**
   * Double-checked locking: the volatile field is read once outside the lock and again inside it,
   * so two racing threads create only one registry.
   */
  public static LibraryVersionRegistry getInstance() {
    LibraryVersionRegistry registry = instance;
    if (registry == null) {
      synchronized (LibraryVersionRegistry.class) {
        registry = instance;
        if (registry == null) {
          instance = registry = new LibraryVersionRegistry();
        }
      }
    }
    return registry;
  }

  public Set<LibraryVersion> getVersions() {
    synchronized (versions) {
      return Collections.unmodifiableSet(versions);
    }
  }
}

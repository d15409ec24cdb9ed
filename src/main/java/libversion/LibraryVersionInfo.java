package libversion;

import java.util.Iterator;
import java.util.Set;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;
import com.google.firebase.platforminfo.UserAgentPublisher;

/** Builds a string describing the registered libraries and their versions. */
public class LibraryVersionInfo implements UserAgentPublisher {
  /** Component for injection */
  public static Component<UserAgentPublisher> component() {
    return Component.builder(UserAgentPublisher.class)
        .add(Dependency.setOf(LibraryVersion.class))
        .factory(LibraryVersionInfo::create)
        .build();
  }

  public static UserAgentPublisher create(ComponentContainer container) {
    return new LibraryVersionInfo(
        container.setOf(LibraryVersion.class), LibraryVersionRegistry.getInstance());
  }

  public final String versionString;
  public final LibraryVersionRegistry registry;

  public LibraryVersionInfo(Set<LibraryVersion> versions, LibraryVersionRegistry registry) {
    // The injected set is joined once here. Registry entries are joined again on every call to
    // getUserAgent(), so entries registered later still show up.
    this.versionString = joinVersions(versions);
    this.registry = registry;
  }

  /**
   * This gives "name/version" pairs separated by single spaces, with no trailing space; for
   * example {a 1, b 2} becomes "a/1 b/2". An empty set gives "". Pair order follows the set's
   * iterator.
   */
  public static String joinVersions(Set<LibraryVersion> versions) {
    StringBuilder sb = new StringBuilder();
    Iterator<LibraryVersion> itr = versions.iterator();
    while (itr.hasNext()) {
      LibraryVersion version = itr.next();
      sb.append(version.getLibraryName()).append('/').append(version.getVersion());
      if (itr.hasNext()) {
        sb.append(' ');
      }
    }
    return sb.toString();
  }

  @Override
  public String getUserAgent() {
    // The extra space is added only when the registry has entries, so an empty registry leaves the
    // injected string unchanged.
    if (registry.getVersions().isEmpty()) {
      return versionString;
    } else {
      return versionString + " " + joinVersions(registry.getVersions());
    }
  }
}

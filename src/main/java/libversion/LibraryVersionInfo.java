package libversion;

import java.util.Iterator;
import java.util.Set;

import w3.q_2;

/** Builds a string describing the registered libraries and their versions. */
public class LibraryVersionInfo implements q4.i_2 {
  /** Component for injection */
  public static w3.d_2<q4.i_2> component() {
    return w3.d_2.c(q4.i_2.class)
        .b(q_2.k(LibraryVersion.class))
        .f(LibraryVersionInfo::create)
        .d();
  }

  public static q4.i_2 create(w3.e_2 container) {
    return new LibraryVersionInfo(
        container.d(LibraryVersion.class), LibraryVersionRegistry.getInstance());
  }

  public final String versionString;
  public final LibraryVersionRegistry registry;

  public LibraryVersionInfo(Set<LibraryVersion> versions, LibraryVersionRegistry registry) {
    // The injected set is joined once here. Registry entries are joined again on every call to
    // a(), so entries registered later still show up.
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
  public String a() {
    // The extra space is added only when the registry has entries, so an empty registry leaves the
    // injected string unchanged.
    if (registry.getVersions().isEmpty()) {
      return versionString;
    } else {
      return versionString + " " + joinVersions(registry.getVersions());
    }
  }
}

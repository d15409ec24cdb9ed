package libversion;

import android.content.Context;

import w3.q_2;

/** Helper for creating component definitions that register library versions */
public class LibraryVersionRegistrar {

  /**
   * Creates a Component that returns a version string that doesn't depend on the context.
   *
   * @param libraryName name of registered library
   * @param version current version string
   */
  public static w3.d_2<?> fixedVersion(String libraryName, String version) {
    // The version is built once when the component is defined, so no container dependency is
    // needed.
    return w3.d_2.i(LibraryVersion.create(libraryName, version), LibraryVersion.class);
  }

  /**
   * Creates a Component that returns a contextual version string.
   *
   * @param libraryName name of registered library
   * @param versionExtractor extracts current version string
   */
  public static w3.d_2<?> contextualVersion(
      String libraryName, VersionExtractor<Context> versionExtractor) {
    // Declares Context as a dependency, so the container must supply a Context before this factory
    // runs.
    return w3.d_2.j(LibraryVersion.class)
        .b(q_2.i(Context.class))
        .f(container -> computeVersion(libraryName, versionExtractor, container))
        .d();
  }

  /**
   * Asks the container for the Context and hands it to the extractor each time the factory runs.
   * Whatever string comes back becomes the version, and a null one makes LibraryVersion.create
   * throw.
   */
  public static LibraryVersion computeVersion(
      String libraryName, VersionExtractor<Context> versionExtractor, w3.e_2 container) {
    return LibraryVersion.create(
        libraryName, versionExtractor.extract((Context) container.a(Context.class)));
  }

  /**
   * Extracts library version string.
   *
   * @param <T> type of dependency required to get version
   */
  public interface VersionExtractor<T> {
    /**
     * Must not return null, because a null version is rejected when the LibraryVersion is created.
     */
    String extract(T t);
  }
}

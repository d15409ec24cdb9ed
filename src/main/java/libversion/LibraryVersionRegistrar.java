package libversion;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

/** Helper for creating component definitions that register library versions */
public class LibraryVersionRegistrar {

  /**
   * Creates a Component that returns a version string that doesn't depend on the context.
   *
   * @param libraryName name of registered library
   * @param version current version string
   */
  public static Component<?> fixedVersion(String libraryName, String version) {
    // The version is built once when the component is defined, so no container dependency is
    // needed.
    return Component.intoSet(LibraryVersion.create(libraryName, version), LibraryVersion.class);
  }

  /**
   * Creates a Component that returns a contextual version string.
   *
   * @param libraryName name of registered library
   * @param versionExtractor extracts current version string
   */
  public static Component<?> contextualVersion(
      String libraryName, VersionExtractor<Context> versionExtractor) {
    // Declares Context as a dependency, so the container must supply a Context before this factory
    // runs.
    return Component.intoSetBuilder(LibraryVersion.class)
        .add(Dependency.required(Context.class))
        .factory(container -> computeVersion(libraryName, versionExtractor, container))
        .build();
  }

  /**
   * Asks the container for the Context and hands it to the extractor each time the factory runs.
   * Whatever string comes back becomes the version, and a null one makes LibraryVersion.create
   * throw.
   */
  public static LibraryVersion computeVersion(
      String libraryName, VersionExtractor<Context> versionExtractor, ComponentContainer container) {
    return LibraryVersion.create(
        libraryName, versionExtractor.extract((Context) container.get(Context.class)));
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

/*
 * Immutable name-and-version pair, and create builds a LibraryVersionValue, which rejects null
 * arguments.
 */
package libversion;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class LibraryVersion {
  public static LibraryVersion create(String libraryName, String version) {
    return new LibraryVersionValue(libraryName, version);
  }

  public abstract String getLibraryName();

  public abstract String getVersion();
}

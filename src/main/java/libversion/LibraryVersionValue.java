/*
 * Concrete LibraryVersion storing both strings, which the constructor rejects when null, so equals
 * and hashCode need no null checks.
 */
package libversion;

public final class LibraryVersionValue extends LibraryVersion {

  public final String libraryName;

  @Override
  public String getLibraryName() {
    return libraryName;
  }

  public final String version;

  @Override
  public String getVersion() {
    return version;
  }

  public LibraryVersionValue(
      String libraryName,
      String version) {
    if (libraryName == null) {
      throw new NullPointerException("Null libraryName");
    }
    this.libraryName = libraryName;
    if (version == null) {
      throw new NullPointerException("Null version");
    }
    this.version = version;
  }

  @Override
  public String toString() {
    return "LibraryVersion{"
        + "libraryName=" + libraryName + ", "
        + "version=" + version
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any LibraryVersion with an equal name and version counts as equal, not only another
    // LibraryVersionValue.
    if (o instanceof LibraryVersion) {
      LibraryVersion that = (LibraryVersion) o;
      return (this.libraryName.equals(that.getLibraryName()))
           && (this.version.equals(that.getVersion()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Computes ((1 * 1000003) ^ name hash) * 1000003 ^ version hash in int arithmetic, letting the
    // multiplication overflow. An equal name and version always give the same result, matching
    // equals.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= libraryName.hashCode();
    h$ *= 1000003;
    h$ ^= version.hashCode();
    return h$;
  }

}

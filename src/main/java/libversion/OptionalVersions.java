package libversion;

import kotlin.KotlinVersion;

/**
 * Reads a version string from a class that may be missing at runtime.
 */
public final class OptionalVersions {

  /** Return the version string, and null if the class providing it is missing */
  public static String describe() {
    // The field access is what loads the optional class. If that class is absent at runtime, this
    // throws NoClassDefFoundError, which is turned into a null result.
    try {
      return KotlinVersion.CURRENT.toString();
    } catch (NoClassDefFoundError e) {
      return null;
    }
  }
}

package xyz.telleza.contraptionlights.compat;

/** Detection of Veil and of a shader mod loaded alongside it. */
public final class VeilCompat {
  private static final String MOD_ID = "veil";

  /**
   * Null means presence has not been checked yet; the result is then kept for the rest of the
   * session.
   */
  private static Boolean loaded;
  private static Boolean blockedByIris;

  private VeilCompat() {}

  /** Whether Veil is present. */
  public static boolean isLoaded() {
    Boolean cached = loaded;
    if (cached == null) {
      cached = ModPresence.isLoaded(MOD_ID);
      loaded = cached;
    }
    return cached;
  }

  /**
   * Whether Veil is present together with Iris or Oculus.
   */
  public static boolean isBlockedByIris() {
    Boolean cached = blockedByIris;
    if (cached == null) {
      // False whenever Veil is absent, even with Iris or Oculus loaded.
      cached = isLoaded() && (ModPresence.isLoaded("iris") || ModPresence.isLoaded("oculus"));
      blockedByIris = cached;
    }
    return cached;
  }
}

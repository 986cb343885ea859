package ca.lanlano.ortho;

/**
 * Provides constants that can be set based on the build
 * configuration of the application.
 */
public final class BuildConfig {
  /**
   * Is <code>true</code> if this is a debug build.
   */
  public final static boolean DEBUG = true;
}

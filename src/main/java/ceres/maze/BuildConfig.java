package ceres.maze;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}

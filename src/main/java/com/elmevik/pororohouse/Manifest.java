package com.elmevik.pororohouse;

/**
 * Holds this package's own permission names as string constants.
 */
public final class Manifest {
  public static final class permission {
    /**
     * Permission to receive remote Google Cloud Messaging.
     */
    public static final String C2D_MESSAGE = "com.elmevik.pororohouse.permission.C2D_MESSAGE";
  }
}

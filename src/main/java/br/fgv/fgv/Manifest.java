/*
 * Holds one custom permission name, C2D_MESSAGE, as a string constant.
 */
package br.fgv.fgv;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "br.fgv.fgv.gcm.permission.C2D_MESSAGE";
  }
}

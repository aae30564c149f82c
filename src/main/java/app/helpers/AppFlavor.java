/*
 * Four app flavors; AppIdentity starts its flavor field at UNKNOWN.
 */
package app.helpers;

public enum AppFlavor
{
  UNKNOWN,
  CLIENT,
  OFFSHORE,
  TRACKER;
}

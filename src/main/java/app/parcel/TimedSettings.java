package app.parcel;

/**
 * The settings read from a SafeParcel by TimedSettingsCreator.
 */
public final class TimedSettings
{
  public final int t0;
  public final int pktNum;
  public final long atEpochMs;
  public final long minEpochMs;

  /**
   * Immutable holder: all four fields are final and set only here.
   */
  public TimedSettings( int t0, int pktNum, long atEpochMs, long minEpochMs )
  {
    this.t0 = t0;
    this.pktNum = pktNum;
    this.atEpochMs = atEpochMs;
    this.minEpochMs = minEpochMs;
  }
}

/*
 * Rebuilds TimedSettings from a SafeParcel-format Parcel. It reads the object header to find the
 * end position, then loops over field headers, storing fields 1 and 2 as ints and fields 3 and 4
 * as longs, and skips any other id. Fields that are absent keep their defaults of 1, 1, -1 and -1,
 * and ensureAtEnd checks that reading stopped at the header's bound.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class TimedSettingsCreator implements Parcelable.Creator
{
  @Override
  public final Object createFromParcel( Parcel p )
  {
    int inSize = SafeParcelReader.validateObjectHeader( p );
    int t0 = 1;
    int pktNum = 1;
    long atEpochMs = -1L;
    long minEpochMs = -1L;

    while ( p.dataPosition() < inSize ) {
      int head = SafeParcelReader.readHeader( p );

      switch( SafeParcelReader.getFieldId( head ) ) {
        case 1: {
          t0 = SafeParcelReader.readInt( p, head );
          break;
        }
        case 2: {
          pktNum = SafeParcelReader.readInt( p, head );
          break;
        }
        case 3: {
          atEpochMs = SafeParcelReader.readLong( p, head );
          break;
        }
        case 4: {
          minEpochMs = SafeParcelReader.readLong( p, head );
          break;
        }
        default: SafeParcelReader.skipUnknownField( p, head );
      }
    }

    SafeParcelReader.ensureAtEnd( p, inSize );

    return new TimedSettings( t0, pktNum, atEpochMs, minEpochMs );
  }

  @Override
  public final Object[] newArray( int size )
  {
    return new TimedSettings[ size ];
  }
}

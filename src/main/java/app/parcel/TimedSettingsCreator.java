package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.ParcelHelper;

public final class TimedSettingsCreator implements Parcelable.Creator
{
  @Override
  public final Object createFromParcel( Parcel p )
  {
    int inSize = ParcelHelper.validateObjectHeader( p );
    int t0 = 1;
    int pktNum = 1;
    long atEpochMs = ( long ) -1;
    long minEpochMs = ( long ) -1;

    while ( p.dataPosition() < inSize ) {
      int head = ParcelHelper.readHeader( p );

      switch( ParcelHelper.getFieldId( head ) ) {
        case 1: {
          t0 = ParcelHelper.readInt( p, head );
          break;
        }
        case 2: {
          pktNum = ParcelHelper.readInt( p, head );
          break;
        }
        case 3: {
          atEpochMs = ParcelHelper.readLong( p, head );
          break;
        }
        case 4: {
          minEpochMs = ParcelHelper.readLong( p, head );
          break;
        }
        default: ParcelHelper.skipUnknownField( p, head );
      }
    }

    ParcelHelper.ensureAtEnd( p, inSize );

    return new TimedSettings( t0, pktNum, atEpochMs, minEpochMs );
  }

  @Override
  public final Object[] newArray( int size )
  {
    return new TimedSettings[ size ];
  }
}

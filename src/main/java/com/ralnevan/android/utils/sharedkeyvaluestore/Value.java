package com.ralnevan.android.utils.sharedkeyvaluestore;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevan.android.utils.DebugLog;

/**
 * Parcelable payload of the shared store. The text travels over binder, and the raw parcel bytes
 * can be kept for later re-reading.
 */
public class Value
  implements Parcelable
{
  private static String tag = "Value";
  public static final Parcelable.Creator<Value> CREATOR = new Parcelable.Creator() {
    @Override
    public final Object createFromParcel(Parcel paramAnonymousParcel) {
      return new Value(paramAnonymousParcel);
    }

    @Override
    public final Object[] newArray(int paramAnonymousInt) {
      return new Value[paramAnonymousInt];
    }
  };
  protected String text = "value";
  protected byte[] parcelBytes;
  protected int dataPosition;

  public Value() {}

  protected Value(Parcel paramParcel)
  {
    // The capture happens before readString, so the saved position points at the start of this
    // value's own data.
    captureParcel(paramParcel, paramParcel.dataPosition());
    this.text = paramParcel.readString();
    DebugLog.debug(tag, "create from parcel:" + this.text);
  }

  public boolean hasContent() {
    // Always false here, so has() on the service is true only for Values whose own hasContent
    // returns true.
    return false;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel paramParcel, int paramInt) {
    DebugLog.debug(tag, "write to parcel:" + this.text);
    paramParcel.writeString(this.text);
  }

  // keeps a copy of the parcel's bytes and the position to read on from
  public final void captureParcel(Parcel paramParcel, int paramInt) {
    // A null parcel clears the bytes but leaves dataPosition as it was.
    if (paramParcel == null)
      this.parcelBytes = null;
    else {
      this.parcelBytes = paramParcel.marshall();
      this.dataPosition = paramInt;
    }
  }

  /**
   * Returns a new Parcel rebuilt from the saved bytes and placed at the captured position, or null
   * if nothing was captured.
   */
  public final Parcel restoreParcel()
  {
    Parcel localParcel;
    if (this.parcelBytes == null) {
      localParcel = null;
    } else {
      localParcel = Parcel.obtain();
      localParcel.unmarshall(this.parcelBytes, 0, this.parcelBytes.length);
      localParcel.setDataPosition(this.dataPosition);
    }
    return localParcel;
  }

  public final String getText() {
    return this.text;
  }
}

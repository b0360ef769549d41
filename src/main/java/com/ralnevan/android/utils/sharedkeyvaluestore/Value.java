/*
 * Carries one text string across Binder as a Parcelable. writeToParcel writes only the text, and
 * the Parcel constructor reads it back in the same order. A Value built from a Parcel also keeps a
 * byte copy of that whole parcel and its starting offset, so restoreParcel can rebuild a fresh
 * Parcel positioned where this Value's data began.
 */
package com.ralnevan.android.utils.sharedkeyvaluestore;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevan.android.utils.DebugLog;

public class Value
  implements Parcelable
{
  private static String tag = "Value";
  public static final Parcelable.Creator<Value> CREATOR = new Parcelable.Creator() {
    @Override
    public final Object createFromParcel(Parcel source) {
      return new Value(source);
    }

    @Override
    public final Object[] newArray(int size) {
      return new Value[size];
    }
  };
  protected String text = "value";
  protected byte[] parcelBytes;
  protected int dataPosition;

  public Value() {}

  protected Value(Parcel in)
  {
    // The position is captured before readString advances it, so the saved offset points at the
    // start of this Value's text.
    captureParcel(in, in.dataPosition());
    this.text = in.readString();
    DebugLog.debug(tag, "create from parcel:" + this.text);
  }

  public boolean hasContent() {
    return false;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    DebugLog.debug(tag, "write to parcel:" + this.text);
    dest.writeString(this.text);
  }

  // keeps a copy of the parcel's bytes and the position to read on from
  public final void captureParcel(Parcel parcel, int position) {
    if (parcel == null)
      this.parcelBytes = null;
    else {
      this.parcelBytes = parcel.marshall();
      this.dataPosition = position;
    }
  }

  public final Parcel restoreParcel()
  {
    Parcel parcel;
    if (this.parcelBytes == null) {
      parcel = null;
    } else {
      // The returned Parcel comes from Parcel.obtain, so the caller owns it and should recycle it.
      parcel = Parcel.obtain();
      parcel.unmarshall(this.parcelBytes, 0, this.parcelBytes.length);
      parcel.setDataPosition(this.dataPosition);
    }
    return parcel;
  }

  public final String getText() {
    return this.text;
  }
}

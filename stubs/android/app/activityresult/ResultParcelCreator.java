/*
 * Stands in for the Parcelable.Creators of AndroidX ActivityResult (kind 7) and
 * IntentSenderRequest (kind 8), reading what their writeToParcel writes.
 */
package app.activityresult;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

public final class ResultParcelCreator implements Parcelable.Creator {
    public final int kind;

    public ResultParcelCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel source) {
        if (kind == 7) {
            int resultCode = source.readInt();
            return new ActivityResult(source.readInt() == 0 ? null : Intent.CREATOR.createFromParcel(source), resultCode);
        }
        // Every kind other than 7 is read as an IntentSenderRequest here, while AndroidX gives
        // each of the two classes its own Creator.
        ClassLoader loader = Intent.class.getClassLoader();
        return new IntentSenderRequest((IntentSender) source.readParcelable(loader), (Intent) source.readParcelable(loader), source.readInt(), source.readInt());
    }

    @Override
    public Object[] newArray(int size) {
        return kind == 7 ? new ActivityResult[size] : new IntentSenderRequest[size];
    }
}

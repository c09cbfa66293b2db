// SKELETON
package E;
import android.os.Parcel;
import android.os.Parcelable;
public final class i_2 implements Parcelable.Creator {
    public i_2(int kind) { }
    public Object createFromParcel(Parcel source) { throw new UnsupportedOperationException("SKELETON"); }
    public Object[] newArray(int size) { throw new UnsupportedOperationException("SKELETON"); }
}

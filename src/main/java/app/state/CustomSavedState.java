/*
 * Base for parcelable saved state that keeps a parent state, with emptyState meaning no parent.
 * The checked constructor stores null for emptyState, and writeToParcel writes that null. Reading
 * a null back from a parcel yields emptyState again.
 */
package app.state;

import app.parcel.StateCreator;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class CustomSavedState implements Parcelable {

    /** 占位状态：表示没有父状态，读写时与 null 互换。 */
    public static final EmptySavedState emptyState = new EmptySavedState();
    public static final Creator<CustomSavedState> CREATOR = new StateCreator(2);

    public final Parcelable superState;

    public CustomSavedState() {
        this.superState = null;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeParcelable(this.superState, flags);
    }

    public CustomSavedState(@NonNull Parcelable superState) {
        // A null parent is rejected; pass emptyState to mean none.
        if (superState == null) {
            throw new IllegalArgumentException("superState must not be null");
        } else {
            this.superState = superState == emptyState ? null : superState;
        }
    }

    public CustomSavedState(@NonNull Parcel source, @Nullable ClassLoader loader) {
        Parcelable superState = source.readParcelable(loader);
        // A state read from a parcel therefore never holds null, unlike one built with the
        // no-argument constructor.
        this.superState = superState != null ? superState : emptyState;
    }
}

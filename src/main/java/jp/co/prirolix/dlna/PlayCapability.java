/*
 * Three-level playback verdict that passes through Android Parcels as its ordinal int.
 */
package jp.co.prirolix.dlna;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 再生可能評価値.<br>
 *
 */
public enum PlayCapability implements Parcelable {
    PLAYABLE,    // 再生可
    POSSIBLY_PLAYABLE, // 再生可能性あり
    IMPOSSIBLE;    // 再生不可

    /**
     * 構成.<br>
     *
     */
    @Override
    public int describeContents() {
        return (0);
    }

    /**
     * シリアライズ.<br>
     *
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The ordinal is the wire value, so reordering the constants changes what is written and
        // read.
        out.writeInt(ordinal());
    }

    public static final Parcelable.Creator<PlayCapability> CREATOR = new Creator<PlayCapability>() {
        /**
         * デシリアライズ.<br>
         *
         */
        @Override
        public PlayCapability createFromParcel(Parcel in) {
            int data;
            PlayCapability ret;

            data = in.readInt();

            // Reading 2 gives IMPOSSIBLE and 1 gives POSSIBLY_PLAYABLE. Any other number, 0 or one
            // out of range such as 7, falls through to PLAYABLE.
            if (data == IMPOSSIBLE.ordinal()) {
                ret = IMPOSSIBLE;    // 再生不可
            } else if (data == POSSIBLY_PLAYABLE.ordinal()) {
                ret = POSSIBLY_PLAYABLE; // 再生可能性あり
            } else {
                ret = PLAYABLE;         // 再生可
            }

            return (ret);
        }

        /**
         * 配列生成.<br>
         *
         */
        @Override
        public PlayCapability[] newArray(int size) {
            return (null);      // 不要機能
        }

    };

}

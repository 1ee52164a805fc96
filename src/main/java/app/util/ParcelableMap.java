/*
 * Wraps a map so it can travel in a Parcel: writeToParcel writes it with writeMap, and CREATOR
 * reads it back into a new HashMap, whatever map type was written.
 */
package app.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

// 用于将Map对象封装到Bundle，从而在Activity之间传递
public class ParcelableMap<K, V> implements Parcelable {
	Map<K, V> map;

	private ParcelableMap() {
	};

	public ParcelableMap(Parcel source) {
		map = new HashMap<>();
		// This class's loader is passed to readMap to rebuild values that need a class loader.
		source.readMap(map, ParcelableMap.class.getClassLoader());
	}

	public ParcelableMap(Map<K, V> map) {
		this.map = map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeMap(map);
	}

	public static final Creator<ParcelableMap> CREATOR = new Creator<ParcelableMap>() {
		@Override
		public ParcelableMap createFromParcel(Parcel source) {
			return new ParcelableMap(source);
		}

		@Override
		public ParcelableMap[] newArray(int size) {
			return new ParcelableMap[size];
		}
	};

	public Map<K, V> getMap() {
		return map;
	}

}

/*
 * Subclasses keep typed properties in a Bundle: writeProperty picks the Bundle put call from the
 * value's runtime type, and readValue turns whatever form was stored back into the type asked for.
 * BigDecimal is stored as plain text, and lists and maps are stored inside ParcelableList and
 * ParcelableMap, which readValue unwraps again. writeToParcel writes the class name and then the
 * bundle. The creator reads them back in that order and calls the class's Bundle constructor
 * through reflection, so a subclass must have a public constructor taking a Bundle to survive a
 * parcel round trip.
 */
package app.billing;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.ParcelableList;
import app.util.ParcelableMap;
import kotlin.reflect.KProperty;

/**
 * Typed properties kept in a Bundle, one key per property name. Values are read back in the type
 * asked for, whatever form the bundle holds them in (an id as int or as text, an amount as text).
 * A missing key reads as null. It travels as a Parcelable holding its class and its bundle.
 */
public abstract class PropertyBundle implements Parcelable {
    /**
     * Companion must be created before CREATOR, because static fields start in textual order and
     * CREATOR reads from Companion; swapping the two lines would make CREATOR's initialiser fail
     * with a null Companion.
     */
    public static final Companion Companion = new Companion();
    public static final Parcelable.Creator<PropertyBundle> CREATOR = Companion.getCreator();
    private final Bundle bundle;

    public PropertyBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * The value under key as type (Integer, Boolean, String, BigDecimal, Date, List or Map), or
     * null when the key is absent or its value can't be read as that type.
     */
    protected final Object readValue(Class<?> type, Bundle bundle, String key) {
        Object value = bundle.get(key);
        if (value == null) {
            return null;
        }
        if (type == Integer.class) {
            if (value instanceof Number) return ((Number) value).intValue();
            if (value instanceof Boolean) return (Boolean) value ? 1 : 0;
            return CommonUtil.toIntOrZero(value);
        }
        if (type == Boolean.class) {
            return CommonUtil.isTrue(value);
        }
        if (type == String.class) {
            // Any stored form reads as text through toString, e.g. an int id 12 reads as "12".
            return value.toString();
        }
        if (type == BigDecimal.class) {
            return CommonUtil.toBigDecimal(value);
        }
        if (type == Date.class) {
            if (value instanceof Date) return value;
            // A number is taken as milliseconds since the epoch.
            if (value instanceof Number) return new Date(((Number) value).longValue());
            try {
                // Text in another format makes parse throw, so such a value reads as null rather
                // than failing the caller.
                return BillUtils.dateFormat.parse(value.toString());
            } catch (ParseException e) {
                return null;
            }
        }
        if (type == List.class) {
            // writeProperty stores lists wrapped in ParcelableList, so the list is taken back out
            // here; maps work the same way below.
            if (value instanceof ParcelableList) return ((ParcelableList) value).getItems();
            return value instanceof List ? value : null;
        }
        if (type == Map.class) {
            if (value instanceof ParcelableMap) return ((ParcelableMap) value).getMap();
            return value instanceof Map ? value : null;
        }
        // Any other type comes back only when the stored value already is one.
        return type.isInstance(value) ? value : null;
    }

    /** Stores value under the property's name; null removes the key. */
    protected final void writeProperty(Bundle bundle, PropertyBundle owner, KProperty<?> property, Object value) {
        String key = property.getName();
        if (value == null) {
            bundle.remove(key);
        } else if (value instanceof Integer) {
            bundle.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            bundle.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            bundle.putLong(key, (Long) value);
        } else if (value instanceof String) {
            bundle.putString(key, (String) value);
        } else if (value instanceof BigDecimal) {
            // Plain text keeps the exact digits without exponent form, e.g. 1E+3 is stored as
            // "1000", and readValue's BigDecimal branch reads it back.
            bundle.putString(key, ((BigDecimal) value).toPlainString());
        } else if (value instanceof List) {
            // Lists and maps are wrapped so the bundle can parcel them.
            bundle.putParcelable(key, new ParcelableList((List) value));
        } else if (value instanceof Map) {
            bundle.putParcelable(key, new ParcelableMap((Map) value));
        } else if (value instanceof Parcelable) {
            bundle.putParcelable(key, (Parcelable) value);
        } else if (value instanceof Serializable) {
            bundle.putSerializable(key, (Serializable) value);
        } else {
            // An unsupported type fails here instead of being dropped silently.
            throw new IllegalArgumentException(key + " 不支持的类型 " + value.getClass().getName());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The class name comes first so the creator knows which subclass to build before it reads
        // the bundle.
        dest.writeString(getClass().getName());
        dest.writeBundle(this.bundle);
    }

    public static final class Companion {
        private final Parcelable.Creator<PropertyBundle> creator = new Parcelable.Creator<PropertyBundle>() {
            @Override
            public PropertyBundle createFromParcel(Parcel source) {
                String className = source.readString();
                try {
                    Class<?> type = Class.forName(className);
                    // The subclass's class loader is handed to the bundle for loading its
                    // parcelled values, such as ParcelableList.
                    Bundle bundle = source.readBundle(type.getClassLoader());
                    // getConstructor finds only a public constructor; when there is none, the call
                    // fails with an IllegalStateException that carries the class name.
                    Constructor<?> constructor = type.getConstructor(Bundle.class);
                    return (PropertyBundle) constructor.newInstance(bundle);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(className, e);
                }
            }

            @Override
            public PropertyBundle[] newArray(int size) {
                return new PropertyBundle[size];
            }
        };

        private Companion() {
        }

        public final Parcelable.Creator<PropertyBundle> getCreator() {
            return this.creator;
        }
    }
}

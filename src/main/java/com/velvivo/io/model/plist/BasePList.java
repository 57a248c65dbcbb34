/*
 * Helpers for reading values from parsed plist objects. Scalars are unwrapped to Java values, with
 * fallbacks for nulls. Plist objects are turned into BasePList subclasses by calling each
 * subclass's constructor that takes a PListObject, and failures are logged rather than thrown.
 */
package com.velvivo.io.model.plist;

import android.util.Log;

import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Date;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;
import com.longevitysoft.android.xml.plist.domain.Real;
import com.longevitysoft.android.xml.plist.domain.True;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class BasePList {
    private static final String TAG = "BasePList";

    /**
     * Unchecked: the caller picks T, and a mismatch with the actual value type only fails where
     * the result is used. For example, asking for a String from an INTEGER node gives a
     * ClassCastException at that point.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getObject(PListObject plistObject) {
        return (T) getValueObject(plistObject);
    }

    private static Object getValueObject(PListObject plistObject) {
        if (plistObject == null) return null;
        switch (plistObject.getType()) {
        case STRING:
            return ((com.longevitysoft.android.xml.plist.domain.String) plistObject).getValue();
        case REAL:
            Number valueN = ((Real) plistObject).getValue();
            // A missing real value becomes the Integer -1, not a Double.
            return (valueN == null) ? -1 : valueN;
        case INTEGER:
            // Integer nodes may be either the library's Integer class or its Long class; any other
            // class gives -1.
            Number valueI = null;
            if (plistObject instanceof com.longevitysoft.android.xml.plist.domain.Integer) {
                valueI = ((com.longevitysoft.android.xml.plist.domain.Integer) plistObject).getValue();
            } else if (plistObject instanceof com.longevitysoft.android.xml.plist.domain.Long) {
                valueI = ((com.longevitysoft.android.xml.plist.domain.Long) plistObject).getValue();
            }
            return (valueI == null) ? -1 : valueI;
        case TRUE:
            Boolean valueB = ((True) plistObject).getValue();
            // A TRUE node whose value is null counts as false.
            return (valueB == null) ? false : valueB;
        case DATE:
            return ((Date) plistObject).getValue();
        // Any type without a case here, arrays included, returns null.
        default:
            return null;
        }
    }

    /**
     * Only INTEGER nodes give a number, widened to Long. Every other type, and a null object, give
     * null.
     */
    public static Long getLong(PListObject plistObject) {
        if (plistObject == null) return null;
        switch (plistObject.getType()) {
            case INTEGER:
                Long valueI = null;
                if (plistObject instanceof com.longevitysoft.android.xml.plist.domain.Integer) {
                    valueI = ((com.longevitysoft.android.xml.plist.domain.Integer) plistObject).getValue().longValue();
                } else if (plistObject instanceof com.longevitysoft.android.xml.plist.domain.Long) {
                    valueI = ((com.longevitysoft.android.xml.plist.domain.Long) plistObject).getValue();
                }
                return (valueI == null) ? -1 : valueI;
        }
        return null;
    }

    /**
     * Reflection looks up the subclass's declared constructor that takes a PListObject. If it is
     * missing or throws, the error message is logged and null is returned.
     */
    public static <T extends BasePList> T getPList(PListObject plistObject, Class<T> clazz) {
        if (plistObject == null) return null;
        T data = null;
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor(PListObject.class);
            data = constructor.newInstance(plistObject);
        } catch (Throwable e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
        return data;
    }

    public static <T extends BasePList> List<T> getPLists(Array array, Class<T> clazz) {
        List<T> list = new ArrayList<>();
        // A null or non-array input gives an empty list, never null.
        if (array == null || array.getType() != PListObjectType.ARRAY)
            return list;

        int size = array.size();
        PListObject plistObject;
        for (int i = 0; i < size; i++) {
            try {
                plistObject = array.get(i);
                // The constructor is looked up again for each element.
                Constructor<T> constructor = clazz.getDeclaredConstructor(PListObject.class);
                list.add(constructor.newInstance(plistObject));
            } catch (Throwable e) {
                Log.e(TAG, String.valueOf(e.getMessage()));
                e.printStackTrace();
                // The first failure stops the loop and keeps what was already built. Five elements
                // with the third one failing give a list of two.
                break;
            }
        }

        return list;
    }

    public static List<Integer> getIntegerList(Array array) {
        List<Integer> list = new ArrayList<>();
        if (array == null || array.getType() != PListObjectType.ARRAY)
            return list;

        int size = array.size();
        PListObject plistObject;
        for (int i = 0; i < size; i++) {
            try {
                plistObject = array.get(i);
                // Non-integer elements are skipped. Long values are narrowed with intValue, so
                // anything outside the int range wraps around.
                if (plistObject.getType() == PListObjectType.INTEGER) {
                    Integer v = (plistObject instanceof com.longevitysoft.android.xml.plist.domain.Integer)
                            ? ((com.longevitysoft.android.xml.plist.domain.Integer) plistObject).getValue()
                            : Integer.valueOf(((com.longevitysoft.android.xml.plist.domain.Long) plistObject).getValue().intValue());
                    list.add(v);
                }
            } catch (Throwable e) {
                Log.e(TAG, String.valueOf(e.getMessage()));
                e.printStackTrace();
                // As in getPLists, an error ends the scan and returns the values read so far.
                break;
            }
        }

        return list;
    }
}

// Stand-in for the unpublished android-plist-parser library: parses a plist with dd-plist
// (com.dd.plist) and hands the handler the same tree built from the library's domain types.
package com.longevitysoft.android.xml.plist;

import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.Real;
import com.longevitysoft.android.xml.plist.domain.True;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class PListXMLParser {
    private PListXMLHandler handler;

    public void setHandler(PListXMLHandler handler) {
        this.handler = handler;
    }

    /**
     * Reads the stream to its end (it is not closed) and gives the handler the parsed plist.
     * A stream that cannot be read or is not a plist leaves the handler's plist null.
     */
    public void parse(InputStream in) {
        if (handler == null) throw new IllegalStateException("No PListXMLHandler set");
        handler.setPlist(null);
        try {
            handler.setPlist(new PList(convert(PropertyListParser.parse(in))));
        } catch (Exception e) {
            Log.w("PListXMLParser", "Not a property list: " + e.getMessage());
        }
    }

    /** Types the app never reads (data, uid, set) give null and are left out of dicts and arrays. */
    private static PListObject convert(NSObject o) {
        if (o instanceof NSDictionary) {
            Dict dict = new Dict();
            for (Map.Entry<String, NSObject> e : ((NSDictionary) o).entrySet()) {
                PListObject value = convert(e.getValue());
                if (value != null) dict.getConfigMap().put(e.getKey(), value);
            }
            return dict;
        }
        if (o instanceof NSArray) {
            Array array = new Array();
            for (NSObject item : ((NSArray) o).getArray()) {
                PListObject value = convert(item);
                if (value != null) array.add(value);
            }
            return array;
        }
        if (o instanceof NSString) {
            com.longevitysoft.android.xml.plist.domain.String s = new com.longevitysoft.android.xml.plist.domain.String();
            s.setValue(((NSString) o).getContent());
            return s;
        }
        if (o instanceof NSNumber) {
            NSNumber n = (NSNumber) o;
            if (n.isBoolean()) {
                True b = new True();
                b.setValue(n.boolValue());
                return b;
            }
            if (n.isReal()) {
                Real r = new Real();
                r.setValue(n.floatValue());
                return r;
            }
            long v = n.longValue();
            if (v != (int) v) { // beyond int: the project's own Long type, which BasePList reads too
                com.longevitysoft.android.xml.plist.domain.Long l = new com.longevitysoft.android.xml.plist.domain.Long();
                l.setValue(v);
                return l;
            }
            com.longevitysoft.android.xml.plist.domain.Integer i = new com.longevitysoft.android.xml.plist.domain.Integer();
            i.setValue((int) v);
            return i;
        }
        if (o instanceof NSDate) {
            // dd-plist reads the trailing Z as UTC; the app reads server dates as local wall-clock
            // time (as ProgressUpdatePList does with its date strings), so re-read the same digits.
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            com.longevitysoft.android.xml.plist.domain.Date d = new com.longevitysoft.android.xml.plist.domain.Date();
            d.setValue(utc.format(((NSDate) o).getDate()));
            return d;
        }
        return null;
    }
}

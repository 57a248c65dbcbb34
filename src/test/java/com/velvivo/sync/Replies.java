/*
 * Builds get_synchronize replies for tests: dict and array assemble dd-plist bodies, entry builds
 * one node of the types tree, and reply wraps a body in the server's status envelope. reply writes
 * that envelope out as an XML property list and reads it back with the app's PListXMLParser, so
 * SynchronizeResponse receives the same parsed shape it gets from the network. The section flags
 * passed along set only the named section to 1 and all others to 0.
 */
package com.velvivo.sync;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.longevitysoft.android.xml.plist.PListXMLHandler;
import com.longevitysoft.android.xml.plist.PListXMLParser;
import com.velvivo.io.model.plist.dictionaries.ModulesActionPList;
import com.velvivo.io.response.synchronize.SynchronizeResponse;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** get_synchronize replies written as the server sends them, read by the app's own parser. */
final class Replies {
    /**
     * The section flag names; reply marks exactly one of these as requested.
     */
    static final String TYPES = "get_synchronize_get_types", AUDITS = "get_synchronize_get_audits",
            DETAILS = "get_synchronize_get_property_details", EVENTS = "get_synchronize_get_events",
            ACTIONS = "get_synchronize_get_actions", FURTHER = "get_synchronize_get_further_details";

    private Replies() {
    }

    /**
     * Keys sit at even positions and each value follows its key; an odd-length argument list
     * throws ArrayIndexOutOfBoundsException.
     */
    static NSDictionary dict(Object... keysAndValues) {
        NSDictionary dict = new NSDictionary();
        for (int i = 0; i < keysAndValues.length; i += 2) dict.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return dict;
    }

    static NSArray array(Object... items) {
        // Sized up front and filled by index, one slot per item.
        NSArray array = new NSArray(items.length);
        for (int i = 0; i < items.length; i++) array.setValue(i, items[i]);
        return array;
    }

    /** A module (level 1), type or category (2) or subtype (3) of the types section, with the fields the server always sends. */
    static NSDictionary entry(int id, int level, String name, Object... children) {
        // Level 3 entries get only these fields and no child list.
        NSDictionary entry = dict("id", id, "level", level, "name", name, "description", "", "applicable_to_units", 0, "audit_id", -1);
        if (level == 1) entry.put("inspection_module_id", 1); // read from action modules
        // Children passed with a level 3 entry are dropped, since no child list is added for that
        // level.
        if (level < 3) entry.put(level == 1 ? "top_level_entries" : "sub_level_entries", array(children));
        return entry;
    }

    /** The reply to the request whose section flag is given, with this body. */
    static SynchronizeResponse reply(String section, NSDictionary body, List<ModulesActionPList> actionModules) {
        // Written to XML and parsed again so the reply goes through the same parser as a server
        // reply.
        String xml = dict("status_code", 200, "status_message", "OK", "body", body).toXMLPropertyList();
        PListXMLParser parser = new PListXMLParser();
        PListXMLHandler handler = new PListXMLHandler();
        parser.setHandler(handler);
        parser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        Map<String, Integer> flags = new HashMap<>();
        // get_accident_form is always 0, as it is not among the constants and never matches a
        // section given here.
        for (String flag : new String[]{TYPES, AUDITS, DETAILS, EVENTS, ACTIONS, FURTHER, "get_accident_form"}) {
            flags.put(flag, flag.equals(section) ? 1 : 0);
        }
        // actionModules may be null; the actions section in ReplyParsingTest passes the types
        // reply's action modules.
        return new SynchronizeResponse(RuntimeEnvironment.getApplication(), handler.getPlist(), flags, actionModules);
    }
}

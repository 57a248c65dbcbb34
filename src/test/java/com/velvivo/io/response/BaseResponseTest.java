/*
 * Feeds LoginResponse one parsed plist reply per status_code and checks which LoginStatus it
 * reports. It also checks that the reply's status_message comes back unchanged. Each reply is
 * built as XML text by reply() and parsed with the longevitysoft PListXMLParser before it is
 * wrapped.
 */
package com.velvivo.io.response;

import com.longevitysoft.android.xml.plist.PListXMLHandler;
import com.longevitysoft.android.xml.plist.PListXMLParser;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.velvivo.io.response.BaseResponse.LoginStatus;
import com.velvivo.io.response.login.LoginResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/** The status_code of a login reply, as BaseResponse maps it; the login error dialog shows the reply's message. */
@RunWith(RobolectricTestRunner.class)
public class BaseResponseTest {

    @Test
    public void loginReplyStatusCodesMapToLoginStatuses() {
        // LinkedHashMap keeps the entries in the order listed, so the codes are checked from 200
        // down to 500 in that order. Codes 1 to 8 each get their own status; 401 and 500 map to
        // the credentials and NONE statuses.
        Map<Integer, LoginStatus> expected = new LinkedHashMap<>();
        expected.put(200, LoginStatus.LOGIN_SUCCESS);
        expected.put(1, LoginStatus.LOGIN_COMPANY_FORBIDDEN);
        expected.put(2, LoginStatus.LOGIN_UNKNOWN_FAILURE);
        expected.put(3, LoginStatus.LOGIN_ACCOUNT_DISABLED);
        expected.put(4, LoginStatus.LOGIN_GATEWAY);
        expected.put(5, LoginStatus.LOGIN_TIMEOUT);
        expected.put(6, LoginStatus.LOGIN_CHANGED_IP);
        expected.put(7, LoginStatus.LOGIN_USER_FORBIDDEN);
        expected.put(8, LoginStatus.LOGIN_USER_LOCKED);
        expected.put(401, LoginStatus.LOGIN_CREDENTIALS_INCORRECT);
        expected.put(500, LoginStatus.LOGIN_NONE);

        for (Map.Entry<Integer, LoginStatus> e : expected.entrySet()) {
            LoginResponse reply = new LoginResponse(reply(e.getKey(), "message " + e.getKey()), false,
                    RuntimeEnvironment.getApplication());
            // The assertion message names the status_code, so a failure shows which entry of the
            // table broke.
            assertEquals("status_code " + e.getKey(), e.getValue(), reply.getStatusCode());
            assertEquals("message " + e.getKey(), reply.getStatusMessage());
        }
    }

    private static PList reply(int statusCode, String message) {
        // The message is spliced in without XML escaping; the "message N" texts used here contain
        // no characters that would need it. Along with the two status keys, the reply carries a
        // body dictionary with eula_accepted set to 1.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
                + "<key>status_code</key><integer>" + statusCode + "</integer>"
                + "<key>status_message</key><string>" + message + "</string>"
                + "<key>body</key><dict><key>eula_accepted</key><integer>1</integer></dict></dict></plist>";
        PListXMLParser parser = new PListXMLParser();
        PListXMLHandler handler = new PListXMLHandler();
        // The handler must be set before parse, since getPlist returns the PList that the handler
        // built while parsing.
        parser.setHandler(handler);
        parser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return handler.getPlist();
    }
}

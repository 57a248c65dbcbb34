package com.velvivo.io.cookies;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * In-memory cookie store shared by every API and image client, so the session cookie the server
 * sets at login is sent with each later request. Nothing is persisted; a new login calls
 * resetCookies first.
 */
public class VelviVoCookieJar implements CookieJar {

    private final List<Cookie> mCookies = new ArrayList<>();

    /**
     * A received cookie replaces a stored one with the same name, domain and path. An already
     * expired cookie (the server deleting it) only removes the stored one.
     */
    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        for (Cookie cookie : cookies) {
            Iterator<Cookie> iterator = mCookies.iterator();
            while (iterator.hasNext()) {
                Cookie stored = iterator.next();
                if (stored.name().equals(cookie.name())
                        && stored.domain().equals(cookie.domain())
                        && stored.path().equals(cookie.path())) {
                    iterator.remove();
                }
            }
            if (cookie.expiresAt() > System.currentTimeMillis()) {
                mCookies.add(cookie);
            }
        }
    }

    /**
     * The stored cookies that match the URL (domain, path, secure); expired ones are dropped.
     */
    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        long now = System.currentTimeMillis();
        Iterator<Cookie> iterator = mCookies.iterator();
        while (iterator.hasNext()) {
            Cookie cookie = iterator.next();
            if (cookie.expiresAt() <= now) {
                iterator.remove();
            } else if (cookie.matches(url)) {
                result.add(cookie);
            }
        }
        return result;
    }

    /**
     * Forgets every cookie, so the next login starts a new session.
     */
    public synchronized void resetCookies() {
        mCookies.clear();
    }
}

/*
 * A JUnit rule around one shared Backend per JVM. start() lazily creates the backend, binds it and
 * publishes its URL, and before() clears the backend's state for each test. post() lets tests and
 * StartApp drive it over real HTTP with form-encoded bodies. Every path to the static field goes
 * through the synchronized start().
 */
package com.evdevel.hifi;

import com.evdevel.hifi.backend.Backend;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The backend stand-in for the app's tests: {@code @Rule public final BackendRule backend = new BackendRule();}
 * resets the stand-in's state before each test. The stand-in starts once per JVM on a free port and
 * names itself in the system property "hifi.url", which Constants.URL reads when Constants is
 * loaded: TestHifiApp starts it first thing, so it runs before any app code. pom.xml keeps this class
 * and the stand-in out of Robolectric's sandboxes (org.robolectric.packagesToNotAcquire), so every
 * sandbox sees the same one.
 */
public class BackendRule extends ExternalResource {

    /**
     * Null until the first start(); after that it is shared by every rule instance, by TestHifiApp
     * and by StartApp.
     */
    private static Backend backend;

    /** Starts the stand-in unless it runs already, and returns it. */
    public static synchronized Backend start() {
        if (backend == null) {
            backend = new Backend();
            try {
                // Port 0 asks the system for a free port; getUrl() afterwards names the port that
                // was bound.
                backend.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // Set only after start returns, so the property carries the chosen port; it must be
            // set before Constants is first loaded, because Constants reads it then.
            System.setProperty("hifi.url", backend.getUrl());
        }
        return backend;
    }

    @Override
    protected void before() {
        start().reset();
    }

    /** The stand-in, to look at what it stored. */
    public Backend backend() {
        return start();
    }

    /** Sends a form POST to the stand-in, e.g. post("create_user/", "digits_id", "d1", "name", "Ann"), and returns the answer. */
    public String post(String path, String... namesAndValues) throws IOException {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            // Arguments are read as name, value pairs, so an odd count makes namesAndValues[i + 1]
            // throw ArrayIndexOutOfBoundsException. Both parts are URL-encoded as ISO-8859-1 to
            // match the bytes written below, and only pairs after the first get a leading '&',
            // e.g. a=1&b=2.
            form.append(i == 0 ? "" : "&").append(URLEncoder.encode(namesAndValues[i], StandardCharsets.ISO_8859_1))
                    .append('=').append(URLEncoder.encode(namesAndValues[i + 1], StandardCharsets.ISO_8859_1));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(start().getUrl() + path).openConnection();
        // setDoOutput makes HttpURLConnection send the request as a POST carrying the written
        // body.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.ISO_8859_1));
        }
        // For status 400 and above getInputStream throws, so the error body is read instead;
        // either way the answer is decoded as UTF-8 and returned rather than thrown.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

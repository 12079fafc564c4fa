/*
 * Fetches resources over HTTP through the libGDX network layer and reports each outcome to a
 * caller-supplied parser callback. loadBinary and post build a request, check the offline
 * preference first, and wrap the request in an HttpFetcher, which sends it at once. HttpFetcher
 * sends a 200 body to parse and a 304 to notModified, follows 302 redirects itself, and reports
 * everything else as failed. loadJson and post turn a JsonParser into a BinaryParser that reads
 * the body as UTF-8 JSON. urlLoaderCount is shared by all requests and is updated from both the
 * app thread and the network callbacks.
 */
package com.zallalia.fastlikeafox.resources;

import android.util.JsonReader;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.net.HttpParametersUtils;
import com.zallalia.fastlikeafox.App;
import com.zallalia.fastlikeafox.Game;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class Loader {
    /**
     * Callbacks for a request whose body is read as JSON: parse gets a reader over the body of a
     * 200 response, notModified answers a 304, and failed answers the other outcomes, including
     * offline mode and exceptions thrown while parsing.
     */
    public static interface JsonParser {
        public void parse(JsonReader json) throws IOException;
        public void notModified();
        public void failed();
    }

    /**
     * Callbacks HttpFetcher calls directly; parse receives the raw body stream, which the fetcher
     * closes after parse returns.
     */
    public static interface BinaryParser {
        public void parse(InputStream in) throws IOException;
        public void notModified();
        public void failed();
    }

    /**
     * Counts requests in flight. It goes up once per send, including each redirect re-send, and
     * down once per response, failure or cancel, from the app thread and the network threads.
     */
    public static final AtomicInteger urlLoaderCount = new AtomicInteger();

    /**
     * Listener that owns one request for its whole life and re-sends that same request object when
     * the server redirects.
     */
    private static class HttpFetcher implements Net.HttpResponseListener {
        private BinaryParser mParser;
        private Net.HttpRequest mRequest;
        /**
         * Redirect budget: it starts at 3 and drops by one on each 302, so at most two redirects
         * are followed and the third reports failed.
         */
        private int mRetries;

        HttpFetcher(BinaryParser parser, Net.HttpRequest request) {
            this.mParser = parser;
            this.mRequest = request;
            this.mRetries = 3;
            // Construction sends the request, so callers only need to create the fetcher.
            Gdx.net.sendHttpRequest (request, this);
        }

        /**
         * Runs once per response, including each response to a redirect re-send; the outer finally
         * lowers urlLoaderCount once per call, even when the parser throws an unchecked exception.
         */
        @Override
        public void handleHttpResponse(Net.HttpResponse httpResponse) {
            try {
                int status = httpResponse.getStatus().getStatusCode();
                if (status == 304) {
                    this.mParser.notModified();
                    return;
                } else if (status == 302) {
                    // A 302 is followed only through its Refresh header; the Location header is
                    // not read, and a missing header or one without "url=" reports failed.
                    String refresh = httpResponse.getHeader("Refresh");
                    if (refresh == null) {
                        this.mParser.failed();
                        return;
                    }

                    int urlPos = refresh.indexOf("url=");
                    if (urlPos == -1) {
                        this.mParser.failed();
                        return;
                    }

                    // Everything after "url=" is taken as a path under Game.BASE_URL; for example,
                    // a Refresh of "0; url=/data/x" makes the next URL Game.BASE_URL + "/data/x".
                    String url = refresh.substring(urlPos + 4);
                    this.mRequest.setUrl(Game.BASE_URL + url);

                    this.mRetries--;
                    if (this.mRetries == 0) {
                        this.mParser.failed();
                    } else {

                        // The re-send is posted to the app thread, and the count is raised there
                        // so the new response's decrement has a matching increment.
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                urlLoaderCount.incrementAndGet();
                                Gdx.net.sendHttpRequest(mRequest, HttpFetcher.this);
                            }
                        });
                    }
                    return;
                } else if (status != 200) {
                    Gdx.app.error("TipTap", "Error " + status + " while retrieving " + this.mRequest.getUrl());
                    this.mParser.failed();
                    return;
                }
                // Only a 200 gets this far; the stream is closed in finally whether or not parse
                // succeeds, and an IOException from reading or closing reports failed.
                InputStream in = null;
                try {
                    in = httpResponse.getResultAsStream();
                    this.mParser.parse(in);
                } catch (IOException e) {
                    e.printStackTrace();
                    this.mParser.failed();
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.mParser.failed();
                    }
                }
            } finally {
                urlLoaderCount.decrementAndGet();
            }
        }

        /**
         * Transport failure: no handleHttpResponse follows, so the count is lowered here and the
         * parser is told failed.
         */
        @Override
        public void failed(Throwable t) {
            urlLoaderCount.decrementAndGet();
            t.printStackTrace();
            this.mParser.failed();
        }

        /**
         * Cancellation is reported to the parser the same way as any other failure.
         */
        @Override
        public void cancelled() {
            urlLoaderCount.decrementAndGet();
            this.mParser.failed();
        }
    }

    /**
     * GETs url and parses the body as JSON. Any exception from building the reader or from the
     * caller's parse, checked or unchecked, is logged and turned into parser.failed(), so it never
     * reaches the network callback.
     */
    public static void loadJson(String url, final JsonParser parser) {
        loadBinary(url, new BinaryParser() {
            @Override
            public void parse(InputStream in) {
                try {
                    JsonReader json = new JsonReader(new InputStreamReader(in, "UTF-8"));
                    parser.parse(json);
                } catch (Exception e) {
                    Gdx.app.error("TipTap", "Error while retrieving JSON from " + url, e);
                    parser.failed();
                }
            }

            @Override
            public void notModified() {
                parser.notModified();
            }

            @Override
            public void failed() {
                parser.failed();
            }
        });
    }

    public static void loadBinary(String url, BinaryParser parser) {
        loadBinary(url, parser, null);
    }

    /**
     * The offline preference defaults to true, so the network is used only once it has been set to
     * false; in offline mode the parser fails at once on the calling thread.
     */
    public static void loadBinary(String url, BinaryParser parser, String hash) {
        if (App.getPreferences().getBoolean("offline", true)) {
            Gdx.app.error("Loader", "Tried to hit the network in offline mode: " + url);
            parser.failed();
            return;
        }

        Net.HttpRequest request = new Net.HttpRequest(Net.HttpMethods.GET);
        request.setUrl(url);
        // A non-null hash goes out as the X-Cache-Hash header; the reply is handled like any
        // other, with 304 going to notModified.
        if (hash != null)
            request.setHeader("X-Cache-Hash", hash);

        new HttpFetcher(parser, request);

        // Counts the first send; each redirect re-send adds its own increment inside HttpFetcher.
        urlLoaderCount.incrementAndGet();
    }

    /**
     * POSTs postBody as form parameters and parses the reply as JSON with the same error handling
     * as loadJson. A 302 re-sends this same POST request, body included, to the redirect URL.
     */
    public static void post(String url, Map<String,String> postBody, final JsonParser parser) {
        if (App.getPreferences().getBoolean("offline", true)) {
            Gdx.app.error("Loader", "Tried to post to the network in offline mode: " + url);
            parser.failed();
            return;
        }

        Net.HttpRequest request = new Net.HttpRequest(Net.HttpMethods.POST);
        request.setUrl(url);
        request.setContent(HttpParametersUtils.convertHttpParameters(postBody));
        BinaryParser binaryParser = new BinaryParser() {
            @Override
            public void parse(InputStream in) {
                try {
                    JsonReader json = new JsonReader(new InputStreamReader(in, "UTF-8"));
                    parser.parse(json);
                } catch (Exception e) {
                    Gdx.app.error("TipTap", "Error while retrieving JSON from " + url, e);
                    parser.failed();
                }
            }

            @Override
            public void notModified() {
                parser.notModified();
            }

            @Override
            public void failed() {
                parser.failed();
            }
        };
        new HttpFetcher(binaryParser, request);

        urlLoaderCount.incrementAndGet();
    }
}

/*
 * Pairs a fetch time with the quote data, turned into UTF-8 text through
 * PriceFeedVerifier.canonicalJsonBytes; the text is built once, so later edits to the JSONObject
 * leave body unchanged.
 */
package app.core;

import java.nio.charset.StandardCharsets;
import java.time.Instant;

import org.json.JSONException;
import org.json.JSONObject;

import price.feed.PriceFeedVerifier;

public final class CachedQuote { public final Instant fetchedAt; public final String body; public CachedQuote(Instant fetchedAt, JSONObject data) throws JSONException { this.fetchedAt = fetchedAt; this.body = new String(PriceFeedVerifier.canonicalJsonBytes(data), StandardCharsets.UTF_8); } }

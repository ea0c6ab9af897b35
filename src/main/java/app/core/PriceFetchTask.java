/*
 * Runnable for price sync work on a PriceSyncManager, chosen by mode. Mode 0 clears the pending
 * sync and starts a new one under the manager's lock. Any other mode runs a sync: on first use it
 * restores revision, etag, snapshot and last-success time from preferences and cache, then syncs
 * and persists the new revision and etag. Whatever the outcome, it then clears the busy flags,
 * saves, notifies and schedules the next run.
 */
package app.core;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.time.Instant;

import javax.net.ssl.SSLException;

import price.feed.PriceFeedVerifier;

/**
 * The stored revision is floored at 649 before loading, and the snapshot falls back to
 * PriceCatalog.loadSnapshot when loadActive returns null. On failure retryAttempts is capped at 5,
 * and since subtraction binds tighter than the shift, the shift amount is attempts minus one: the
 * first failure waits 30 s, the third 120 s, the fifth 480 s cut to 300 s. A message is kept only
 * if it looks like a lowercase code of at most 60 characters; any other text becomes the generic
 * code.
 */
public final class PriceFetchTask implements Runnable { public final PriceSyncManager store; public final int mode; public PriceFetchTask(PriceSyncManager store, int mode) { this.mode = mode; this.store = store; } public void run() { switch(mode){case 0:{PriceSyncManager store = this.store;synchronized(store){store.pendingSync=null;store.startSync();}return;}default:{PriceSyncManager store = this.store;try{Instant now=Instant.now();if(!store.active){store.cacheStore.highestRevision=Math.max(649L,store.prefs.getLong("revision",649L));store.cacheStore.currentEtag=store.prefs.getString("etag",null);MentionMessage persisted=store.cacheStore.loadActive(now);store.snapshot=persisted==null?PriceCatalog.loadSnapshot(store.context):(PriceCatalog)persisted.third;store.lastSuccessMillis=store.prefs.getLong("last_success",0L);store.active=true;store.notifyListeners();}MentionMessage loaded=store.cacheStore.sync(now);store.snapshot=(PriceCatalog)loaded.third;store.lastSuccessMillis=System.currentTimeMillis();store.lastError="";store.retryAttempts=0;PriceFeedVerifier.require("cache_preferences",store.prefs.edit().putLong("revision",((UpdateManifest)loaded.first).revision).putString("etag",((UpdateManifest)loaded.first).etag).putLong("last_success",store.lastSuccessMillis).commit());store.nextDelayMillis=store.defaultDelayMillis;}catch(Exception error){/* exponential backoff: 30 s doubling, capped at 5 min */store.nextDelayMillis=Math.min(300_000L,30_000L<<(store.retryAttempts=Math.min(store.retryAttempts+1,5))-1);String message=error.getMessage();if(error instanceof UnknownHostException) store.lastError="price_dns_failed";else if(error instanceof SSLException) store.lastError="price_tls_failed";else if(error instanceof SocketTimeoutException) store.lastError="price_timeout";else if(error instanceof ConnectException) store.lastError="price_connection_failed";else store.lastError=message!=null&&message.matches("[a-z_0-9]{1,60}")?message:"price_network_or_validation_failed";}finally{synchronized(store){store.syncing=false;store.fetching=false;store.saveState();store.notifyListeners();store.scheduleSync(store.nextDelayMillis);}}}}} }

/*
 * Tracks progress operations per key for one account. pending holds queued operations in insertion
 * order, acknowledged holds the latest server Revision per key, and host, in the account-string
 * constructor, holds the keys currently in flight. Operations that share an operationId form an
 * atomic group that is acknowledged, regrouped or reported as a whole. mergeProgress must run
 * first to set loaded, because migrate throws and completedOperations returns nothing before it.
 * The other constructor wraps a ServiceManager and a ServiceKey so that dispatch and
 * notifyListener can route BindingResult events.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import callbacks.EventSink;
import clients.ServiceClient;
import price.feed.BindingResult;
import services.ClientConnection;
import services.ServiceKey;
import services.ServiceManager;
import tasks.ResultTask;

/**
 * Fields are typed Object because each constructor stores different kinds of values in them; each
 * method casts them to the kinds its constructor stored.
 */
public final class LocalSyncState implements EventSink {
    public final Object host;
    public Object acknowledged;
    public Object pending;
    public boolean loaded;
    public final Object account;
    public Object profileId;

    public LocalSyncState(ServiceManager host, ServiceClient account, ServiceKey profileId) {
        this.host = host;
        this.acknowledged = null;
        this.pending = null;
        this.loaded = false;
        this.account = account;
        this.profileId = profileId;
    }

    /**
     * Rejects a null or empty account with IllegalArgumentException.
     */
    public LocalSyncState(String account) {
        this.acknowledged = new HashMap();
        this.pending = new LinkedHashMap();
        this.host = new HashSet();
        this.profileId = "";
        if (account == null || account.isEmpty()) {
            throw new IllegalArgumentException("missing_account");
        }
        this.account = account;
    }

    /**
     * Does not deliver the event itself; it posts a ResultTask carrying this state and the event
     * to host's handler.
     */
    @Override
    public void dispatch(BindingResult event) {
        ((ServiceManager) this.host).handler.post(new ResultTask(this, event, 1, false));
    }

    public synchronized boolean isAccount(String accountId) {
        return ((String) this.account).equals(accountId);
    }

    /**
     * Applies one server acknowledgement for a whole group, and ignores calls for any other
     * account. Every op is checked before anything changes, so a rejected acknowledgement leaves
     * all state untouched.
     */
    public synchronized void acknowledge(String accountId, ArrayList ops, LinkedHashMap revisions) {
        if (!isAccount(accountId)) {
            return;
        }
        validateAcknowledgement(ops, revisions);
        for (ProgressOperation op : (ArrayList<ProgressOperation>) ops) {
            Revision rev = (Revision)revisions.get(op.key);
            // The server must echo the op's completed flag and advance its revision by exactly
            // one: an op expecting revision 4 needs revision 5.
            if (rev.accepted != op.completed || rev.revision != op.expectedRevision + 1L) {
                throw new IllegalArgumentException("invalid_operation_acknowledgement");
            }
        }
        for (ProgressOperation op : (ArrayList<ProgressOperation>) ops) {
            Revision rev = (Revision)revisions.get(op.key);
            Revision current = (Revision)((HashMap) this.acknowledged).get(op.key);
            // An equal revision overwrites the stored one, but an older one, such as a late reply,
            // never replaces a newer stored value.
            if (current == null || rev.revision >= current.revision) {
                ((HashMap) this.acknowledged).put(op.key, rev);
            }
            ProgressOperation pendingOp = (ProgressOperation)((LinkedHashMap) this.pending).get(op.key);
            // Only the exact op that was acknowledged leaves the queue; if a newer op with another
            // operationId was queued for the same key meanwhile, it stays pending and in flight.
            if (pendingOp == null || !pendingOp.operationId.equals(op.operationId)) continue;
            ((LinkedHashMap) this.pending).remove(op.key);
            ((HashSet) this.host).remove(op.key);
        }
    }

    /**
     * A pending op's completed flag takes precedence over the acknowledged value, so queued local
     * changes show before the server confirms them; a key found in neither map is inactive.
     */
    public synchronized boolean isActive(TaskRef task) {
        String key = task.toKey();
        ProgressOperation op = (ProgressOperation)((LinkedHashMap) this.pending).get(key);
        Revision rev = (Revision)((HashMap) this.acknowledged).get(key);
        return op != null ? op.completed : rev != null && rev.accepted;
    }

    /**
     * Merges server progress key by key and skips any incoming revision lower than the stored one,
     * so local acknowledgements newer than the snapshot survive; it marks the state loaded even
     * when the map is empty.
     */
    public synchronized void mergeProgress(String accountId, LinkedHashMap map) {
        if (!isAccount(accountId)) {
            return;
        }
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            String key = (String) entry.getKey();
            Revision value = (Revision) entry.getValue();
            Revision rev = (Revision)((HashMap) this.acknowledged).get(key);
            if (rev != null && value.revision < rev.revision) continue;
            ((HashMap) this.acknowledged).put(key, value);
        }
        this.loaded = true;
    }

    /**
     * Drops pending ops whose catalogRevision differs from profileId. With rewrite set, each stale
     * key must be in goals and already acknowledged, and this is checked before any removal, so a
     * failure changes nothing. Each stale op is then requeued with its acknowledged revision under
     * a group from MapFunction(7), created once per old operationId so ops that shared a group
     * still share one.
     */
    public synchronized void migrate(boolean rewrite, Set goals) {
        if (!this.loaded) {
            throw new IllegalStateException("progress_not_loaded");
        }
        // Stale ops are copied out first because pending is modified while they are processed.
        ArrayList stale = new ArrayList();
        for (ProgressOperation op : (Collection<ProgressOperation>) ((LinkedHashMap) this.pending).values()) {
            if (((String) this.profileId).equals(op.catalogRevision)) continue;
            stale.add(op);
        }
        if (rewrite) {
            for (ProgressOperation op : (ArrayList<ProgressOperation>) stale) {
                if (goals.contains(op.key) && ((HashMap) this.acknowledged).containsKey(op.key)) continue;
                throw new IllegalStateException("migration_goal_missing");
            }
        }
        HashMap newGroups = new HashMap();
        for (ProgressOperation op : (ArrayList<ProgressOperation>) stale) {
            ((LinkedHashMap) this.pending).remove(op.key);
            ((HashSet) this.host).remove(op.key);
            if (!rewrite) continue;
            String newGroup = (String)newGroups.computeIfAbsent(op.operationId, new MapFunction(7));
            Map pendingMap = (LinkedHashMap) this.pending;
            String key = op.key;
            boolean active = op.completed;
            long revision = ((Revision)((HashMap) this.acknowledged).get(key)).revision;
            String profile = (String)this.profileId;
            pendingMap.put(key, new ProgressOperation(revision, newGroup, key, profile, active));
        }
    }

    /**
     * Acts only when the task's key is both pending and in flight, and then takes every pending op
     * of that group so the group stays atomic. Without rewrite the whole group is dropped; with
     * rewrite, each op is requeued under one fresh random group id, using revision 0 for a key
     * that was never acknowledged.
     */
    public synchronized void regroup(TaskRef task, boolean rewrite) {
        Revision rev;
        ProgressOperation op = (ProgressOperation)((LinkedHashMap) this.pending).get(task.toKey());
        if (op == null || !((HashSet) this.host).contains(task.toKey())) {
            return;
        }
        ArrayList list = new ArrayList();
        for (ProgressOperation other : (Collection<ProgressOperation>) ((LinkedHashMap) this.pending).values()) {
            if (!other.operationId.equals(op.operationId)) continue;
            list.add(other);
        }
        String newGroup = UUID.randomUUID().toString();
        for (ProgressOperation other : (ArrayList<ProgressOperation>) list) {
            ((LinkedHashMap) this.pending).remove(other.key);
            ((HashSet) this.host).remove(other.key);
            rev = (Revision)((HashMap) this.acknowledged).get(other.key);
            if (!rewrite) continue;
            Map pendingMap = (LinkedHashMap) this.pending;
            String key = other.key;
            boolean active = other.completed;
            long revision = rev == null ? 0L : rev.revision;
            String profile = (String)this.profileId;
            pendingMap.put(key, new ProgressOperation(revision, newGroup, key, profile, active));
        }
    }

    /**
     * Returns the ops of each group in which every key is acknowledged and no longer in flight, in
     * the order the groups were first queued; a group with even one unacknowledged key contributes
     * nothing.
     */
    public synchronized List completedOperations() {
        if (!this.loaded) {
            return Collections.emptyList();
        }
        LinkedHashMap groups = new LinkedHashMap();
        for (ProgressOperation op : (Collection<ProgressOperation>) ((LinkedHashMap) this.pending).values()) {
            ((List) groups.computeIfAbsent(op.operationId, new MapFunction(6))).add(op);
        }
        ArrayList result = new ArrayList();
        for (List group : (Collection<List>) groups.values()) {
            boolean complete = true;
            for (ProgressOperation op : (List<ProgressOperation>) group) {
                if (((HashMap) this.acknowledged).containsKey(op.key) && !((HashSet) this.host).contains(op.key)) continue;
                complete = false;
            }
            if (!complete) continue;
            result.addAll(group);
        }
        return result;
    }

    // 4: in flight, 3: pending, 2: acknowledged, 1: unknown
    public int statusOf(TaskRef task) {
        // The checks run in priority order, so a key that is both in flight and pending reports 4;
        // acknowledged keys count only once loaded is set, and every other key falls through to 1
        // after the lock is released.
        LocalSyncState localSyncState = this;
        synchronized (localSyncState) {
            int n;
            String key = task.toKey();
            if (((HashSet) this.host).contains(key)) {
                n = 4;
                return n;
            }
            if (((LinkedHashMap) this.pending).containsKey(key)) {
                n = 3;
                return n;
            }
            if (this.loaded && ((HashMap) this.acknowledged).containsKey(key)) {
                n = 2;
                return n;
            }
        }
        return 1;
    }

    /**
     * Enforces all-or-nothing acknowledgement: the ops must be non-empty, share the first op's
     * operationId and have distinct keys, every pending op of that group must be included, and
     * revisions must have exactly the same keys, which is why acknowledge never finds a null
     * Revision.
     */
    public void validateAcknowledgement(ArrayList ops, LinkedHashMap revisions) {
        if (ops.isEmpty()) {
            throw new IllegalArgumentException("empty_acknowledgement");
        }
        String group = ((ProgressOperation) ops.get(0)).operationId;
        HashSet ids = new HashSet();
        for (ProgressOperation op : (ArrayList<ProgressOperation>) ops) {
            if (group.equals(op.operationId) && ids.add(op.key)) continue;
            throw new IllegalArgumentException("mixed_operation");
        }
        for (ProgressOperation operation : (Collection<ProgressOperation>) ((LinkedHashMap) this.pending).values()) {
            if (!group.equals(operation.operationId) || ids.contains(operation.key)) continue;
            throw new IllegalArgumentException("partial_atomic_acknowledgement");
        }
        if (!ids.equals(revisions.keySet())) {
            throw new IllegalArgumentException("incomplete_acknowledgement");
        }
    }

    /**
     * Looks up the connection registered for profileId on host and passes the event to it; if no
     * connection is registered, the event is dropped.
     */
    public void notifyListener(BindingResult event) {
        ClientConnection listener = ((ServiceManager) this.host).connections.get((ServiceKey)this.profileId);
        if (listener != null) {
            listener.onBindingResult(event);
        }
    }
}

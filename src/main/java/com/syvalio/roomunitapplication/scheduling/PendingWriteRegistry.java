/*
 * Groups pending set-temperature requests by remote device UUID. The outer map is concurrent,
 * while each per-device set is a plain HashSet handed out by get.
 */
package com.syvalio.roomunitapplication.scheduling;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class PendingWriteRegistry {

  private Map<UUID, Set<PendingSetTemperature>> pendingByRemote = new ConcurrentHashMap<>();

  public Set get(UUID remoteUuid) {
    // Returns the live set, or null if nothing was ever added for that device; callers iterate
    // over it and remove from it directly.
    Set<PendingSetTemperature> res = pendingByRemote.get(remoteUuid);
    return res;
  }

  public void add(PendingSetTemperature pending) {
    Set<PendingSetTemperature> pendingSet = pendingByRemote.get(pending.getRemoteUuid());
    if (pendingSet == null) {
      pendingSet = new HashSet<>();
      pendingByRemote.put(pending.getRemoteUuid(), pendingSet);
    }
    // Removing first swaps out an equal entry, so a repeated request starts over with fresh state
    // instead of keeping the old object.
    pendingSet.remove(pending);
    pendingSet.add(pending);
  }

}

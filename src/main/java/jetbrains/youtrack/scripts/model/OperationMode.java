/*
 * Stores an access control domain per thread. Callers should remove it when work ends so a reused
 * thread does not keep a stale domain.
 */
package jetbrains.youtrack.scripts.model;

import jetbrains.charisma.customfields.accessControl.AccessControlDomain;

public class OperationMode {
  private ThreadLocal<AccessControlDomain> acd = new ThreadLocal<AccessControlDomain>();

  public AccessControlDomain getCurrentControlDomain() {
    return acd.get();
  }

  public void setCurrentControlDomain(AccessControlDomain acd) {
    this.acd.set(acd);
  }

  public void removeCurrentControlDomain() {
    acd.remove();
  }
}

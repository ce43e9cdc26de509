/*
 * Stand-in for the platform: the current request's user and org, from the data file's context.
 */
package kd.bos.context;

import kd.bos.host.Store;

public class RequestContext {
    private final long userId;
    private final long orgId;

    private RequestContext(long userId, long orgId) {
        this.userId = userId;
        this.orgId = orgId;
    }

    public static RequestContext get() {
        Store s = Store.current();
        return new RequestContext(s.contextLong("userId", 0L), s.contextLong("orgId", 0L));
    }

    public long getCurrUserId() {
        return userId;
    }

    public long getOrgId() {
        return orgId;
    }
}

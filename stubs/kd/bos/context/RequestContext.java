/*
 * Stand-in for the platform's request context: who is working and in which organisation. The
 * platform fills it at login; here setOrgId does that, and one context serves the whole program.
 */
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private volatile long orgId;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getOrgId() {
        return orgId;
    }

    /** Sets the current organisation, as the platform does at login. */
    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}

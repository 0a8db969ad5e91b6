/*
 * Stand-in for the platform's request context: the organisation and client address of the one
 * working user. The platform fills it at login; here the setters do that, and one context serves
 * the whole program.
 */
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private volatile long orgId;
    private volatile String loginIP;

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

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }
}

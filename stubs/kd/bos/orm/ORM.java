/*
 * Stand-in for the platform's ORM entry point: hands out new record ids that never repeat within
 * the running program.
 */
package kd.bos.orm;

import java.util.concurrent.atomic.AtomicLong;

public class ORM {

    private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis() * 1000L);
    private static final ORM INSTANCE = new ORM();

    public static ORM create() {
        return INSTANCE;
    }

    public long genLongId(Object entityType) {
        return NEXT_ID.incrementAndGet();
    }
}

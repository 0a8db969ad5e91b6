/*
 * Stand-in for the HR platform's cross-application service call: invokes the service method
 * registered under cloud, application, service and method names. The message template service of
 * soebs is registered from the start and reads soebs_msgtemplate records from the in-memory store.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import kd.bos.orm.query.QFilter;

public class HRMServiceHelper {

    private static final Map<String, Function<Object[], Object>> SERVICES = new ConcurrentHashMap<>();

    static {
        register("sihc", "soebs", "IEvalMsgTempService", "getMsgTemps",
            args -> new HRBaseServiceHelper("soebs_msgtemplate").loadDynamicObjectArray(new QFilter[] {(QFilter) args[0]}));
    }

    private HRMServiceHelper() {
    }

    public static void register(String cloudId, String appId, String serviceName, String methodName, Function<Object[], Object> method) {
        SERVICES.put(key(cloudId, appId, serviceName, methodName), method);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        Function<Object[], Object> method = SERVICES.get(key(cloudId, appId, serviceName, methodName));
        if (method == null) {
            throw new IllegalStateException("no service " + key(cloudId, appId, serviceName, methodName));
        }
        return method.apply(args);
    }

    private static String key(String cloudId, String appId, String serviceName, String methodName) {
        return cloudId + "/" + appId + "/" + serviceName + "." + methodName;
    }
}

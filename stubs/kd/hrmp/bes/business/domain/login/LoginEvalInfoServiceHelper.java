/*
 * Working replacement of the sibling evaluation module's login helper for online evaluation:
 * whether an evaluation link serves many persons, and whether the form's task is open for
 * evaluation. Record layout: see EvalViewDomainServiceImpl.
 */
package kd.hrmp.bes.business.domain.login;

import java.util.Date;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;

public class LoginEvalInfoServiceHelper {

    /** Whether the link's task (custom parameter "taskId") is one whose single URL serves many persons (urlmode "2"). */
    public static boolean isOneUrlManyPersonMode(FormShowParameter formShowParameter) {
        Object taskId = formShowParameter.getCustomParam("taskId");
        if (taskId == null) {
            return false;
        }
        DynamicObject evalTask = EvalViewDomainServiceImpl.TASK_HELPER.loadSingle(Long.parseLong(taskId.toString()));
        return evalTask != null && "2".equals(evalTask.getString("urlmode"));
    }

    /**
     * Checks the stored state of the task whose id the form's "evaltask" header field holds and
     * hands the handler the form and the reason the task can't be evaluated now, or "" when it
     * can: open ("E") and not past its planned end.
     */
    public static void handleTaskStatusValidate(IFormView view, BiConsumer<IFormView, String> handler) {
        DynamicObject evalTask = EvalViewDomainServiceImpl.TASK_HELPER.loadSingle(view.getModel().getDataEntity().getLong("evaltask.id"));
        String errorMsg = "";
        if (evalTask == null) {
            errorMsg = ResManager.loadKDString("抱歉，没有找到您的评价任务。", "LoginEvalInfoServiceHelper_0", "hrmp-bes-business");
        } else if ("F".equals(evalTask.getString("evaltaskstatus"))
            || evalTask.getDate("planenddate") != null && evalTask.getDate("planenddate").before(new Date())) {
            errorMsg = ResManager.loadKDString("评价任务已结束。", "LoginEvalInfoServiceHelper_1", "hrmp-bes-business");
        } else if (!"E".equals(evalTask.getString("evaltaskstatus"))) {
            errorMsg = ResManager.loadKDString("评价任务未开始。", "LoginEvalInfoServiceHelper_3", "hrmp-bes-business");
        }
        handler.accept(view, errorMsg);
    }
}

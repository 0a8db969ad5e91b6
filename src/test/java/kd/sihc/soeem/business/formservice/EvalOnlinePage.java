package kd.sihc.soeem.business.formservice;

import static kd.sihc.soeem.business.formservice.EvalFixture.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.sihc.soeem.business.formservice.evalonline.PaperPageHelper;

/** The evaluator's side of the evaluation forms for the online evaluation tests. */
final class EvalOnlinePage {

    static final EvalOnlineMobFormService MOB = new EvalOnlineMobFormService();
    static final EvalOnlineButtonFormService BUTTONS = new EvalOnlineButtonFormService();

    private EvalOnlinePage() {
    }

    /** Seeds the task, opens the PC form and lays out its left list, as the plug-in does on load. */
    static FormView pc(String responseMode) {
        seed(responseMode);
        FormView view = openPc();
        new EvalViewFormService().generateLeftFlex(view);
        return view;
    }

    /** The form's own row of the content. */
    static DynamicObject row(IFormView view, long contentId) {
        return view.getModel().getEntryEntity("contententryentity").stream()
            .filter(row -> row.getLong("contentid") == contentId).findFirst().get();
    }

    /** The stored answer row of the indicator in the sub-task. */
    static DynamicObject entry(DynamicObject subTask, long indicatorId) {
        return subTask.getDynamicObjectCollection("entryentity").stream()
            .filter(row -> row.getLong("evalindicatorentryid") == indicatorId).findFirst().orElse(null);
    }

    /** A child answer page of the form, a row per (object, indicator, type, classify[, answer field, value]). */
    static FormView childPage(FormView view, String formId, Object[]... rows) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        view.showForm(p);
        FormView page = (FormView) view.getView(p.getPageId());
        String[] keys = {"evnlonobjid", "indicatorid", "indicatortype", "indicatorclassify", "evalindicatorentryid"};
        for (Object[] r : rows) {
            int i = page.getModel().createNewEntryRow("entryentity");
            for (int k = 0; k < keys.length; k++) {
                page.getModel().setValue(keys[k], r[k == 4 ? 1 : k], i);
            }
            if (r.length > 4) {
                page.getModel().setValue((String) r[4], r[5], i);
            }
        }
        return page;
    }

    static List<String> callBacks(FormView view) {
        return view.getConfirmCallBacks().stream().map(ConfirmCallBackListener::getCallBackId).collect(Collectors.toList());
    }

    /**
     * Answers on the form's paper page and records the answers as the plug-in does: for an evaluated
     * object (response mode "1", keys are indicator ids) or for an indicator (keys are object
     * ids). Values are texts: an option number ("3|reason" adds a reason), options "1,3", a score
     * or a comment, by the indicator's type.
     */
    static void answer(FormView view, long contentId, long id, Object... keyValues) {
        boolean byObject = "1".equals(task().getString("responsemode"));
        String terminal = MOBILE_FORM.equals(view.getFormShowParameter().getFormId()) ? "1" : "2";
        DynamicObject row = row(view, contentId);
        if (byObject) {
            view.getPageCache().put("cache_evalobjid", String.valueOf(id));
            PaperPageHelper.showPaperPage(view, String.valueOf(contentId), terminal, "B");
        } else {
            PaperPageHelper.showPaperPageForOneMany(view, String.valueOf(contentId), terminal, String.valueOf(id), "B");
        }
        IFormView paper = PaperPageHelper.getPaperView(view);
        DynamicObjectCollection rows = paper.getModel().getEntryEntity("entryentity");
        for (int k = 0; k < keyValues.length; k += 2) {
            long key = ((Number) keyValues[k]).longValue();
            int r = 0;
            while (rows.get(r).getLong(byObject ? "indicatorid" : "evnlonobjid") != key) {
                r++;
            }
            String[] value = keyValues[k + 1].toString().split("\\|");
            switch (rows.get(r).getString("indicatortype")) {
                case "A":
                    paper.getModel().setValue("sin_selectbox", value[0], r);
                    break;
                case "B":
                    for (String option : value[0].split(",")) {
                        String icon = "1".equals(terminal) ? "mul_selecticon_dire" : "mul_selecticon";
                        paper.getModel().setValue(icon + (Integer.parseInt(option) - 1), Boolean.TRUE, r);
                    }
                    break;
                case "C":
                    paper.getModel().setValue("score", new BigDecimal(value[0]), r);
                    break;
                default:
                    paper.getModel().setValue("evaluate", value[0], r);
            }
            paper.getModel().setValue("reason", value.length > 1 ? value[1] : null, r);
        }
        if (byObject) {
            PaperPageHelper.recordResultByEvalObjForButton(id, row, view);
        } else {
            PaperPageHelper.recordResultByIndicatorForButton(id, row, view);
        }
    }
}

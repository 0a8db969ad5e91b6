package kd.sihc.soeem.business.formservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.cardentry.CardEntry;

/** Helpers of the online evaluation tests. */
final class OnlineEvalViews {

    /** The PC form opened with custom parameters (key, value, ...), the stored task in its header. */
    static FormView form(Object... params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(EvalFixture.PC_FORM);
        p.setStatus(OperationStatus.EDIT);
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        FormView view = FormView.open(p);
        view.getModel().setValue("evaltask", EvalFixture.task());
        return view;
    }

    static void editContents(Consumer<DynamicObject> edit) {
        EvalFixture.editTask(t -> t.getDynamicObjectCollection("contententryentity").forEach(edit));
    }

    /** Sets fields (key, value, ...) on the evaluator's sub-task of the object. */
    static void editSub(long contentId, long objId, Object... fields) {
        DynamicObject sub = EvalFixture.subTask(contentId, objId);
        set(sub, fields);
        EvalFixture.SUB_TASKS.saveOne(sub);
    }

    /** Adds the evaluator's answer (key, value, ...) to the indicator for the object. */
    static void answer(long contentId, long objId, long indicatorId, Object... fields) {
        DynamicObject sub = EvalFixture.subTask(contentId, objId);
        DynamicObject row = sub.getDynamicObjectCollection("entryentity").addNew();
        row.set("evalindicatorentryid", indicatorId);
        set(row, fields);
        EvalFixture.SUB_TASKS.saveOne(sub);
    }

    private static void set(DynamicObject record, Object... fields) {
        for (int i = 0; i < fields.length; i += 2) {
            record.set((String) fields[i], fields[i + 1]);
        }
    }

    static FormView shown(FormView view, int index) {
        return (FormView) view.getView(view.getShownForms().get(index).getPageId());
    }

    static List<Object> col(FormView view, String grid, String field) {
        return view.getModel().getEntryEntity(grid).stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    /** The fields' values in the row of their grid, or in the header for row -1. */
    static List<Object> vals(FormView view, int row, String... fields) {
        return Arrays.stream(fields).map(f -> row < 0 ? view.getModel().getValue(f) : view.getModel().getValue(f, row))
            .collect(Collectors.toList());
    }

    static List<Boolean> cardVis(CardEntry cards, int row, String... keys) {
        return Arrays.stream(keys).map(k -> cards.getChildVisible(row, k)).collect(Collectors.toList());
    }

    /** Asserts the visibility last set on keys: key, state, key, state, ... */
    static void assertVisible(FormView view, Object... keyStates) {
        List<Object> actual = new ArrayList<>();
        for (int i = 0; i < keyStates.length; i += 2) {
            actual.add(keyStates[i]);
            actual.add(view.getVisible((String) keyStates[i]));
        }
        assertEquals(Arrays.asList(keyStates), actual);
    }
}

/*
 * Drives SetAnonEvaluatorHelper through a task form and the anonymous evaluator settings form it
 * opens for chosen content rows. The helper generates accounts and passwords under prefix, digit
 * and size rules, fills the settings grid from evaluation bodies, and loads a content row's saved
 * settings into the form. It copies header fields, evaluator rows and outside evaluators back to
 * only the content rows named in the form's parameter. It also copies one content row's settings
 * to another, checks prefixes and symbols, and totals the task's evaluator count.
 */
package kd.sihc.soeem.business.domain.setanonevaluator;

import static kd.sihc.soeem.business.domain.setanonevaluator.SetAnonEvaluatorHelper.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;

class SetAnonEvaluatorHelperTest {

    /**
     * Content rows are created in id order, so row index i holds rowIds[i].
     */
    private static FormView task(String realOrCryptonym, long... rowIds) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("soeem_evaltask");
        FormView task = FormView.open(param);
        task.getModel().setValue("realorcryptonym", realOrCryptonym);
        for (long id : rowIds) {
            int row = task.getModel().createNewEntryRow("contententryentity");
            task.getModel().getEntryEntity("contententryentity").get(row).set("id", id);
        }
        return task;
    }

    /** The settings form as the task form opens it for the given content rows. */
    private static FormView settings(FormView task, Long... rowIds) {
        // The named content row ids travel in the "contententryentityids" parameter; the sync
        // tests show only those task rows receiving changes.
        FormShowParameter param = new FormShowParameter();
        param.setFormId("soeem_setanonevaluator");
        param.setCustomParam("contententryentityids", new ArrayList<>(List.of(rowIds)));
        task.showForm(param);
        // The settings form is opened by the task form and looked up through it by page id, so the
        // sync calls find the task as their target.
        return (FormView) task.getView(param.getPageId());
    }

    /**
     * A task with realorcryptonym "2" and no content rows; the account prefix "EV", password
     * prefix "AB", symbol "#" and word length 6 are fixed, while version, row count and both digit
     * counts vary.
     */
    private static FormView settings(String version, int max, int accountDigits, int pwdDigits) {
        FormView view = settings(task("2"));
        IDataModel model = view.getModel();
        model.setValue("displayversion", version);
        model.setValue("evaluatornummax", max);
        model.setValue("accountletter", "EV");
        model.setValue("accountnumdigit", accountDigits);
        model.setValue("pwdletter", "AB");
        model.setValue("pwdspecialsymbol", "#");
        model.setValue("pwdnumdigit", pwdDigits);
        model.setValue("wordlength", 6);
        return view;
    }

    /** Adds a row to a sub-grid of the task form's content row. */
    private static void subRow(FormView task, int contentRow, String grid, Object... keyValues) {
        // The content row must be current first, because the new sub-grid row is created under
        // whichever content row is current.
        task.getModel().setEntryCurrentRowIndex("contententryentity", contentRow);
        int row = task.getModel().createNewEntryRow(grid);
        // keyValues alternates field key and value, so it needs an even length; an odd one fails
        // on the missing last value.
        for (int i = 0; i < keyValues.length; i += 2) {
            task.getModel().setValue((String) keyValues[i], keyValues[i + 1], row);
        }
    }

    private static List<Object> col(DynamicObjectCollection rows, String key) {
        // Collectors.toList keeps nulls and row order, so empty fields show up as null entries.
        return rows.stream().map(row -> row.get(key)).collect(Collectors.toList());
    }

    private static DynamicObjectCollection grid(FormView view, String key) {
        return view.getModel().getEntryEntity(key);
    }

    private static DynamicObject content(FormView task, int row) {
        return grid(task, "contententryentity").get(row);
    }

    /**
     * One body per participant count, named body0, body1 and so on, each weighted 50.
     */
    private static DynamicObjectCollection bodies(int... participants) {
        DynamicObjectCollection bodies = new DynamicObjectCollection();
        for (int i = 0; i < participants.length; i++) {
            DynamicObject body = bodies.addNew();
            body.set("evalbodynameanon", "body" + i);
            body.set("evalbodyweightanon", new BigDecimal("50"));
            body.set("participantnumber", participants[i]);
        }
        return bodies;
    }

    @Test
    void generateAccountForVersionOneTakesPasswordsOfWordLength() {
        // Version "1", three rows, four account digits and no password digits: password length
        // comes from the word length of 6, not the digit count.
        FormView view = settings("1", 3, 4, 0);
        generateAccount(view);
        DynamicObjectCollection rows = grid(view, "entryentity");
        assertEquals(3, rows.size());
        assertTrue(col(rows, "accountanon").stream().allMatch(a -> a.toString().matches("EV\\d{4}")));
        assertTrue(col(rows, "passwordanon").stream().allMatch(p -> p.toString().length() == 6));
        assertTrue(col(rows, "generatetime").stream().allMatch(Objects::nonNull));
    }

    @Test
    void generateAccountForOtherVersionsBuildsPasswordsFromPrefixSymbolAndDigits() {
        FormView view = settings("2", 4, 3, 5);
        generateAccount(view);
        DynamicObjectCollection rows = grid(view, "entryentity");
        // Counting the distinct accounts checks that the four generated accounts never repeat.
        assertEquals(4, new HashSet<>(col(rows, "accountanon")).size());
        assertTrue(col(rows, "accountanon").stream().allMatch(a -> a.toString().matches("EV\\d{3}")));
        assertTrue(col(rows, "passwordanon").stream().allMatch(p -> p.toString().matches("AB#\\d{5}")));
    }

    @Test
    void generateAccountOutOfRangeLeavesTheGridAsItWas() {
        FormView view = settings("2", 2, 3, 3);
        // A first valid run fills two rows; those row objects and accounts are kept to show that
        // the later calls change nothing.
        generateAccount(view);
        List<DynamicObject> before = new ArrayList<>(grid(view, "entryentity"));
        List<Object> accounts = col(grid(view, "entryentity"), "accountanon");
        // Nine password digits is out of range, so this call must keep the same rows and accounts.
        view.getModel().setValue("pwdnumdigit", 9);
        generateAccount(view);
        assertEquals(before, grid(view, "entryentity"));
        assertEquals(accounts, col(grid(view, "entryentity"), "accountanon"));

        // version "1" too: one digit gives ten accounts, fewer than the rows asked for
        view.getModel().setValue("displayversion", "1");
        view.getModel().setValue("accountnumdigit", 1);
        view.getModel().setValue("evaluatornummax", 20);
        // With one account digit only ten accounts exist, fewer than the 20 rows asked for. Eleven
        // participants in one body likewise exceed ten, so both calls leave the grid as it was.
        generateAccount(view);
        setEvaluatorBodyWithAccount(view, bodies(11));
        assertEquals(accounts, col(grid(view, "entryentity"), "accountanon"));
    }

    @Test
    void accountsAndPasswordsAvoidTheExistingSet() {
        // With 998 accounts taken, only A998 and A999 of the thousand three-digit codes are free,
        // so asking for two must return exactly those.
        Set<String> accounts = IntStream.range(0, 998).mapToObj(i -> String.format("A%03d", i)).collect(Collectors.toSet());
        assertEquals(Set.of("A998", "A999"), new HashSet<>(getAccountList("A", 3, 2, accounts)));
        // The set grows to 1000, so the method adds what it returns to the set passed in.
        assertEquals(1000, accounts.size());
        // Passwords P!001 to P!999 are taken, which leaves P!000 as the only new code; it is also
        // added to the set.
        Set<String> pwds = IntStream.range(1, 1000).mapToObj(i -> String.format("P!%03d", i)).collect(Collectors.toSet());
        assertEquals(List.of("P!000"), getPeerCodeList("P", "!", 3, 1, pwds));
        assertTrue(pwds.contains("P!000"));
    }

    @Test
    void evaluationBodiesFillTheGridWithAndWithoutAccounts() {
        // A maximum of 0 does not limit this path: rows come from the participant counts, 2 + 3 =
        // 5.
        FormView view = settings("2", 0, 4, 4);
        setEvaluatorBodyWithAccount(view, bodies(2, 3));
        DynamicObjectCollection rows = grid(view, "entryentity");
        // evalmainbodyseq is the 1-based index of the body each row was made for.
        assertEquals(List.of(1, 1, 2, 2, 2), col(rows, "evalmainbodyseq"));
        assertEquals(List.of("body0", "body0", "body1", "body1", "body1"), col(rows, "evalbodynameanon"));
        assertEquals(5, new HashSet<>(col(rows, "accountanon")).size());
        assertTrue(col(rows, "passwordanon").stream().allMatch(p -> p.toString().matches("AB#\\d{4}")));

        // Without accounts the grid is rebuilt with one row per body instead of one per
        // participant, so the five earlier rows become three.
        setEvaluatorBodyWithoutAccount(view, bodies(2, 3, 1));
        rows = grid(view, "entryentity");
        assertEquals(List.of(1, 2, 3), col(rows, "evalmainbodyseq"));
        assertEquals(List.of(2, 3, 1), col(rows, "participantnumber"));
        assertTrue(col(rows, "accountanon").stream().allMatch(Objects::isNull));
    }

    @Test
    void initializeDataOpensTheSettingsOnTheSavedContentRow() {
        FormView task = task("2", 7L);
        // The saved settings are mode "20", maximum 5, two account rows and one outsider, all of
        // which initializeData must carry into the settings form.
        task.getModel().setValue("anonmode", "20", 0);
        task.getModel().setValue("evaluatornummax", 5, 0);
        subRow(task, 0, "evaluatoranonsubentry", "evalbodynameanon", "peers", "participantnumber", 2, "accountanon", "EV1", "passwordanon", "pw1", "evalmainbodyseq", 1);
        subRow(task, 0, "evaluatoranonsubentry", "evalbodynameanon", "peers", "participantnumber", 2, "accountanon", "EV2", "passwordanon", "pw2", "evalmainbodyseq", 1);
        subRow(task, 0, "anonoutsidersubentry", "evaloroutnameanon", "Ann", "evaloroutcompanyanon", "Acme");
        FormView view = settings(task, 7L);
        initializeData(content(task, 0), view);
        assertEquals("20", view.getModel().getValue("anonmode"));
        assertEquals(5, view.getModel().getValue("evaluatornummax"));
        assertEquals(List.of("EV1", "EV2"), col(grid(view, "entryentity"), "accountanon"));
        assertEquals(List.of("pw1", "pw2"), col(grid(view, "entryentity"), "passwordanon"));
        assertEquals(List.of("Acme"), col(grid(view, "outerentryentity"), "evaloroutcompanyanon"));
    }

    @Test
    void headerSettingsReachOnlyTheNamedContentRows() {
        FormView task = task("2", 1L, 2L, 3L);
        // Only content rows 1 and 2 get a scope row; row 3 has none.
        subRow(task, 0, "evaluatorscope", "pkid", 10L, "fbasedataid", 100L);
        subRow(task, 1, "evaluatorscope", "pkid", 20L, "fbasedataid", 200L);
        // The form names rows 1 and 3, so row 2 must stay untouched by both syncs.
        FormView view = settings(task, 1L, 3L);
        view.getModel().setValue("accountletter", "QA");
        syncAnonEvaluatorToContentEntity(view, "accountletter");
        // Nothing is put in the settings form's own scope grid, and this sync clears row 1's
        // scope.
        syncDeleteSubEntryToParent(view, "evaluatorscope");
        assertEquals(Arrays.asList("QA", null, "QA"), col(grid(task, "contententryentity"), "accountletter"));
        assertTrue(content(task, 0).getDynamicObjectCollection("evaluatorscope").isEmpty());
        assertEquals(1, content(task, 1).getDynamicObjectCollection("evaluatorscope").size());
        assertTrue(task.getUpdatedKeys().containsAll(List.of("contententryentity", "evaluatorscope")));
        // Each sync call sends one action to the task form, so two calls leave two targets.
        assertEquals(List.of(task, task), view.getFormActionTargets());
    }

    @Test
    void generatedAccountsReplaceTheContentRowsBodies() {
        FormView task = task("2", 1L, 2L);
        // The old body on content row 1 must be gone once the generated accounts are synced.
        subRow(task, 0, "evaluatoranonsubentry", "accountanon", "OLD");
        FormView view = settings(task, 1L);
        view.getModel().setValue("displayversion", "1");
        view.getModel().setValue("evaluatornummax", 2);
        view.getModel().setValue("accountnumdigit", 3);
        view.getModel().setValue("wordlength", 8);
        generateAccount(view);
        // Only the named row 1 receives the two generated accounts and passwords; row 2 stays
        // empty.
        syncEvaluatorSubEntryToParent(view);
        DynamicObjectCollection copied = content(task, 0).getDynamicObjectCollection("evaluatoranonsubentry");
        assertEquals(col(grid(view, "entryentity"), "accountanon"), col(copied, "accountanon"));
        assertEquals(col(grid(view, "entryentity"), "passwordanon"), col(copied, "passwordanon"));
        assertTrue(content(task, 1).getDynamicObjectCollection("evaluatoranonsubentry").isEmpty());
        assertTrue(task.getUpdatedKeys().contains("evaluatoranonsubentry"));
    }

    @Test
    void outsidersAddedEditedAndDeletedFollowToTheContentRow() {
        FormView task = task("2", 1L);
        FormView view = settings(task, 1L);
        IDataModel model = view.getModel();
        model.batchCreateNewEntryRow("outerentryentity", 2);
        model.setValue("evaloroutnameanon", "Ann", 0);
        model.setValue("evaloroutnameanon", "Bob", 1);
        synAddOuterEvaluatorEntryToParent(view);
        Function<String, List<Object>> parent = key -> col(content(task, 0).getDynamicObjectCollection("anonoutsidersubentry"), key);
        assertEquals(List.of("Ann", "Bob"), parent.apply("evaloroutnameanon"));

        model.setValue("evalorouttelanon", "555", 1);
        // The change data carries the edited row and its index 1, so the phone number lands on the
        // parent's second outsider only.
        syncOuterEvaluatorInfoToParent(view, "evalorouttelanon", new ChangeData(grid(view, "outerentryentity").get(1), 1, "555"));
        assertEquals(Arrays.asList(null, "555"), parent.apply("evalorouttelanon"));

        // Ann is removed straight from the collection, not through the model, and the sync still
        // drops her from the parent.
        grid(view, "outerentryentity").remove(0);
        syncDeleteEvaluatorEntryToParent(view);
        assertEquals(List.of("Bob"), parent.apply("evaloroutnameanon"));
        // Clearing the whole grid empties the parent's outsiders too.
        model.deleteEntryData("outerentryentity");
        syncDeleteEvaluatorEntryToParent(view);
        assertEquals(List.of(), parent.apply("evaloroutnameanon"));
        // One action for each of the four sync calls: add, edit and two deletes.
        assertEquals(4, view.getFormActionTargets().size());
    }

    @Test
    void aDeletedOutsiderLeavesTheLaterRowsThoughAnEarlierOneIsInStep() {
        FormView task = task("2", 101L, 103L);
        // Row 101 has two outsiders of its own, the same count the grid has after one of its three
        // rows is removed.
        subRow(task, 0, "anonoutsidersubentry", "evaloroutnameanon", "Zed");
        subRow(task, 0, "anonoutsidersubentry", "evaloroutnameanon", "Yan");
        FormView view = settings(task, 101L, 103L);
        // Row 103 and the settings grid get the same three outsiders in the same order.
        for (String name : new String[] {"Ann", "Bob", "Cy"}) {
            subRow(task, 1, "anonoutsidersubentry", "evaloroutnameanon", name);
            view.getModel().setValue("evaloroutnameanon", name, view.getModel().createNewEntryRow("outerentryentity"));
        }
        grid(view, "outerentryentity").remove(0);
        syncDeleteEvaluatorEntryToParent(view);
        // Ann leaves row 103, which keeps Bob and Cy, and only one action reaches the task.
        assertEquals(List.of("Bob", "Cy"), col(content(task, 1).getDynamicObjectCollection("anonoutsidersubentry"), "evaloroutnameanon"));
        assertEquals(1, view.getFormActionTargets().size());
    }

    @Test
    void anOutsiderEditOnAParentOutOfStepRebuildsIt() {
        FormView task = task("2", 1L);
        FormView view = settings(task, 1L);
        // The parent row has no outsiders while the grid has one, so editing that row's name makes
        // the parent take the grid's row.
        view.getModel().createNewEntryRow("outerentryentity");
        view.getModel().setValue("evaloroutnameanon", "Cy", 0);
        syncOuterEvaluatorInfoToParent(view, "evaloroutnameanon", new ChangeData(grid(view, "outerentryentity").get(0), 0, "Cy"));
        assertEquals(List.of("Cy"), col(content(task, 0).getDynamicObjectCollection("anonoutsidersubentry"), "evaloroutnameanon"));
    }

    @Test
    void theFirstContentRowsSettingsAreCopiedIntoAnotherRow() {
        FormView task = task("2", 1L, 2L);
        task.getModel().setValue("evaluatornummax", 4, 0);
        task.getModel().setValue("setouterevaluator", "1", 0);
        subRow(task, 0, "evaluatorscope", "pkid", 10L, "fbasedataid", 100L);
        subRow(task, 0, "evaluatoranonsubentry", "evalbodynameanon", "peers", "accountanon", "EV1", "evalmainbodyseq", 1);
        subRow(task, 0, "anonoutsidersubentry", "evaloroutnameanon", "Ann");
        DynamicObject target = content(task, 1);
        syncAnonEvaluatorInfoToContent(task, target);
        assertEquals(4, target.getInt("evaluatornummax"));
        assertEquals("1", target.getString("setouterevaluator"));
        // Copied scope and body rows keep their data but lose pkid, evalmainbodyseq and their
        // original ids, so they are new rows and not shared with row 1.
        DynamicObject scope = target.getDynamicObjectCollection("evaluatorscope").get(0);
        assertEquals(100L, scope.get("fbasedataid"));
        assertNull(scope.get("pkid"));
        DynamicObject body = target.getDynamicObjectCollection("evaluatoranonsubentry").get(0);
        assertEquals("EV1", body.get("accountanon"));
        assertNull(body.get("evalmainbodyseq"));
        assertNotEquals(content(task, 0).getDynamicObjectCollection("evaluatoranonsubentry").get(0).get("id"), body.get("id"));
        assertEquals(List.of("Ann"), col(target.getDynamicObjectCollection("anonoutsidersubentry"), "evaloroutnameanon"));
        assertTrue(task.getUpdatedKeys().containsAll(List.of("contententryentity", "evaluatoranonsubentry", "anonoutsidersubentry")));
    }

    @Test
    void prefixesAreUpToFourLettersAndSymbolsOneOfTheSet() {
        // An empty prefix passes, as do up to four letters of either case; five letters or any
        // digit fail.
        assertTrue(isMatchLetter(""));
        assertTrue(isMatchLetter("AbC"));
        assertFalse(isMatchLetter("ABCDE"));
        assertFalse(isMatchLetter("A1"));
        // A null symbol passes; otherwise it must be one character from the allowed set, so "##"
        // and a letter fail.
        assertTrue(isSpecialSymbol(null));
        assertTrue(isSpecialSymbol("#"));
        assertFalse(isSpecialSymbol("##"));
        assertFalse(isSpecialSymbol("a"));
    }

    @Test
    void evalNumTakesEachRowsMaximumElseCountsByAnonMode() {
        FormView task = task("2", 1L, 2L, 3L);
        // Row 0 has a maximum of 10 and a body of 50. The total of 17 counts 10 for it, so rows 1
        // and 2, with no maximum and modes "10" and "20", must supply 7 together.
        task.getModel().setValue("evaluatornummax", 10, 0);
        subRow(task, 0, "evaluatoranonsubentry", "participantnumber", 50);
        task.getModel().setValue("anonmode", "10", 1);
        subRow(task, 1, "evaluatoranonsubentry", "participantnumber", 2);
        subRow(task, 1, "evaluatoranonsubentry", "participantnumber", 2);
        task.getModel().setValue("anonmode", "20", 2);
        subRow(task, 2, "evaluatoranonsubentry", "participantnumber", 2);
        subRow(task, 2, "evaluatoranonsubentry", "participantnumber", 3);
        setEvalNum(task);
        assertEquals(17, task.getModel().getValue("evalnum"));
    }

    @Test
    void evalNumOfATaskUnderRealNamesIsLeftAlone() {
        FormView task = task("1", 1L);
        // Under realorcryptonym "1" the maximum of 10 is ignored and the stored evalnum of 3
        // stays.
        task.getModel().setValue("evaluatornummax", 10, 0);
        task.getModel().setValue("evalnum", 3);
        setEvalNum(task);
        assertEquals(3, task.getModel().getValue("evalnum"));
    }
}

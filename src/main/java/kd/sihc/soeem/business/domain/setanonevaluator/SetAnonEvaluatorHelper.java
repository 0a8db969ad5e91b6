/*
 * Generates anonymous evaluator accounts and passwords and fills the anonymous-evaluator form
 * grids ("entryentity" for evaluation bodies, "outerentryentity" for outsiders). It also copies
 * those grids to and from the "contententryentity" rows of a parent form. Accounts and passwords
 * come from the same pattern: an optional prefix (and, for passwords, an optional special symbol)
 * followed by random decimal digits. Each value is redrawn until it is not already in the
 * collection being filled. The sync methods read the target parent row ids from the child form's
 * "contententryentity" custom parameter. They rebuild or patch the matching parent sub-entries,
 * refresh the parent view and push the change back with sendFormAction; any exception is logged
 * and swallowed.
 */
package kd.sihc.soeem.business.domain.setanonevaluator;

import com.google.common.collect.Lists;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;

public class SetAnonEvaluatorHelper {
    /**
     * Alphabet for the random part of every account and password, so that part is always decimal
     * digits only.
     */
    private static final String SYMBOLS = "0123456789";
    /**
     * One shared SecureRandom serves every draw in both getNumDigit overloads.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    private static Log LOG = LogFactory.getLog(SetAnonEvaluatorHelper.class);

    /**
     * 生成匿名账号和密码
     */
    public static void generateAccount(IFormView view) {

        // The header fields on the form's data entity drive generation: "evaluatornummax" sets how
        // many rows to create, and the account and password settings shape each value. Passwords
        // are produced first, then the grid is rebuilt, then accounts are produced and written row
        // by row.
        DynamicObject dataEntity = view.getModel().getDataEntity();
        int number = dataEntity.getInt("evaluatornummax");
        String accountLetter = dataEntity.getString("accountletter");
        int accountNumDigit = dataEntity.getInt("accountnumdigit");
        List<String> pwdList;
        String version = dataEntity.getString("displayversion");
        // Display version "1" takes password settings only from "wordlength" and delegates
        // generation. Any other version builds passwords locally from a prefix, a symbol and a
        // digit count.
        if (HRStringUtils.equals("1", version)) {
            int length = dataEntity.getInt("wordlength");
            // The same-named helper in another package receives only the length and the count, so
            // only the account range of the check below applies on this branch.
            if (accountNumDigit < 3 || accountNumDigit > 8 || number > 500) {
                return;
            }
            pwdList = kd.hrmp.bes.business.domain.setanonevaluator.SetAnonEvaluatorHelper.getPeerCodeList(length, number);
        } else {
            //密码前缀、特殊符号、数字位数
            String pwdLetter = dataEntity.getString("pwdletter");
            String pwdSpecialSymbol = dataEntity.getString("pwdspecialsymbol");
            int pwdNumDigit = dataEntity.getInt("pwdnumdigit");
            // Range guard for the local branch: both digit counts must lie in 3..8 and at most 500
            // rows are made. It returns before the grid is touched, so the existing rows stay as
            // they were. Example: accountnumdigit 2 or evaluatornummax 501 leaves the form
            // unchanged.
            if (accountNumDigit < 3 || accountNumDigit > 8 || pwdNumDigit < 3 || pwdNumDigit > 8 || number > 500) {
                return;
            }
            pwdList = getPeerCodeList(pwdLetter, pwdSpecialSymbol, pwdNumDigit, number);
        }
        // Existing rows are removed and exactly `number` blank rows are created, so row indexes
        // 0..number-1 line up with the generated lists.
        view.getModel().deleteEntryData("entryentity");
        view.getModel().batchCreateNewEntryRow("entryentity", number);
        List<String> accountList = getAccountList(accountLetter, accountNumDigit, number);
        // This check runs after the grid has been rebuilt, so returning here leaves `number` blank
        // rows with no account or password.
        if (accountList.size() != number || pwdList.size() != number) {
            return;
        }
        // Row i gets account i and password i, stamped with the current time when written.
        for (int i = 0; i < number; i++) {
            view.getModel().setValue("accountanon", accountList.get(i), i);
            view.getModel().setValue("passwordanon", pwdList.get(i), i);
            view.getModel().setValue("generatetime", new Date(), i);
        }
    }

    /*
     * 生成不重复的账号
     */
    private static List<String> getAccountList(String accountLetter, int accountNumDigit, int number) {
        // Uniqueness holds only within this call: each new account is checked against the accounts
        // already added to this list.
        List<String> accountList = new ArrayList<>(number);
        for (int i = 0; i < number; i++) {
            String account = getUniqueAccount(accountList, accountNumDigit, accountLetter);
            accountList.add(account);
        }
        return accountList;
    }

    /**
     * Unlike the private overload, uniqueness is checked against the caller's set, and every new
     * account is added to that set. Repeated calls sharing one set never hand out the same account
     * twice, and the caller sees the set grow.
     */
    public static List<String> getAccountList(String accountLetter, int accountNumDigit, int number, Set<String> existAccountSet) {
        List<String> genAccountList = Lists.newArrayListWithExpectedSize(number);
        for (int i = 0; i < number; i++) {
            String account = getUniqueAccount(existAccountSet, accountNumDigit, accountLetter);
            existAccountSet.add(account);
            genAccountList.add(account);
        }
        return genAccountList;
    }

    /**
     * 生成一个不重复的账号字符串。
     *
     * @param generated    已生成的账号
     * @param length       数字位数
     * @param accountLetter 账号前缀
     * @return 一个不重复的账号字符串
     */
    private static String getUniqueAccount(Collection<String> generated, int length, String accountLetter) {
        // Draws a candidate and, if it is already in `generated`, recurses to draw again. Each
        // retry is another stack frame, and the number of free values shrinks as `generated`
        // fills: with 3 digits there are 1000 possible values per prefix.
        String account = getNumDigit(length, accountLetter);
        if (generated.contains(account)) {
            account = getUniqueAccount(generated, length, accountLetter);
        }
        return account;
    }

    /**
     * 生成符合指定数字位数的账号
     *
     * @param length      数字位数
     * @param accountLetter 账号前缀
     * @return 符合指定数字位数的账号
     */
    private static String getNumDigit(int length, String accountLetter) {
        // Each position is an independent uniform draw from SYMBOLS, so leading zeros are kept.
        // Example: length 3 can yield "007".
        char[] numDigit = new char[length];
        for (int i = 0; i < length; i++) {
            numDigit[i] = SYMBOLS.charAt(RANDOM.nextInt(SYMBOLS.length()));
        }
        // The prefix is used as is, with no case change or trimming. Example: prefix "EV" and
        // digits "042" give "EV042"; an empty prefix gives just "042".
        return HRStringUtils.isEmpty(accountLetter) ? new String(numDigit) : accountLetter + new String(numDigit);
    }

    /*
     * 生成不重复的密码
     */
    private static List<String> getPeerCodeList(String pwdLetter, String pwdSpecialSymbol, int pwdNumDigit, int number) {
        // Same pattern as the private getAccountList: each password is unique only among the
        // passwords made in this call.
        List<String> pwdList = new ArrayList<>(number);
        for (int i = 0; i < number; i++) {
            String pwd = getUniquePwd(pwdList, pwdNumDigit, pwdLetter, pwdSpecialSymbol);
            pwdList.add(pwd);
        }
        return pwdList;
    }


    /**
     * Checks against and adds to the caller's set, so passwords stay distinct across repeated
     * calls that share that set.
     */
    public static List<String> getPeerCodeList(String pwdLetter, String pwdSpecialSymbol, int pwdNumDigit, int number, Set<String> existPwdSet) {
        List<String> genPwdList = Lists.newArrayListWithExpectedSize(number);
        for (int i = 0; i < number; i++) {
            String tempPeerCode = getUniquePwd(existPwdSet, pwdNumDigit, pwdLetter, pwdSpecialSymbol);
            existPwdSet.add(tempPeerCode);
            genPwdList.add(tempPeerCode);
        }
        return genPwdList;
    }

    /**
     * 生成一个不重复的密码字符串。
     *
     * @param generated    已生成的密码
     * @param length       数字位数
     * @param pwdLetter    密码前缀
     * @param specialSymbol 密码特殊符号
     * @return 一个不重复的密码字符串
     */
    private static String getUniquePwd(Collection<String> generated, int length, String pwdLetter, String specialSymbol) {
        // Redraws recursively while the candidate is already present. The prefix and symbol are
        // fixed, so uniqueness rests entirely on the random digits.
        String pwd = getNumDigit(length, pwdLetter, specialSymbol);
        if (generated.contains(pwd)) {
            pwd = getUniquePwd(generated, length, pwdLetter, specialSymbol);
        }
        return pwd;
    }

    /**
     * 生成符合指定数字位数的密码
     *
     * @param length       数字位数
     * @param pwdLetter    密码前缀
     * @param specialSymbol 密码特殊符号
     * @return 符合指定数字位数的密码
     */
    private static String getNumDigit(int length, String pwdLetter, String specialSymbol) {
        // Builds the digit part exactly as the account generator does, one uniform draw from
        // SYMBOLS per position.
        char[] numDigit = new char[length];
        for (int i = 0; i < length; i++) {
            numDigit[i] = SYMBOLS.charAt(RANDOM.nextInt(SYMBOLS.length()));
        }
        // The symbol is prepended first and the prefix second, giving prefix + symbol + digits.
        // Example: prefix "AB", symbol "#" and digits "0374" give "AB#0374"; either part is simply
        // left out when empty.
        String word = new String(numDigit);
        if (HRStringUtils.isNotEmpty(specialSymbol)) {
            word = specialSymbol + word;
        }
        if (HRStringUtils.isNotEmpty(pwdLetter)) {
            word = pwdLetter + word;
        }
        return word;
    }

    /**
     * 生成匿名评估人数据
     */
    public static void setEvaluatorBodyWithAccount(IFormView view, DynamicObjectCollection entryEntity) {
        // A null or empty body list returns before anything is read, so the grid keeps its current
        // rows.
        if (entryEntity == null || entryEntity.size() == 0) {
            return;
        }
        // Total rows equal the sum of each body's "participantnumber". Example: bodies with 2 and
        // 3 participants give 5 rows; a body with 0 contributes no rows.
        int number = entryEntity.stream().mapToInt(participant -> participant.getInt("participantnumber")).sum();
        DynamicObject dataEntity = view.getModel().getDataEntity();
        String accountLetter = dataEntity.getString("accountletter");
        int accountNumDigit = dataEntity.getInt("accountnumdigit");
        List<String> pwdList;
        String version = dataEntity.getString("displayversion");
        if (HRStringUtils.equals("1", version)) {
            int length = dataEntity.getInt("wordlength");
            if (accountNumDigit < 3 || accountNumDigit > 8 || number > 500) {
                return;
            }
            pwdList = kd.hrmp.bes.business.domain.setanonevaluator.SetAnonEvaluatorHelper.getPeerCodeList(length, number);
        } else {
            //密码前缀、特殊符号、数字位数
            String pwdLetter = dataEntity.getString("pwdletter");
            String pwdSpecialSymbol = dataEntity.getString("pwdspecialsymbol");
            int pwdNumDigit = dataEntity.getInt("pwdnumdigit");
            // Same guard as in generateAccount, but here the 500 cap applies to the summed
            // participant count rather than to "evaluatornummax".
            if (accountNumDigit < 3 || accountNumDigit > 8 || pwdNumDigit < 3 || pwdNumDigit > 8 || number > 500) {
                return;
            }
            pwdList = getPeerCodeList(pwdLetter, pwdSpecialSymbol, pwdNumDigit, number);
        }

        // The grid is rebuilt to exactly `number` rows before the account and password lists are
        // indexed, so each list index equals the row index.
        view.getModel().deleteEntryData("entryentity");
        view.getModel().batchCreateNewEntryRow("entryentity", number);
        List<String> accountList = getAccountList(accountLetter, accountNumDigit, number);
        if (accountList.size() != number || pwdList.size() != number) {
            return;
        }

        // `index` runs across all generated rows, while `evalMainBodySeq` counts bodies starting
        // at 1. Example with 2 and 3 participants: rows 0–1 get seq 1 and rows 2–4 get seq 2.
        // Every row of a body repeats that body's name, weight, count and description.
        int index = 0;
        int evalMainBodySeq = 1;
        for (DynamicObject participant : entryEntity) {
            int participantNumber = participant.getInt("participantnumber");
            for (int row = 0; row < participantNumber; row++) {
                view.getModel().setValue("evalbodynameanon", participant.getString("evalbodynameanon"), index);
                view.getModel().setValue("evalbodyweightanon", participant.getBigDecimal("evalbodyweightanon"), index);
                view.getModel().setValue("participantnumber", participant.getInt("participantnumber"), index);
                view.getModel().setValue("descriptionanon", participant.getString("descriptionanon"), index);
                view.getModel().setValue("accountanon", accountList.get(index), index);
                view.getModel().setValue("passwordanon", pwdList.get(index), index);
                view.getModel().setValue("generatetime", new Date(), index);
                view.getModel().setValue("evalmainbodyseq", evalMainBodySeq, index);
                index++;
            }
            evalMainBodySeq++;
        }

    }

    /**
     * 生成匿名主体数据
     */
    public static void setEvaluatorBodyWithoutAccount(IFormView view, DynamicObjectCollection entryEntity) {
        // Null or empty input leaves the current grid as it is.
        if (entryEntity == null || entryEntity.size() == 0) {
            return;
        }
        view.getModel().deleteEntryData("entryentity");
        view.getModel().batchCreateNewEntryRow("entryentity", entryEntity.size());

        // Writes one row per body with body details only and no account or password. The sequence
        // follows list order from 1, so three bodies get seq 1, 2 and 3.
        int evalMainBodySeq = 1;
        for (int index = 0; index < entryEntity.size(); index++) {
            view.getModel().setValue("evalbodynameanon", entryEntity.get(index).getString("evalbodynameanon"), index);
            view.getModel().setValue("evalbodyweightanon", entryEntity.get(index).getBigDecimal("evalbodyweightanon"), index);
            view.getModel().setValue("participantnumber", entryEntity.get(index).getInt("participantnumber"), index);
            view.getModel().setValue("descriptionanon", entryEntity.get(index).getString("descriptionanon"), index);
            view.getModel().setValue("evalmainbodyseq", evalMainBodySeq++, index);
        }
    }

    /**
     * 初始化页面数据
     */
    public static void initializeData(DynamicObject dataEntity, IFormView view) {
        // Copies the saved header settings from `dataEntity` into the form model field by field,
        // including the "evaluatorscope" collection as a whole.
        view.getModel().setValue("specificevaluator", dataEntity.getString("specificevaluator"));
        view.getModel().setValue("evaluatornummax", dataEntity.getInt("evaluatornummax"));
        view.getModel().setValue("evalmainbody", dataEntity.getString("evalmainbody"));
        view.getModel().setValue("anonmode", dataEntity.getString("anonmode"));
        view.getModel().setValue("accountletter", dataEntity.getString("accountletter"));
        view.getModel().setValue("accountnumdigit", dataEntity.getInt("accountnumdigit"));
        view.getModel().setValue("pwdletter", dataEntity.getString("pwdletter"));
        view.getModel().setValue("pwdspecialsymbol", dataEntity.getString("pwdspecialsymbol"));
        view.getModel().setValue("pwdnumdigit", dataEntity.getInt("pwdnumdigit"));
        view.getModel().setValue("wordlength", dataEntity.getInt("wordlength"));
        view.getModel().setValue("nologinsetting", dataEntity.getString("nologinsetting"));
        view.getModel().setValue("evaluatorscope", dataEntity.getDynamicObjectCollection("evaluatorscope"));
        view.getModel().setValue("setouterevaluator", dataEntity.getString("setouterevaluator"));
        view.getModel().setValue("displayversion", dataEntity.getString("displayversion"));

        // The grid is replaced only when saved rows exist; with none, whatever rows the form
        // already holds stay in place. The saved account, password, time and sequence are copied
        // unchanged, with nothing regenerated.
        DynamicObjectCollection evaluatorAnonSubEntry = dataEntity.getDynamicObjectCollection("evaluatoranonsubentry");
        if (evaluatorAnonSubEntry != null && evaluatorAnonSubEntry.size() > 0) {
            view.getModel().deleteEntryData("entryentity");
            view.getModel().batchCreateNewEntryRow("entryentity", evaluatorAnonSubEntry.size());

            for (int i = 0; i < evaluatorAnonSubEntry.size(); i++) {
                view.getModel().setValue("evalbodynameanon", evaluatorAnonSubEntry.get(i).get("evalbodynameanon"), i);
                view.getModel().setValue("evalbodyweightanon", evaluatorAnonSubEntry.get(i).getBigDecimal("evalbodyweightanon"), i);
                view.getModel().setValue("participantnumber", evaluatorAnonSubEntry.get(i).getInt("participantnumber"), i);
                view.getModel().setValue("descriptionanon", evaluatorAnonSubEntry.get(i).get("descriptionanon"), i);
                view.getModel().setValue("accountanon", evaluatorAnonSubEntry.get(i).getString("accountanon"), i);
                view.getModel().setValue("passwordanon", evaluatorAnonSubEntry.get(i).getString("passwordanon"), i);
                view.getModel().setValue("generatetime", evaluatorAnonSubEntry.get(i).get("generatetime"), i);
                view.getModel().setValue("evalmainbodyseq", evaluatorAnonSubEntry.get(i).get("evalmainbodyseq"), i);
            }
        }

        // The outsider grid follows the same rule: it is replaced only when "anonoutsidersubentry"
        // has rows.
        DynamicObjectCollection anonOutsiderSubEntry = dataEntity.getDynamicObjectCollection("anonoutsidersubentry");
        if (anonOutsiderSubEntry != null && anonOutsiderSubEntry.size() > 0) {
            view.getModel().deleteEntryData("outerentryentity");
            view.getModel().batchCreateNewEntryRow("outerentryentity", anonOutsiderSubEntry.size());

            for (int i = 0; i < anonOutsiderSubEntry.size(); i++) {
                view.getModel().setValue("evaloroutnameanon", anonOutsiderSubEntry.get(i).getString("evaloroutnameanon"), i);
                view.getModel().setValue("evalorouttelanon", anonOutsiderSubEntry.get(i).getString("evalorouttelanon"), i);
                view.getModel().setValue("evaloroutemailanon", anonOutsiderSubEntry.get(i).getString("evaloroutemailanon"), i);
                view.getModel().setValue("evaloroutcompanyanon", anonOutsiderSubEntry.get(i).getString("evaloroutcompanyanon"), i);
                view.getModel().setValue("evaloroutadminorganon", anonOutsiderSubEntry.get(i).getString("evaloroutadminorganon"), i);
                view.getModel().setValue("evaloroutposanon", anonOutsiderSubEntry.get(i).getString("evaloroutposanon"), i);
                view.getModel().setValue("evaloroutstdposanon", anonOutsiderSubEntry.get(i).getString("evaloroutstdposanon"), i);
                view.getModel().setValue("evaloroutjobanon", anonOutsiderSubEntry.get(i).getString("evaloroutjobanon"), i);
            }
        }
    }

    /**
     * 同步匿名评估人数据到匿名任务内容
     *
     * @param sonView 表单实例
     */
    public static void syncAnonEvaluatorToContentEntity(IFormView sonView, String field) {
        try {
            // The child form receives the parent row ids as a custom parameter, and every sync
            // method uses them to pick which parent "contententryentity" rows to update. The ids
            // are matched with contains, so only rows whose id is in this list are changed.
            List<Long> contentEntryIds = (List<Long>) sonView.getFormShowParameter().getCustomParam("contententryentityids");
            IFormView parentView = sonView.getParentView();

            if (contentEntryIds != null && contentEntryIds.size() > 0 && parentView != null) {
                DynamicObjectCollection contentEntityColl = parentView.getModel().getEntryEntity("contententryentity");

                if (contentEntityColl != null && contentEntityColl.size() > 0) {
                    for (DynamicObject contentEntry : contentEntityColl) {
                        // Parent rows not opened from this child form are skipped.
                        if (!contentEntryIds.contains(contentEntry.getLong("id"))) {
                            continue;
                        }
                        // The child form's current header value is copied as is into the
                        // same-named field of each matching parent row.
                        contentEntry.set(field, sonView.getModel().getValue(field));
                    }
                    // The parent grid is refreshed and the child sends its form action to the
                    // parent, so the change shows in the parent view. Both steps run only when
                    // there are matching parent rows.
                    parentView.updateView("contententryentity");
                    sonView.sendFormAction(parentView);
                }
            }
        } catch (Exception e) {
            // Failures are logged only. The caller gets no signal, and parent rows updated before
            // the failure keep their new values.
            LOG.error("syncAnonEvaluatorToContentEntity error: ", e);
        }
    }

    /**
     * 同步删除子分录到父页面
     *
     * @param sonView 表单实例
     */
    public static void syncDeleteSubEntryToParent(IFormView sonView, String field) {
        try {
            // Same row matching as syncAnonEvaluatorToContentEntity, but the field is cleared
            // instead of copied.
            List<Long> contentEntryIds = (List<Long>) sonView.getFormShowParameter().getCustomParam("contententryentityids");
            IFormView parentView = sonView.getParentView();

            if (contentEntryIds != null && contentEntryIds.size() > 0 && parentView != null) {
                DynamicObjectCollection contentEntityColl = parentView.getModel().getEntryEntity("contententryentity");

                if (contentEntityColl != null && contentEntityColl.size() > 0) {
                    for (DynamicObject contentEntry : contentEntityColl) {
                        if (!contentEntryIds.contains(contentEntry.getLong("id"))) {
                            continue;
                        }
                        // Setting null clears the field on each matching parent row; the child
                        // form's value is not read.
                        contentEntry.set(field, null);
                    }
                    parentView.updateView("contententryentity");
                    // The cleared field is refreshed as well as the grid, so both show the empty
                    // value.
                    parentView.updateView(field);
                    sonView.sendFormAction(parentView);
                }
            }
        } catch (Exception e) {
            LOG.error("syncDeleteSubEntryToParent error: ", e);
        }

    }

    /**
     * 同步匿名评估人数据到父类页面
     *
     * @param sonView 表单实例
     */
    public static void syncEvaluatorSubEntryToParent(IFormView sonView) {
        try {
            // Each missing input (ids, parent view, child rows or parent rows) ends the method
            // silently. In particular, an empty child grid leaves the parent's existing
            // sub-entries untouched rather than clearing them.
            List<Long> contentEntryIds = (List<Long>) sonView.getFormShowParameter().getCustomParam("contententryentityids");
            IFormView parentView = sonView.getParentView();

            if (contentEntryIds == null || contentEntryIds.size() <= 0 || parentView == null) {
                return;
            }
            DynamicObjectCollection entity = sonView.getModel().getEntryEntity("entryentity");
            if (entity == null || entity.size() == 0) {
                return;
            }

            DynamicObjectCollection contentEntityColl = parentView.getModel().getEntryEntity("contententryentity");
            if (contentEntityColl == null || contentEntityColl.size() <= 0) {
                return;
            }

            for (DynamicObject contentEntry : contentEntityColl) {
                if (!contentEntryIds.contains(contentEntry.getLong("id"))) {
                    continue;
                }
                // The matching parent row's sub-entries are fully replaced: the old rows are
                // cleared and one new row is built per child row, using the parent collection's
                // own type.
                DynamicObjectCollection subEntryColl = contentEntry.getDynamicObjectCollection("evaluatoranonsubentry");
                DynamicObjectType subEntryType = subEntryColl.getDynamicObjectType();
                subEntryColl.clear();
                for (DynamicObject dy : entity) {
                    DynamicObject subEntry = new DynamicObject(subEntryType);
                    // Every copy gets a new id from ORM, so replaced rows never keep the old ids.
                    subEntry.set("id", ORM.create().genLongId(subEntryType));
                    subEntry.set("evalbodynameanon", dy.get("evalbodynameanon"));
                    subEntry.set("evalbodyweightanon", dy.getBigDecimal("evalbodyweightanon"));
                    subEntry.set("participantnumber", dy.getInt("participantnumber"));
                    subEntry.set("descriptionanon", dy.get("descriptionanon"));
                    subEntry.set("accountanon", dy.getString("accountanon"));
                    subEntry.set("passwordanon", dy.getString("passwordanon"));
                    subEntry.set("generatetime", dy.get("generatetime"));
                    subEntry.set("evalmainbodyseq", dy.get("evalmainbodyseq"));
                    // "seq" is copied from the child row, so the parent keeps the child grid's row
                    // order numbering.
                    subEntry.set("seq", dy.get("seq"));
                    subEntryColl.add(subEntry);
                }
            }

            parentView.updateView("evaluatoranonsubentry");
            sonView.sendFormAction(parentView);
        } catch (Exception e) {
            LOG.error("syncEvaluatorSubEntryToParent error: ", e);
        }
    }

    /**
     * 判断匿名字符是否为英文字符
     */
    public static boolean isMatchLetter(String str) {
        // Prefix check: empty or null is accepted, so no prefix is allowed. Otherwise 1 to 4 ASCII
        // letters are required. Example: "AB" passes, "AB1" and "ABCDE" fail.
        if (HRStringUtils.isEmpty(str)) {
            return true;
        }
        if (str.length() > 4) {
            // 大于 4 个字符，不合法
            return false;
        }
        return str.matches("[a-zA-Z]+");
    }

    /**
     * 判断是否为特殊符
     */
    public static boolean isSpecialSymbol(String str) {
        // Empty or null passes, so no symbol is allowed.
        if (HRStringUtils.isEmpty(str)) {
            return true;
        }
        // Only a single character can pass. Example: "#" passes, "##" fails.
        if (str.length() != 1) {
            return false;
        }
        // The accepted symbols are exactly the characters in this string.
        String allowedSymbols = "~!@#$%^&*-+=?";
        return allowedSymbols.contains(str);
    }

    /**
     * Totals the evaluator count across the form's content rows into "evalnum". A null view, a
     * "realorcryptonym" other than "2" or no content rows leaves "evalnum" unchanged.
     */
    public static void setEvalNum(IFormView view) {
        if (view == null) {
            return;
        }
        String realOrCryptonym = view.getModel().getDataEntity().getString("realorcryptonym");
        if (!HRStringUtils.equals("2", realOrCryptonym)) {
            return;
        }
        DynamicObjectCollection contentEntryEntities = view.getModel().getDataEntity(true).getDynamicObjectCollection("contententryentity");
        if (CollectionUtils.isEmpty(contentEntryEntities)) {
            return;
        }
        int evalNum = 0;
        for (DynamicObject contentEntryEntity : contentEntryEntities) {
            // A positive "evaluatornummax" wins for that row, and its sub-entries are not looked
            // at. Example: rows with max 10 and max 0 (sub-entries counted as below) add 10 plus
            // that count.
            int numMax = contentEntryEntity.getInt("evaluatornummax");
            if (numMax > 0) {
                evalNum =  numMax+evalNum;
                continue;
            }
            DynamicObjectCollection subEntryEntities = contentEntryEntity.getDynamicObjectCollection("evaluatoranonsubentry");
            if (CollectionUtils.isEmpty(subEntryEntities)) {
                continue;
            }
            String anonMode = contentEntryEntity.getString("anonmode");
            // With "anonmode" "10" each sub-entry row counts as one evaluator. With "20" the rows'
            // "participantnumber" values are summed, so rows of 2 and 3 add 5. Any other mode adds
            // nothing for that row.
            if (HRStringUtils.equals("10", anonMode)) {
                evalNum += subEntryEntities.size();
            } else if (HRStringUtils.equals("20", anonMode)) {
                for (DynamicObject subEntryEntity : subEntryEntities) {
                    int number = subEntryEntity.getInt("participantnumber");
                    evalNum += number;
                }
            }
        }
        // The total is written even when it is 0.
        view.getModel().setValue("evalnum", evalNum);
    }

    /**
     * Rebuilds the outsider sub-entries of every matching parent row from the child's
     * "outerentryentity" grid. An empty child grid returns without changing the parent.
     */
    public static void synAddOuterEvaluatorEntryToParent(IFormView sonView) {
        try {
            List<Long> contentEntryIds = (List<Long>) sonView.getFormShowParameter().getCustomParam("contententryentityids");
            IFormView parentView = sonView.getParentView();

            if (contentEntryIds == null || contentEntryIds.size() <= 0 || parentView == null) {
                return;
            }
            DynamicObjectCollection parentContententryEntities = parentView.getModel().getEntryEntity("contententryentity");
            if (parentContententryEntities == null || parentContententryEntities.size() <= 0) {
                return;
            }
            DynamicObjectCollection entity = sonView.getModel().getEntryEntity("outerentryentity");
            if (entity == null || entity.size() == 0) {
                return;
            }

            // Same matching as the other sync methods: only parent rows whose id is in the passed
            // list are rebuilt.
            for (DynamicObject contentEntry : parentContententryEntities) {
                if (!contentEntryIds.contains(contentEntry.getLong("id"))) {
                    continue;
                }
                DynamicObjectCollection subEntryColl = contentEntry.getDynamicObjectCollection("anonoutsidersubentry");
                DynamicObjectType subEntryType = subEntryColl.getDynamicObjectType();
                // The old outsider rows are cleared, then each child row is copied into a new row
                // with a new ORM id, covering the name, contact and organisation text fields.
                subEntryColl.clear();
                for (DynamicObject dy : entity) {
                    DynamicObject subEntry = new DynamicObject(subEntryType);
                    subEntry.set("id", ORM.create().genLongId(subEntryType));
                    subEntry.set("evaloroutnameanon", dy.getString("evaloroutnameanon"));
                    subEntry.set("evalorouttelanon", dy.getString("evalorouttelanon"));
                    subEntry.set("evaloroutemailanon", dy.getString("evaloroutemailanon"));
                    subEntry.set("evaloroutcompanyanon", dy.getString("evaloroutcompanyanon"));
                    subEntry.set("evaloroutadminorganon", dy.getString("evaloroutadminorganon"));
                    subEntry.set("evaloroutposanon", dy.getString("evaloroutposanon"));
                    subEntry.set("evaloroutstdposanon", dy.getString("evaloroutstdposanon"));
                    subEntry.set("evaloroutjobanon", dy.getString("evaloroutjobanon"));
                    subEntryColl.add(subEntry);
                }
            }

            parentView.updateView("anonoutsidersubentry");
            sonView.sendFormAction(parentView);
        } catch (Exception e) {
            LOG.error("synAddOuterEvaluatorEntryToParent error: ", e);
        }
    }

    /**
     * Handles row deletion in the child's outsider grid. When the grid is now empty, the matching
     * parent rows have their outsider collection set to null; otherwise they are rebuilt from the
     * remaining rows.
     */
    public static void syncDeleteEvaluatorEntryToParent(IFormView sonView) {
        try {
            List<Long> contentEntryIds = (List<Long>) sonView.getFormShowParameter().getCustomParam("contententryentityids");
            IFormView parentView = sonView.getParentView();

            if (contentEntryIds == null || contentEntryIds.size() <= 0 || parentView == null) {
                return;
            }
            DynamicObjectCollection parentContententryEntities = parentView.getModel().getEntryEntity("contententryentity");
            if (parentContententryEntities == null || parentContententryEntities.size() <= 0) {
                return;
            }
            DynamicObjectCollection entity = sonView.getModel().getEntryEntity("outerentryentity");
            // An empty child grid takes the clearing path, which refreshes both the parent grid
            // and the outsider field and then returns.
            if (entity == null || entity.size() == 0) {

                for (DynamicObject contentEntry : parentContententryEntities) {
                    if (!contentEntryIds.contains(contentEntry.getLong("id"))) {
                        continue;
                    }
                    contentEntry.set("anonoutsidersubentry", null);
                }
                parentView.updateView("contententryentity");
                parentView.updateView("anonoutsidersubentry");
                sonView.sendFormAction(parentView);
                return;
            }

            for (DynamicObject contentEntry : parentContententryEntities) {
                if (!contentEntryIds.contains(contentEntry.getLong("id"))) {
                    continue;
                }
                DynamicObjectCollection subEntryColl = contentEntry.getDynamicObjectCollection("anonoutsidersubentry");
                DynamicObjectType subEntryType = subEntryColl.getDynamicObjectType();
                // A matching parent row that already holds as many outsider rows as the child
                // grid is skipped; the later rows are still brought in line.
                if (subEntryColl.size() == entity.size()) {
                    continue;
                }
                subEntryColl.clear();
                for (DynamicObject dy : entity) {
                    DynamicObject subEntry = new DynamicObject(subEntryType);
                    subEntry.set("id", ORM.create().genLongId(subEntryType));
                    subEntry.set("evaloroutnameanon", dy.getString("evaloroutnameanon"));
                    subEntry.set("evalorouttelanon", dy.getString("evalorouttelanon"));
                    subEntry.set("evaloroutemailanon", dy.getString("evaloroutemailanon"));
                    subEntry.set("evaloroutcompanyanon", dy.getString("evaloroutcompanyanon"));
                    subEntry.set("evaloroutadminorganon", dy.getString("evaloroutadminorganon"));
                    subEntry.set("evaloroutposanon", dy.getString("evaloroutposanon"));
                    subEntry.set("evaloroutstdposanon", dy.getString("evaloroutstdposanon"));
                    subEntry.set("evaloroutjobanon", dy.getString("evaloroutjobanon"));
                    subEntryColl.add(subEntry);
                }
            }

            parentView.updateView("anonoutsidersubentry");
            sonView.sendFormAction(parentView);
        } catch (Exception e) {
            LOG.error("syncDeleteEvaluatorEntryToParent error: ", e);
        }
    }

    /**
     * Pushes a single outsider field edit to the parent. `changeData` supplies the row index and
     * the new value.
     */
    public static void syncOuterEvaluatorInfoToParent(IFormView sonView, String field, ChangeData changeData) {
        try {
            List<Long> contentEntryIds = (List<Long>) sonView.getFormShowParameter().getCustomParam("contententryentityids");
            IFormView parentView = sonView.getParentView();

            if (contentEntryIds == null || contentEntryIds.size() <= 0 || parentView == null) {
                return;
            }
            DynamicObjectCollection parentContententryEntities = parentView.getModel().getEntryEntity("contententryentity");
            if (parentContententryEntities == null || parentContententryEntities.size() <= 0) {
                return;
            }
            // The row index refers to the child's "outerentryentity" grid. It is applied to the
            // parent by position, which holds only while both collections have the same length and
            // order.
            int rowIndex = changeData.getRowIndex();
            Object newValue = changeData.getNewValue();
            DynamicObjectCollection entity = sonView.getModel().getEntryEntity("outerentryentity");

            for (DynamicObject contentEntry : parentContententryEntities) {
                if (!contentEntryIds.contains(contentEntry.getLong("id"))) {
                    continue;
                }
                DynamicObjectCollection subEntryColl = contentEntry.getDynamicObjectCollection("anonoutsidersubentry");
                // A row count mismatch means the parent is out of step, so a full rebuild through
                // synAddOuterEvaluatorEntryToParent replaces the single-field update and this
                // method returns.
                if (subEntryColl.size() != entity.size()) {
                    synAddOuterEvaluatorEntryToParent(sonView);
                    return;
                }
                int index = 0;
                // Walks to the position equal to `rowIndex` and sets only that row's field.
                // Example: rowIndex 2 updates the third outsider row of each matching parent row.
                for (DynamicObject subEntry : subEntryColl) {
                    if (index == rowIndex) {
                        subEntry.set(field, newValue);
                        break;
                    }
                    index++;
                }
            }
            parentView.updateView("anonoutsidersubentry");
            sonView.sendFormAction(parentView);
        } catch (Exception e) {
            LOG.error("syncOuterEvaluatorInfoToParent error: ", e);
        }
    }

    /**
     * Copies the first content row's evaluator settings and sub-entries into `rowData`. A null
     * view or row, or no content rows, does nothing.
     */
    public static void syncAnonEvaluatorInfoToContent(IFormView view, DynamicObject rowData) {

        if (view == null || rowData == null) {
            return;
        }
        try {
            DynamicObjectCollection contentEntryEntity = view.getModel().getEntryEntity("contententryentity");
            if (contentEntryEntity == null || contentEntryEntity.size() == 0) {
                return;
            }
            // Only the first content row is used as the source, whatever the number of content
            // rows.
            DynamicObject firstContentEntry = contentEntryEntity.get(0);
            rowData.set("evaluatornummax", firstContentEntry.get("evaluatornummax"));

            DynamicObjectCollection dbScopes = firstContentEntry.getDynamicObjectCollection("evaluatorscope");
            if (HRCollUtil.isNotEmpty(dbScopes)) {
                for (DynamicObject scope : dbScopes) {
                    // Each scope object's property at index 0 is set to null before the collection
                    // is attached to `rowData`. These are the same objects held by the first
                    // content row, so that row's scopes change too.
                    scope.set(0, null);
                }
                rowData.set("evaluatorscope", dbScopes);
            }
            // "setouterevaluator" is carried over only when "realorcryptonym" is "2".
            String realOrCryptonym = view.getModel().getDataEntity().getString("realorcryptonym");
            if (HRStringUtils.equals("2", realOrCryptonym)) {
                rowData.set("setouterevaluator", firstContentEntry.get("setouterevaluator"));
            }

            // Sub-entries in `rowData` are replaced only when the source has rows. The copies get
            // new ids and carry name, weight, participant count, description, account and
            // password; the generation time and sequence are not copied.
            DynamicObjectCollection evaluatorSubEntry = firstContentEntry.getDynamicObjectCollection("evaluatoranonsubentry");
            if (evaluatorSubEntry != null && evaluatorSubEntry.size() > 0) {
                DynamicObjectCollection subEntryColl = rowData.getDynamicObjectCollection("evaluatoranonsubentry");
                DynamicObjectType subEntryType = subEntryColl.getDynamicObjectType();
                subEntryColl.clear();
                for (DynamicObject dy : evaluatorSubEntry) {
                    DynamicObject subEntry = new DynamicObject(subEntryType);
                    subEntry.set("id", ORM.create().genLongId(subEntryType));
                    subEntry.set("evalbodynameanon", dy.getString("evalbodynameanon"));
                    subEntry.set("evalbodyweightanon", dy.getBigDecimal("evalbodyweightanon"));
                    subEntry.set("participantnumber", dy.getInt("participantnumber"));
                    subEntry.set("descriptionanon", dy.getString("descriptionanon"));
                    subEntry.set("accountanon", dy.getString("accountanon"));
                    subEntry.set("passwordanon", dy.getString("passwordanon"));
                    subEntryColl.add(subEntry);
                }
            }

            // Outsider rows follow the same rule: they are replaced only when present in the
            // source, and each copy gets a new id.
            DynamicObjectCollection outerSubEntry = firstContentEntry.getDynamicObjectCollection("anonoutsidersubentry");
            if (outerSubEntry != null && outerSubEntry.size() > 0) {
                DynamicObjectCollection subEntryColl = rowData.getDynamicObjectCollection("anonoutsidersubentry");
                DynamicObjectType subEntryType = subEntryColl.getDynamicObjectType();
                subEntryColl.clear();
                for (DynamicObject dy : outerSubEntry) {
                    DynamicObject subEntry = new DynamicObject(subEntryType);
                    subEntry.set("id", ORM.create().genLongId(subEntryType));
                    subEntry.set("evaloroutnameanon", dy.getString("evaloroutnameanon"));
                    subEntry.set("evalorouttelanon", dy.getString("evalorouttelanon"));
                    subEntry.set("evaloroutemailanon", dy.getString("evaloroutemailanon"));
                    subEntry.set("evaloroutcompanyanon", dy.getString("evaloroutcompanyanon"));
                    subEntry.set("evaloroutadminorganon", dy.getString("evaloroutadminorganon"));
                    subEntry.set("evaloroutposanon", dy.getString("evaloroutposanon"));
                    subEntry.set("evaloroutstdposanon", dy.getString("evaloroutstdposanon"));
                    subEntry.set("evaloroutjobanon", dy.getString("evaloroutjobanon"));
                    subEntryColl.add(subEntry);
                }
            }
            // The content grid and both sub-entry fields are refreshed on the same view that
            // supplied the source data.
            view.updateView("contententryentity");
            view.updateView("evaluatoranonsubentry");
            view.updateView("anonoutsidersubentry");
        } catch (Exception e) {
            // Unlike the child-to-parent sync methods, a failure here also shows a tip to the user
            // as well as being logged.
            view.showTipNotification("syncAnonEvaluatorInfoToContent error");
            LOG.error("syncAnonEvaluatorInfoToContent error: ", e);
        }
    }
}

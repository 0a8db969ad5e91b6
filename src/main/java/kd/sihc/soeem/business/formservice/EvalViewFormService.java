/*
 * Fills the evaluation preview and online-evaluation pages: it writes evaluated people,
 * organisations and indicators into card entries, switches option controls by indicator type and
 * layout, and embeds one child form per indicator group or per indicator. Data moves from
 * DynamicObject records and DTOs into the view model, control visibility and custom control
 * properties, and the view's page cache is the state shared across calls. Cache keys include
 * "subpages", "conItems", "totalscore", content-id keys and Indicator_Num_ counts, and
 * "cache_evaluatorenum" is read to pick buttons. createOptionComp and createMulComp only build
 * show parameters, and the handle*EntryRowClick methods open them. The content combo must be set
 * before refreshLeftView or generateLeftFlex read it. setButtonClick reads which option was
 * clicked from the digits in generated control keys, and putTotalScoreCache merges cached answers
 * with indicator defaults before storing computed totals.
 */
package kd.sihc.soeem.business.formservice;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewCacheService;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.EvalOnlineValidServiceImpl;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.hrmp.bes.common.dto.evalonline.evalcontent.EvalContentIndicatorDTO;
import kd.hrmp.bes.common.dto.evalonline.evalobject.EvalObjectOrgDTO;
import kd.hrmp.bes.common.dto.evalonline.evalobject.EvalObjectPerDTO;
import kd.sihc.soeem.business.formservice.evalonline.PaperPageHelper;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;
import kd.sihc.soeem.common.utils.BesSerializationUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 评估预览公共处理
 */
public class EvalViewFormService implements EvalPreviewConstants {
    /**
     * Written to only when a control key's digits fail to parse in setButtonClick, or when the
     * plan end date cannot be formatted in setEvalTaskInfo.
     */
    private static final Log log = LogFactory.getLog(EvalViewFormService.class);
    /**
     * Static instances shared by every EvalViewFormService. The domain service supplies evaluation
     * objects per task, indicator groups per content and per-object totals.
     */
    private static final EvalViewDomainServiceImpl EVAL_VIEW_DOMAIN_SERVICE = new EvalViewDomainServiceImpl();
    /**
     * Used only by putTotalScoreCache, which reads the cached evaluation-object map for a content
     * name from the view.
     */
    private static final EvalViewCacheService EVAL_VIEW_CACHE_SERVICE = new EvalViewCacheService();

    /**
     * Combined with a content id to form a page-cache key. The value is the number of rows
     * generated for that content, with "0" written for an empty list.
     */
    private static final String CACHE_CONTENT_NUM_FLAG = "Indicator_Num_";

    /**
     * Replaces the flex panel nodeKey inside the container parentNodeKey and returns a show
     * parameter that will embed form nodeFormId in that panel. The form is not opened here: the
     * caller must pass the result to view.showForm, as handleSinEntryRowClick does. Every argument
     * the child needs travels as a custom parameter, so the child form works only from these
     * values and not from the parent model.
     */
    public FormShowParameter createOptionComp(IFormView view, String nodeFormId, String nodeKey,
                                              String parentNodeKey,
                                              Pair<String, List<DynamicObject>> indicatorPair, Long evnLonObjId,
                                              Map<Long, List<DynamicObject>> optionMap, Map<String, String> evalIndGroupDisc, int scoreAccuracy, Object... evalSubResultEntry) {
        FlexPanelAp flex = new FlexPanelAp();
        flex.setKey(nodeKey);
        flex.setLazyLoad(false);
        flex.setGrow(0);
        flex.setShrink(0);
        // A blank pair key means the indicators have no group name. That panel then gets 20px top
        // padding and 50px side padding, because there is no group header above it.
        if (HRStringUtils.isBlank(indicatorPair.getKey())) {
            Style style = new Style();
            Padding padding = new Padding();
            padding.setTop("20px");
            padding.setLeft("50px");
            padding.setRight("50px");
            style.setPadding(padding);
            flex.setStyle(style);
        }
        Container parentFlexNode = (Container)view.getControl(parentNodeKey);
        // The old control with the same key is deleted before the new one is added, so repeated
        // calls for the same node replace the panel instead of adding a second panel with a
        // duplicate key.
        parentFlexNode.deleteControls(new String[]{nodeKey});
        parentFlexNode.addControls(Collections.singletonList(flex.createControl()));

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(nodeFormId);
        // Objects go through base64 serialization because custom parameters carry plain values.
        // setGroupIndicatorName reverses this for "evalIndGroupDisc" with deSerializeFromBase64,
        // so the key names here must match what the child form reads.
        showParameter.setCustomParam("indicatorpair", SerializationUtils.serializeToBase64(indicatorPair));
        showParameter.setCustomParam("scoreaccuracy", scoreAccuracy);
        showParameter.setCustomParam("optionmap", SerializationUtils.serializeToBase64(optionMap));
        showParameter.setCustomParam("evalIndGroupDisc", SerializationUtils.serializeToBase64(evalIndGroupDisc));
        showParameter.setCustomParam("evnlonobjid", evnLonObjId);
        // Only the first vararg is ever used, and it is passed on only when it is non-null. With
        // no varargs the child form gets no "evalSubResultEntry" parameter at all.
        if (evalSubResultEntry != null && evalSubResultEntry.length > 0 && evalSubResultEntry[0] != null) {
            showParameter.setCustomParam("evalSubResultEntry", SerializationUtils.serializeToBase64(evalSubResultEntry[0]));
        }
        // InContainer together with the target key makes the child form render inside the panel
        // created above, not as a separate window.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(flex.getKey());
        return showParameter;
    }

    /**
     * Same pattern as createOptionComp, but for a single indicator shown against a list of
     * evaluation objects. The panel key is always "child" inside "groupflex", so each call
     * replaces the previous embedded form, and only one such form exists at a time.
     */
    private FormShowParameter createMulComp(IFormView view, String nodeFormId, String num,
                                            List<DynamicObject> subEntry, String groupName, DynamicObject indicator, List<DynamicObject> option, int scoreAccuracy, String type, Map<Boolean, List<String>> discontentNameList, Object... evalSubResultEntry) {
        FlexPanelAp flex = new FlexPanelAp();
        flex.setKey("child");
        flex.setLazyLoad(false);
        flex.setGrow(0);
        flex.setShrink(0);
        Container parentFlexNode = (Container)view.getControl("groupflex");
        parentFlexNode.deleteControls(new String[]{"child"});
        parentFlexNode.addControls(Collections.singletonList(flex.createControl()));

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(nodeFormId);
        showParameter.setCustomParam("indicator", SerializationUtils.serializeToBase64(indicator));
        showParameter.setCustomParam("subentry", SerializationUtils.serializeToBase64(subEntry));
        showParameter.setCustomParam("type", type);
        showParameter.setCustomParam("groupname", groupName);
        showParameter.setCustomParam("num", num);
        showParameter.setCustomParam("scoreaccuracy", scoreAccuracy);
        showParameter.setCustomParam("option", SerializationUtils.serializeToBase64(option));
        // The discontent map keeps the same true/false layout that setPerInfo and setOrgInfo read:
        // fields to show under true and fields to hide under false.
        showParameter.setCustomParam("discontent", SerializationUtils.serializeToBase64(discontentNameList));
        if (evalSubResultEntry != null && evalSubResultEntry.length > 0 && evalSubResultEntry[0] != null) {
            showParameter.setCustomParam("evalSubResultEntry", SerializationUtils.serializeToBase64(evalSubResultEntry[0]));
        }
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(flex.getKey());
        return showParameter;
    }

    /**
     * Adds one card row per person and fills it through setPerInfo. Row indexes are taken from the
     * loop counter, so the entry must be empty before the call. Otherwise the values would be
     * written to the wrong rows.
     */
    public void setPerInfoEntity(IFormView view, String entityName, List<DynamicObject> evalObjList, Map<Boolean, List<String>> discMap, Boolean isTotalShow) {
        for (int index = 0; index < evalObjList.size(); index++) {
            DynamicObject perSub = evalObjList.get(index);
            view.getModel().createNewEntryRow(entityName);
            // The person id is kept on the row as "perid". setAllPerTotal later uses it to match
            // each row to its entry in the per-object totals map.
            view.getModel().setValue("perid", perSub.getLong("id"), index);
            CardEntry cardEntry = (CardEntry)view.getControl(entityName);
            // isTotalShow is a Boolean that gets unboxed here, so it must not be null. Passing
            // false hides the score label on every row.
            if (!isTotalShow) {
                cardEntry.setChildVisible(false, index, new String[]{"perscore"});
            }
            setPerInfo(view, entityName, perSub, discMap, index);
        }
    }

    /**
     * Variant that also sets each row's status badge from evalSubStatusMap, keyed by the person
     * id.
     */
    public void setPerInfoEntity(IFormView view, String entityName, List<DynamicObject> evalObjList,
        Map<Boolean, List<String>> discMap, Map<Long, String> evalSubStatusMap, Boolean isTotalShow) {
        for (int index = 0; index < evalObjList.size(); index++) {
            DynamicObject perSub = evalObjList.get(index);
            view.getModel().createNewEntryRow(entityName);
            view.getModel().setValue("perid", perSub.getLong("id"), index);
            CardEntry cardEntry = (CardEntry)view.getControl(entityName);
            if (!isTotalShow) {
                cardEntry.setChildVisible(false, index, new String[]{"perscore"});
            }
            // When the status map is null or empty, every row gets an empty status. setInfoStatus
            // then falls to its default branch and shows the to-evaluate badge.
            if (evalSubStatusMap != null && evalSubStatusMap.size() > 0) {
                setInfoStatus(view, entityName, evalSubStatusMap.get(perSub.getLong("id")), index);
            } else {
                setInfoStatus(view, entityName, "", index);
            }
            setPerInfo(view, entityName, perSub, discMap, index);
        }
    }

    /**
     * Shows exactly one of three status badges on one card row. The badge keys are built from a
     * prefix: "per" for perinfoentity and "org" for any other entity. For example, status "C" on
     * perinfoentity shows "perevaled" and hides "pertoeval" and "perabs".
     */
    public void setInfoStatus(IFormView view, String entityName, String status, int index) {
        // A null status, such as a person missing from the status map, is treated the same as an
        // empty one.
        if (status == null) {
            status = "";
        }
        String prefix = "org";
        if (entityName.equals("perinfoentity")) {
            prefix = "per";
        }
        String toEval = prefix + "toeval";
        String evalEd = prefix + "evaled";
        String abs = prefix + "abs";
        CardEntry cardEntry = (CardEntry)view.getControl(entityName);
        // "D" additionally hides the score label, because an absent evaluation object has no score
        // to show.
        switch (status) {
            case "D":                    //缺考
                cardEntry.setChildVisible(false, index, new String[] {toEval, evalEd});
                if (entityName.equals("perinfoentity")) {
                    cardEntry.setChildVisible(false, index, new String[]{"perscore"});
                } else {
                    cardEntry.setChildVisible(false, index, new String[]{"orgscore"});
                }
                cardEntry.setChildVisible(true, index, new String[] {abs});
                break;
            case "C":                    //完成评价
                cardEntry.setChildVisible(false, index, new String[] {toEval, abs});
                cardEntry.setChildVisible(true, index, new String[] {evalEd});
                break;
            // Every other value, including "" and "B", shows the to-evaluate badge.
            default:
                cardEntry.setChildVisible(false, index, new String[] {evalEd, abs});
                cardEntry.setChildVisible(true, index, new String[] {toEval});
                break;
        }
    }

    /**
     * Single-record version for a form without a card entry. Controls are named by the given
     * prefix directly. An empty status returns before "indstatusflex" is made visible, so the
     * whole status area stays as it was.
     */
    public void setInfoStatus(IFormView view, String prefix, String status) {
        if (HRStringUtils.isEmpty(status)) {
            return;
        }
        view.setVisible(true, new String[] {"indstatusflex"});
        String toEval = prefix + "toeval";
        String evalEd = prefix + "evaled";
        String abs = prefix + "abs";
        switch (status) {
            case "D":               //缺考
                view.setVisible(false, new String[] {toEval, evalEd});
                view.setVisible(true, new String[] {abs});
                break;
            case "C":               //完成评价
                view.setVisible(false, new String[] {toEval, abs});
                view.setVisible(true, new String[] {evalEd});
                break;
            default:
                view.setVisible(false, new String[] {evalEd, abs});
                view.setVisible(true, new String[] {toEval});
                break;
        }
    }

    /**
     * Copies the fields listed under discMap true from the person record into "<field>card" values
     * on row index, and hides the fields listed under false. discMap.get(true) must be non-null,
     * because the for-each loop over it would throw.
     */
    public void setPerInfo(IFormView view, String entityName, DynamicObject perSub, Map<Boolean, List<String>> discMap, int index) {
        CardEntry cardEntry = (CardEntry)view.getControl(entityName);
        for (String disContent : discMap.get(true)) {
            String text = "";
            // Birthday is read as a Date and formatted as yyyy-MM-dd. Every other field is read as
            // a string.
            if (HRStringUtils.equals("birthday", disContent)) {
                if (perSub.getDate("birthday") != null) {
                    text = new SimpleDateFormat("yyyy-MM-dd").format(perSub.getDate("birthday"));
                }
            } else {
                text = perSub.getString(disContent);
            }
            if (!HRStringUtils.isEmpty(text)) {
                // An age of "0" is not written, so the card does not show age 0. The age control
                // is still made visible below.
                if (HRStringUtils.equals("age", disContent)) {
                    if (!HRStringUtils.equals(text, "0")) {
                        view.getModel().setValue(disContent + "card", text, index);
                    }
                } else {
                    view.getModel().setValue(disContent + "card", text, index);
                }
            }
            // A listed field is made visible even when its value is empty, so a shown field may
            // appear blank.
            cardEntry.setChildVisible(true, index, new String[] {disContent});
        }
        // The head image is stored as a relative path and is turned into a full URL before it is
        // set on the row.
        String personHeadImage = perSub.getString("headsculpture");
        if (!HRStringUtils.isEmpty(personHeadImage)) {
            personHeadImage = HRImageUrlUtil.getImageFullUrl(personHeadImage);
            view.getModel().setValue("headsculpture", personHeadImage, index);
        }
        // The false list is optional. When it is null, no field is hidden.
        if (discMap.get(false) != null) {
            for (String perContent : discMap.get(false)) {
                cardEntry.setChildVisible(false, index, new String[] {perContent});
            }
        }
    }

    /**
     * Fills the content combo with one item per content: the caption is "contentname" and the
     * value is the content id as a string. It then selects evalContentId and updates the
     * previous/next step buttons.
     */
    public void setConCombo(IFormView view, List<DynamicObject> evalContentList, Long evalContentId, boolean isCreateNewData) {
        List<ComboItem> comboItems = new ArrayList<>(10);
        for (DynamicObject content : evalContentList) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(content.getString("contentname")));
            comboItem.setValue(content.getString("id"));
            comboItems.add(comboItem);
        }
        ComboEdit comboEdit = (ComboEdit)view.getControl("concombo");
        comboEdit.setComboItems(comboItems);
        // The items are also cached as JSON under "conItems" so that later requests can rebuild
        // the list without re-reading the contents.
        String conItems = JSON.toJSONString(comboItems);
        view.getPageCache().put("conItems", conItems);
        // "isconcombo" is written only when new data is created, and it is never cleared here.
        if (isCreateNewData) {
            view.getPageCache().put("isconcombo", "1");
        }
        view.getModel().setValue("concombo", evalContentId);
        // With a single content there is nothing to switch to, so the combo and both step buttons
        // are hidden.
        if (evalContentList.size() == 1) {
            view.setVisible(false, new String[] {"concombo", "prestep", "aftstep"});
        }
        setComboPreAftButton(view, comboItems, evalContentId);
    }

    /**
     * Enables the previous/next buttons from the position of the selected content. For example,
     * with items 11, 12, 13: selecting 11 disables only previous, 13 disables only next, and 12
     * enables both. comboItems must not be empty. With one item, the first branch applies.
     */
    public void setComboPreAftButton(IFormView view, List<ComboItem> comboItems, Long evalContentId) {
        if (HRStringUtils.equals(evalContentId.toString(), comboItems.get(0).getValue())) {
            view.setEnable(Boolean.FALSE, new String[] {"prestep"});
            view.setEnable(Boolean.TRUE, new String[] {"aftstep"});
        } else if (HRStringUtils.equals(evalContentId.toString(), comboItems.get(comboItems.size() - 1).getValue())) {
            view.setEnable(Boolean.TRUE, new String[] {"prestep"});
            view.setEnable(Boolean.FALSE, new String[] {"aftstep"});
        } else {
            view.setEnable(Boolean.TRUE, new String[] {"prestep", "aftstep"});
        }
    }

    /**
     * Organisation counterpart of setPerInfoEntity. It writes "orgid" and hides "orgscore" when
     * totals are not shown, and it has the same rule that the entry must start empty.
     */
    public void setOrgInfoEntity(IFormView view, String entityName, List<DynamicObject> evalObjList, Map<Boolean, List<String>> discMap, Boolean isTotalShow) {
        for (int index = 0; index < evalObjList.size(); index++) {
            DynamicObject orgSub = evalObjList.get(index);
            view.getModel().createNewEntryRow(entityName);
            CardEntry cardEntry = (CardEntry)view.getControl(entityName);
            view.getModel().setValue("orgid", orgSub.getLong("id"), index);
            if (!isTotalShow) {
                cardEntry.setChildVisible(false, index, new String[] {"orgscore"});
            }
            setOrgInfo(view, entityName, orgSub, discMap, index);
        }
    }

    /**
     * Organisation variant that also applies the status badges, keyed by org id.
     */
    public void setOrgInfoEntity(IFormView view, String entityName, List<DynamicObject> evalObjList,
        Map<Boolean, List<String>> discMap, Map<Long, String> evalSubStatusMap, Boolean isTotalShow) {
        for (int index = 0; index < evalObjList.size(); index++) {
            DynamicObject orgSub = evalObjList.get(index);
            view.getModel().createNewEntryRow(entityName);
            CardEntry cardEntry = (CardEntry)view.getControl(entityName);
            view.getModel().setValue("orgid", orgSub.getLong("id"), index);
            if (!isTotalShow) {
                cardEntry.setChildVisible(false, index, new String[] {"orgscore"});
            }
            if (evalSubStatusMap != null && evalSubStatusMap.size() > 0) {
                setInfoStatus(view, entityName, evalSubStatusMap.get(orgSub.getLong("id")), index);
            } else {
                setInfoStatus(view, entityName, "", index);
            }
            setOrgInfo(view, entityName, orgSub, discMap, index);
        }
    }

    /**
     * Like setPerInfo, but every field is copied as a plain string, with no special handling for
     * dates, age or a head image.
     */
    public void setOrgInfo(IFormView view, String entityName, DynamicObject orgSub, Map<Boolean, List<String>> discMap, int index) {
        CardEntry cardEntry = (CardEntry)view.getControl(entityName);
        for (String disContent : discMap.get(true)) {
            String text = orgSub.getString(disContent);
            if (!HRStringUtils.isEmpty(text)) {
                view.getModel().setValue(disContent + "card", text, index);
            }
            cardEntry.setChildVisible(true, index, new String[] {disContent});
        }
        if (discMap.get(false) != null) {
            for (String orgContent : discMap.get(false)) {
                cardEntry.setChildVisible(false, index, new String[] {orgContent});
            }
        }
    }

    /**
     * Shows a header field only when it has a value and is listed in disField, and writes it to
     * "<head>card". Any other header field is hidden on that row.
     */
    public void setHeadInfo(IFormView view, String[] headInfo, DynamicObject evalObj, List<String> disField, int index, CardEntry cardEntry) {
        for (String head : headInfo) {
            String text = evalObj.getString(head);
            if (HRStringUtils.isNotEmpty(text) && disField.contains(head)) {
                view.getModel().setValue(head + "card", text, index);
            } else {
                cardEntry.setChildVisible(false, index, new String[] {head});
            }
        }
    }

    /**
     * Builds a one-line summary of the person fields in PERINFO that are both non-empty and listed
     * in disField. Each value becomes " value |", so the values "A" and "30" give " A | 30 |". The
     * trailing separator is kept, and an age of "0" is skipped.
     */
    public StringBuilder setPerInfoCon(DynamicObject perSub, List<String> disField) {
        StringBuilder disCon = new StringBuilder();
        for (String field : PERINFO) {
            String text = "";
            if (HRStringUtils.equals("birthday", field)) {
                if (perSub.getDate("birthday") != null) {
                    text = new SimpleDateFormat("yyyy-MM-dd").format(perSub.getDate("birthday"));
                }
            } else {
                text = perSub.getString(field);
            }
            if (HRStringUtils.isNotEmpty(text) && disField.contains(field)) {
                if (HRStringUtils.equals("age", field)) {
                    if (!HRStringUtils.equals(text, "0")) {
                        disCon.append(" ").append(text).append(" |");
                    }
                } else {
                    disCon.append(" ").append(text).append(" |");
                }
            }
        }
        return disCon;
    }

    /**
     * DTO variant of the summary above. The birthday is already a string here, and its first 10
     * characters are kept.
     */
    public StringBuilder setPerInfoCon(EvalObjectPerDTO evalObjPerInfo, List<String> disField) {
        StringBuilder disCon = new StringBuilder();
        for (String field : PERINFO) {
            String text = "";
            if (HRStringUtils.equals("birthday", field)) {
                if (HRStringUtils.isNotEmpty(evalObjPerInfo.getPerBirthday())) {
                    text = HRStringUtils.substring(evalObjPerInfo.getPerBirthday(), 0, 10);
                }
            } else {
                text = evalObjPerInfo.getString(field);
            }
            if (HRStringUtils.isNotEmpty(text) && disField.contains(field)) {
                if (HRStringUtils.equals("age", field)) {
                    if (!HRStringUtils.equals(text, "0")) {
                        disCon.append(" ").append(text).append(" |");
                    }
                } else {
                    disCon.append(" ").append(text).append(" |");
                }
            }
        }
        return disCon;
    }

    /**
     * Builds a labelled summary over the fields in ORGINFO. "parmanageorg" gets the
     * superior-organisation label and every other field gets the company label, for example "
     * <label>X |". Fields that are empty or not in disField are skipped.
     */
    public StringBuilder setOrgInfoCon(DynamicObject orgSub, List<String> disField) {
        StringBuilder disCon = new StringBuilder();
        for (String field : ORGINFO) {
            String labText;
            if ("parmanageorg".equals(field)) {
                labText = ResManager.loadKDString("上级行政组织：", "EvalViewFormService_11", "hrmp-bes-business");
            } else {
                labText = ResManager.loadKDString("所属公司：", "EvalViewFormService_13", "hrmp-bes-business");
            }
            String text = orgSub.getString(field);
            if (HRStringUtils.isNotEmpty(text) && disField.contains(field)) {
                disCon.append(" ").append(labText).append(text).append(" |");
            }
        }
        return disCon;
    }

    /**
     * DTO variant of setOrgInfoCon, with the same labels and filtering.
     */
    public StringBuilder setOrgInfoCon(EvalObjectOrgDTO evalObjOrgInfo, List<String> disField) {
        StringBuilder disCon = new StringBuilder();
        for (String field : ORGINFO) {
            String labText;
            if ("parmanageorg".equals(field)) {
                labText = ResManager.loadKDString("上级行政组织：", "EvalViewFormService_11", "hrmp-bes-business");
            } else {
                labText = ResManager.loadKDString("所属公司：", "EvalViewFormService_13", "hrmp-bes-business");
            }
            String text = evalObjOrgInfo.getString(field);
            if (HRStringUtils.isNotEmpty(text) && disField.contains(field)) {
                disCon.append(" ").append(labText).append(text).append(" |");
            }
        }
        return disCon;
    }

    /**
     * Flattens the indicator groups into one card row per indicator and returns the number of rows
     * written. For example, groups of 2 and 3 indicators give rows 0 to 4 numbered "1." to "5.",
     * and the method returns 5. The running index continues across groups, so numbering does not
     * restart per group.
     */
    public int setIndInfoEntity(IFormView view, List<Pair<String, List<DynamicObject>>> indicatorList) {
        int indEntityIndex = 0;
        for (int indGroupIndex = 0; indGroupIndex < indicatorList.size(); indGroupIndex++) {
            Pair<String, List<DynamicObject>> indicatorPair = indicatorList.get(indGroupIndex);
            for (int indIndex = 0; indIndex < indicatorPair.getValue().size(); indIndex++) {
                DynamicObject indicator = indicatorPair.getValue().get(indIndex);
                view.getModel().createNewEntryRow("indinfoentity");
                CardEntry cardEntry = (CardEntry)view.getControl("indinfoentity");
                // The row index and the display number are both taken from the running counter, so
                // the entry must be empty before the call.
                view.getModel().setValue("num", (indEntityIndex + 1) + ".", indEntityIndex);
                view.getModel().setValue("name", indicator.getString("indicatorname"), indEntityIndex);
                String indicatorType = indicator.getString("indicatortype");
                view.getModel().setValue("indicatorid", indicator.getLong("id"), indEntityIndex);
                // Type letters map to labels: A single choice, B multiple choice, C numeric, D
                // short answer. Any other letter leaves "type" empty.
                switch (indicatorType) {
                    case "D":
                        view.getModel().setValue("type", ResManager.loadKDString("【简答】", "EvalViewFormService_3", "hrmp-bes-business"), indEntityIndex);
                        break;
                    case "C":
                        view.getModel().setValue("type", ResManager.loadKDString("【数值】", "EvalViewFormService_2", "hrmp-bes-business"), indEntityIndex);
                        break;
                    case "B":
                        view.getModel().setValue("type", ResManager.loadKDString("【多选】", "EvalViewFormService_1", "hrmp-bes-business"), indEntityIndex);
                        break;
                    case "A":
                        view.getModel().setValue("type", ResManager.loadKDString("【单选】", "EvalViewFormService_0", "hrmp-bes-business"), indEntityIndex);
                        break;
                    default:
                        break;
                }
                // A blank description hides the description control instead of showing an empty
                // line.
                if (!HRStringUtils.isBlank(indicator.getString("indicatordescription"))) {
                    view.getModel().setValue("desc", indicator.getString("indicatordescription"), indEntityIndex);
                } else {
                    cardEntry.setChildVisible(false, indEntityIndex, new String[] {"desc"});
                }
                // The required marker is set explicitly both ways, so a row keeps no visibility
                // left over from earlier.
                boolean isRequired = indicator.getBoolean("isrequired");
                if (isRequired) {
                    cardEntry.setChildVisible(true, indEntityIndex, new String[] {"must"});
                } else {
                    cardEntry.setChildVisible(false, indEntityIndex, new String[] {"must"});
                }
                indEntityIndex++;
            }
        }
        return indEntityIndex;
    }

    /**
     * Shows one of the three card entries and sets the total label and count. A means people, B
     * and D mean indicators, and C means organisations. Any other type changes nothing, including
     * "totalnum".
     */
    public void setInfoEntityCommon(IFormView view, String type, int entitySize) {
        Label label = (Label)view.getControl("descnum");
        switch (type) {
            case "A":
                view.setVisible(true, new String[] {"perinfoentity"});
                view.setVisible(false, new String[] {"orginfoentity", "indinfoentity"});
                label.setText(ResManager.loadKDString("评价人数", "EvalViewFormService_8", "hrmp-bes-business"));
                view.getModel().setValue("totalnum",entitySize);
                break;
            case "B":
            case "D":
                view.setVisible(true, new String[] {"indinfoentity"});
                view.setVisible(false, new String[] {"orginfoentity", "perinfoentity"});
                label.setText(ResManager.loadKDString("评价指标数", "EvalViewFormService_9", "hrmp-bes-business"));
                view.getModel().setValue("totalnum",entitySize);
                break;
            case "C":
                view.setVisible(true, new String[] {"orginfoentity"});
                view.setVisible(false, new String[] {"perinfoentity", "indinfoentity"});
                label.setText(ResManager.loadKDString("评价组织数", "EvalViewFormService_10", "hrmp-bes-business"));
                view.getModel().setValue("totalnum",entitySize);
                break;
            default:
                break;
        }
    }

    /**
     * Chooses the single or multi layout and the buttons it shows. The evaluator type comes from
     * the page cache key "cache_evaluatorenum", so that key must be set first. Response mode "1"
     * with a non-anonymous evaluator type uses "sinflex". Every other case uses "mulflex".
     */
    public void setPreviewButtonCommon(IFormView view, String responseMode, String allow) {
        String evaluateType = view.getPageCache().get("cache_evaluatorenum");
        // A null evaluator type is passed to contains on GNETASKANONTYPE, so the result depends on
        // that collection accepting null.
        if (HRStringUtils.equals(responseMode, "1") && !GNETASKANONTYPE.contains(evaluateType)) {
            view.setVisible(false, new String[] {"mulflex"});
            view.setVisible(true, new String[] {"sinflex"});
            view.setVisible(Boolean.TRUE, new String[] {"savebutton", "absbutton", "submitbutton"});
            // Save and submit stay visible for GNETASKTYPE evaluators, and the absence button
            // depends on allow being "1". Any other evaluator type keeps only submit.
            if (GNETASKTYPE.contains(evaluateType)) {
                if (HRStringUtils.equals("1", allow)) {
                    view.setVisible(true, new String []{"absbutton"});
                } else {
                    view.setVisible(false, new String []{"absbutton"});
                }
            } else {
                view.setVisible(Boolean.FALSE, new String[] {"savebutton", "absbutton"});
            }
        } else {
            // In the multi layout the anonymous absence button is hidden first, then shown again
            // only for an anonymous evaluator type in response mode "1" when allow is "1".
            view.setVisible(true, new String[] {"mulflex"});
            view.setVisible(false, new String[] {"sinflex"});
            view.setVisible(false, new String[]{"annoabsbutton"});
            if (GNETASKANONTYPE.contains(evaluateType) && HRStringUtils.equals(responseMode, "1")) {
                if (HRStringUtils.equals("1", allow)) {
                    view.setVisible(true, new String[] {"annoabsbutton"});
                }
            }
        }
    }

    /**
     * Builds a map for every content of the task: content name to a map of evaluation object id to
     * a (name, number) pair. Objects of type "20" take the org name and number, and all others
     * take the person fields. Two contents with the same name share one key, and the later one
     * wins.
     */
    public Map<String, Map<Long, Pair<String, String>>> getAllEvalCompareObjByTask(DynamicObject evalTask) {
        List<Pair<DynamicObject, List<DynamicObject>>> allEvalObjByEvalTask = EVAL_VIEW_DOMAIN_SERVICE.getAllEvalObjByEvalTask(evalTask);
        Map<String, Map<Long, Pair<String, String>>> evalCompareObjMap = new HashMap<>(allEvalObjByEvalTask.size());
        for (Pair<DynamicObject, List<DynamicObject>> evalObjPair : allEvalObjByEvalTask) {
            Map<Long, Pair<String, String>> objInfo = new HashMap<>(evalObjPair.getValue().size());
            DynamicObject content = evalObjPair.getKey();
            for (DynamicObject evalObj : evalObjPair.getValue()) {
                String evalObjType = content.getString("evaledobjtype");
                Pair<String, String> objPair;
                if (HRStringUtils.equals(evalObjType, "20")) {
                    objPair = Pair.of(evalObj.getString("orgname"), evalObj.getString("orgnumber"));
                } else {
                    objPair = Pair.of(evalObj.getString("pername"), evalObj.getString("pernumber"));
                }
                objInfo.put(evalObj.getLong("id"), objPair);
            }
            evalCompareObjMap.put(content.getString("contentname"), objInfo);
        }
        return evalCompareObjMap;
    }

    /**
     * Maps each group name of the content to its description, for use by child forms through the
     * "evalIndGroupDisc" parameter. It returns null for a null content. When group names repeat,
     * the first description is kept because of the merge function.
     */
    public Map<String,String> getEvalIndGroupDisc(DynamicObject evalContent) {
        if (evalContent == null) {
            return null;
        }
        return evalContent.getDynamicObjectCollection("groupsubentry")
                .stream()
                .collect(Collectors.toMap(dy -> dy.getString("groupname"), dy -> dy.getString("groupdescription"), (key1, key2) -> key1));
    }

    /**
     * Same layout choice as setPreviewButtonCommon, with two additions: an "imitate" custom
     * parameter disables both layouts, and in the multi layout the previous, next and submit-all
     * buttons follow curIndex within totalIndex.
     */
    public void setInfoEntityButtonCommon(IFormView view, String responseMode, String curIndex, String totalIndex, String allow) {
        // Any non-null "imitate" value disables both containers, so the page can be viewed but not
        // answered. The visibility rules below still apply.
        if (view.getFormShowParameter().getCustomParam("imitate") != null) {
            view.setEnable(false, new String[]{"mulflex"});
            view.setEnable(false, new String[]{"sinflex"});
        }
        String evaluateType = view.getPageCache().get("cache_evaluatorenum");
        if (HRStringUtils.equals(responseMode, "1") && !GNETASKANONTYPE.contains(evaluateType)) {
            view.setVisible(false, new String[] {"mulflex"});
            view.setVisible(true, new String[] {"sinflex"});
            view.setVisible(Boolean.TRUE, new String[] {"savebutton", "absbutton", "submitbutton"});
            if (GNETASKTYPE.contains(evaluateType)) {
                if (HRStringUtils.equals("1", allow)) {
                    view.setVisible(true, new String []{"absbutton"});
                } else {
                    view.setVisible(false, new String []{"absbutton"});
                }
            } else {
                view.setVisible(Boolean.FALSE, new String[] {"savebutton", "absbutton"});
            }
        } else {
            view.setVisible(true, new String[] {"mulflex"});
            view.setVisible(false, new String[] {"sinflex"});
            view.setVisible(false, new String[]{"nextconbutton"});
            view.setVisible(false, new String[]{"annoabsbutton"});
            // Here the anonymous absence button is tied to the literal evaluator types "7" and
            // "8", not to GNETASKANONTYPE.
            if (("7".equals(evaluateType) || "8".equals(evaluateType))
                    && HRStringUtils.equals(responseMode, "1")
                    && HRStringUtils.equals("1", allow)) {
                view.setVisible(true, new String[]{"annoabsbutton"});
            }
            // The indexes are compared as strings. With curIndex "3" and totalIndex "3", previous
            // is shown, next is hidden, and submit-all and next-content are shown.
            if (HRStringUtils.equals(curIndex, "1")) {
                view.setVisible(false, new String[] {"prebutton"});
                view.setVisible(true, new String[] {"nextbutton"});
            } else {
                view.setVisible(true, new String[] {"prebutton"});
                view.setVisible(true, new String[] {"nextbutton"});
            }
            // When curIndex and totalIndex are both "1", previous and next are both hidden and
            // only the submit buttons remain.
            if (HRStringUtils.equals(curIndex, totalIndex)) {
                view.setVisible(false, new String[] {"nextbutton"});
                view.setVisible(true, new String[] {"suballbutton"});
                view.setVisible(true, new String[] {"nextconbutton"});
            }
        }
    }

    /**
     * Opens one embedded child form per indicator group, in panels "child0" to "childN-1" inside
     * "groupflex". Each form opens with operationStatus, so the same flow serves preview and
     * editing.
     */
    public void handleSinEntryRowClick(IFormView view, String nodeFormId, OperationStatus operationStatus,
                                       List<Pair<String, List<DynamicObject>>> indList,
                                       Map<Long, List<DynamicObject>> optionMap, Map<String, String> evalIndGroupDisc, Long evnLonObjId, int scoreAccuracy, Object... evalSubResultEntry) {
        List<String> pageIds = new ArrayList<>(16);
        for (int indIndex = 0; indIndex < indList.size(); indIndex++) {
            FormShowParameter showParameter = createOptionComp(view, nodeFormId, "child" + indIndex, "groupflex", indList.get(indIndex), evnLonObjId, optionMap, evalIndGroupDisc, scoreAccuracy, evalSubResultEntry);
            // The page id is read before showForm and is kept so that callers can reach the child
            // pages later.
            pageIds.add(showParameter.getPageId());
            showParameter.setStatus(operationStatus);
            view.showForm(showParameter);
        }
        // "subpages" holds the JSON list of child page ids and "subpagesindex" holds how many
        // groups were opened. Both are overwritten on every call.
        String pageIdStr = SerializationUtils.toJsonString(pageIds);
        view.getPageCache().put("subpages", pageIdStr);
        view.getPageCache().put("subpagesindex", String.valueOf(indList.size()));
    }

    /**
     * Opens the one multi-object child form for a single indicator. A null indicator opens nothing
     * and leaves "subpages" unchanged.
     */
    public void handleMulEntryRowClick(IFormView view, String nodeFormId, OperationStatus operationStatus,
                                       String num, String groupName,
                                       List<DynamicObject> evalObjList,
                                       String evalObjType,
                                       DynamicObject indicator,
                                       List<DynamicObject> optionList,
                                       Map<Boolean, List<String>> discMap, int scoreAccuracy, Object... evalSubResultEntry) {
        if (indicator != null) {
            List<String> pageIds = new ArrayList<>(16);
            FormShowParameter showParameter = createMulComp(view, nodeFormId, num, evalObjList, groupName, indicator, optionList, scoreAccuracy, evalObjType, discMap, evalSubResultEntry);
            pageIds.add(showParameter.getPageId());
            showParameter.setStatus(operationStatus);
            view.showForm(showParameter);
            String pageIdStr = SerializationUtils.toJsonString(pageIds);
            // Unlike the single-object path, "subpagesindex" is not written here.
            view.getPageCache().put("subpages", pageIdStr);
        }
    }

    /**
     * Sets up a single-choice card row in one of three layouts. "layoutMob" uses the grid filled
     * by handleMobRow in "preview" mode, "20" uses the "_dire" controls, and any other value uses
     * the plain controls. At most 20 options are shown.
     */
    public void handleSingle(IFormView view, String pcLayout, List<DynamicObject> option, CardEntry cardEntry, int index) {
        // Controls that belong to other indicator types are hidden first, so a row reused for
        // another type does not keep them visible.
        cardEntry.setChildVisible(false, index, new String[] {"cardentrymultiple", "cardentrymultiple_dire", "cardentrymob_row", "cardentrynum",
                "cardentrytext", "cardentryreason", "numvalue"});
        if (HRStringUtils.equals(pcLayout, "layoutMob")) {
            cardEntry.setChildVisible(false, index, new String[] {"cardentrysingle", "cardentrysingle_dire"});
            handleMobRow(view, option, cardEntry, index, "preview");
        } else if (HRStringUtils.equals(pcLayout, "20")) {
            // All option boxes of both variants are hidden first. Then only the first
            // option.size() boxes, up to 20, are shown.
            cardEntry.setChildVisible(false, index, SIN_SELECTS);
            cardEntry.setChildVisible(false, index, SIN_SELECTS_DIRE);
            cardEntry.setChildVisible(false, index, new String[] {"cardentrysingle"});
            cardEntry.setChildVisible(true, index, new String[]{"cardentrysingle_dire"});
            // A null option list leaves the chosen container visible but with no option boxes.
            if (option == null) { return; }
            for (int opIndex = 0; opIndex < Math.min(option.size(), 20); opIndex++) {
                StringBuilder select = new StringBuilder("sin_text_dire");
                StringBuilder selectName = new StringBuilder("sin_selectbox_dire");
                selectName.append(opIndex);
                cardEntry.setChildVisible(true, index, new String[] {selectName.toString()});
                select.append(opIndex);
                view.getModel().setValue(select.toString(), option.get(opIndex).getString("optname"), index);
                // The reason area is shown if any option, among the first 20, is flagged as
                // needing a reason.
                if (option.get(opIndex).getBoolean("isneedresopt")) {
                    cardEntry.setChildVisible(true, index, new String[]{"cardentryreason"});
                }
            }
        } else {
            cardEntry.setChildVisible(false, index, SIN_SELECTS_DIRE);
            cardEntry.setChildVisible(false, index, SIN_SELECTS);
            cardEntry.setChildVisible(true, index, new String[] {"cardentrysingle"});
            cardEntry.setChildVisible(false, index, new String[] {"cardentrysingle_dire"});
            if (option == null) { return; }
            for (int opIndex = 0; opIndex < Math.min(option.size(), 20); opIndex++) {
                StringBuilder select = new StringBuilder("sin_text");
                StringBuilder selectName = new StringBuilder("sin_selectbox");
                selectName.append(opIndex);
                cardEntry.setChildVisible(true, index, new String[] {selectName.toString()});
                select.append(opIndex);
                view.getModel().setValue(select.toString(), option.get(opIndex).getString("optname"), index);
                if (option.get(opIndex).getBoolean("isneedresopt")) {
                    cardEntry.setChildVisible(true, index, new String[]{"cardentryreason"});
                }
            }
        }
    }

    /**
     * Button-style single choice. Unlike handleSingle, it also hides the multi mobile grid, and it
     * never shows the reason area. The mobile layout uses "single" mode, whose texts are disabled
     * by handleMobRow.
     */
    public void handleSingleButton(IFormView view, String pcLayout, List<DynamicObject> option, CardEntry cardEntry, int index) {
        cardEntry.setChildVisible(false, index, new String[] {"cardentrymultiple", "cardentrymultiple_dire", "cardentrymob_row", "cardentrymul_row",
                "cardentrynum", "cardentrytext", "cardentryreason", "numvalue"});
        if (HRStringUtils.equals(pcLayout, "layoutMob")) {
            cardEntry.setChildVisible(false, index, new String[] {"cardentrysingle", "cardentrysingle_dire"});
            handleMobRow(view, option, cardEntry, index, "single");
        } else {
            // The plain names are the default, and layout "20" swaps in the "_dire" names, so one
            // loop fills either variant.
            String selectBox = "sin_selectbox";
            String selectText = "sin_text";
            if (HRStringUtils.equals(pcLayout, "20")) {
                cardEntry.setChildVisible(false, index, SIN_SELECTS);
                cardEntry.setChildVisible(false, index, SIN_SELECTS_DIRE);
                cardEntry.setChildVisible(false, index, new String[] {"cardentrysingle"});
                cardEntry.setChildVisible(true, index, new String[] {"cardentrysingle_dire"});
                selectBox = "sin_selectbox_dire";
                selectText = "sin_text_dire";
            } else {
                cardEntry.setChildVisible(false, index, SIN_SELECTS);
                cardEntry.setChildVisible(false, index, SIN_SELECTS_DIRE);
                cardEntry.setChildVisible(true, index, new String[] {"cardentrysingle"});
                cardEntry.setChildVisible(false, index, new String[] {"cardentrysingle_dire"});
            }
            if (option == null) { return; }
            for (int opIndex = 0; opIndex < Math.min(option.size(), 20); opIndex++) {
                StringBuilder select = new StringBuilder(selectText);
                cardEntry.setChildVisible(true, index, new String[] {selectBox + opIndex});
                select.append(opIndex);
                view.getModel().setValue(select.toString(), option.get(opIndex).getString("optname"), index);
            }
        }
    }

    /**
     * Multiple-choice counterpart of handleSingle, with the same three layouts, 20-option cap and
     * reason-area rule, but using the mul_* controls.
     */
    public void handleMultiple(IFormView view, String pcLayout, List<DynamicObject> option, CardEntry cardEntry, int index) {
        cardEntry.setChildVisible(false, index, new String[] {"cardentrysingle", "cardentrysingle_dire", "cardentrymob_row", "cardentrynum",
                "cardentrytext", "cardentryreason", "numvalue"});
        if (HRStringUtils.equals(pcLayout, "layoutMob")) {
            cardEntry.setChildVisible(false, index, new String[] {"cardentrymultiple", "cardentrymultiple_dire"});
            handleMobRow(view, option, cardEntry, index, "preview");
        } else if (HRStringUtils.equals(pcLayout, "20")) {
            cardEntry.setChildVisible(false, index, MUL_SELECTS);
            cardEntry.setChildVisible(false, index, MUL_SELECTS_DIRE);
            cardEntry.setChildVisible(false, index, new String[] {"cardentrymultiple"});
            cardEntry.setChildVisible(true, index, new String[] {"cardentrymultiple_dire"});
            if (option == null) { return; }
            for (int opIndex = 0; opIndex < Math.min(option.size(), 20); opIndex++) {
                cardEntry.setChildVisible(true, index, new String[] {"mul_selectbox_dire" + opIndex});
                view.getModel().setValue("mul_text_dire" + opIndex, option.get(opIndex).getString("optname"), index);
                if (option.get(opIndex).getBoolean("isneedresopt")) {
                    cardEntry.setChildVisible(true, index, new String[]{"cardentryreason"});
                }
            }
        } else {
            cardEntry.setChildVisible(false, index, MUL_SELECTS);
            cardEntry.setChildVisible(false, index, MUL_SELECTS_DIRE);
            cardEntry.setChildVisible(true, index, new String[] {"cardentrymultiple"});
            cardEntry.setChildVisible(false, index, new String[] {"cardentrymultiple_dire"});
            if (option == null) { return; }
            for (int opIndex = 0; opIndex < Math.min(option.size(), 20); opIndex++) {
                cardEntry.setChildVisible(true, index, new String[] {"mul_selectbox" + opIndex});
                view.getModel().setValue("mul_text" + opIndex, option.get(opIndex).getString("optname"), index);
                if (option.get(opIndex).getBoolean("isneedresopt")) {
                    cardEntry.setChildVisible(true, index, new String[]{"cardentryreason"});
                }
            }
        }
    }

    /**
     * Button-style multiple choice. Besides the box and text for each option, it also shows a
     * select icon per option. setButtonClick later toggles the stored state behind those icons.
     */
    public void handleMultipleButton(IFormView view, String pcLayout, List<DynamicObject> option, CardEntry cardEntry, int index) {
        cardEntry.setChildVisible(false, index, new String[] {"cardentrysingle", "cardentrysingle_dire", "cardentrymob_row", "cardentrymul_row",
                "cardentrynum", "cardentrytext", "cardentryreason", "numvalue"});
        if (HRStringUtils.equals(pcLayout, "layoutMob")) {
            cardEntry.setChildVisible(false, index, new String[] {"cardentrymultiple", "cardentrymultiple_dire"});
            handleMobRow(view, option, cardEntry, index, "multiple");
        } else {
            String selectBox = "mul_selectbox";
            String selectText = "mul_text";
            String selectIcon = "mul_selecticon";
            if (HRStringUtils.equals(pcLayout, "20")) {
                cardEntry.setChildVisible(false, index, MUL_SELECTS);
                cardEntry.setChildVisible(false, index, MUL_SELECTSICON);
                cardEntry.setChildVisible(false, index, MUL_SELECTS_DIRE);
                cardEntry.setChildVisible(false, index, new String[] {"cardentrymultiple"});
                cardEntry.setChildVisible(true, index, new String[] {"cardentrymultiple_dire"});
                selectBox = "mul_selectbox_dire";
                selectText = "mul_text_dire";
                selectIcon = "mul_selecticon_dire";
            } else {
                cardEntry.setChildVisible(false, index, MUL_SELECTS);
                cardEntry.setChildVisible(false, index, MUL_SELECTSICON);
                cardEntry.setChildVisible(false, index, MUL_SELECTS_DIRE);
                cardEntry.setChildVisible(true, index, new String[] {"cardentrymultiple"});
                cardEntry.setChildVisible(false, index, new String[] {"cardentrymultiple_dire"});
            }
            if (option == null) { return; }
            for (int opIndex = 0; opIndex < Math.min(option.size(), 20); opIndex++) {
                cardEntry.setChildVisible(true, index, new String[] {selectBox + opIndex});
                // Each icon is shown alongside its box, so the icon count always matches the
                // number of options shown.
                cardEntry.setChildVisible(true, index, new String[] {selectIcon + opIndex});
                view.getModel().setValue(selectText + opIndex, option.get(opIndex).getString("optname"), index);
            }
        }
    }

    /**
     * Sets up a numeric card row: it shows the number area, writes the allowed range text and
     * fills in the default score. Every value is cut to scoreAccuracy decimals with
     * RoundingMode.DOWN.
     */
    public void handleNum(IFormView view, DynamicObject indicator, CardEntry cardEntry, int scoreAccuracy, int index) {
        cardEntry.setChildVisible(true, index, new String[] {"cardentrynum"});
        cardEntry.setChildVisible(false, index, new String[] {"cardentrysingle", "cardentrysingle_dire", "cardentrymultiple", "cardentrymultiple_dire",
                "cardentrymob_row", "cardentrymul_row", "cardentrytext", "cardentryreason"});
        // Classify "2" makes the score read-only, and this view's page id is stored in the
        // parent's cache under "totalview". The view must therefore have a parent view.
        if (indicator.getString("indicatorclassify").equals("2")) {
            cardEntry.setChildEnable(false, index, new String[]{"score"});
            view.getParentView().getPageCache().put("totalview", view.getPageId());
        }
        BigDecimal minimum = BigDecimal.ZERO;
        if (indicator.get("minimum") != null) {
            // RoundingMode.DOWN truncates toward zero. With accuracy 2, 1.239 becomes 1.23 and
            // -1.239 becomes -1.23, so the shown range never rounds up.
            minimum = (indicator.getBigDecimal("minimum")).setScale(scoreAccuracy, RoundingMode.DOWN);
        } else {
            minimum = minimum.setScale(scoreAccuracy, RoundingMode.DOWN);
        }
        BigDecimal maximum = BigDecimal.ZERO;
        if (indicator.get("maximum") != null) {
            maximum = (indicator.getBigDecimal("maximum")).setScale(scoreAccuracy, RoundingMode.DOWN);
        } else {
            maximum = maximum.setScale(scoreAccuracy, RoundingMode.DOWN);
        }
        // A missing bound shows as zero at the same scale. For example, only a maximum of 10 with
        // accuracy 2 gives "（0.00 - 10.00）".
        String text = "（" + minimum + " - " + maximum + "）";
        view.getModel().setValue("numvalue", text, index);
        // With no default, the score is left untouched, so any earlier value on the row stays.
        if (indicator.get("defaultmum") != null) {
            BigDecimal defaultMum = indicator.getBigDecimal("defaultmum").setScale(scoreAccuracy, RoundingMode.DOWN);
            view.getModel().setValue("score", defaultMum, index);
        }
    }

    /**
     * Short-answer row: it shows only the text area and hides all choice, number, reason and range
     * controls.
     */
    public void handleText(CardEntry cardEntry, int index) {
        cardEntry.setChildVisible(true, index, new String[] {"cardentrytext"});
        cardEntry.setChildVisible(false, index, new String[] {"cardentrynum", "cardentrysingle", "cardentrysingle_dire", "cardentrymultiple",
                "cardentrymultiple_dire", "cardentrymob_row", "cardentrymul_row", "cardentryreason", "numvalue"});
    }

    /**
     * Shows the group title and description on a group child form. A blank group name leaves the
     * header alone and only makes the group panel non-collapsible.
     */
    public void setGroupIndicatorName(IFormView view, String groupName) {
        Container groupFlex = (Container)view.getControl("groupname");
        if (!HRStringUtils.isBlank(groupName)) {
            Map<String, Object> props = new HashMap<>(1);
            props.put("text", new LocaleString(groupName));
            view.updateControlMetadata("groupname", props);
            // The description comes from the base64 "evalIndGroupDisc" parameter that
            // createOptionComp sets. It is hidden when that parameter is missing or has no
            // non-empty entry for the group.
            if (view.getFormShowParameter().getCustomParam("evalIndGroupDisc") != null) {
                Map<String,String> evalIndGroupDisc = (Map<String, String>)SerializationUtils.deSerializeFromBase64((String)view.getFormShowParameter().getCustomParam("evalIndGroupDisc"));
                String groupDisc = evalIndGroupDisc.get(groupName);
                if (HRStringUtils.isNotEmpty(groupDisc)) {
                    view.getModel().setValue("groupdisc", groupDisc);
                } else {
                    view.setVisible(Boolean.FALSE, new String[]{"groupdisc"});
                }
            } else {
                view.setVisible(Boolean.FALSE, new String[]{"groupdisc"});
            }
        } else {
            groupFlex.setCollapseable(false);
        }
    }

    /**
     * Fills the mobile grid of option texts. The grid has 5 rows of 4 cells, so at most 20 options
     * fit. Type "preview" addresses texts by row and column as textmob_row<r><c>. "single" and
     * "multiple" address them by flat index as sin_text_dire<i> or mul_text_dire<i>, and also
     * disable them.
     */
    public void handleMobRow(IFormView view, List<DynamicObject> option, CardEntry cardEntry, int index, String type) {
        // A null or empty option list leaves the whole grid as it was, including the hidden mobile
        // container.
        if (option == null || option.size() == 0) {
            return;
        }
        String selectBoxFlexName = "cardentryflexmob_row";
        String selectBoxSubFlexName = "selectboxmob_row";
        String textName = "textmob_row";
        String cardEntryName = "cardentrymob_row";
        if (HRStringUtils.equals(type, "single")) {
            textName = "sin_text_dire";
        } else if (HRStringUtils.equals(type, "multiple")) {
            selectBoxFlexName = "cardentryflexmul_row";
            selectBoxSubFlexName = "selectboxmul_row";
            textName = "mul_text_dire";
            cardEntryName = "cardentrymul_row";
        }
        cardEntry.setChildVisible(true, index, new String[]{cardEntryName});
        // The number of rows used is the option count divided by 4, rounded up. With 6 options
        // that is 2 rows, so rows 2, 3 and 4 are hidden.
        int selectBoxFlexNum = (int)Math.ceil(option.size() / 4.0);
        for (int num = selectBoxFlexNum; num < 5; num++) {
            cardEntry.setChildVisible(false, index, new String[]{selectBoxFlexName + num});
        }
        // This is the cell count in the last row, where 0 means the row is full. With 6 options,
        // the last row has 2 cells, so cells 2 and 3 of that row are affected.
        int selectBoxSubFlexNum = option.size() % 4;
        if (selectBoxSubFlexNum == 0) {
            selectBoxSubFlexNum = 4;
        }
        // With several rows, the unused cells of the last row keep their place. Their texts are
        // hidden and their box gets the "bc" property, so the row keeps its width. With 6 options
        // in "preview" mode, textmob_row12 and textmob_row13 are hidden. In the other modes, texts
        // 6 and 7 are hidden.
        if (selectBoxFlexNum > 1) {
            for (int num = selectBoxSubFlexNum; num < 4; num++) {
                if (HRStringUtils.equals(type, "preview")) {
                    cardEntry.setChildVisible(false, index, new String[]{(textName + (selectBoxFlexNum - 1) + num)});
                } else {
                    cardEntry.setChildVisible(false, index, new String[]{(textName + ((selectBoxFlexNum - 1) * 4 + num))});
                }
                Map<String, Object> mapField = new HashMap<>(1);
                Map<String, Object> propField = new HashMap<>(1);
                propField.put("bc", "#ffffff");
                mapField.put(selectBoxSubFlexName + (selectBoxFlexNum - 1) + num, propField);
                cardEntry.setCustomProperties(cardEntry.getKey(), index, mapField);
            }
        } else {
            // With a single row, the unused cells are hidden outright. With 3 options, box
            // <name>03 is hidden.
            for (int num = selectBoxSubFlexNum; num < 4; num++) {
                cardEntry.setChildVisible(false, index, new String[]{selectBoxSubFlexName + (selectBoxFlexNum - 1) + num});
            }
        }
        // opIndex is 1-based here. Option 5 goes to row ceil(5/4)-1 = 1, column 5%4-1 = 0, and
        // option 4 goes to row 0, column 3, because a remainder of 0 means the last column.
        for (int opIndex = 1; opIndex <= Math.min(option.size(), 20); opIndex++) {
            int selectBoxNum = (int)Math.ceil(opIndex / 4.0) - 1;
            int selectBoxSubNum = opIndex % 4;
            if (selectBoxSubNum == 0) {
                selectBoxSubNum = 3;
            } else {
                selectBoxSubNum --;
            }
            if (HRStringUtils.equals(type, "preview")) {
                view.getModel().setValue(textName + selectBoxNum + selectBoxSubNum, option.get(opIndex - 1).getString("optname"), index);
            } else {
                view.getModel().setValue(textName + (opIndex - 1), option.get(opIndex - 1).getString("optname"), index);
                // Outside preview the option texts are disabled, so a click on the cell box is
                // what setButtonClick handles, not editing of the text.
                view.setEnable( false, index, new String[]{textName + (opIndex - 1)});
            }
        }
    }

    /**
     * Copies the indicator attributes that later validation reads into hidden fields of row index.
     * It also records which options require a reason.
     */
    public void setPageHideField(IFormView view, List<DynamicObject> option, Long evnLonObjId, int index, DynamicObject indicator, String indicatorType) {
        view.getModel().setValue("evnlonobjid", evnLonObjId, index);
        view.getModel().setValue("indicatorid", indicator.getLong("id"), index);
        view.getModel().setValue("indicatortype", indicatorType, index);
        view.getModel().setValue("indicatorclassify", indicator.getString("indicatorclassify"), index);
        view.getModel().setValue("needresscorebelow", indicator.get("needresscorebelow"), index);
        view.getModel().setValue("needresscorehigh", indicator.get("needresscorehigh"), index);
        view.getModel().setValue("minimum", indicator.getBigDecimal("minimum"), index);
        view.getModel().setValue("maximum", indicator.getBigDecimal("maximum"), index);
        if (option == null) { return; }
        StringBuilder needReasonOptions = new StringBuilder();
        boolean hasReasonOption = false;
        // Reason-requiring options are listed by 1-based position. Flags on options 0 and 2 give
        // "1,3,", which is trimmed to "1,3".
        for (int num = 0; num < option.size(); num++) {
            if (option.get(num).getBoolean("isneedresopt")) {
                needReasonOptions.append(num + 1);
                needReasonOptions.append(",");
                hasReasonOption = true;
            }
        }
        // A single flagged option gives "1,", of length 2, which becomes "1". With none flagged,
        // "needresopt" is not written at all.
        if (needReasonOptions.length() > 1) {
            String needOpt = needReasonOptions.substring(0, needReasonOptions.length() - 1);
            view.getModel().setValue("needresopt", needOpt, index);
        }
        // The flag is written even when no option needs a reason, so a reused row is reset to
        // false. A null option list returns before this line and leaves it unchanged.
        view.getModel().setValue("isresrequiredopt", hasReasonOption, index);
    }

    /**
     * Fills the number, name, description and required marker of card row index in a group child
     * form. Numbering restarts at "1." in every group, unlike setIndInfoEntity.
     */
    public void setGroupIndicatorInfo(CardEntry cardEntry, IFormView view, DynamicObject indicator, int scoreAccuracy, int index) {
        view.getModel().setValue("num", (index + 1) + ".", index);
        view.getModel().setValue("name", indicator.getString("indicatorname"), index);
        if (!HRStringUtils.isBlank(indicator.getString("indicatordescription"))) {
            view.getModel().setValue("desc", indicator.getString("indicatordescription"), index);
        } else {
            cardEntry.setChildVisible(false, index, new String[] {"desc"});
        }
        boolean isRequired = indicator.getBoolean("isrequired");
        if (isRequired) {
            cardEntry.setChildVisible(true, index, new String[] {"must"});
        } else {
            cardEntry.setChildVisible(false, index, new String[] {"must"});
        }
    }

    /**
     * Shows the required-reason marker on the row when the indicator has "isresrequired" set, and
     * hides it otherwise.
     */
    public void setIndicatorReason(CardEntry cardEntry, DynamicObject indicator, int scoreAccuracy, int index) {
        boolean isResRequired = indicator.getBoolean("isresrequired");
        if (isResRequired) {
            cardEntry.setChildVisible(true, index, new String[] {"reasonmust"});
        } else {
            cardEntry.setChildVisible(false, index, new String[] {"reasonmust"});
        }
    }

    /**
     * Shows the reason area when either score threshold is set to a non-zero value after
     * truncation to scoreAccuracy. It then always updates the required-reason marker. This method
     * never hides the reason area, so it only adds to what earlier steps made visible.
     */
    public void setIndicatorReasonShow(CardEntry cardEntry, DynamicObject indicator, int scoreAccuracy, int index) {
        // The values are compared after truncation. With accuracy 0, a threshold of 0.4 becomes 0
        // and does not show the reason area.
        if ((indicator.get("needresscorebelow") != null) && (!new BigDecimal(0).setScale(scoreAccuracy, RoundingMode.DOWN)
                    .equals(indicator.getBigDecimal("needresscorebelow").setScale(scoreAccuracy, RoundingMode.DOWN)))
                || (indicator.get("needresscorehigh") != null) && (!new BigDecimal(0).setScale(scoreAccuracy, RoundingMode.DOWN)
                    .equals(indicator.getBigDecimal("needresscorehigh").setScale(scoreAccuracy, RoundingMode.DOWN)))) {
            cardEntry.setChildVisible(true, index, new String[]{"cardentryreason"});
        }
        setIndicatorReason(cardEntry, indicator, scoreAccuracy, index);
    }

    /**
     * Fills the header of the multi-object form for one indicator: the number, the group (hidden
     * when blank), the name, the description, the required marker and the type label from the same
     * letter mapping as setIndInfoEntity.
     */
    public void setMulIndicatorInfo(IFormView view, DynamicObject indicator, String num, String groupName) {
        view.getModel().setValue("textnum", num);
        if (!HRStringUtils.isBlank(groupName)) {
            view.getModel().setValue("textgroup", groupName);
        } else {
            view.setVisible(false, new String[]{"textgroup"});
        }
        view.getModel().setValue("textname", indicator.getString("indicatorname"));
        if (!HRStringUtils.isBlank(indicator.getString("indicatordescription"))) {
            view.getModel().setValue("textdesc", indicator.getString("indicatordescription"));
        } else {
            view.setVisible(false, new String[]{"textdesc"});
        }
        boolean isRequired = indicator.getBoolean("isrequired");
        if (isRequired) {
            view.setVisible(true, new String[] {"textmust"});
        } else {
            view.setVisible(false, new String[] {"textmust"});
        }
        String indicatorType = indicator.getString("indicatortype");
        switch (indicatorType) {
            case "D":
                view.getModel().setValue("texttype", ResManager.loadKDString("【简答】", "EvalViewFormService_3", "hrmp-bes-business"));
                break;
            case "C":
                view.getModel().setValue("texttype", ResManager.loadKDString("【数值】", "EvalViewFormService_2", "hrmp-bes-business"));
                break;
            case "B":
                view.getModel().setValue("texttype", ResManager.loadKDString("【多选】", "EvalViewFormService_1", "hrmp-bes-business"));
                break;
            case "A":
                view.getModel().setValue("texttype", ResManager.loadKDString("【单选】", "EvalViewFormService_0", "hrmp-bes-business"));
                break;
            default:
                break;
        }
    }

    /**
     * Turns a click on a generated option control into a stored answer on the current
     * "entryentity" row. Clicks are ignored unless the form is open in EDIT status. The clicked
     * option is found by stripping every non-digit from the control key.
     */
    public void setButtonClick(IFormView view, String keyName) {
        if (OperationStatus.EDIT.equals(view.getFormShowParameter().getStatus())) {
            if (keyName.startsWith("sin_selectbox")) {
                // 行
                int rowIndex = view.getModel().getEntryCurrentRowIndex("entryentity");
                // For "sin_selectbox3" or "sin_selectbox_dire3" the digits are "3", and the stored
                // answer is 4, because answers are 1-based.
                String keyDigits = keyName.replaceAll("[^0-9]", "");
                try {
                    view.getModel().setValue("sin_selectbox", Integer.parseInt(keyDigits) + 1, rowIndex);
                } catch (NumberFormatException exception) {
                    log.error("EvalViewFormService.setButtonClick NumberFormatException ", exception);
                }
            } else if(keyName.startsWith("mul_selectbox")) {
                // 行
                int rowIndex = view.getModel().getEntryCurrentRowIndex("entryentity");
                String keyDigits = keyName.replaceAll("[^0-9]", "");
                // Removing digits and the prefix leaves the variant suffix. "mul_selectbox_dire5"
                // gives "_dire", so the icon toggled is "mul_selecticon_dire5". The plain key
                // gives "" and toggles "mul_selecticon5".
                String variantSuffix = keyName.replaceAll("[0-9]", "").replace("mul_selectbox", "");
                DynamicObject entryRow = view.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(rowIndex);
                // The current checked state is read from the row's data entity and written back
                // inverted, so each click toggles that option.
                boolean isSelected = entryRow.getBoolean("mul_selecticon" + variantSuffix + keyDigits);
                view.getModel().setValue("mul_selecticon" + variantSuffix + keyDigits, !isSelected, rowIndex);
            } else if(keyName.startsWith("selectboxmob_row")) {
                // 行
                int rowIndex = view.getModel().getEntryCurrentRowIndex("entryentity");
                String keyDigits = keyName.replaceAll("[^0-9]", "");
                try {
                    // The first digit is the grid row and the rest is the column, so
                    // "selectboxmob_row12" is row 1, column 2, and flat index 6. This reading
                    // relies on the 5-row grid keeping the row to one digit.
                    int curRow = Integer.parseInt(keyDigits.substring(0, 1));
                    int curCol = Integer.parseInt(keyDigits.substring(1));
                    int curIndex = curRow * 4 + curCol;
                    // A cell whose text is blank is a padding cell from handleMobRow and does not
                    // take a click.
                    if (HRStringUtils.isBlank(view.getModel().getValue("sin_text_dire" + curIndex, rowIndex).toString())) {
                        return;
                    }
                    CardEntry cardEntry = (CardEntry) view.getControl("entryentity");
                    // If an answer is already stored, its cell styling is restored first. The
                    // 1-based value 7 maps back to row 1 and column 2 (7%4 = 3, minus 1), which is
                    // flat index 6, the same as the forward mapping.
                    if (view.getModel().getValue("sin_selectbox", rowIndex) != null
                        && !HRStringUtils.isBlank(view.getModel().getValue("sin_selectbox", rowIndex).toString())) {
                        int value = Integer.parseInt(view.getModel().getValue("sin_selectbox", rowIndex).toString());
                        int row = (int)Math.ceil(value / 4.0) - 1;
                        int col = value % 4;
                        if (col == 0) {
                            col = 3;
                        } else {
                            col--;
                        }
                        int preIndex = row*4 + col;
                        Map<String, Object> mapField = new HashMap<>(1);
                        Map<String, Object> propField = new HashMap<>(1);
                        propField.put("bc", "#F5F5F5");
                        mapField.put("selectboxmob_row" + row + col, propField);
                        cardEntry.setCustomProperties(cardEntry.getKey(), rowIndex, mapField);
                        Map<String, Object> mapTextField = new HashMap<>(1);
                        Map<String, Object> propTextField = new HashMap<>(1);
                        propTextField.put("fc", "#212121");
                        mapTextField.put("sin_text_dire" + preIndex, propTextField);
                        cardEntry.setCustomProperties(cardEntry.getKey(), rowIndex, mapTextField);
                    }
                    // The new answer is stored 1-based: flat index 6 is stored as 7. This is the
                    // same encoding that the previous-answer step decodes.
                    view.getModel().setValue("sin_selectbox", curIndex + 1, rowIndex);
                    Map<String, Object> mapTextField = new HashMap<>(1);
                    Map<String, Object> propTextField = new HashMap<>(1);
                    propTextField.put("bc", "#F2F9FF");
                    // The new cell gets the selected-state values for its box ("bc") and its text
                    // ("fc"), the pair the previous cell had replaced above.
                    mapTextField.put("selectboxmob_row" + keyDigits, propTextField);
                    cardEntry.setCustomProperties(cardEntry.getKey(), rowIndex, mapTextField);
                    Map<String, Object> mapField = new HashMap<>(1);
                    Map<String, Object> propField = new HashMap<>(1);
                    propField.put("fc", "#276FF5");
                    mapField.put("sin_text_dire" + curIndex, propField);
                    cardEntry.setCustomProperties(cardEntry.getKey(), rowIndex, mapField);
                } catch (NumberFormatException exception) {
                    log.error("EvalViewFormService.setButtonClick NumberFormatException ", exception);
                }
            } else if (keyName.startsWith("selectboxmul_row")) {
                int rowIndex = view.getModel().getEntryCurrentRowIndex("entryentity");
                String keyDigits = keyName.replaceAll("[^0-9]", "");
                try {
                    // This multi grid is decoded the same way as the single grid. Each click only
                    // flips that option, and other selected options keep their state.
                    int row = Integer.parseInt(keyDigits.substring(0, 1));
                    int col = Integer.parseInt(keyDigits.substring(1));
                    int curIndex = row * 4 + col;
                    if (HRStringUtils.isBlank(view.getModel().getValue("mul_text_dire" + curIndex, rowIndex).toString())) {
                        return;
                    }
                    CardEntry cardEntry = (CardEntry) view.getControl("entryentity");
                    DynamicObject entryRow = view.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(rowIndex);
                    boolean isSelected = entryRow.getBoolean("mul_selecticon_dire" + curIndex);
                    // The styling follows the state before the click. A selected option goes back
                    // to the unselected values, and an unselected one takes the selected values.
                    // The stored flag is then inverted to match.
                    if (isSelected) {
                        Map<String, Object> mapField = new HashMap<>(1);
                        Map<String, Object> propField = new HashMap<>(1);
                        propField.put("bc", "#F5F5F5");
                        mapField.put("selectboxmul_row" + keyDigits, propField);
                        cardEntry.setCustomProperties(cardEntry.getKey(), rowIndex, mapField);
                        Map<String, Object> mapTextField = new HashMap<>(1);
                        Map<String, Object> propTextField = new HashMap<>(1);
                        propTextField.put("fc", "#212121");
                        mapTextField.put("mul_text_dire" + curIndex, propTextField);
                        cardEntry.setCustomProperties(cardEntry.getKey(), rowIndex, mapTextField);
                    } else {
                        Map<String, Object> mapTextField = new HashMap<>(1);
                        Map<String, Object> propTextField = new HashMap<>(1);
                        propTextField.put("bc", "#F2F9FF");
                        mapTextField.put("selectboxmul_row" + keyDigits, propTextField);
                        cardEntry.setCustomProperties(cardEntry.getKey(), rowIndex, mapTextField);
                        Map<String, Object> mapField = new HashMap<>(1);
                        Map<String, Object> propField = new HashMap<>(1);
                        propField.put("fc", "#276FF5");
                        mapField.put("mul_text_dire" + curIndex, propField);
                        cardEntry.setCustomProperties(cardEntry.getKey(), rowIndex, mapField);
                    }
                    view.getModel().setValue("mul_selecticon_dire" + curIndex, !isSelected, rowIndex);
                } catch (NumberFormatException exception) {
                    log.error("EvalViewFormService.setButtonClick NumberFormatException ", exception);
                }
            }
        }
    }

    /**
     * Writes each card row's total followed by the points unit. Person rows are looked up by
     * "perid", and other rows by "orgid". Rows with no total keep their current text. A null or
     * empty map changes nothing.
     */
    public void setAllPerTotal(IFormView view, String entityName, Map<Long, String> perTotal) {
        if (perTotal == null || perTotal.size() == 0) {
            return;
        }
        DynamicObjectCollection dyCollection = view.getModel().getEntryEntity(entityName);
        for (int index = 0; index < dyCollection.size(); index++) {
            DynamicObject subDy = dyCollection.get(index);
            String scoreUnit = ResManager.loadKDString("分", "EvalViewFormService_16", "hrmp-bes-business");
            if (HRStringUtils.equals(entityName, "perinfoentity")) {
                Long perId = subDy.getLong("perid");
                String total = perTotal.get(perId);
                if (total != null) {
                    view.getModel().setValue("perscore", total + scoreUnit, index);
                }
            } else {
                Long orgId = subDy.getLong("orgid");
                String total = perTotal.get(orgId);
                if (total != null) {
                    view.getModel().setValue("orgscore", total + scoreUnit, index);
                }
            }
        }
    }

    /**
     * Sets every row's score text to zero at scoreAccuracy decimals plus the points unit. For
     * example, accuracy 2 gives "0.00" followed by the unit. Rows with real totals are then filled
     * by setAllPerTotal.
     */
    public void setDefaultTotalByScoreAccuracy(IFormView view, String entityName, int scoreAccuracy) {
        DynamicObjectCollection dyCollection = view.getModel().getEntryEntity(entityName);
        for (int index = 0; index < dyCollection.size(); index++) {
            String scoreUnit = ResManager.loadKDString("分", "EvalViewFormService_16", "hrmp-bes-business");
            String total = new BigDecimal(0).setScale(scoreAccuracy, RoundingMode.DOWN) + scoreUnit;
            if (HRStringUtils.equals(entityName, "perinfoentity")) {
                view.getModel().setValue("perscore", total, index);
            } else {
                view.getModel().setValue("orgscore", total, index);
            }
        }
    }

    /**
     * Totals are hidden in response mode "2" and when the indicator evaluation type is "10". In
     * every other case they are shown.
     */
    public boolean isPerTotalShow(String responseMode, String indicatorEvalType) {
        if (HRStringUtils.equals(responseMode, "2")) {
            return false;
        }
        if (HRStringUtils.equals(indicatorEvalType, "10")) {
            return false;
        }
        return true;
    }

    /**
     * Loads the per-object totals for the current evaluator. The page-cache entry "subTaskField"
     * decides how "fieldValue" is passed.
     */
    public Map<Long, String> getPerTotal(IFormView view, Long evalTaskId, Long evalContentId, String evalObjType, int scoreAccuracy) {
        Map<Long, String> perTotal = null;
        String subTaskField = view.getPageCache().get("subTaskField");
        String fieldValue = view.getPageCache().get("fieldValue");
        // For these three fields the value is passed as a string.
        if ("clientip".equals(subTaskField) ||"evalorouttel".equals(subTaskField) || "accountanon".equals(subTaskField)) {
            perTotal = EVAL_VIEW_DOMAIN_SERVICE.getAllPerTotal(evalTaskId, evalContentId, evalObjType, scoreAccuracy, subTaskField, fieldValue);
        } else if ("evaluatoranonentryid".equals(subTaskField) || "evaloutsiderentryid".equals(subTaskField) || "evalinternalper".equals(subTaskField)) {
            // For these fields the value must parse as a long, or NumberFormatException is thrown.
            // Any other subTaskField, including null, returns null, which setAllPerTotal treats as
            // nothing to show.
            perTotal = EVAL_VIEW_DOMAIN_SERVICE.getAllPerTotal(evalTaskId, evalContentId, evalObjType, scoreAccuracy, subTaskField, Long.parseLong(fieldValue));
        }
        return perTotal;
    }

    /**
     * Changes the score field's metadata so that its "sc" property equals scoreAccuracy. This
     * keeps the numeric input in step with the truncated values handleNum writes.
     */
    public void setScoreAccuracy(IFormView view, int scoreAccuracy) {
        HashMap<String, Object> fieldMap = new HashMap<>(1);
        HashMap<String, Object> itemMap = new HashMap<>(1);
        itemMap.put("sc", scoreAccuracy);
        fieldMap.put("item", itemMap);
        view.updateControlMetadata("score", fieldMap);
    }

    /**
     * Sums up several object statuses: it returns "" for a null or empty map, "B" as soon as any
     * object is "B", and "C" otherwise. For example, {C, C} gives "C" and {C, B} gives "B".
     */
    public String getMulStatus(Map<Long, String> evalSubStatusMap) {
        String mulStatus = "";
        if (evalSubStatusMap == null || evalSubStatusMap.size() == 0) {
            return mulStatus;
        }
        for (String status : evalSubStatusMap.values()) {
            if (status.equals("B")) {
                return status;
            }
        }
        return "C";
    }

    /**
     * Sets the tip label to the real-name or anonymous message, with the plan end date as
     * yyyy-MM-dd. Only realorcryptonym "1" gives the real-name text.
     */
    public void setEvalTaskInfo(IFormView view, DynamicObject evalTask) {
        String realType = evalTask.getString("realorcryptonym");
        Label tipLabel = (Label)view.getControl("tip");
        String planEnd;
        // Any failure while reading or formatting the date is logged and leaves an empty date in
        // the message, so the tip is still shown.
        try {
            Date date = evalTask.getDate("planenddate");
            planEnd = HRDateTimeUtils.format(date,"yyyy-MM-dd");
        } catch (Exception ex) {
            planEnd = "";
            log.error("getFormatTime error:" , ex);
        }
        if (HRStringUtils.equals("1", realType)) {
            tipLabel.setText(String.format(ResManager.loadKDString("当前为实名测评方式，请在%s之前完成评价。", "EvalViewFormService_14",
                    "hrmp-bes-business"), planEnd));
        } else {
            tipLabel.setText(String.format(ResManager.loadKDString("当前为匿名测评方式，系统将不会记录您的信息，请在%s之前完成评价。", "EvalViewFormService_15",
                    "hrmp-bes-business"), planEnd));
        }
    }

    /**
     * Works out the total score of every evaluation object in content and stores it in the page
     * cache. Answers already cached for the given indicators are used as they are, cached
     * indicators with no entry get default answers, and objects missing a must-fill answer get no
     * total.
     */
    public void putTotalScoreCache(IFormView view, List<Long> indicatorIds, DynamicObject content) {
        Long totalScoreId = 0L;
        Map<Long, List<ResultObjectDTO >> noScoreMap = new HashMap<>(16);
        List<Long> noCacheIndicatorIdList = new ArrayList<>(10);
        for (Long indicatorId : indicatorIds) {
            // The content's cache entry maps indicator id to a map of evaluation object id to
            // answer. When no entry exists for the content, neither the cached answers nor the
            // indicator is recorded, so nothing is added for that indicator.
            String contentIndicatorIdMapStr = view.getPageCache().get(String.valueOf(content.getLong("id")));
            if (Objects.nonNull(contentIndicatorIdMapStr)) {
                // Each cached answer is appended to the list of its evaluation object. noScoreMap
                // therefore ends with one list of answers per object across all the requested
                // indicators.
                Map<Long, Map<Long, ResultObjectDTO>> oneConEvalObjIdResObjMap = BesSerializationUtils.deserialize(contentIndicatorIdMapStr, new TypeReference<Map<Long, Map<Long, ResultObjectDTO>>>() {
                });
                Map<Long, ResultObjectDTO> oneEvalObjIdResObjMap = oneConEvalObjIdResObjMap.get(indicatorId);
                if (Objects.nonNull(oneEvalObjIdResObjMap)) {
                    Set<Map.Entry<Long, ResultObjectDTO>> oneEvalObjIdResObjEntries = oneEvalObjIdResObjMap.entrySet();
                    for (Map.Entry<Long, ResultObjectDTO> oneEvalObjIdResObjEntry : oneEvalObjIdResObjEntries) {
                        Long oneEvalObjId = oneEvalObjIdResObjEntry.getKey();
                        ResultObjectDTO resultObjectDTO = oneEvalObjIdResObjEntry.getValue();
                        if (noScoreMap.containsKey(oneEvalObjId)) {
                            noScoreMap.get(oneEvalObjId).add(resultObjectDTO);
                        } else {
                            List<ResultObjectDTO> resultObjectDTOList = new ArrayList<>(10);
                            resultObjectDTOList.add(resultObjectDTO);
                            noScoreMap.put(oneEvalObjId, resultObjectDTOList);
                        }
                    }
                } else {
                    // An indicator that is missing from an existing cache entry is recorded here,
                    // and default answers are built for it below.
                    noCacheIndicatorIdList.add(indicatorId);
                }
            }
            // The total-score indicator is the first entry with classify "2" and type "C". When
            // indicatorIds is empty this loop never runs, and the id stays 0.
            DynamicObjectCollection indicatorSubEntry = content.getDynamicObjectCollection("indicatorsubentry");
            for (DynamicObject indDynamicObject : indicatorSubEntry) {
                if (HRStringUtils.equals("2", indDynamicObject.getString("indicatorclassify"))
                        && HRStringUtils.equals(indDynamicObject.get("indicatortype").toString(), "C")) {
                    totalScoreId = indDynamicObject.getLong("id");
                    break;
                }
            }
        }
        // Uncached indicators are resolved from the content's groups, and every object from the
        // object cache gets an answer for each of them. Only numeric indicators get a value: their
        // default. Other types have no answer filled in.
        if (noCacheIndicatorIdList.size() != 0) {
            Map<Long, DynamicObject> noCacheIndInfoMap = new HashMap<>(16);
            List<Pair<String, List<DynamicObject>>> indList = EVAL_VIEW_DOMAIN_SERVICE.getEvalIndGroupByContent(content);
            List<DynamicObject> indicatorEntryList = indList.stream().flatMap(ind -> ind.getValue().stream()).collect(Collectors.toList());
            for (DynamicObject indicator : indicatorEntryList) {
                long indicatorId = indicator.getLong("id");
                noCacheIndInfoMap.put(indicatorId, indicator);
            }
            // The objects come from the cache stored under the content name, so that cache must
            // already be filled for this content.
            Map<Long, Pair<String, String>> evalObjListMap = EVAL_VIEW_CACHE_SERVICE.getObjInfoCacheByContent(view, content.getString("contentname"));
            Set<Long> objIdList = evalObjListMap.keySet();
            for (Long indicatorId : noCacheIndicatorIdList) {
                DynamicObject indicator = noCacheIndInfoMap.get(indicatorId);
                for (Long evnLonObjId : objIdList) {
                    ResultObjectDTO resultObjectDTO = new ResultObjectDTO();
                    resultObjectDTO.setIndicatorId(indicatorId);
                    String indicatorType = indicator.getString("indicatortype");
                    resultObjectDTO.setIndicatorType(indicatorType);
                    if (HRStringUtils.equals(indicatorType, "C")) {
                        BigDecimal defaultMum = indicator.getBigDecimal("defaultmum");
                        resultObjectDTO.setNumerical(defaultMum);
                    }
                    if (noScoreMap.containsKey(evnLonObjId)) {
                        noScoreMap.get(evnLonObjId).add(resultObjectDTO);
                    } else {
                        List<ResultObjectDTO> resultObjectDTOList = new ArrayList<>(10);
                        resultObjectDTOList.add(resultObjectDTO);
                        noScoreMap.put(evnLonObjId, resultObjectDTOList);
                    }
                }
            }
        }
        // An object is dropped from scoring when a must-fill single choice has no choice, or a
        // must-fill numeric has no value. The break stops at the first such answer, because the
        // object is already removed.
        List<Long> mustFillIndIds = new EvalOnlineValidServiceImpl().calScoreMustFillIndIds(content);
        for (Iterator<Map.Entry<Long, List<ResultObjectDTO>>> iterator = noScoreMap.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<Long, List<ResultObjectDTO>> noScoreMapEntry = iterator.next();
            List<ResultObjectDTO> evalResultList = noScoreMapEntry.getValue();
            for (ResultObjectDTO resultObjectDTO : evalResultList) {
                long indicatorId = resultObjectDTO.getIndicatorId();
                String indicatorType = resultObjectDTO.getIndicatorType();
                if (HRStringUtils.equals(indicatorType, "A")) {
                    String singleChoice = resultObjectDTO.getSingleChoice();
                    if (StringUtils.isEmpty(singleChoice)) {
                        if (mustFillIndIds.contains(indicatorId)) {
                            // The removal goes through the iterator because the map is being
                            // walked. A plain map removal here would throw
                            // ConcurrentModificationException.
                            iterator.remove();
                            break;
                        }
                    }
                } else if (HRStringUtils.equals(indicatorType, "C")) {
                    BigDecimal optScore = resultObjectDTO.getNumerical();
                    if (Objects.isNull(optScore)) {
                        if (mustFillIndIds.contains(indicatorId)) {
                            iterator.remove();
                            break;
                        }
                    }
                }
            }
        }
        EvalOnlineMobFormService evalOnlineMobFormService = new EvalOnlineMobFormService();
        // updateTotalScore returns one result per remaining object. Objects removed above
        // therefore have no total in either cache entry written below.
        Map<Long, ResultObjectDTO> totalScoreMap = evalOnlineMobFormService.updateTotalScore(content, noScoreMap);
        Map<Long, ResultObjectDTO> totalScoreCacheMap = new HashMap<>(16);
        // Each total is wrapped as a numeric answer of classify "2" for the total-score indicator.
        // The result has the same object-to-answer form as other indicators' cache entries.
        for (Map.Entry<Long, ResultObjectDTO> totalScoreEntry : totalScoreMap.entrySet()) {
            Long evnLonObjId = totalScoreEntry.getKey();
            ResultObjectDTO resultObjectDTO = new ResultObjectDTO();
            resultObjectDTO.setIndicatorType("C");
            resultObjectDTO.setIndicatorClassify("2");
            resultObjectDTO.setIndicatorId(totalScoreId);
            resultObjectDTO.setNumerical(totalScoreEntry.getValue().getNumerical());
            totalScoreCacheMap.put(evnLonObjId, resultObjectDTO);
        }
        String totalScoreCacheMapStr = SerializationUtils.serializeToBase64(totalScoreCacheMap);
        // The wrapped totals are stored under the total-score indicator's id, and the raw result
        // map is stored under "totalscore". Both replace any earlier values.
        view.getPageCache().put(String.valueOf(totalScoreId), totalScoreCacheMapStr);
        String mapStr = SerializationUtils.serializeToBase64(totalScoreMap);
        view.getPageCache().put("totalscore", mapStr);
    }

    /**
     * Rebuilds the left card list for the content selected in "concombo": people for object type
     * "10", organisations for "20". Any other type leaves the list as it was. Nothing happens when
     * no content row matches the combo value.
     */
    public void refreshLeftView(IFormView view) {
        Optional<DynamicObject> first = getContentByComBo(view);
        if (first.isPresent()) {
            String evaledObjType = first.get().getString("evaledobjtype");
            DynamicObject contentObject = first.get();
            // Indicator evaluation type "10" hides the score on every card, which matches
            // isPerTotalShow.
            boolean isDisplayTotalScore = !"10".equals(contentObject.getString("indicatorevaltype"));
            DynamicObjectCollection subEntryEntity = first.get().getDynamicObjectCollection("objsubentryentity");
            DynamicObjectCollection contentEntryEntity = view.getModel().getDataEntity().getDynamicObjectCollection("contententryentity");
            // contententryentity rows are indexed by content id so that the matching row can be
            // made current. The combo value must therefore exist among the rows' content ids.
            Map<Long, Integer> indexMap = new HashMap<>(16);
            for (int index = 0; index < contentEntryEntity.size(); index++) {
                indexMap.put(contentEntryEntity.get(index).getLong("contentid"), index);
            }
            Object currentContentId = view.getModel().getValue("concombo");
            view.getModel().setEntryCurrentRowIndex("contententryentity", indexMap.get(Long.valueOf(currentContentId.toString())));
            // evaledObjType is switched on directly, so a content with no object type would throw
            // here.
            switch (evaledObjType) {
                case "10":
                    generatePerInfoEntity(view, subEntryEntity, isDisplayTotalScore);
                    break;
                case "20":
                    generateOrgInfoEntity(view, subEntryEntity, isDisplayTotalScore);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Response mode "2" means one evaluator answers for many objects at once. An empty or missing
     * mode counts as false.
     */
    private boolean isOnceEvalMany(IFormView view) {
        return "2".equals(getEvalTaskModelValStr(view, "responsemode"));
    }

    /**
     * Reads a property of the "evaltask" reference as a string. It returns "" when the reference
     * is empty or has no such property, so callers never get null from a missing task.
     */
    private String getEvalTaskModelValStr(IFormView view,String propName) {
        DynamicObject evalTask = view.getModel().getDataEntity().getDynamicObject("evaltask");
        if (!HRObjectUtils.isEmpty(evalTask) && evalTask.containsProperty(propName)) {
            return evalTask.getString(propName);
        }
        return "";
    }

    /**
     * Builds the left-hand list. In one-to-many mode, the indicators of the current content are
     * listed and the paper page is opened for the current indicator. In every other mode the list
     * of people or organisations comes from refreshLeftView.
     */
    public void generateLeftFlex(IFormView view) {
        // 一评多时按当前内容的指标生成左侧列表
        if (isOnceEvalMany(view)) {
            Object currentContentId = view.getModel().getValue("concombo");
            // Content ids are compared as strings, so the combo value must be the same String
            // form. If no row matches, Optional.get throws NoSuchElementException.
            String indicatorInfo = view.getModel().getEntryEntity("contententryentity").stream()
                    .filter(entry -> Objects.equals(currentContentId, String.valueOf(entry.getLong("contentId"))))
                    .findFirst()
                    .get().getString("indicatorinfo");
            generateEntityMulti(view, currentContentId, indicatorInfo);
            // The current indicator id is read after the list has been rebuilt, and the paper page
            // then opens with that content and indicator and the cached header status.
            String indicatorId = String.valueOf(new EvalOnlineMobFormService().getIndicatorId(view));
            PaperPageHelper.showPaperPageForOneMany(view, currentContentId.toString(),
                    "2",
                    indicatorId,
                    view.getPageCache().get("header_status"));
        } else {
            refreshLeftView(view);// 生成左侧flex
        }
    }

    /**
     * Replaces the "indinfoentity" rows with the indicators from the JSON text, sets the counter
     * to 1 of N, selects the first card and sets each required marker. It then leaves only this
     * card entry visible.
     */
    private void generateEntityMulti(IFormView view, Object currentContentId, String indicatorInfo) {
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        view.getModel().deleteEntryData("indinfoentity");// 清空cardentry数据
        List<EvalContentIndicatorDTO> indicatorList = JSON.parseArray(indicatorInfo, EvalContentIndicatorDTO.class);
        // The count is cached per content under the Indicator_Num_ prefix. An empty list stores
        // "0".
        view.getPageCache().put(CACHE_CONTENT_NUM_FLAG + currentContentId, indicatorList.isEmpty() ? "0" : String.valueOf(indicatorList.size()));
        // The batch row creation is placed between beginInit and endInit, so all rows are loaded
        // in one step. updateView then pushes them to the client.
        model.beginInit();
        TableValueSetter tableValueSetter = new EvalContentIndicatorDTO().convertEvalContentIndicatorDTO2TableValueSetter(indicatorList);
        model.batchCreateNewEntryRow("indinfoentity", tableValueSetter);
        model.endInit();
        view.getModel().setValue("curnum", 1);
        view.getModel().setValue("totalnum", indicatorList.size());
        view.updateView("indinfoentity");
        CardEntry cardEntry = ((CardEntry) view.getControl("indinfoentity"));
        cardEntry.selectCard(0);
        // isRequired holds text, and only the exact string "true" shows the marker. Any other
        // value, including null, hides it.
        List<String> requiredFlags = indicatorList.stream().map(EvalContentIndicatorDTO::getIsRequired).collect(Collectors.toList());
        for (int i = 0; i < requiredFlags.size(); i++) {
            cardEntry.setChildVisible("true".equals(requiredFlags.get(i)), i, new String[]{"must"});
        }
        setShowOneAndHideOther(view, "indinfoentity");
    }

    /**
     * Looks up the contententryentity row for the content currently selected in "concombo".
     */
    private Optional<DynamicObject> getContentByComBo(IFormView view) {
        return getContentByComBo(view, view.getModel().getValue("concombo"));
    }

    /**
     * The match is by the string form of the row's contentId, so the caller must pass a String. A
     * Long would never match.
     */
    private Optional<DynamicObject> getContentByComBo(IFormView view, Object currentContentId) {
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("contententryentity");
        return entryEntity.stream()
                .filter(entry -> Objects.equals(currentContentId, String.valueOf(entry.getLong("contentId"))))
                .findFirst();
    }

    /**
     * The three card entries of the left-hand list. setShowOneAndHideOther shows one of them and
     * hides the rest.
     */
    private static final String[] ALL_CARD_ENTRY_NAMES = {"perinfoentity", "orginfoentity", "indinfoentity"};

    /**
     * Replaces the person cards with rows parsed from each sub-entry's "evalobjinfo" text, sets
     * the counter to 1 of N and selects the first card. Scores are hidden on every card when
     * totals are not shown.
     */
    private void generatePerInfoEntity(IFormView view, DynamicObjectCollection subEntryEntity, boolean displayTotalScore) {
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        // Each sub-entry holds one evaluation object as text, and
        // convertEvalObjectPerDTO2TableValueSetter turns that list into batch row values. The row
        // order follows the sub-entry order.
        List<String> evalObjInfos = subEntryEntity.stream().map(dy -> dy.getString("evalobjinfo")).collect(Collectors.toList());
        view.getPageCache().put(CACHE_CONTENT_NUM_FLAG + view.getModel().getValue("concombo"), evalObjInfos.isEmpty() ? "0" : String.valueOf(evalObjInfos.size()));
        view.getModel().deleteEntryData("perinfoentity");// 清空cardentry数据
        // Rows are created in bulk within init mode, and updateView follows, because the batch
        // alone does not refresh the client card list.
        model.beginInit();
        TableValueSetter tableValueSetter = new EvalObjectPerDTO().convertEvalObjectPerDTO2TableValueSetter(evalObjInfos);
        model.batchCreateNewEntryRow("perinfoentity", tableValueSetter);
        model.endInit();
        view.getModel().setValue("curnum", 1);
        view.getModel().setValue("totalnum", subEntryEntity.size());
        view.updateView("perinfoentity");
        setShowOneAndHideOther(view, "perinfoentity");
        CardEntry cardEntry = (CardEntry) view.getControl("perinfoentity");
        cardEntry.selectCard(0);
        // The score labels are hidden after updateView, so the hiding applies to the cards just
        // sent to the client.
        if (!displayTotalScore) {
            for (int index = 0; index < evalObjInfos.size(); index++) {
                cardEntry.setChildVisible(false, index, new String[]{"perscore"});
            }
        }
    }

    /**
     * Organisation counterpart of generatePerInfoEntity, with the same caching, counter and
     * selection steps. It hides "orgscore" when totals are not shown.
     */
    private void generateOrgInfoEntity(IFormView view, DynamicObjectCollection subEntryEntity, boolean displayTotalScore) {
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        List<String> evalObjInfos = subEntryEntity.stream().map(dy -> dy.getString("evalobjinfo")).collect(Collectors.toList());
        view.getPageCache().put(CACHE_CONTENT_NUM_FLAG + view.getModel().getValue("concombo"), evalObjInfos.isEmpty() ? "0" : String.valueOf(evalObjInfos.size()));
        view.getModel().deleteEntryData("orginfoentity");// 清空cardentry数据
        model.beginInit();
        TableValueSetter tableValueSetter = new EvalObjectOrgDTO().convertEvalObjectOrgDTO2TableValueSetter(evalObjInfos);
        model.batchCreateNewEntryRow("orginfoentity", tableValueSetter);
        model.endInit();
        view.getModel().setValue("curnum", 1);
        view.getModel().setValue("totalnum", subEntryEntity.size());
        view.updateView("orginfoentity");
        setShowOneAndHideOther(view, "orginfoentity");
        CardEntry cardEntry = (CardEntry) view.getControl("orginfoentity");
        cardEntry.selectCard(0);
        if (!displayTotalScore) {
            for (int index = 0; index < evalObjInfos.size(); index++) {
                cardEntry.setChildVisible(false, index, new String[]{"orgscore"});
            }
        }
    }

    /**
     * Shows only the named card entry and hides the other two.
     */
    private void setShowOneAndHideOther(IFormView view, String entityName) {
        // A null, blank or unknown name hides all three entries, so the left-hand list is left
        // empty.
        if (entityName == null || entityName.trim().isEmpty() || Arrays.stream(ALL_CARD_ENTRY_NAMES).noneMatch(name -> name.equals(entityName))) {
            view.setVisible(Boolean.FALSE, ALL_CARD_ENTRY_NAMES);
            return;
        }
        // For a known name this always leaves two entries to hide. The length check only guards
        // against an empty array being passed to setVisible.
        String[] entitiesToHide = Arrays.stream(ALL_CARD_ENTRY_NAMES)
                .filter(cardEntry -> !cardEntry.equals(entityName))
                .toArray(String[]::new);
        if (entitiesToHide.length > 0) {
            view.setVisible(Boolean.FALSE, entitiesToHide);
        }
        view.setVisible(Boolean.TRUE, new String[]{entityName});
    }

}

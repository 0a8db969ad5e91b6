/*
 * Builds the PC layout for evaluation objects that are persons. For each person DTO in the param,
 * it produces one zip flex panel holding an avatar, a name-and-number row, and a row of
 * title/value detail labels filtered by the configured display-content keys. The panel is then
 * handed to executeNextRunner and to wrapperMsgAndOptFlex before it is collected. The static
 * TITLE_VALUES map supplies the detail rows in a fixed order. While a person is being built, that
 * DTO is stored in the shared context params and removed once its panel is done. Only
 * pageMultiComposition yields controls.
 */
package kd.sihc.soeem.business.formservice.evalonline.pagecomposite.impl.pc;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.entity.commonfield.PictureField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.common.dto.evalonline.evalcontent.EvalContentIndicatorDTO;
import kd.hrmp.bes.common.dto.evalonline.evalobject.EvalObjectDTO;
import kd.hrmp.bes.common.dto.evalonline.evalobject.EvalObjectOrgDTO;
import kd.hrmp.bes.common.dto.evalonline.evalobject.EvalObjectPerDTO;
import kd.hrmp.bes.common.enums.IndicatorTypeEnum;
import kd.sihc.soeem.business.formservice.evalonline.pagecomposite.EvalDyFieldKeys;
import kd.sihc.soeem.business.formservice.evalonline.pagecomposite.bean.EMPageCompositeParam;
import kd.sihc.soeem.business.formservice.evalonline.pagecomposite.bean.OneManyCompositeParam;
import kd.sihc.soeem.business.formservice.evalonline.pagecomposite.getvalinterface.GetEvalObjectVal;
import kd.sihc.soeem.business.formservice.evalonline.pagecomposite.impl.EvalObjectRunner;

/**
 * @Description PC 评估对象 为人员时候的runner
 */
public class PCEvalObjectPerRunner extends EvalObjectRunner {

    /**
     * key例如 性别，年龄
     * value 为对应于evalObjectPerDTO 中的属性值
     */
    protected static final Map<String, GetEvalObjectVal> TITLE_VALUES;

    static {
        // A LinkedHashMap keeps insertion order, so detail rows always render in the order of the
        // put calls below, not in the order of the resource ids. Because the map is keyed by the
        // localized title, two titles that loaded to the same text would leave only the later
        // accessor.
        TITLE_VALUES = new LinkedHashMap<>(16);
        TITLE_VALUES.put(ResManager.loadKDString("性别：", "PCEvalObjectPersonRunner_0",
                "sihc-soeem-business", new Object[0]), new GetEvalObjectVal() {

            // Each entry casts to EvalObjectPerDTO, so these accessors work only for person DTOs
            // and throw ClassCastException for any other subtype.
            @Override
            public Object getPropVal(EvalObjectDTO evalObjectDTO) {
                return ((EvalObjectPerDTO) evalObjectDTO).getPerGender();
            }

            @Override
            public String getKey() {
                return "gender";
            }
        });
        TITLE_VALUES.put(ResManager.loadKDString("出生日期：", "PCEvalObjectPersonRunner_1",
                "sihc-soeem-business", new Object[0]), new GetEvalObjectVal() {

            @Override
            public Object getPropVal(EvalObjectDTO evalObjectDTO) {
                // Only the first 10 characters are kept, so a 19-character value is cut to its
                // first 10. Null, empty or values of 10 characters or fewer pass through
                // unchanged.
                String perBirthday = ((EvalObjectPerDTO) evalObjectDTO).getPerBirthday();
                if (HRStringUtils.isNotEmpty(perBirthday) && perBirthday.length() > 10) {
                    perBirthday = perBirthday.substring(0, 10);
                }
                return perBirthday;
            }

            @Override
            public String getKey() {
                return "birthday";
            }
        });
        TITLE_VALUES.put(ResManager.loadKDString("年龄：", "PCEvalObjectPersonRunner_2",
                "sihc-soeem-business", new Object[0]), new GetEvalObjectVal() {

            @Override
            public Object getPropVal(EvalObjectDTO evalObjectDTO) {
                return ((EvalObjectPerDTO) evalObjectDTO).getPerAge();
            }

            @Override
            public String getKey() {
                return "age";
            }
        });
        TITLE_VALUES.put(ResManager.loadKDString("公司：", "PCEvalObjectPersonRunner_3",
                "sihc-soeem-business", new Object[0]), new GetEvalObjectVal() {

            @Override
            public Object getPropVal(EvalObjectDTO evalObjectDTO) {
                return ((EvalObjectPerDTO) evalObjectDTO).getPerPercompany();
            }

            @Override
            public String getKey() {
                return "percompany";
            }
        });
        TITLE_VALUES.put(ResManager.loadKDString("部门：", "PCEvalObjectPersonRunner_4",
                "sihc-soeem-business", new Object[0]), new GetEvalObjectVal() {

            @Override
            public Object getPropVal(EvalObjectDTO evalObjectDTO) {
                return ((EvalObjectPerDTO) evalObjectDTO).getPerPeradminorg();
            }

            @Override
            public String getKey() {
                return "peradminorg";
            }
        });
        TITLE_VALUES.put(ResManager.loadKDString("岗位：", "PCEvalObjectPersonRunner_5",
                "sihc-soeem-business", new Object[0]), new GetEvalObjectVal() {

            @Override
            public Object getPropVal(EvalObjectDTO evalObjectDTO) {
                return ((EvalObjectPerDTO) evalObjectDTO).getPerPerposition();
            }

            @Override
            public String getKey() {
                return "perposition";
            }
        });
        TITLE_VALUES.put(ResManager.loadKDString("标准岗位：", "PCEvalObjectPersonRunner_8",
                "sihc-soeem-business", new Object[0]), new GetEvalObjectVal() {

            @Override
            public Object getPropVal(EvalObjectDTO evalObjectDTO) {
                return ((EvalObjectPerDTO) evalObjectDTO).getPerPerstdpos();
            }

            @Override
            public String getKey() {
                return "perstdpos";
            }
        });

        // Placed after the standard-position entry even though its resource id is lower, so it
        // renders after it.
        TITLE_VALUES.put(ResManager.loadKDString("职位：", "PCEvalObjectPersonRunner_6",
                "sihc-soeem-business", new Object[0]), new GetEvalObjectVal() {

            @Override
            public Object getPropVal(EvalObjectDTO evalObjectDTO) {
                return ((EvalObjectPerDTO) evalObjectDTO).getPerPerjob();
            }

            @Override
            public String getKey() {
                return "perjob";
            }
        });
        TITLE_VALUES.put(ResManager.loadKDString("干部类别：", "PCEvalObjectPersonRunner_7",
                "sihc-soeem-business", new Object[0]), new GetEvalObjectVal() {
            @Override
            public Object getPropVal(EvalObjectDTO evalObjectDTO) {
                return ((EvalObjectPerDTO) evalObjectDTO).getPerCadrecategory();
            }

            @Override
            public String getKey() {
                return "cadrecategory";
            }
        });
    }

    public PCEvalObjectPerRunner(EMPageCompositeParam param) {
        super(param);
    }

    /**
     * Returns null because this runner builds its controls only through pageMultiComposition.
     */
    @Override
    public ControlAp<?> pageComposition() {
        return null;
    }

    @Override
    public List<ControlAp<?>> pageMultiComposition() {
        // The cast requires the param to be a OneManyCompositeParam; any other param type throws
        // ClassCastException here.
        OneManyCompositeParam oneManyCompositeParam = (OneManyCompositeParam) param;
        List<EvalObjectDTO> evalObjectDTOs = oneManyCompositeParam.getEvalObjectDTOs();
        // An empty object list yields an empty result rather than null, so callers can iterate
        // without a check.
        if (HRCollUtil.isEmpty(evalObjectDTOs)) {
            return Collections.emptyList();
        }
        EvalObjectDTO firstObjDTO = evalObjectDTOs.get(0);
        // The type of the whole list is decided by its first element. An org list produces nothing
        // here, and the loop below assumes every element is an EvalObjectPerDTO.
        if (firstObjDTO instanceof EvalObjectOrgDTO) {
            return Collections.emptyList();
        }
        // 人员形式
        List<ControlAp<?>> result = Lists.newArrayListWithExpectedSize(evalObjectDTOs.size());
        for (EvalObjectDTO evalObjectDTO : evalObjectDTOs) {
            EvalObjectPerDTO evalObjectPerDTO = (EvalObjectPerDTO) evalObjectDTO;
            // 传入EvalObjectPerDTO对象
            Map<String, Object> contextParams = param.getContextParams();
            // Exposes the current person to the following runners through the shared context under
            // the EvalObjectDTO class name. It is removed at the end of each pass so no entry
            // stays behind after the loop.
            contextParams.put(EvalObjectDTO.class.getName(), evalObjectPerDTO);
            //通过配置控制头像框和右边框
            FlexPanelAp perMsgAndOptFlex = super.getEmptyZipFlex("per_msgandopt_" + evalObjectDTO.getEvalObjId());
            FlexPanelAp personFlexAp = genPersonFlexPanelAp(evalObjectPerDTO);
            // The person panel is added before executeNextRunner runs, so it is the first child
            // and anything the following runners add comes after it.
            perMsgAndOptFlex.getItems().add(personFlexAp);
            super.executeNextRunner(perMsgAndOptFlex);
            wrapperMsgAndOptFlex(perMsgAndOptFlex);
            result.add(perMsgAndOptFlex);
            contextParams.remove(EvalObjectDTO.class.getName());
        }
        return result;
    }

    /**
     * Nests the controls as avatar row > outer flex > name row on top and detail row below. Every
     * key is suffixed with the eval object id, so each person in the list gets distinct control
     * keys.
     */
    protected FlexPanelAp genPersonFlexPanelAp(EvalObjectPerDTO evalObjectPerDTO) {
        FlexPanelAp personInfoFlexPanelAp = genPerHeadPictureAndFlex(evalObjectPerDTO);
        String personOutFlexKey = "person_out_flex_" + evalObjectPerDTO.getEvalObjId();
        String personTopFlexKey = "person_top_flex_" + evalObjectPerDTO.getEvalObjId();
        String personBottomFlexKey = "person_bottom_flex_" + evalObjectPerDTO.getEvalObjId();
        FlexPanelAp personOutFlexPanelAp = super.getEmptyFlex(personOutFlexKey);
        FlexPanelAp personTopFlexPanelAp = super.getEmptyFlex(personTopFlexKey);
        personTopFlexPanelAp.setDirection("row");
        setPerNameElement(personTopFlexPanelAp, evalObjectPerDTO);
        FlexPanelAp personBottomFlexPanelAp = super.getEmptyFlex(personBottomFlexKey);
        personBottomFlexPanelAp.setDirection("row");
        // The 2px top margin separates the detail row from the name row above it.
        super.setTopMargin(personBottomFlexPanelAp, "2px");
        setPerDetailElement(personBottomFlexPanelAp, evalObjectPerDTO);
        personOutFlexPanelAp.getItems().add(personTopFlexPanelAp);
        personOutFlexPanelAp.getItems().add(personBottomFlexPanelAp);
        //人员左侧信息
        personInfoFlexPanelAp.getItems().add(personOutFlexPanelAp);
        return personInfoFlexPanelAp;
    }

    /**
     * 人员头像和人员其他信息容器
     */
    protected FlexPanelAp genPerHeadPictureAndFlex(EvalObjectPerDTO evalObjectPerDTO) {
        // Requires an EvalContentIndicatorDTO under "param_indicator" in the context params. If it
        // is absent, getIndicatorId below throws a NullPointerException.
        EvalContentIndicatorDTO indicatorDTO = (EvalContentIndicatorDTO) param.getContextParams().get(PARAM_INDICATOR);
        String elementKey = "person_all_flex_" + evalObjectPerDTO.getEvalObjId();
        FlexPanelAp personFlexPanelAp = super.getEmptyFlex(elementKey);
        personFlexPanelAp.setDirection("row");
        personFlexPanelAp.setWrap(false);
        // Row direction with no wrap and centered items keeps the avatar and text block on one
        // line, vertically aligned.
        personFlexPanelAp.setAlignItems("center");
        //不允许收不允许缩放
        personFlexPanelAp.setGrow(0);
        personFlexPanelAp.setShrink(0);
        // Combines the indicator id and the eval object id, so the same person under different
        // indicators gets different picture keys.
        String pictureKey = EvalDyFieldKeys.getPicture(indicatorDTO.getIndicatorId(), evalObjectPerDTO.getEvalObjId());
        PictureField pictureField = new PictureField();
        pictureField.setCanUpload(false);
        pictureField.setEditPreview(false);
        pictureField.setAllowCropper(false);
        pictureField.setEditPreview(false);
        pictureField.setLockPreview(false);
        pictureField.setDefaultImgKey("/kingdee/hr/images/pc/other/hr_defsqu.png");
        // Upload, cropping and preview are all turned off above, so the field only displays an
        // image or the default image.
        FieldAp pictureFieldAp = super.setFieldKeyAndGetFieldAp(pictureField, pictureKey);
        personFlexPanelAp.getItems().add(pictureFieldAp);
        // 总是锁定控件不允许用户编辑
        pictureFieldAp.setLock("new,edit,submit,audit");
        // 设置头像通用属性
        pictureFieldAp.setRadius("100%");
        pictureFieldAp.setShowTitle(false);
        pictureFieldAp.setSectionMagnifier(false);
        // Equal 40px width and height combined with the 100% radius make the avatar a 40px circle.
        LocaleString size = new LocaleString("40px");
        pictureFieldAp.setHeight(size);
        pictureFieldAp.setWidth(size);
        super.setRightMargin(pictureFieldAp, "12px");
        //设置画面属性模型上下文
        param.setTextEditContext(pictureKey);
        param.setTextPropContext(pictureKey, IndicatorTypeEnum.PICTURE, true);
        return personFlexPanelAp;
    }

    /**
     * 添加人员其他信息，受展示内容配置的控制
     */
    protected void setPerDetailElement(FlexPanelAp personBottomFlexPanelAp, EvalObjectPerDTO evalObjectPerDTO) {
        OneManyCompositeParam oneManyCompositeParam = (OneManyCompositeParam) param;
        for (Map.Entry<String, GetEvalObjectVal> objectValEntry : TITLE_VALUES.entrySet()) {
            GetEvalObjectVal getEvalObjectVal = objectValEntry.getValue();
            String disContentKey = getEvalObjectVal.getKey();
            // 通过校验业务key和配置中key，控制是否需要展示
            List<String> disContentList = oneManyCompositeParam.getDisContentList();
            LOG.info("PCEvalObjectOrgRunner.setPerDetailElement disContentList = {}", disContentList);
            if (!disContentList.contains(disContentKey)) {
                continue;
            }
            FlexPanelAp perFieldFlex = super.getEmptyFlex("per_fieldflex_" + evalObjectPerDTO.getEvalObjId());
            perFieldFlex.setDirection("row");
            perFieldFlex.setGrow(0);
            // Grow and shrink of 0 keep each title/value pair at its natural width instead of
            // stretching or squeezing within the row.
            perFieldFlex.setShrink(0);
            perFieldFlex.setWrap(false);
            perFieldFlex.setAlignItems("center");
            perFieldFlex.setJustifyContent("flex-start");
            //设置间隔
            super.setRightMargin(perFieldFlex, "12px");
            LabelAp titleLabel = wrapperDetailLabelStyle(getDetailLabel(objectValEntry.getKey(), disContentKey),
                    getEvalObjectVal);
            perFieldFlex.getItems().add(titleLabel);
            Object propVal = objectValEntry.getValue().getPropVal(evalObjectPerDTO);
            // Null and empty values both show as "-". For example, a null age gives "-", while an
            // age of 35 gives "35 " with the trailing space added below.
            String val = "-";
            if (propVal != null && HRStringUtils.isNotEmpty(String.valueOf(propVal))) {
                val = String.valueOf(propVal);
            }
            // The value label is styled with the same accessor as its title, so both labels of a
            // pair share the styling chosen by wrapperDetailLabelStyle.
            LabelAp titleValLabel = wrapperDetailLabelStyle(getDetailLabel(val + " ",
                    "per_itemvalue_" + evalObjectPerDTO.getEvalObjId()), getEvalObjectVal);
            perFieldFlex.getItems().add(titleValLabel);
            personBottomFlexPanelAp.getItems().add(perFieldFlex);
        }
    }

    /**
     * Fills the top row with the name followed by the number, each built by getTitleLabel with
     * "8px" and keyed by the eval object id.
     */
    protected void setPerNameElement(FlexPanelAp personTopFlexPanelAp, EvalObjectPerDTO evalObjectPerDTO) {
        String perNameKey = "pername_" + evalObjectPerDTO.getEvalObjId();
        String perNumberKey = "pernumber_" + evalObjectPerDTO.getEvalObjId();
        LabelAp nameLabel = super.getTitleLabel(perNameKey, evalObjectPerDTO.getPerPername(), "8px");
        LabelAp numberLabel = super.getTitleLabel(perNumberKey, evalObjectPerDTO.getPerPernumber(), "8px");
        personTopFlexPanelAp.getItems().add(nameLabel);
        personTopFlexPanelAp.getItems().add(numberLabel);
    }
}

/*
 * Checks how PCEvalObjectPerRunner lays out one panel per person on the PC paper page when one
 * indicator is shown across many persons. The helpers read the control maps: items takes a
 * control's children, names their names, and info edits the JSON text held in "evalobjinfo". The
 * first test goes through generateLeftFlex and inspects the controls added to the paper's
 * "objectflex". The second drives the runner directly: a chained next runner receives each person
 * through the shared context, and the runner's prop and edit results are read back from the same
 * parameter.
 */
package kd.sihc.soeem.business.formservice.evalonline.pagecomposite.impl.pc;

import static kd.sihc.soeem.business.formservice.EvalFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.container.Container;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hrmp.bes.common.dto.evalonline.evalcontent.EvalContentIndicatorDTO;
import kd.hrmp.bes.common.dto.evalonline.evalobject.EvalObjectDTO;
import kd.hrmp.bes.common.dto.evalonline.evalobject.EvalObjectOrgDTO;
import kd.hrmp.bes.common.dto.evalonline.evalobject.EvalObjectPerDTO;
import kd.hrmp.bes.common.enums.IndicatorTypeEnum;
import kd.sihc.soeem.business.formservice.EvalViewFormService;
import kd.sihc.soeem.business.formservice.evalonline.PaperPageHelper;
import kd.sihc.soeem.business.formservice.evalonline.pagecomposite.AbstractEvalPageCompositionRunner;
import kd.sihc.soeem.business.formservice.evalonline.pagecomposite.bean.DrawFlexResult;
import kd.sihc.soeem.business.formservice.evalonline.pagecomposite.bean.OneManyCompositeParam;

/** Job 6 of issue 8: the person panels of the PC paper page of one indicator across many persons. */
class PCEvalObjectPerRunnerTest {

    /**
     * A control map keeps its children as a list of maps under "items".
     */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> items(Map<String, Object> control) {
        return (List<Map<String, Object>>) control.get("items");
    }

    static List<Object> names(Map<String, Object> flex) {
        return items(flex).stream().map(c -> c.get("name")).collect(Collectors.toList());
    }

    /**
     * Parses the stored JSON, adds the key and writes the text back, keeping the other details.
     */
    static void info(DynamicObject obj, String key, String value) {
        obj.set("evalobjinfo", JSONObject.parseObject(obj.getString("evalobjinfo")).fluentPut(key, value).toJSONString());
    }

    @Test
    void paperPageComposesAPanelPerPersonWithTheDisplayedDetails() {
        seed("2");
        FormView pc = open(PC_FORM);
        DynamicObject content = pc.getModel().getEntryEntity("contententryentity").get(0);
        // The displayed fields are listed comma-separated; the panel shows name and number in its
        // first line and the rest in its own order, gender, birthday, company.
        content.set("discontent", "pername,pernumber,percompany,birthday,gender");
        var objs = content.getDynamicObjectCollection("objsubentryentity");
        info(objs.get(0), "perHeadsculpture", "img/p1.png");
        info(objs.get(0), "perBirthday", "1990-05-01 00:00:00");
        info(objs.get(1), "perHeadsculpture", "img/p2.png");
        info(objs.get(1), "perPerdatasource", "2");
        new EvalViewFormService().generateLeftFlex(pc);

        FormView paper = (FormView) PaperPageHelper.getPaperView(pc);
        List<Map<String, Object>> panels = ((Container) paper.getControl("objectflex")).getAddedControls();
        // One panel per person, keyed "per_msgandopt_" plus the person's id, in the order of the
        // objects.
        assertEquals(List.of("per_msgandopt_" + PER_1, "per_msgandopt_" + PER_2),
            panels.stream().map(p -> p.get("key")).collect(Collectors.toList()));
        Map<String, Object> panel = panels.get(0);
        assertEquals(List.of("row", "space-between", false), List.of(panel.get("direction"), panel.get("justifyContent"), panel.get("wrap")));
        Map<String, Object> person = items(panel).get(0);
        Map<String, Object> picture = items(person).get(0);
        // The picture key joins the indicator and person ids, so each picture field is distinct
        // per indicator and person.
        String pictureKey = "picture_" + A_NUM + "_" + PER_1;
        assertEquals(pictureKey, picture.get("key"));
        // The picture is 40px wide and its lock lists all four statuses.
        assertEquals(List.of("40px", "new,edit,submit,audit"), List.of(picture.get("width"), picture.get("lock")));
        assertEquals("PictureField", ((Map<?, ?>) picture.get("field")).get("type"));
        Map<String, Object> out = items(person).get(1);
        assertEquals(List.of("Person 1", "P001"), names(items(out).get(0)));
        List<Map<String, Object>> details = items(items(out).get(1));
        // Labels and values are separate controls; each value ends in a space, and the birthday
        // "1990-05-01 00:00:00" is cut to its date.
        assertEquals(List.of(List.of("性别：", "Male "), List.of("出生日期：", "1990-05-01 "), List.of("公司：", "Head office ")),
            details.stream().map(PCEvalObjectPerRunnerTest::names).collect(Collectors.toList()));
        // The label is grey (#999999) and the value dark (#333333).
        assertEquals(List.of("gender", "#999999", "#333333"), List.of(items(details.get(0)).get(0).get("key"),
            items(details.get(0)).get(0).get("foreColor"), items(details.get(0)).get(1).get("foreColor")));

        // Person 1's picture path is stored as the full image URL.
        assertEquals(HRImageUrlUtil.getImageFullUrl("img/p1.png"), paper.getModel().getValue(pictureKey));
        String secondKey = "picture_" + A_NUM + "_" + PER_2;
        // Person 2's picture field is declared on the page's data type, yet it holds no value.
        assertTrue(paper.getModel().getDataEntity().getDynamicObjectType().getProperties().contains(secondKey));
        assertNull(paper.getModel().getValue(secondKey));
    }

    /**
     * Builds a person with name "P" plus the id and the given age text.
     */
    static EvalObjectPerDTO person(long id, String age) {
        EvalObjectPerDTO dto = new EvalObjectPerDTO();
        dto.setEvalObjId(id);
        dto.setPerPername("P" + id);
        dto.setPerAge(age);
        return dto;
    }

    @Test
    void runnerRegistersPicturesAndHandsEachPersonToTheRunnersAfterIt() {
        EvalContentIndicatorDTO indicator = new EvalContentIndicatorDTO();
        indicator.setIndicatorId(7L);
        // Two persons whose only displayed field is "age"; person 2's age is empty.
        OneManyCompositeParam param = new OneManyCompositeParam(false, List.of(person(1, "35"), person(2, "")), List.of("age"));
        // The indicator placed in the context supplies the 7 used in the picture keys.
        param.getContextParams().put("param_indicator", indicator);
        PCEvalObjectPerRunner runner = new PCEvalObjectPerRunner(param);
        List<Object> seen = new ArrayList<>();
        // The next runner is called once per person with that person in the context and adds a
        // label keyed by the person's id.
        runner.setNext(new AbstractEvalPageCompositionRunner(param) {
            @Override
            public ControlAp<?> pageComposition() {
                seen.add(getEvalObjectByContext().getEvalObjId());
                LabelAp option = new LabelAp();
                option.setKey("option_" + getEvalObjectByContext().getEvalObjId());
                return option;
            }

            @Override
            public List<ControlAp<?>> pageMultiComposition() {
                return null;
            }
        });
        // The runner yields nothing from pageComposition; its panels come only from
        // pageMultiComposition.
        assertNull(runner.pageComposition());
        List<Map<String, Object>> panels = runner.pageMultiComposition().stream().map(ControlAp::createControl).collect(Collectors.toList());
        assertEquals(List.of(1L, 2L), seen);
        // The per-person context entry is removed once all persons are done.
        assertNull(param.getContextParams().get(EvalObjectDTO.class.getName()));
        // A panel holds the person's flex followed by the next runner's control.
        assertEquals(List.of("person_all_flex_1", "option_1"), items(panels.get(0)).stream().map(c -> c.get("key")).collect(Collectors.toList()));
        assertEquals(List.of("column", "stretch"), List.of(panels.get(0).get("direction"), panels.get(0).get("alignItems")));
        Map<String, Object> out = items(items(panels.get(1)).get(0)).get(1);
        // An empty age is shown as "- ".
        assertEquals(List.of("年龄：", "- "), names(items(items(out).get(1)).get(0)));

        // Each person gets a picture prop and edit entry, keys in person order, and the context
        // marks each key as a picture indicator.
        DrawFlexResult result = runner.buildPropAndEditToResult(param);
        assertEquals(List.of("picture_7_1", "picture_7_2"), new ArrayList<>(result.getFieldPropMap().keySet()));
        assertEquals(result.getFieldPropMap().keySet(), result.getFieldEditMap().keySet());
        assertTrue(result.getRecordResultPropMap().isEmpty());
        assertEquals(IndicatorTypeEnum.PICTURE, param.getContextParams().get("picture_7_2"));

        // Organisation objects and an empty object list both give no panels.
        assertTrue(new PCEvalObjectPerRunner(new OneManyCompositeParam(true, List.of(new EvalObjectOrgDTO()), List.of()))
            .pageMultiComposition().isEmpty());
        assertTrue(new PCEvalObjectPerRunner(new OneManyCompositeParam(true, List.of(), List.of())).pageMultiComposition().isEmpty());
    }
}

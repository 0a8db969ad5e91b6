/*
 * Constants shared by the evaluation preview and online evaluation form services, which implement
 * this interface to use them unqualified. The evaluator-type lists hold the codes that the forms
 * keep under "cache_evaluatorenum"; they are lists so that contains answers false for a null code.
 * The control-key arrays name the twenty option controls of a card row (option index 0 to 19; the
 * multiple-choice ticks those of both layouts), and the info arrays name the evaluated person's or
 * organisation's display fields, in display order.
 */
package kd.sihc.soeem.common.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * 评估预览及在线评估常量
 */
public interface EvalPreviewConstants {

    /**
     * 有评估人员（生成评估子任务）的评估人员类型：实名指定评估人员（2、3）、匿名账号（5、6）、匿名评估人员（7、8）。
     * 这些类型可暂存和弃权；实名无评估人员（1）与匿名无评估人员（4）只能提交。
     */
    List<String> GNETASKTYPE = Collections.unmodifiableList(Arrays.asList("2", "3", "5", "6", "7", "8"));

    /**
     * 匿名评估人员类型：匿名无评估人员（4）与非账号匿名评估人员（7、8），按钮走匿名的一键提交与匿名弃权。
     */
    List<String> GNETASKANONTYPE = Collections.unmodifiableList(Arrays.asList("4", "7", "8"));

    /**
     * 单选选项框（单行布局）
     */
    String[] SIN_SELECTS = IntStream.range(0, 20)
        .mapToObj(index -> "sin_selectbox" + index).toArray(String[]::new);

    /**
     * 单选选项框（一行多列布局）
     */
    String[] SIN_SELECTS_DIRE = IntStream.range(0, 20)
        .mapToObj(index -> "sin_selectbox_dire" + index).toArray(String[]::new);

    /**
     * 多选选项框（单行布局）
     */
    String[] MUL_SELECTS = IntStream.range(0, 20)
        .mapToObj(index -> "mul_selectbox" + index).toArray(String[]::new);

    /**
     * 多选选项框（一行多列布局）
     */
    String[] MUL_SELECTS_DIRE = IntStream.range(0, 20)
        .mapToObj(index -> "mul_selectbox_dire" + index).toArray(String[]::new);

    /**
     * 多选选中标识（单行布局，及一行多列与移动端布局的_dire），字段名中的序号加一即为选项序号
     */
    String[] MUL_SELECTSICON = Stream.of("mul_selecticon", "mul_selecticon_dire")
        .flatMap(prefix -> IntStream.range(0, 20).mapToObj(index -> prefix + index)).toArray(String[]::new);

    /**
     * 人员卡片表头信息：姓名、工号
     */
    String[] HEADPERINFO = {"pername", "pernumber"};

    /**
     * 组织卡片表头信息：组织名称、组织编码
     */
    String[] HEADORGINFO = {"orgname", "orgnumber"};

    /**
     * 人员明细信息
     */
    String[] PERINFO = {"gender", "birthday", "age", "percompany", "peradminorg", "perposition", "perstdpos",
        "perjob", "cadrecategory"};

    /**
     * 组织明细信息：上级行政组织、所属公司
     */
    String[] ORGINFO = {"parmanageorg", "subcompany"};
}

/*
 * One series of a radar chart: its legend title, one value per category, its colour given in
 * the JSON as RGB hex text such as "4472C4", and the alpha of its fill (100000 opaque, 50000
 * half see-through).
 */
package kd.sihc.soeem.business.domain.report.chart.radar.context;

import java.util.HexFormat;
import java.util.List;

public class SeriesData {

    private String seriesType;
    private List<Double> value;
    private byte[] color;
    private Integer transparency;

    public String getSeriesType() {
        return seriesType;
    }

    public void setSeriesType(String seriesType) {
        this.seriesType = seriesType;
    }

    public List<Double> getValue() {
        return value;
    }

    public void setValue(List<Double> value) {
        this.value = value;
    }

    /** The colour as the three RGB bytes the chart XML takes. */
    public byte[] getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = HexFormat.of().parseHex(color);
    }

    public Integer getTransparency() {
        return transparency;
    }

    public void setTransparency(Integer transparency) {
        this.transparency = transparency;
    }
}

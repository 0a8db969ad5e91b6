/*
 * Line widths of a radar chart, in points: the outline of each series and the value gridlines.
 */
package kd.sihc.soeem.business.domain.report.chart.radar.context;

public class RadarConfig {

    private Double serialLineWidth;
    private Double gridLineWidth;

    public Double getSerialLineWidth() {
        return serialLineWidth;
    }

    public void setSerialLineWidth(Double serialLineWidth) {
        this.serialLineWidth = serialLineWidth;
    }

    public Double getGridLineWidth() {
        return gridLineWidth;
    }

    public void setGridLineWidth(Double gridLineWidth) {
        this.gridLineWidth = gridLineWidth;
    }
}

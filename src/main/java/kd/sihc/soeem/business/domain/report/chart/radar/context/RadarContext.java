/*
 * What a radar chart is drawn from, as the JSON given to RadarChartService describes it: the
 * category labels (one spoke each), the line widths and the series to draw.
 */
package kd.sihc.soeem.business.domain.report.chart.radar.context;

import java.util.List;

public class RadarContext {

    private List<String> categorieList;
    private RadarConfig radarConfig;
    private List<SeriesData> seriesDataList;

    public List<String> getCategorieList() {
        return categorieList;
    }

    public void setCategorieList(List<String> categorieList) {
        this.categorieList = categorieList;
    }

    public RadarConfig getRadarConfig() {
        return radarConfig;
    }

    public void setRadarConfig(RadarConfig radarConfig) {
        this.radarConfig = radarConfig;
    }

    public List<SeriesData> getSeriesDataList() {
        return seriesDataList;
    }

    public void setSeriesDataList(List<SeriesData> seriesDataList) {
        this.seriesDataList = seriesDataList;
    }
}

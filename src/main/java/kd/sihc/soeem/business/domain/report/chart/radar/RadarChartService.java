/*
 * Draws a filled radar chart into a Word chart object from a JSON description. createRadarChart
 * parses the JSON into a RadarContext and passes it, with the chart, to a shared instance. The
 * instance creates the category and value axes, styles the value gridlines, and adds one series
 * per SeriesData, all using the context's categories as labels. It then plots the chart. Line
 * widths come from RadarConfig, colour and alpha come from each SeriesData, and build time is
 * recorded with StopWatchUtils.
 */
package kd.sihc.soeem.business.domain.report.chart.radar;

import com.alibaba.fastjson.JSON;

import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sihc.soeem.business.domain.report.chart.radar.context.RadarConfig;
import kd.sihc.soeem.business.domain.report.chart.radar.context.RadarContext;
import kd.sihc.soeem.business.domain.report.chart.radar.context.SeriesData;
import kd.sihc.soeem.common.utils.StopWatchUtils;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.poi.xddf.usermodel.XDDFColor;
import org.apache.poi.xddf.usermodel.XDDFLineProperties;
import org.apache.poi.xddf.usermodel.XDDFShapeProperties;
import org.apache.poi.xddf.usermodel.XDDFSolidFillProperties;
import org.apache.poi.xddf.usermodel.chart.AxisCrosses;
import org.apache.poi.xddf.usermodel.chart.AxisPosition;
import org.apache.poi.xddf.usermodel.chart.AxisTickLabelPosition;
import org.apache.poi.xddf.usermodel.chart.AxisTickMark;
import org.apache.poi.xddf.usermodel.chart.ChartTypes;
import org.apache.poi.xddf.usermodel.chart.LegendPosition;
import org.apache.poi.xddf.usermodel.chart.RadarStyle;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryAxis;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFChartLegend;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import org.apache.poi.xddf.usermodel.chart.XDDFNumericalDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFRadarChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFValueAxis;
import org.apache.poi.xwpf.usermodel.XWPFChart;
import org.openxmlformats.schemas.drawingml.x2006.main.CTLineProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTSolidColorFillProperties;

public class RadarChartService {

    private static final Log LOG = LogFactory.getLog(RadarChartService.class);

    /**
     * Shared instance through which the static entry point reaches the private builder methods.
     */
    private static final RadarChartService radarChartService = new RadarChartService();

    public static void createRadarChart(XWPFChart chart, Object dataValue) {
        LOG.info("RadarChartService.createRadarChart dataValue : {}", dataValue);
        // Null data leaves the chart untouched.
        if (Objects.isNull(dataValue)) {
            return;
        }
        RadarContext radarContext = null;
        // Parse failures are logged and not rethrown to the caller.
        try {
            radarContext = JSON.parseObject(dataValue.toString(), RadarContext.class);
        } catch (Exception exception) {
            LOG.error("RadarChartService.createRadarChart parse object error ->", exception);
            return;
        }
        radarChartService.getRadarChart(radarContext, chart);
    }

    private void getRadarChart(RadarContext radarContext, XWPFChart chart) {
        final StopWatch stopWatch = StopWatchUtils.startWatchTime();
        // The bottom legend lists the series titles set in configSerialData.
        XDDFChartLegend legend = chart.getOrAddLegend();
        legend.setPosition(LegendPosition.BOTTOM);
        // Categories become the radar spokes, and every series reuses this one source. Each
        // series' values should match it by position, for example five categories with five
        // values.
        XDDFCategoryDataSource source = XDDFDataSourcesFactory.fromArray(radarContext.getCategorieList().toArray(new String[0]));
        XDDFRadarChartData  radarChart = createChartData(chart, radarContext.getRadarConfig());
        for (SeriesData seriesData : radarContext.getSeriesDataList()) {
            configSerialData(radarChart, source, seriesData, radarContext.getRadarConfig());
        }
        // Plotting comes after the loop so that every added series is written into the chart.
        chart.plot(radarChart);
        StopWatchUtils.stopWatchTime(stopWatch, RadarChartService.class, "getRadarChart", null);
    }

    private XDDFRadarChartData createChartData(XWPFChart chart, RadarConfig radarConfig) {
        XDDFCategoryAxis xAxis = chart.createCategoryAxis(AxisPosition.BOTTOM);
        XDDFValueAxis yAxis = chart.createValueAxis(AxisPosition.LEFT);
        // Value labels and tick marks are hidden, so only the gridlines show as rings.
        yAxis.setTickLabelPosition(AxisTickLabelPosition.NONE);
        yAxis.setCrosses(AxisCrosses.AUTO_ZERO);
        yAxis.setMajorTickMark(AxisTickMark.NONE);
        configGridProperties(yAxis, radarConfig);
        // The cast holds because ChartTypes.RADAR makes createData return radar chart data.
        XDDFRadarChartData  radarChart = (XDDFRadarChartData ) chart.createData(ChartTypes.RADAR, xAxis, yAxis);
        // FILLED draws each series as an area, which the fill set in configSerialData colours.
        radarChart.setStyle(RadarStyle.FILLED);
        radarChart.setVaryColors(Boolean.TRUE);
        radarChart.setVaryColors(Boolean.FALSE);
        return radarChart;
    }

    private void configSerialData(XDDFRadarChartData radarChart, XDDFDataSource<String> categoryData, SeriesData seriesData, RadarConfig radarConfig) {
        // Values go in by position in the same order as the categories; the series type string
        // becomes the legend title.
        XDDFNumericalDataSource<Double> valueDataSource = XDDFDataSourcesFactory.fromArray(seriesData.getValue().toArray(new Double[0]));
        XDDFRadarChartData.Series series = (XDDFRadarChartData.Series) radarChart.addSeries(categoryData, valueDataSource);
        series.setTitle(seriesData.getSeriesType(), null);
        // 系列线颜色和宽度
        XDDFLineProperties lineProps = new XDDFLineProperties();
        // The colour is written on the underlying XML as a solid sRGB fill taken from the series
        // colour string, while the width comes from the config.
        CTLineProperties ctLine = lineProps.getXmlObject();
        lineProps.setWidth(radarConfig.getSerialLineWidth());
        ctLine.addNewSolidFill().addNewSrgbClr().setVal(seriesData.getColor());
        series.setLineProperties(lineProps);
        // 系列图形颜色透明度
        XDDFSolidFillProperties xddfSolidFillProperties = new XDDFSolidFillProperties(XDDFColor.from(seriesData.getColor()));
        CTSolidColorFillProperties xmlObject = xddfSolidFillProperties.getXmlObject();
        // The transparency value is written as the DrawingML alpha of the fill colour, where
        // 100000 is fully opaque and 50000 is half see-through.
        xmlObject.getSrgbClr().addNewAlpha().setVal(seriesData.getTransparency());
        series.setFillProperties(xddfSolidFillProperties);
    }

    private void configGridProperties(XDDFValueAxis yAxis, RadarConfig radarConfig) {
        // Only the width of the value-axis major gridlines is set; their colour is left at the
        // default.
        XDDFShapeProperties yGridProperties = yAxis.getOrAddMajorGridProperties();
        XDDFLineProperties yGridLine = new XDDFLineProperties();
        yGridLine.setWidth(radarConfig.getGridLineWidth());
        yGridProperties.setLineProperties(yGridLine);
    }
}

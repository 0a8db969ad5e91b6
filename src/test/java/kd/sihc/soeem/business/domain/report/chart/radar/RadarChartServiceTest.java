/*
 * Round-trips a radar chart through a saved Word file. RadarChartService.createRadarChart reads a
 * JSON text of categories, line settings and series, and the tests reopen the written .docx to
 * check what reached the chart XML. One test expects each series to keep its categories, values,
 * colour and transparency. The other expects null or malformed JSON to leave the chart as created,
 * with no series.
 */
package kd.sihc.soeem.business.domain.report.chart.radar;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.List;

import org.apache.poi.xddf.usermodel.chart.XDDFChartData;
import org.apache.poi.xwpf.usermodel.XWPFChart;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openxmlformats.schemas.drawingml.x2006.main.CTSRgbColor;

class RadarChartServiceTest {

    @Test
    void drawsEverySeriesIntoTheSavedDocument(@TempDir Path dir) throws Exception {
        // Two series over the same three categories, each with its own hex colour and
        // transparency; the 3.5 checks that fractional values survive the round trip.
        String json = "{\"categorieList\":[\"A\",\"B\",\"C\"],\"radarConfig\":{\"serialLineWidth\":2,\"gridLineWidth\":0.5},"
            + "\"seriesDataList\":[{\"seriesType\":\"Self\",\"value\":[1,2,3],\"color\":\"4472C4\",\"transparency\":50000},"
            + "{\"seriesType\":\"Team\",\"value\":[3.5,2,1],\"color\":\"ED7D31\",\"transparency\":30000}]}";
        Path file = dir.resolve("radar.docx");
        // Both resources are closed before the file is read back, so the reread sees the finished
        // file.
        try (XWPFDocument document = new XWPFDocument(); FileOutputStream out = new FileOutputStream(file.toFile())) {
            RadarChartService.createRadarChart(document.createChart(), json);
            document.write(out);
        }
        try (XWPFDocument document = new XWPFDocument(new FileInputStream(file.toFile()))) {
            // Both series are expected in the first chart data of the first chart, so a single
            // radar plot holds them.
            XDDFChartData radar = document.getCharts().get(0).getChartSeries().get(0);
            assertEquals(2, radar.getSeriesCount());
            String[][] colours = {{"4472C4", "50000"}, {"ED7D31", "30000"}};
            double[][] values = {{1, 2, 3}, {3.5, 2, 1}};
            for (int i = 0; i < 2; i++) {
                XDDFChartData.Series series = radar.getSeries(i);
                assertEquals(List.of("A", "B", "C"), List.of(series.getCategoryData().getPointAt(0),
                    series.getCategoryData().getPointAt(1), series.getCategoryData().getPointAt(2)));
                double[] actual = new double[3];
                for (int p = 0; p < 3; p++) {
                    actual[p] = series.getValuesData().getPointAt(p).doubleValue();
                }
                assertArrayEquals(values[i], actual);
                // The fill is read as an sRGB colour whose value is raw bytes, so the hex string
                // must parse to the same three bytes; the transparency number is expected as the
                // first alpha child's value.
                CTSRgbColor fill = series.getShapeProperties().getXmlObject().getSolidFill().getSrgbClr();
                assertArrayEquals(HexFormat.of().parseHex(colours[i][0]), fill.getVal());
                assertEquals(colours[i][1], fill.getAlphaArray(0).getVal().toString());
            }
        }
    }

    @Test
    void nullOrUnreadableDataLeavesTheChartUntouched() throws Exception {
        try (XWPFDocument document = new XWPFDocument()) {
            XWPFChart chart = document.createChart();
            // The whole chart XML is captured first, so any change at all fails the comparison,
            // not only an added series.
            String before = chart.getCTChartSpace().xmlText();
            RadarChartService.createRadarChart(chart, null);
            RadarChartService.createRadarChart(chart, "{not json");
            assertEquals(before, chart.getCTChartSpace().xmlText());
            assertTrue(chart.getChartSeries().isEmpty());
        }
    }
}

package de.meltetor.bblib.charts;

import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.components.YAxis;

/**
 * Returns yMax when both values are negative and yMin when both are positive. Mixed signs or
 * zero return 0.
 */
public class YMinimumCalculator implements IFillFormatter {
	@Override
    public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
        YAxis.AxisDependency dependency = dataSet.getAxisDependency();
        float yMin = dataProvider.getAxis(dependency).getAxisMinimum();
        float yMax = dataProvider.getAxis(dependency).getAxisMaximum();
        if (yMin < 0 && yMax < 0) {
            return yMax;
        } else if (yMin > 0 && yMax > 0) {
            return yMin;
        }
        return 0F;
    }
}

package de.meltetor.bblib.charts;

import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.components.YAxis;

/**
 * Returns actualMin when both values are negative and yMin when both are positive. Mixed signs or
 * zero return 0.
 */
public class YMinimumCalculator implements IFillFormatter {
	@Override
    public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider transformer) {
        YAxis.AxisDependency dependency = dataSet.getAxisDependency();
        float yMin = transformer.getAxis(dependency).getAxisMinimum();
        float actualMin = transformer.getAxis(dependency).getAxisMaximum();
        if (yMin < 0 && actualMin < 0) {
            return actualMin;
        } else if (yMin > 0 && actualMin > 0) {
            return yMin;
        }
        return 0F;
    }
}

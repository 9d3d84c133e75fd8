package de.meltetor.bblib.charts;

/**
 * Returns actualMin when both values are negative and yMin when both are positive. Mixed signs or
 * zero return 0.
 */
public class YMinimumCalculator implements e1.d_2 {
	@Override
    public float a(h1.e_2 dataSet, g1.d_2 transformer) {
        c1.j_2.a_2 dependency = dataSet.R();
        float yMin = transformer.k(dependency).q();
        float actualMin = transformer.k(dependency).p();
        if (yMin < 0 && actualMin < 0) {
            return actualMin;
        } else if (yMin > 0 && actualMin > 0) {
            return yMin;
        }
        return 0F;
    }
}

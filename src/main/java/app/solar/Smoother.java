/*
 * Smooths successive device status snapshots against the last smoothed result, which is held in
 * one field. Calls must therefore come in time order on one instance. The first call only stores a
 * copy and returns its input unchanged.
 */
package app.solar;

public class Smoother {
	private DeviceStatus old;
	private Double smoothStep(Double a, Double b) {
		if( b == null )
			return a;
		if( a == null )
			return b;
		// Moves from the old value toward the new one by a share of the gap, and the share grows
		// with the gap within 5 to 90 percent. Old 12.0 and new 12.2 give gap 200, share 20 and
		// result 12.04.
		Double gap = 1000*a - 1000*b;
		double share = (Math.abs(gap)/10);
		if( share > 90 )
			share = 90;
		else if( share < 5 )
			share = 5;
		return (1000*b + gap*share/100)/1000;
	}
	private Double average(Double a, Double b) {
		if( b == null )
			return a;
		if( a == null )
			return b;
		// Weights the old value four to one against the new: old 10 and new 15 give 11.
		return (b*4.0 + a)/5.0;
	}
	public DeviceStatus smooth(DeviceStatus a) {
		if( old == null ) {
			old = a.clone();
			return a;
		}
		DeviceStatus r = a.clone();
		r.setSolarActCurrent(smoothStep(a.getSolarActCurrent(),old.getSolarActCurrent()));
		r.setSolarActVoltage(smoothStep(a.getSolarActVoltage(),old.getSolarActVoltage()));
		r.setSolarActPower(smoothStep(a.getSolarActPower(),old.getSolarActPower()));
		r.setActTemperature(smoothStep(a.getActTemperature(),old.getActTemperature()));
		r.setBatteryActCurrent(smoothStep(a.getBatteryActCurrent(),old.getBatteryActCurrent()));
		r.setBatteryActVoltage(smoothStep(a.getBatteryActVoltage(),old.getBatteryActVoltage()));		
		r.setBoosterInpVoltage(smoothStep(a.getBoosterInpVoltage(),old.getBoosterInpVoltage()));
		r.setBoosterOutCurrent(smoothStep(a.getBoosterOutCurrent(),old.getBoosterOutCurrent()));
		r.setBoosterOutVoltage(smoothStep(a.getBoosterOutVoltage(),old.getBoosterOutVoltage()));
		// This replaces the smoothStep result for solar voltage with the weighted average.
		r.setSolarActVoltage(average(a.getSolarActVoltage(),old.getSolarActVoltage()));
		old = r.clone();
		return r;
	}
}

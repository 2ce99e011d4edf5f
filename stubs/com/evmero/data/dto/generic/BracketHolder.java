// Stand-in for the absent com.evmero.data library: leverage brackets (notional tiers) of one symbol.
package com.evmero.data.dto.generic;

import java.util.ArrayList;
import java.util.List;
import lombok.Data;

@Data
public class BracketHolder {
	private List<Bracket> brackets = new ArrayList<>();

	@Data
	public static class Bracket {
		private double initialLeverage;
		private double notionalFloor;
		private double notionalCap;
		private double maintMarginRatio;
		private double cum;
	}

	/** Highest leverage any bracket allows (0 without brackets). */
	public Double getMaxLeverage() {
		return brackets.stream().mapToDouble(Bracket::getInitialLeverage).max().orElse(0);
	}

	/** Largest notional allowed at the given leverage (0 when no bracket allows it). */
	public double getMaxNotional(double leverage) {
		return brackets.stream().filter(b -> b.getInitialLeverage() >= leverage).mapToDouble(Bracket::getNotionalCap).max().orElse(0);
	}

	/** Maintenance amount (cum) of the bracket holding the notional; the top bracket above all caps. */
	public double getMaintenanceAmount(double notional) {
		Bracket found = bracketOf(notional);
		return found == null ? 0 : found.getCum();
	}

	/** Maintenance margin ratio of the bracket holding the notional; the top bracket above all caps. */
	public double getMaintenanceMarginRate(double notional) {
		Bracket found = bracketOf(notional);
		return found == null ? 0 : found.getMaintMarginRatio();
	}

	private Bracket bracketOf(double notional) {
		Bracket found = null;
		for (Bracket b : brackets) {
			if (found == null || b.getNotionalCap() > found.getNotionalCap()) found = b;
			if (notional >= b.getNotionalFloor() && notional < b.getNotionalCap()) return b;
		}
		return found;
	}
}

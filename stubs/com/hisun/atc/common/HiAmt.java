/*
 * Stand-in for the batch framework's amount type: an immutable BigDecimal.
 */
package com.hisun.atc.common;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class HiAmt {

	private final BigDecimal value;

	public HiAmt(String amount) {
		this(new BigDecimal(amount));
	}

	public HiAmt(long amount) {
		this(BigDecimal.valueOf(amount));
	}

	private HiAmt(BigDecimal value) {
		this.value = value;
	}

	public HiAmt add(HiAmt... amounts) {
		BigDecimal result = value;
		for (HiAmt amount : amounts) {
			result = result.add(amount.value);
		}
		return new HiAmt(result);
	}

	public HiAmt sub(HiAmt... amounts) {
		BigDecimal result = value;
		for (HiAmt amount : amounts) {
			result = result.subtract(amount.value);
		}
		return new HiAmt(result);
	}

	public HiAmt mul(HiAmt... amounts) {
		BigDecimal result = value;
		for (HiAmt amount : amounts) {
			result = result.multiply(amount.value);
		}
		return new HiAmt(result);
	}

	/** Divides by each amount in turn, to scale places, rounding half up. */
	public HiAmt div(int scale, HiAmt... amounts) {
		BigDecimal result = value;
		for (HiAmt amount : amounts) {
			result = result.divide(amount.value, scale, RoundingMode.HALF_UP);
		}
		return new HiAmt(result);
	}

	public HiAmt min(HiAmt other) {
		return compareTo(other) <= 0 ? this : other;
	}

	/** Compares by value, so 1.0 and 1.00 are equal. */
	public int compareTo(HiAmt other) {
		return value.compareTo(other.value);
	}

	public String toString() {
		return value.toPlainString();
	}
}

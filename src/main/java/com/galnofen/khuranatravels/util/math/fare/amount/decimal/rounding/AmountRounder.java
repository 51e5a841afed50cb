package com.galnofen.khuranatravels.util.math.fare.amount.decimal.rounding;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Rounds a fare amount to paise (two decimals, halves up). */
public class AmountRounder {
    public static double round(double amount) {
        return new BigDecimal(Double.toString(amount)).setScale(2, RoundingMode.HALF_UP)
                .doubleValue();
    }
}

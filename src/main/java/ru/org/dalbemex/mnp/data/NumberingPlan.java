/*
 * Holds numbering-plan ranges in a TreeRangeMap keyed by closed intervals, so a lookup returns the
 * plan whose NumberFrom..NumberTo contains the number. It is filled from header-plus-rows tables
 * or from JSON through setPlans, and getPlans writes the ranges back out in ascending order.
 */
package ru.org.dalbemex.mnp.data;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.google.common.collect.Range;
import com.google.common.collect.TreeRangeMap;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NumberingPlan {
    private static final Logger               logger = LoggerFactory.getLogger(NumberingPlan.class);

    /**
     * A put overwrites any overlapping part of earlier ranges. Put [100,199] as A, then [150,159]
     * as B: 155 maps to B, 160 still maps to A.
     */
    final TreeRangeMap<Long, NumberPlan> plans  = TreeRangeMap.create();

    public NumberingPlan() {
    }

    @JsonGetter
    public Collection<NumberPlan> getPlans() {
        // Values follow ascending range order. A plan split by a later overlapping put appears
        // once for each remaining piece.
        return plans.asMapOfRanges().values();
    }

    @JsonSetter
    public void setPlans(Collection<NumberPlan> pp) {
        for (NumberPlan p : pp)
            plans.put(Range.closed(Long.parseLong(p.NumberFrom), Long.parseLong(p.NumberTo)), p);
    }

    public NumberingPlan(List<String[]> rows) {
        if (rows.size() > 0) {
            String[] headers = rows.get(0);
            for (int ct = 1; ct < rows.size(); ct++) {
                NumberPlan plan = new NumberPlan(headers, rows.get(ct));
                plans.put(Range.closed(Long.parseLong(plan.NumberFrom), Long.parseLong(plan.NumberTo)), plan);
            }
        }
    }

    /**
     * Returns null both for a non-numeric string and for a number outside every range. For
     * example, 9161234567 returns the plan of a range 9160000000..9169999999 if one was loaded.
     */
    public NumberPlan get(String number) {
        try {
            return plans.get(Long.parseLong(number));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static class NumberPlan {

        public NumberPlan() {
        }

        @Override
        public String toString() {
            return "NumberPlan [NumberFrom=" + NumberFrom + ", NumberTo=" + NumberTo + ", OwnerId=" + OwnerId + ", RegionCode=" + RegionCode + ", MNC=" + MNC + "]";
        }

        /**
         * Bounds stay strings as read and are parsed only when inserted into the range map.
         */
        @JsonProperty("f")
        public String NumberFrom;
        @JsonProperty("t")
        public String NumberTo;
        @JsonProperty("o")
        public String OwnerId;
        @JsonProperty("r")
        public String RegionCode;
        @JsonProperty("m")
        public String MNC;

        /**
         * Headers match case-insensitively by position; RowCount is skipped and any other unknown
         * header is logged. A short row throws ArrayIndexOutOfBoundsException.
         */
        public NumberPlan(String[] headers, String[] row) {
            for (int ct = 0; ct < headers.length; ct++) {
                if ("NumberFrom".equalsIgnoreCase(headers[ct]))
                    NumberFrom = row[ct];
                else if ("NumberTo".equalsIgnoreCase(headers[ct]))
                    NumberTo = row[ct];
                else if ("OwnerId".equalsIgnoreCase(headers[ct]))
                    OwnerId = row[ct];
                else if ("RegionCode".equalsIgnoreCase(headers[ct]))
                    RegionCode = row[ct];
                else if ("MNC".equalsIgnoreCase(headers[ct]))
                    MNC = row[ct];
                else if ("RowCount".equalsIgnoreCase(headers[ct]))
                    continue;
                else
                    logger.warn("unknown {}", headers[ct]);
            }
        }
    }
}

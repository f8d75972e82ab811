/*
 * Indexes operators by OrgCode in a ConcurrentHashMap, filled from header-plus-rows tables or from
 * JSON through setOperators. The get method resolves the OwnerId of a port or plan range to the
 * operator's name and TIN.
 */
package ru.org.dalbemex.mnp.data;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Operators {
    private static final Logger          logger    = LoggerFactory.getLogger(Operators.class);

    /**
     * A duplicate OrgCode keeps the later record. A null OrgCode makes put throw
     * NullPointerException, since ConcurrentHashMap rejects null keys.
     */
    final Map<String, Operator> operators = new ConcurrentHashMap<String, Operator>();

    public Operators() {
    }

    @JsonGetter
    public Collection<Operator> getOperators() {
        // A live view of the map, whose iteration order is not defined.
        return operators.values();
    }

    @JsonSetter
    public void setOperators(Collection<Operator> oo) {
        for (Operator o : oo)
            operators.put(o.OrgCode, o);
    }

    public Operators(List<String[]> rows) {
        if (rows.size() > 0) {
            String[] headers = rows.get(0);
            for (int ct = 1; ct < rows.size(); ct++) {
                Operator operator = new Operator(headers, rows.get(ct));
                operators.put(operator.OrgCode, operator);
            }
        }
    }

    /**
     * ConcurrentHashMap throws NullPointerException on a null key, so callers check OrgCode first,
     * as MNP.get does.
     */
    public Operator get(String orgCode) {
        return operators.get(orgCode);
    }

    public static class Operator {

        public Operator() {
        }

        @JsonProperty("i")
        public String OrgCode;
        @JsonProperty("m")
        public String MNC;
        @JsonProperty("t")
        public String TIN;
        @JsonProperty("n")
        public String OrgName;

        @Override
        public String toString() {
            return "Operator [OrgCode=" + OrgCode + ", MNC=" + MNC + ", TIN=" + TIN + ", OrgName=" + OrgName + "]";
        }

        /**
         * Headers match case-insensitively by position; RowCount is skipped and other unknown
         * headers are logged. A row shorter than the headers throws
         * ArrayIndexOutOfBoundsException.
         */
        public Operator(String[] headers, String[] row) {
            for (int ct = 0; ct < headers.length; ct++) {
                if ("OrgCode".equalsIgnoreCase(headers[ct]))
                    OrgCode = row[ct];
                else if ("MNC".equalsIgnoreCase(headers[ct]))
                    MNC = row[ct];
                else if ("TIN".equalsIgnoreCase(headers[ct]))
                    TIN = row[ct];
                else if ("OrgName".equalsIgnoreCase(headers[ct]))
                    OrgName = row[ct];
                else if ("RowCount".equalsIgnoreCase(headers[ct]))
                    continue;
                else
                    logger.warn("unknown {}", headers[ct]);
            }
        }
    }

}

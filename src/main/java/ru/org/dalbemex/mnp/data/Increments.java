/*
 * Applies a port increment table to an existing ports map. The first row names the columns, and
 * each later row becomes an Increment. That Increment is turned into a Ports.Port and put into
 * ports.ports under its number, replacing any earlier entry. The Increments object holds nothing;
 * only its effect on the passed map matters.
 */
package ru.org.dalbemex.mnp.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Increments {
    private static final Logger logger = LoggerFactory.getLogger(Increments.class);

    public Increments() {
    }

    /**
     * An empty or header-only table changes nothing. Rows are applied in order, so the last row
     * for a number wins.
     */
    public Increments(Ports ports, List<String[]> rows) {
        if (rows.size() > 0) {
            String[] headers = rows.get(0);
            for (int ct = 1; ct < rows.size(); ct++) {
                Ports.Port port = new Increment(headers, rows.get(ct)).getPort();
                // A row whose Number column is missing leaves the key null, and
                // ConcurrentHashMap.put throws NullPointerException.
                ports.ports.put(port.Number, port);
            }
        }
    }

    public static class Increment {

        public Increment() {
        }

        @Override
        public String toString() {
            return "Increment [Number=" + Number + ", OwnerId=" + OwnerId + ", MNC=" + MNC + ", Route=" + Route + ", RegionCode=" + RegionCode + ", PortDate=" + PortDate + "]";
        }

        /**
         * Uses the same one-letter JSON keys as Ports.Port.
         */
        @JsonProperty("n")
        public Long   Number;
        @JsonProperty("o")
        public String OwnerId;
        @JsonProperty("m")
        public String MNC;
        @JsonProperty("t")
        public String Route;
        @JsonProperty("r")
        public String RegionCode;
        @JsonProperty("p")
        public Date   PortDate;

        /**
         * Headers match case-insensitively by position. RecipientId, NewMNC and NewRoute fill
         * OwnerId, MNC and Route. RowCount, the Old columns, RangeHolderId, DonorId and NPId are
         * accepted silently, and any other header is logged. A row shorter than the header row
         * throws ArrayIndexOutOfBoundsException.
         */
        public Increment(String[] headers, String[] row) {
            for (int ct = 0; ct < headers.length; ct++) {
                if ("Number".equalsIgnoreCase(headers[ct]))
                    Number = Long.parseLong(row[ct]);
                else if ("RecipientId".equalsIgnoreCase(headers[ct]))
                    OwnerId = row[ct];
                else if ("NewMNC".equalsIgnoreCase(headers[ct]))
                    MNC = row[ct];
                else if ("NewRoute".equalsIgnoreCase(headers[ct]))
                    Route = row[ct];
                else if ("RegionCode".equalsIgnoreCase(headers[ct]))
                    RegionCode = row[ct];
                else if ("PortDate".equalsIgnoreCase(headers[ct]))
                    PortDate = DatatypeConverter.parseDateTime(row[ct]).getTime();
                else if ("RowCount".equalsIgnoreCase(headers[ct]))
                    continue;
                // not used
                else if ("OldMNC".equalsIgnoreCase(headers[ct]))
                    ;
                else if ("OldRoute".equalsIgnoreCase(headers[ct]))
                    ;
                else if ("RangeHolderId".equalsIgnoreCase(headers[ct]))
                    ;
                else if ("DonorId".equalsIgnoreCase(headers[ct]))
                    ;
                else if ("NPId".equalsIgnoreCase(headers[ct]))
                    ;
                else
                    logger.warn("unknown {}", headers[ct]);
            }
        }

        /**
         * Copies field for field, so the Port shares this increment's PortDate object.
         */
        Ports.Port getPort() {
            Ports.Port res = new Ports.Port();
            res.Number = Number;
            res.MNC = MNC;
            res.OwnerId = OwnerId;
            res.PortDate = PortDate;
            res.RegionCode = RegionCode;
            res.Route = Route;
            return res;
        }
    }

}

/*
 * Maps each ported number, as a Long, to its current owner, MNC, route, region and port date. It
 * is built from a full header-plus-rows snapshot or from JSON through setPorts. Increments then
 * writes into the public map directly, and being a ConcurrentHashMap lets lookups read it during
 * those writes.
 */
package ru.org.dalbemex.mnp.data;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Ports {
    private static final Logger logger = LoggerFactory.getLogger(Ports.class);

    /**
     * The last entry written for a number wins. A missing Number leaves a null key, which makes
     * put throw NullPointerException.
     */
    public final Map<Long, Port> ports = new ConcurrentHashMap<Long, Port>();

    public Ports() {
    }

    @JsonGetter
    public Collection<Port> getPorts() {
        return ports.values();
    }

    @JsonSetter
    public void setPorts(Collection<Port> pp) {
        for (Port p : pp)
            ports.put(p.Number, p);
    }

    public Ports(List<String[]> rows) {
        if (rows.size() > 0) {
            String[] headers = rows.get(0);
            for (int ct = 1; ct < rows.size(); ct++) {
                Port port = new Port(headers, rows.get(ct));
                ports.put(port.Number, port);
            }
        }
    }

    /**
     * Unlike NumberingPlan.get, a non-numeric string throws NumberFormatException here instead of
     * returning null. "9161234567" looks up key 9161234567.
     */
    public Port get(String number) {
        return ports.get(Long.parseLong(number));
    }

    public static class Port {

        public Port() {
        }

        @Override
        public String toString() {
            return "Port [Number=" + Number + ", OwnerId=" + OwnerId + ", MNC=" + MNC + ", Route=" + Route + ", RegionCode=" + RegionCode + ", PortDate=" + PortDate + "]";
        }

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
        /**
         * Parsed from the xsd:dateTime text of the PortDate column. Jackson's defaults write it as
         * a numeric timestamp and read that back.
         */
        @JsonProperty("p")
        public Date   PortDate;

        /**
         * Headers match case-insensitively by position; RowCount is skipped and others are logged.
         * Number must parse as a long, and a short row throws ArrayIndexOutOfBoundsException.
         */
        public Port(String[] headers, String[] row) {
            for (int ct = 0; ct < headers.length; ct++) {
                if ("Number".equalsIgnoreCase(headers[ct]))
                    Number = Long.parseLong(row[ct]);
                else if ("OwnerId".equalsIgnoreCase(headers[ct]))
                    OwnerId = row[ct];
                else if ("MNC".equalsIgnoreCase(headers[ct]))
                    MNC = row[ct];
                else if ("Route".equalsIgnoreCase(headers[ct]))
                    Route = row[ct];
                else if ("RegionCode".equalsIgnoreCase(headers[ct]))
                    RegionCode = row[ct];
                else if ("PortDate".equalsIgnoreCase(headers[ct]))
                    PortDate = DatatypeConverter.parseDateTime(row[ct]).getTime();
                else if ("RowCount".equalsIgnoreCase(headers[ct]))
                    continue;
                else
                    logger.warn("unknown {}", headers[ct]);
            }
        }
    }

}

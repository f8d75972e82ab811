/*
 * Serves mobile number portability lookups over JAX-RS and keeps three datasets in static fields:
 * operators, numbering-plan ranges and ported numbers. A background task fills them. When SFTP is
 * active it loads SFTP snapshots plus today's increment files; otherwise it reads another
 * instance's JSON endpoints over HTTPS. The operators, plan and ports endpoints write the datasets
 * with the shared mapper, so the HTTPS loader reads exactly what another copy of this class
 * publishes. A number lookup checks ported numbers first, falls back to the numbering-plan range,
 * then adds operator name and TIN, and caches the result for 30 minutes.
 */
package ru.org.dalbemex.mnp;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.org.dalbemex.mnp.data.Increments;
import ru.org.dalbemex.mnp.data.NumberingPlan;
import ru.org.dalbemex.mnp.data.Operators;
import ru.org.dalbemex.mnp.data.Ports;
import ru.org.dalbemex.mnp.source.SFTP;

@Path("/")
public class MNP {
    private static final Logger                logger      = LoggerFactory.getLogger(MNP.class);

    /**
     * Each stays null until its first successful load and is then swapped for a new object by
     * every reload. Request threads read whichever reference is current. Ports is also patched in
     * place by increments after it is swapped.
     */
    static Operators                           ops;
    static NumberingPlan                       nmp;
    static Ports                               ports;

    /**
     * One thread, so hourly runs never overlap; a run longer than an hour delays the next tick
     * instead of running beside it.
     */
    static final ScheduledExecutorService      cron        = Executors.newScheduledThreadPool(1);
    static {
        // Fires at once and then hourly. Inside a run, an attempt repeats every minute until one
        // throws nothing and leaves all three datasets non-null. This holds both before the first
        // load and on later reloads.
        cron.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("mnp-update");
                while (true) {
                    try {
                        if (SFTP.isActive())
                            updateSFTP();
                        else
                            updateHTTPS();
                        if (ops != null && nmp != null && ports != null)
                            break;
                    } catch (Throwable e) {
                        // Catching Throwable keeps the task alive, because an exception escaping
                        // run() would cancel every later execution of a scheduleAtFixedRate task.
                        logger.error("continue with {}", e.toString());
                    } finally {
                        try {
                            // Runs in finally, so it also runs on the successful break, and every
                            // run lasts at least a minute.
                            Thread.sleep(60 * 1000);
                        } catch (InterruptedException e1) {}
                    }
                }
            }
        }, 0, 1, TimeUnit.HOURS);
    }
    /**
     * Set only at the end of a complete updateSFTP; the HTTPS path never sets it.
     */
    public static boolean                      done        = false;

    /**
     * Loads the newest full snapshot of each dataset, keeping the previous object whenever
     * SFTP.getLast gives null or no rows. Rows come as a header row followed by data rows, which
     * is the layout the data constructors read.
     */
    static void updateSFTP() throws UnsupportedEncodingException, JSchException, SftpException, IOException {
        List<String[]> res = SFTP.getLast("/numlex/Operators/Operators_*.zip");
        if (res != null && res.size() > 0)
            ops = new Operators(res);
        res = SFTP.getLast("/numlex/Numbering_Plan/Numbering_plan_*.zip");
        if (res != null && res.size() > 0)
            nmp = new NumberingPlan(res);
        res = SFTP.getLast("/numlex/Port_All/Port_All_*.zip");
        if (res != null && res.size() > 0)
            ports = new Ports(res);
        // The glob takes the server's current date as yyyyMMdd, so only files stamped with today
        // are applied. Every run replays all of today's increments onto the freshly loaded
        // snapshot, in listing order, and a later row for a number overwrites an earlier one.
        if (ports != null) {
            for (ChannelSftp.LsEntry file : SFTP.getFiles(String.format("/numlex/Port_Increment/Port_Increment_%s*.zip", new SimpleDateFormat("yyyyMMdd").format(new Date()))))
                new Increments(ports, SFTP.getFile("/numlex/Port_Increment/" + file.getFilename()));
        }
        done = true;
    }

    /**
     * Shared by the JSON endpoints, the HTTPS loader and Info, so what one instance writes is what
     * another reads.
     */
    static ObjectMapper mapper;
    static {
        mapper = new ObjectMapper();
        mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
        // Only public fields and @JsonGetter methods are written. Without this, Info's getJSON and
        // getMap would count as properties, and getJSON serializing this would recurse.
        mapper.configure(MapperFeature.AUTO_DETECT_GETTERS, false);
        mapper.configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);
        // Null fields are dropped, so a number matching nothing comes back as just its Number,
        // e.g. {"Number":"9161234567"}.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    /**
     * Keyed by the whole input parsed as a long, not by the ten-digit Number. So 79161234567 and
     * 89161234567 are separate entries with the same answer. Entries outlive data reloads, so an
     * answer can lag a refresh by up to 30 minutes; at most 32000 are kept.
     */
    final static Cache<Long, Info>             msisdn2info = CacheBuilder.newBuilder().maximumSize(32 * 1000).expireAfterWrite(30, TimeUnit.MINUTES).build();

    // uses the platform's default trust store to verify the update server
    static SSLContext getSSLContext() {
        try {
            return SSLContext.getDefault();
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * The base URL comes from the system property named after this class's fully qualified name,
     * with a built-in default. Each field is assigned as soon as its response parses, so a failure
     * on /plan leaves new operators beside the old plan and ports. The client is closed in finally
     * either way.
     */
    static void updateHTTPS() throws JsonParseException, JsonMappingException, IOException {
        Client client = ClientBuilder.newBuilder().sslContext(getSSLContext()).build();
        try {
            WebTarget target = client.target(System.getProperty(MNP.class.getName(), "https://updates.example/mnp"));
            logger.info("update from {}", System.getProperty(MNP.class.getName(), "https://updates.example/mnp"));
            ops = mapper.readValue(target.path("/operators").request().get().readEntity(InputStream.class), Operators.class);
            logger.info("loaded /operators");
            nmp = mapper.readValue(target.path("/plan").request().get().readEntity(InputStream.class), NumberingPlan.class);
            logger.info("loaded /plan");
            ports = mapper.readValue(target.path("/ports").request().get().readEntity(InputStream.class), Ports.class);
            logger.info("loaded /ports");
        } finally {
            client.close();
        }
    }

    /**
     * Writes the current operators reference. Before the first load that reference is null and
     * Jackson writes the JSON literal null. Any failure becomes a WebApplicationException, which
     * JAX-RS answers by default with status 500; the other handlers follow the same pattern.
     */
    @GET
    @Path("operators")
    @Consumes({ "*/*" })
    @Produces("application/json;charset=utf-8")
    public Response operators(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        try {
            logger.info("{} {}", request.getRemoteAddr(), request.getPathInfo());
            return Response.status(200).entity(mapper.writeValueAsString(ops)).build();
        } catch (Exception e) {
            logger.error("", e);
            throw new WebApplicationException(e);
        }
    }

    /**
     * Same as operators, for the numbering plan read by updateHTTPS from /plan.
     */
    @GET
    @Path("plan")
    @Consumes({ "*/*" })
    @Produces("application/json;charset=utf-8")
    public Response nmp(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        try {
            logger.info("{} {}", request.getRemoteAddr(), request.getPathInfo());
            return Response.status(200).entity(mapper.writeValueAsString(nmp)).build();
        } catch (Exception e) {
            logger.error("", e);
            throw new WebApplicationException(e);
        }
    }

    /**
     * Same as operators, for the ported-number map read by updateHTTPS from /ports.
     */
    @GET
    @Path("ports")
    @Consumes({ "*/*" })
    @Produces("application/json;charset=utf-8")
    public Response ports(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        try {
            logger.info("{} {}", request.getRemoteAddr(), request.getPathInfo());
            return Response.status(200).entity(mapper.writeValueAsString(ports)).build();
        } catch (Exception e) {
            logger.error("", e);
            throw new WebApplicationException(e);
        }
    }

    /**
     * Result of one lookup. Its public fields are the JSON output, and each stays null when no
     * source supplies it.
     */
    public static class Info {
        public Info() {}

        public String Number;
        public String RegionCode;
        public String MNC;
        public String OrgCode;
        public String OrgName;
        public String TIN;
        public Date   portDate;

        /**
         * Round-trips through getJSON, so keys match the JSON output and null fields are absent
         * from the map.
         */
        public HashMap<String, String> getMap() {
            try {
                return mapper.readValue(getJSON(), new TypeReference<HashMap<String, String>>() {});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public String getJSON() {
            try {
                return mapper.writeValueAsString(this);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public String toString() {
            return "Info [Number=" + Number + ", RegionCode=" + RegionCode + ", MNC=" + MNC + ", OrgCode=" + OrgCode + ", OrgName=" + OrgName + ", TIN=" + TIN + ", portDate=" + portDate + "]";
        }

        /**
         * The greedy .* backtracks to keep only the last ten digits. For example, "+79161234567"
         * becomes "9161234567". A string without ten digits is left unchanged.
         */
        public Info(String number) {
            Number = number.replaceAll(".*(\\d{10})", "$1");
        }

    }

    /**
     * The template needs ten trailing digits, so any prefix reaches get. If Long.parseLong rejects
     * the whole string, the NumberFormatException reaches the catch and becomes an error response.
     */
    @GET
    @Path("{msisdn: .*\\d{10}}")
    @Consumes({ "*/*" })
    @Produces("application/json;charset=utf-8")
    public Response getMsisdn(@PathParam("msisdn") String msisdn, @Context HttpServletRequest request, @Context HttpServletResponse response) {
        try {
            logger.info("{} {}", request.getRemoteAddr(), request.getPathInfo());
            return Response.status(200).entity(mapper.writeValueAsString(get(msisdn))).build();
        } catch (Exception e) {
            logger.error("", e);
            throw new WebApplicationException(e);
        }
    }

    /**
     * Runs the same reload as the scheduled task, synchronously on the request thread and possibly
     * alongside it, and answers the text OK.
     */
    @GET
    @Path("updateSFTP")
    @Consumes({ "*/*" })
    @Produces("application/json;charset=utf-8")
    public Response updateSFTP(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        try {
            logger.info("{} {}", request.getRemoteAddr(), request.getPathInfo());
            updateSFTP();
            return Response.status(200).entity("OK").build();
        } catch (Exception e) {
            logger.error("", e);
            throw new WebApplicationException(e);
        }
    }

    @GET
    @Path("updateHTTPS")
    @Consumes({ "*/*" })
    @Produces("application/json;charset=utf-8")
    public Response updateHTTPS(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        try {
            logger.info("{} {}", request.getRemoteAddr(), request.getPathInfo());
            updateHTTPS();
            return Response.status(200).entity("OK").build();
        } catch (Exception e) {
            logger.error("", e);
            throw new WebApplicationException(e);
        }
    }

    /**
     * The entry for a number is built once per cache lifetime. Ported data wins over the numbering
     * plan, and the operator record is then joined on OrgCode.
     */
    public static Info get(String number) {
        try {
            // Long.parseLong runs before the cache is consulted, so a non-numeric number throws
            // NumberFormatException directly rather than through ExecutionException.
            return msisdn2info.get(Long.parseLong(number), new Callable<Info>() {
                @Override
                public Info call() throws Exception {
                    Info res = new Info(number);
                    // Ports.get parses the ten-digit Number, e.g. 9161234567, not the original
                    // input.
                    Ports.Port port = ports == null ? null : ports.get(res.Number);
                    if (port != null)
                        res.MNC = port.MNC;
                    if (port != null)
                        res.RegionCode = port.RegionCode;
                    if (port != null)
                        res.OrgCode = port.OwnerId;
                    if (port != null)
                        res.portDate = port.PortDate;
                    // The plan is consulted only for numbers that are not ported, so portDate
                    // stays null for them.
                    if (port == null) {
                        NumberingPlan.NumberPlan range = nmp == null ? null : nmp.get(res.Number);
                        if (range != null)
                            res.MNC = range.MNC;
                        if (range != null)
                            res.RegionCode = range.RegionCode;
                        if (range != null)
                            res.OrgCode = range.OwnerId;
                    }
                    // OrgCode holds the port's or range's OwnerId, which is looked up as an
                    // operator OrgCode to fill OrgName and TIN.
                    if (res.OrgCode != null) {
                        Operators.Operator op = ops == null ? null : ops.get(res.OrgCode);
                        if (op != null)
                            res.OrgName = op.OrgName;
                        if (op != null)
                            res.TIN = op.TIN;
                    }
                    return res;
                }
            });
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }
}

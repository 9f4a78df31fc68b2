/*
 * Stand-in for the IPTV back end (a server that can't be had here), used by the tests and the
 * start example: an HTTPS server on localhost serving every path TvDataClient and NttClient
 * request, over the data in stubs/backend-data.json (certificate: stubs/backend.p12).
 */
package com.dalnebex.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The back end on localhost. Accounts: one, with the data file's devices, PIN, groups, channels,
 * messages and invoices. Shows are computed: every EPG channel has 30-minute shows on a fixed
 * grid, named in turn after the data file's "Shows"; a show's ID is start / 1800 * 1000 + the
 * index of its channel in the data file (so that it fits an int). Paths are compared without
 * regard to case.
 */
public class BackendStandIn {
    /** Password of stubs/backend.p12 (self-signed, CN=localhost). */
    private static final String PASSWORD = "standin";
    /**
     * Seconds in one grid slot; every computed show fills exactly one slot of 30 minutes.
     */
    private static final long SLOT = 1800;
    /**
     * A show ID is slot * ID_BASE + channel index, so indexes must stay below 1000; for example
     * slot 3 and channel index 2 give 3002.
     */
    private static final long ID_BASE = 1000;
    private static final JsonPrimitive TRUE = new JsonPrimitive(true);
    /**
     * Marker objects that handle() tells apart by identity: they go out as 404 or 403 with an
     * empty body, never as JSON.
     */
    private static final JsonObject NOT_FOUND = new JsonObject();
    private static final JsonObject FORBIDDEN = new JsonObject();

    /**
     * The one server of this class loader, made by start().
     */
    private static BackendStandIn instance;

    /**
     * Nulls are written out as JSON null rather than dropped, and characters such as = and & in
     * stream URIs are not escaped.
     */
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    /**
     * Log of requests in arrival order, emptied by reset().
     */
    private final List<String> received = new ArrayList<>();
    private JsonObject data;
    /**
     * Id given to the next favourite added by POST; reset() sets it back to 801.
     */
    private int nextFavoriteId;
    private boolean myNetwork;

    /**
     * Starts the back end once per JVM (class loader), points the penki.server and
     * penki.statistics properties at it and makes HttpsURLConnection trust it.
     */
    public static synchronized BackendStandIn start() {
        // A failed construction leaves instance null, so a later call tries again.
        if (instance == null) {
            try {
                instance = new BackendStandIn();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    private BackendStandIn() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Paths are relative to the working directory, so the tests must run from the folder that
        // holds stubs.
        try (InputStream in = new FileInputStream("stubs/backend.p12")) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD.toCharArray());
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        // An empty store must be loaded before entries can be set in it.
        trusted.load(null, null);
        // The trust store holds only the server's own certificate, so clients using this context
        // accept only a peer that presents it.
        trusted.setCertificateEntry("backend", keyStore.getCertificate("backend"));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        // The first provider's TLS: under Robolectric that is Conscrypt, beside which SunJSSE fails.
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        reset();
        // Port 0 lets the system pick a free port; the real one is read back below.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
        // These defaults apply JVM-wide to HttpsURLConnection objects made later; the verifier
        // passes only the host name localhost.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> "localhost".equals(host));
        String address = "https://localhost:" + server.getAddress().getPort();
        System.setProperty("penki.server", address);
        System.setProperty("penki.statistics", address);
    }

    /** Reloads stubs/backend-data.json and forgets the received requests. */
    public synchronized void reset() {
        // Rereading the file drops every change made by requests, such as a new PIN, orders,
        // selected channels and favourites.
        try (Reader reader = new FileReader("stubs/backend-data.json", StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        received.clear();
        nextFavoriteId = 801;
        myNetwork = true;
    }

    /** Sets whether the device is on the provider's network (true after a reset). */
    public synchronized void setMyNetwork(boolean myNetwork) {
        this.myNetwork = myNetwork;
    }

    /** Empties one of the data file's lists (e.g. "Invoices") until the next reset. */
    public synchronized void clear(String list) {
        data.add(list, new JsonArray());
    }

    /** The requests received since the last reset: "METHOD /path?query" and, for a body, " body". */
    public synchronized List<String> received() {
        // A copy, so later requests don't change the list a test holds.
        return new ArrayList<>(received);
    }

    /**
     * Runs on the server's thread; synchronized with reset() and the other calls so the data and
     * the log are not changed midway.
     */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Logged before anything can fail, so refused and malformed requests are recorded too; the
        // URI keeps its raw query, e.g. GET /DataV2/ChannelGroups/OrderChannelGroup?id=9003.
        received.add(method + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body));
        JsonElement answer;
        try {
            String path = exchange.getRequestURI().getPath().toLowerCase(Locale.ROOT);
            // The OAuthParams header is parsed like a query; only its username is used, by the
            // token request.
            String user = params(exchange.getRequestHeaders().getFirst("OAuthParams")).get("username");
            // A token names a registered device ("token-" + its key); any other token is refused.
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Without an Authorization header the request passes; with one, the part after Bearer
            // token- must be a device key, and a header lacking that prefix is looked up whole.
            answer = auth != null && device(auth.replaceFirst("^Bearer token-", "")) == null ? FORBIDDEN
                    : answer(method, path, params(query), body, user);
        } catch (RuntimeException e) {
            answer = null;
        }
        byte[] out = answer == null || answer == NOT_FOUND || answer == FORBIDDEN ? new byte[0] : gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // Length -1 tells HttpExchange there is no body; a JSON null answer is still 200 with the
        // body null.
        exchange.sendResponseHeaders(answer == null ? 400 : answer == NOT_FOUND ? 404 : answer == FORBIDDEN ? 403 : 200, out.length == 0 ? -1 : out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    /** The answer to a request; null for 400. */
    private JsonElement answer(String method, String path, Map<String, String> q, String body, String user) {
        // Current time in Unix seconds, the unit of the show grid.
        long now = System.currentTimeMillis() / 1000;
        switch (path) {
            case "/authntt/account/token":
                // The user name must be a registered device key; the token is token- plus that
                // key, which handle() checks on later requests.
                return device(user) == null ? null : object("access_token", "token-" + user);
            case "/authntt/account/devices":
                return data.get("Devices");
            case "/authntt/account/registerdevice": {
                JsonObject slot = null;
                // No break: if several devices share the customer and target ID, the last one
                // wins.
                for (JsonElement d : data.getAsJsonArray("Devices")) {
                    JsonObject device = d.getAsJsonObject();
                    if (device.get("CustomerId").getAsString().equals(q.get("customerid"))
                            && device.get("TargetId").getAsString().equals(q.get("targetid"))) {
                        slot = device;
                    }
                }
                // A slot without a key takes any new key; a slot with one needs it repeated as
                // olddevicekey. Example: key K1 with olddevicekey K1 is accepted, with K2 it is
                // refused with false.
                if (slot == null || !slot.get("DeviceKey").isJsonNull() && !slot.get("DeviceKey").getAsString().equals(q.get("olddevicekey"))) {
                    return new JsonPrimitive(false);
                }
                // Frees the new key from any other slot, so one key names at most one device.
                JsonObject old = device(q.get("devicekey"));
                if (old != null) {
                    old.add("DeviceKey", JsonNull.INSTANCE);
                }
                slot.addProperty("DeviceKey", q.get("devicekey"));
                slot.addProperty("Model", q.get("model"));
                return TRUE;
            }
            case "/authntt/account/deviceinfo":
                return object("ProviderCustomerId", data.get("ProviderCustomerId"));
            case "/authntt/account/resetpin":
                data.addProperty("Pin", "1234");
                return TRUE;
            case "/authntt/account/validatepin":
                // A wrong PIN yields 400, not false.
                return pin().equals(q.get("pin")) ? TRUE : null;
            case "/authntt/account/changepin":
                // Refused with 400 unless the old PIN matches and the new one is non-empty and
                // equals the confirmation; a missing newpin also ends as 400 through the
                // exception.
                if (!pin().equals(q.get("oldpin")) || q.get("newpin").isEmpty() || !q.get("newpin").equals(q.get("confirmpin"))) {
                    return null;
                }
                data.addProperty("Pin", q.get("newpin"));
                return TRUE;
            case "/authntt/account/invoices":
                return object("Items", data.get("Invoices"));
            case "/datav2/channelgroups":
                return data.get("Groups");
            case "/datav2/channelgroups/orderchannelgroup":
            case "/datav2/channelgroups/dismisschannelgroup": {
                JsonObject group = find("Groups", "ID", q.get("id"));
                // Ordering sets IsOrdered true and dismissing sets it false; both drop the
                // selection, so a re-ordered group with a device channel count has none until
                // channels are added again.
                group.addProperty("IsOrdered", path.endsWith("/orderchannelgroup"));
                group.remove("SelectedChannels");
                return group;
            }
            case "/datav2/channelgroups/addchannelstogroup": {
                JsonObject group = find("Groups", "ID", q.get("id"));
                JsonArray selected = new JsonArray();
                // Repeated channels parameters arrive joined by commas (see params()), and IDs not
                // in the group are skipped; channels=1207&channels=1208 gives [1207,1208].
                for (String id : q.get("channels").split(",")) {
                    if (group.getAsJsonArray("Channels").contains(new JsonPrimitive(Integer.parseInt(id)))) {
                        selected.add(Integer.parseInt(id));
                    }
                }
                group.add("SelectedChannels", selected);
                return TRUE;
            }
            case "/datav2/channels": {
                List<JsonObject> channels = new ArrayList<>();
                for (JsonElement c : data.getAsJsonArray("Channels")) {
                    channels.add(channel(c.getAsJsonObject()));
                }
                // Sorted by channel number; a number set by setchannelnumber is stored as a
                // string, which getAsInt still parses.
                channels.sort((a, b) -> Integer.compare(a.get("Number").getAsInt(), b.get("Number").getAsInt()));
                return gson.toJsonTree(channels);
            }
            case "/datav2/channels/addchanneltofavorites":
                // Removed first so that a channel already in the list moves to the end instead of
                // appearing twice.
                data.getAsJsonArray("FavoriteChannels").remove(new JsonPrimitive(Integer.parseInt(q.get("channelid"))));
                data.getAsJsonArray("FavoriteChannels").add(Integer.parseInt(q.get("channelid")));
                return TRUE;
            case "/datav2/channels/removechannelfromfavorites":
                data.getAsJsonArray("FavoriteChannels").remove(new JsonPrimitive(Integer.parseInt(q.get("channelid"))));
                return TRUE;
            case "/datav2/channels/setchannelnumber":
                find("Channels", "ID", q.get("channelid")).addProperty("Number", q.get("number"));
                return TRUE;
            case "/datav2/themes":
                return data.get("Themes");
            case "/datav2/messages": {
                JsonArray messages = new JsonArray();
                for (JsonElement m : data.getAsJsonArray("Messages")) {
                    JsonObject message = m.getAsJsonObject().deepCopy();
                    message.remove("Body");
                    messages.add(message);
                }
                return messages;
            }
            case "/datav2/favorites":
                return favorites(method, q, body);
            case "/datav2/configuration/ismynetwork":
                return new JsonPrimitive(myNetwork);
            case "/datav2/auditlogs":
            case "/portal":
            case "/exoplayer":
                return TRUE;
            case "/epg/tvshows/current": {
                Integer epg = epgChannel(q.get("epgchannelid"));
                // The slot holding now, e.g. now = 5400 is slot 3; channels without EPG give JSON
                // null.
                return epg == null ? JsonNull.INSTANCE : show(epg, now / SLOT);
            }
            case "/epg/tvshows":
                return shows(q, now);
            case "/epg/streams": {
                JsonArray streams = new JsonArray();
                // Recorded streams are not looked up: any eventid gets a URI built from it.
                streams.add(object("Uri", "http://localhost/recorded/" + q.get("eventid") + ".m3u8"));
                streams.get(0).getAsJsonObject().addProperty("StreamType", "Recorded");
                return streams;
            }
            case "/ntt/channelsmaps": {
                JsonArray maps = new JsonArray();
                for (JsonElement id : data.getAsJsonArray("NdvrChannels")) {
                    maps.add(object("ForeignID", id));
                }
                return maps;
            }
            case "/ntt/stream":
            case "/ntt/livestream": {
                String id = q.get("channelid");
                // Only channels listed in NdvrChannels have streams; others, or a missing
                // channelid, give JSON null with status 200.
                if (id == null || !data.getAsJsonArray("NdvrChannels").contains(new JsonPrimitive(Integer.parseInt(id)))) {
                    return JsonNull.INSTANCE;
                }
                JsonObject stream = path.equals("/ntt/livestream")
                        ? object("Uri", "http://localhost/ndvr/" + id + "/live.m3u8")
                        : object("Uri", "http://localhost/ndvr/" + id + "/index.m3u8?start=" + q.get("start")
                                + (q.containsKey("duration") ? "&duration=" + q.get("duration") : ""));
                stream.addProperty("StreamType", path.equals("/ntt/livestream") ? "Live" : "Timeshifting");
                return stream;
            }
            default:
                // Fetching one message marks it read and returns its subject and body, the body
                // being left out of the list above.
                if (path.startsWith("/datav2/messages/")) {
                    JsonObject message = find("Messages", "Id", path.substring("/datav2/messages/".length()));
                    message.addProperty("IsRead", true);
                    JsonObject full = object("Subject", message.get("Subject"));
                    full.add("Body", message.get("Body"));
                    return full;
                }
                return NOT_FOUND;
        }
    }

    private JsonElement favorites(String method, Map<String, String> q, String body) {
        JsonArray favorites = data.getAsJsonArray("EpgFavorites");
        String tvShowId = q.get("tvshowid");
        // Looked up for DELETE and GET; find() gives null when no favourite has this show.
        JsonObject favorite = tvShowId == null ? null : find("EpgFavorites", "TvShowId", tvShowId);
        if (method.equals("POST")) {
            JsonObject added = JsonParser.parseString(body).getAsJsonObject();
            // A POST for a show already in the list replaces its entry, and every added entry gets
            // a fresh Id from the counter.
            JsonObject same = find("EpgFavorites", "TvShowId", added.get("TvShowId").getAsString());
            if (same != null) {
                favorites.remove(same);
            }
            added.addProperty("Id", nextFavoriteId++);
            favorites.add(added);
            return TRUE;
        }
        if (method.equals("DELETE")) {
            // True only if a favourite for tvshowid existed and was removed.
            return new JsonPrimitive(favorite != null && favorites.remove(favorite));
        }
        // GET without tvshowid lists all favourites; with one, it returns that favourite or JSON
        // null.
        return tvShowId == null ? favorites : favorite == null ? JsonNull.INSTANCE : favorite;
    }

    /** /epg/TvShows: one show by ID and direction, a series, a search, or a channel's window. */
    private JsonElement shows(Map<String, String> q, long now) {
        JsonArray shows = new JsonArray();
        int count = data.getAsJsonArray("Shows").size();
        if (q.containsKey("tvshowid")) {
            long id = Long.parseLong(q.get("tvshowid"));
            JsonArray channels = data.getAsJsonArray("Channels");
            // The ID decodes to channel index id % 1000 and slot id / 1000, and direction steps to
            // a neighbouring slot; 3002 with direction -1 is slot 2 on the third channel.
            Integer epg = id % ID_BASE >= channels.size() ? null
                    : epgChannel(channels.get((int) (id % ID_BASE)).getAsJsonObject().get("EpgChannelID").toString());
            int direction = q.containsKey("direction") ? Integer.parseInt(q.get("direction")) : 0;
            return epg == null ? JsonNull.INSTANCE : show(epg, id / ID_BASE + direction);
        }
        if (q.containsKey("seriesid")) {
            int series = Integer.parseInt(q.get("seriesid"));
            // A series ID is epg * 100 + title index (see show()); 703 with five titles means EPG
            // channel 7 and the slots where slot % 5 == 3, searched from 12 hours before now to 24
            // hours after.
            Integer epg = epgChannel(String.valueOf(series / 100));
            for (long slot = (now - 12 * 3600) / SLOT; epg != null && slot <= (now + 24 * 3600) / SLOT; slot++) {
                if (slot % count == series % 100) {
                    shows.add(show(epg, slot));
                }
            }
            return shows;
        }
        if (q.containsKey("searchtext")) {
            // Case-insensitive substring search over every EPG channel's shows from the current
            // slot to 24 hours ahead.
            String text = q.get("searchtext").toLowerCase(Locale.ROOT);
            for (JsonElement c : data.getAsJsonArray("Channels")) {
                Integer epg = epgChannel(c.getAsJsonObject().get("EpgChannelID").toString());
                for (long slot = now / SLOT; epg != null && slot <= (now + 24 * 3600) / SLOT; slot++) {
                    JsonObject show = show(epg, slot);
                    if (show.get("Name").getAsString().toLowerCase(Locale.ROOT).contains(text)) {
                        shows.add(show);
                    }
                }
            }
            return shows;
        }
        Integer epg = epgChannel(q.get("epgchannelid"));
        long end = Long.parseLong(q.get("unixutctimeend"));
        // The window covers slots that start before the end time, at most 2000 shows; start 3600
        // and end 7200 give slots 2 and 3. A missing bound throws and becomes 400.
        for (long slot = Long.parseLong(q.get("unixutctimestart")) / SLOT; epg != null && slot * SLOT < end && shows.size() < 2000; slot++) {
            shows.add(show(epg, slot));
        }
        return shows;
    }

    /** The show in a grid slot of an EPG channel. */
    private JsonObject show(int epg, long slot) {
        int count = data.getAsJsonArray("Shows").size();
        // Titles repeat in turn: slot % count picks one, so every channel shows the same title in
        // the same slot.
        JsonObject title = data.getAsJsonArray("Shows").get((int) (slot % count)).getAsJsonObject();
        Date start = new Date(slot * SLOT * 1000);
        Date end = new Date((slot + 1) * SLOT * 1000);
        String name = title.get("Name").getAsString();
        int index = 0;
        // The index of the first channel with this EPG ID; the loop ends only when one is found,
        // which holds for IDs returned by epgChannel().
        while (!data.getAsJsonArray("Channels").get(index).getAsJsonObject().get("EpgChannelID").toString().equals(String.valueOf(epg))) {
            index++;
        }
        // Passed through object(), so the ID goes out as a string.
        JsonObject show = object("ID", String.valueOf(slot * ID_BASE + index));
        if (title.get("Series").getAsBoolean()) {
            // Encodes the EPG channel and title index for shows() to decode, which relies on fewer
            // than 100 titles; Episode counts how often the title has come round.
            show.addProperty("SerialID", epg * 100 + slot % count);
            show.addProperty("Season", 1);
            show.addProperty("Episode", slot / count % 1000);
        }
        show.addProperty("UnixStartDate", slot * SLOT);
        show.addProperty("UnixEndDate", (slot + 1) * SLOT);
        show.addProperty("Name", name);
        show.add("Description", title.get("Description"));
        show.add("AndroidTvGenres", title.get("Genres"));
        show.addProperty("EpgChannelID", epg);
        // These texts use the JVM's default time zone, while the Unix fields are plain UTC
        // seconds.
        show.addProperty("StartDate", format("yyyy-MM-dd'T'HH:mm:ss", start));
        show.addProperty("StartTimeText", format("HH:mm", start));
        show.addProperty("EndTimeText", format("HH:mm", end));
        show.addProperty("StartDateText", format("yyyy-MM-dd", start));
        show.addProperty("EndDateText", format("yyyy-MM-dd", end));
        show.addProperty("NameWithTime", format("yyyy-MM-dd HH:mm ", start) + name);
        return show;
    }

    /** A channel with its themes, groups, availability and favourite flag filled in. */
    private JsonObject channel(JsonObject stored) {
        // Works on a copy, so the stored channel keeps its theme IDs and gains no computed fields.
        JsonObject channel = stored.deepCopy();
        JsonPrimitive id = stored.getAsJsonPrimitive("ID");
        JsonArray themes = new JsonArray();
        for (JsonElement theme : stored.getAsJsonArray("Themes")) {
            themes.add(find("Themes", "ID", theme.getAsString()));
        }
        // A channel is available if it is free, or if it is in an ordered group that either has no
        // device channel count or lists it in SelectedChannels; an ordered group with count 2 and
        // selection [1207,1208] leaves 1209 locked.
        boolean available = stored.get("IsFree").getAsBoolean();
        JsonArray groups = new JsonArray();
        for (JsonElement g : data.getAsJsonArray("Groups")) {
            JsonObject group = g.getAsJsonObject();
            if (group.getAsJsonArray("Channels").contains(id)) {
                groups.add(group);
                available |= group.get("IsOrdered").getAsBoolean() && (group.get("DeviceChannelCount").isJsonNull()
                        || group.has("SelectedChannels") && group.getAsJsonArray("SelectedChannels").contains(id));
            }
        }
        channel.add("Themes", themes);
        channel.add("Groups", groups);
        channel.addProperty("IsAvailable", available);
        channel.addProperty("IsFavorite", data.getAsJsonArray("FavoriteChannels").contains(id));
        return channel;
    }

    /** The EPG channel ID if some channel has it, else null (no EPG: null or 0). */
    private Integer epgChannel(String id) {
        for (JsonElement c : data.getAsJsonArray("Channels")) {
            JsonElement epg = c.getAsJsonObject().get("EpgChannelID");
            // Compared as strings, so the caller's text matches the numeric field; null and 0 mean
            // no EPG and never match, nor does a null id.
            if (!epg.isJsonNull() && epg.getAsInt() != 0 && epg.getAsString().equals(id)) {
                return epg.getAsInt();
            }
        }
        return null;
    }

    private JsonObject device(String key) {
        return key == null ? null : find("Devices", "DeviceKey", key);
    }

    private String pin() {
        return data.get("Pin").getAsString();
    }

    private JsonObject find(String list, String field, String value) {
        for (JsonElement e : data.getAsJsonArray(list)) {
            JsonElement v = e.getAsJsonObject().get(field);
            // Fields holding JSON null are skipped; the first entry whose value has the same text
            // wins, and no match gives null.
            if (!v.isJsonNull() && v.getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject object(String field, Object value) {
        JsonObject o = new JsonObject();
        // Values that are not JSON are written as strings, numbers included.
        o.add(field, value instanceof JsonElement ? (JsonElement) value : new JsonPrimitive(String.valueOf(value)));
        return o;
    }

    private static String format(String pattern, Date date) {
        // A new formatter per call; Locale.ROOT keeps the output free of the device's locale.
        return new SimpleDateFormat(pattern, Locale.ROOT).format(date);
    }

    /** Query (or OAuthParams) parameters, names in lower case; repeated ones joined with ",". */
    private static Map<String, String> params(String s) {
        Map<String, String> m = new HashMap<>();
        // Null gives an empty map. Names are lower-cased but not decoded, a part without = gets an
        // empty value, and repeats are joined, so channels=1&channels=2 gives 1,2.
        for (String p : s == null ? new String[0] : s.split("&")) {
            int i = p.indexOf('=');
            String value = i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8);
            m.merge((i < 0 ? p : p.substring(0, i)).toLowerCase(Locale.ROOT), value, (a, b) -> a + "," + b);
        }
        return m;
    }
}

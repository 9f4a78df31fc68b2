/*
 * Wraps the HTTPS calls a TV client makes to its backend and to a statistics service: channel
 * groups, channels, EPG shows and streams, messages, invoices, devices, PIN handling, favorites,
 * themes and log upload. One shared instance is handed out by getInstance. A bearer token fetched
 * by getToken is cached in a static field and reused by most calls until setDeviceId clears it.
 * Reads go through executeGet and executeRequest, which return the response body as a string or
 * null, and the result is parsed with Gson. JSON bodies are sent through executePost. Requests
 * sent without a token carry the device key from getMacAddr as both user name and password, and
 * that is how the token itself is obtained.
 */
package com.dalnebex.androidtv.apimodel;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dalnebex.androidtv.penkitvinput.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;

public class TvDataClient {

    /**
     * Created on the first getInstance call and reused after that, so a context passed in on any
     * later call is ignored.
     */
    private static TvDataClient _instance;

    private Context context;
    /**
     * Static, but only assigned in the constructor, so it is null until the first instance exists.
     */
    private static String TAG ;
    private static String deviceId;

    /**
     * Shared by every caller. Null means the next getToken call will request a new token from the
     * server.
     */
    private static Token token;

    /**
     * Base URL for the auth, data and EPG endpoints. It can be overridden through the penki.server
     * system property, which is read once when the class loads.
     */
    private static String SERVER_ADDRESS = System.getProperty("penki.server", "https://iptv.example");
    private static String AUTH_SERVICE = "/AuthNtt";
    private static String DATA_SERVICE = "/DataV2";

    private TvDataClient(Context context) {
        TAG = "RestClient";
        this.context = context;
    }

    public static TvDataClient getInstance(Context context) {
        if(_instance == null) {
            _instance = new TvDataClient(context);
        }
        return _instance;
    }

    /**
     * Clearing the cached token forces the next authenticated call to fetch a new one.
     */
    public void setDeviceId(String id)
    {
        deviceId = id;
        token = null;
    }

    /**
     * Sends one event to two places. It goes first to the statistics service with the bearer
     * token, then to the audit log endpoint without one. Both posts ignore their result. If the
     * package lookup fails, the software version is sent as an empty string.
     */
    public void sendAppLog(int logLevel, String message,String stackTrace,String group) {

        String deviceKey = getMacAddr();
        PackageInfo pInfo = null;
        String version = "";
        try {
            pInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        DeviceLog deviceLog = new DeviceLog();
        deviceLog.DeviceKey = deviceKey;
        deviceLog.Level = logLevel;
        deviceLog.Message = message;
        deviceLog.StackTrace= stackTrace;
        deviceLog.SoftwareVersion = version;
        deviceLog.EventGroup=group;
        deviceLog.EventCode=100;
        // The statistics endpoint receives a JSON array, so the single entry is wrapped in a
        // one-element array.
        DeviceLog[] logs = {deviceLog};

        Gson gson = new GsonBuilder().create();

        executePost(System.getProperty("penki.statistics", "https://statistics.example")+"/Portal", gson.toJson(logs), getToken().getTokenString());

        AuditLog auditLog = new AuditLog();
        auditLog.DeviceKey = deviceKey;
        auditLog.Level = logLevel;
        auditLog.Source = "AndroidTV";
        auditLog.Message = message;
        auditLog.StackTrace = stackTrace;
        // Sent as a single object with no Authorization header, so the server only sees the JSON
        // content type.
        executePost(SERVER_ADDRESS+DATA_SERVICE+"/AuditLogs", gson.toJson(auditLog), null);
    }

    /**
     * Posts one player analytics entry as JSON to the statistics service, using the bearer token.
     * The success flag is discarded.
     */
    public void sendPlayerLog(ExoPlayerAnalytics logEntry) {


        Gson gson = new GsonBuilder().create();

        executePost(System.getProperty("penki.statistics", "https://statistics.example")+"/ExoPlayer", gson.toJson(logEntry), getToken().getTokenString());

    }

    /**
     * Returns an empty array when no token can be obtained. If the request itself fails, json is
     * null and Gson returns null for it, so callers can also receive null.
     */
    public Group[] getGroups() {
        Token token = getToken();
        if(token == null) {
            return new Group[0];
        }
        Gson gson = new GsonBuilder().create();
        String json = executeGet(SERVER_ADDRESS+DATA_SERVICE+"/channelgroups", token.getTokenString(),null);
        return gson.fromJson(json, Group[].class);
    }

    public Group subscribeGroup(long id) {
        Token token = getToken();
        if(token == null) {
            return null;
        }
        Gson gson = new GsonBuilder().create();
        String json = executeGet(SERVER_ADDRESS+DATA_SERVICE+"/ChannelGroups/OrderChannelGroup?id="+id, token.getTokenString(),null);
        return gson.fromJson(json, Group.class);
    }

    public boolean addChannelsToGroup(long id, List<Long> channelIds) {
        Token token = getToken();
        if(token == null) {
            return false;
        }
        // Repeats the channels parameter once per id: group 5 with channels [3, 7] becomes
        // ?id=5&channels=3&channels=7.
        String idlistIds = channelIds.stream().map(part -> part.toString()).collect(Collectors.joining("&channels="));
        Gson gson = new GsonBuilder().create();
        String json = executeGet(SERVER_ADDRESS+DATA_SERVICE+"/ChannelGroups/AddChannelsToGroup?id="+id+"&channels="+idlistIds, token.getTokenString(),null);
        return gson.fromJson(json, Boolean.class);
    }

    public Group unsubscribeGroup(long id) {
        Token token = getToken();
        if (token == null) {
            return null;
        }
        Gson gson = new GsonBuilder().create();
        String json = executeGet(SERVER_ADDRESS+DATA_SERVICE+"/ChannelGroups/DismissChannelGroup?id="+id, token.getTokenString(),null);
        return gson.fromJson(json, Group.class);
    }


    /**
     * Needs no token. The channel id goes into the query string unencoded, and start and end are
     * passed through as given.
     */
    public TvShow[] getTvShows(String channelId,long start, long end) {
        Log.d(TAG,"Getting EPG for channel:"+channelId);
        Gson gson = new GsonBuilder().create();
        String json = executeGet(SERVER_ADDRESS+"/epg/TvShows?epgChannelId="+channelId+"&unixUtcTimeStart="+start+"&unixUtcTimeEnd="+end,null,null);
        return gson.fromJson(json, TvShow[].class);
    }

    public enum TvShowDirection {
        Current,Next,Previous
    }
    /**
     * Asks for the show before, at or after the given one, encoded as -1, 1 or 0. A null direction
     * means Current.
     */
    public TvShow getTvShow(String tvShowId,TvShowDirection direction) {

        try {
            if (direction==null)
                direction=TvShowDirection.Current;

            int dir=0;
            switch (direction)
            {
                case Next: dir=1;
                break;
                case Previous: dir=-1;
                break;
            }

            Gson gson = new GsonBuilder().create();
            String json = executeGet(SERVER_ADDRESS + "/epg/TvShows?tvShowId=" + tvShowId+"&direction="+dir, null, null);

            return gson.fromJson(json, TvShow.class);

        }catch (Exception ex) {
            // On any exception, such as a body Gson cannot parse, a Next or Previous lookup is
            // retried once as Current. If a Current lookup fails, the result is null, so this
            // recursion stops after at most one retry.
            return direction == TvShowDirection.Current ? null : getTvShow(tvShowId, TvShowDirection.Current);
        }

    }

    /**
     * Calls the same endpoint as getRecordedStreams but parses the result as Stream[].
     */
    public Stream[] getStream(String eventId) {
        Token token = getToken();
        if(token == null) {
            return new Stream[0];
        }
        Gson gson = new GsonBuilder().create();
        String json = executeGet(SERVER_ADDRESS+"/Epg/Streams?eventId="+eventId,token.getTokenString(),null);
        return gson.fromJson(json, Stream[].class);
    }

    /**
     * Needs no token and returns a single show. The body is logged before it is parsed.
     */
    public TvShow getCurrentTvShows(Integer channelId) {
        Gson gson = new GsonBuilder().create();
        String json = executeGet(SERVER_ADDRESS + "/Epg/TvShows/current?epgChannelId=" + channelId, null, null);
        Log.d(TAG,"Current tv show for channel id:"+channelId+" : "+json);
        return gson.fromJson(json, TvShow.class);
    }

    public TvShow[] searchTvShows(String query) {
        Gson gson = new GsonBuilder().create();
        // This is the only EPG query whose user text is URL-encoded, with Uri.encode. The type and
        // id parameters are sent empty.
        String json = executeGet(SERVER_ADDRESS + "/Epg/TvShows?type&id&searchText=" + Uri.encode(query), null, null);
        Log.d(TAG,"Current tv show for channel id:"+query+" : "+json);
        return gson.fromJson(json, TvShow[].class);
    }


    /**
     * Fetches the channel list, then sets HasNdvr on each channel for which NttClient returns a
     * map whose foreign ID equals the channel ID. If no maps come back, HasNdvr keeps whatever
     * value was parsed.
     */
    public Channel[] getChannels() {
        Token token = getToken();
        if(token == null) {
            return new Channel[0];
        }
        Gson gson = new GsonBuilder().create();
        String json = executeGet(SERVER_ADDRESS+DATA_SERVICE+"/channels",token.getTokenString(),null);
        Channel[] channels = gson.fromJson(json, Channel[].class);
        if (channels == null) {
            return new Channel[0];
        }

        NttChannelsMap[] channelMaps = NttClient.getInstance(context).getChannelsMaps();
        if(channelMaps != null) {
            for (Channel channel : channels) {

                // Linear search through the maps for each channel. For example, channel ID 42 is
                // flagged when any map has foreign ID 42.
                NttChannelsMap nttChannelsMap = Arrays.stream(channelMaps).filter(cm -> cm.getForeignID()==channel.ID.intValue()).findAny().orElse(null);
                channel.HasNdvr = nttChannelsMap != null;
            }
        }

        return channels;
    }

    public RecordedStream[] getRecordedStreams(String eventId) {
        Token token = getToken();
        if(token == null) {
            return new RecordedStream[0];
        }
        Gson gson = new GsonBuilder().create();
        String json = executeGet(SERVER_ADDRESS+"/Epg/Streams?eventId="+eventId,token.getTokenString(),null);
        return gson.fromJson(json, RecordedStream[].class);
    }

    /**
     * Fetches only the first 20 invoices, starting at index 0. Without a token it returns an empty
     * Invoices object instead of null.
     */
    public Invoices getInvoices() {
        Token token = getToken();
        if(token == null) {
            return new Invoices();
        }
        Gson gson = new GsonBuilder().create();
        String json = executeGet(SERVER_ADDRESS+AUTH_SERVICE+"/Account/Invoices?fromIndex=0&maxRecords=20",token.getTokenString(),null);
        return gson.fromJson(json, Invoices.class);
    }

    public Message[] getMessages() {
        Token token = getToken();
        if(token == null) {
            return new Message[0];
        }
        Gson gson = new GsonBuilder().create();
        String json = executeGet(SERVER_ADDRESS+DATA_SERVICE+"/messages",token.getTokenString(),null);

        // A body starting with {} is an empty object, not an array, and would not parse as
        // Message[], so it is treated as no messages.
        if (json == null || json.startsWith("{}"))
            return new Message[0];
        return gson.fromJson(json, Message[].class);
    }

    public FullMessage getMessage(String messageId) {
        Token token = getToken();
        if(token == null) {
            return null;
        }
        Gson gson = new GsonBuilder().create();
        String json = executeGet(SERVER_ADDRESS+DATA_SERVICE+"/messages/"+messageId,token.getTokenString(),null);
        return gson.fromJson(json, FullMessage.class);
    }


    /**
     * Sent without a token, so the request carries the device key headers. Any failure, including
     * a parse error, gives an empty array.
     */
    public Device[] getDevices() {
        try {
            Gson gson = new GsonBuilder().create();
            String json = executeGet(SERVER_ADDRESS + AUTH_SERVICE + "/Account/Devices", null, null);
            return json == null ? new Device[0] : gson.fromJson(json, Device[].class);
        } catch (Exception ex) {
            return new Device[0];
        }
    }

    /**
     * The token request is itself sent without a token, so executeRequest attaches the device key
     * credentials. A failed request leaves the cache null, and the next call tries again.
     */
    public Token getToken() {
        if(token == null) {
            Gson gson = new GsonBuilder().create();
            String result = executeGet(SERVER_ADDRESS+AUTH_SERVICE+"/Account/Token",null,null);
            if (result == null) {
                return null;
            }
            token = gson.fromJson(result, Token.class);
        }

        return token;
    }

    /**
     * Uses nullOnFailure, so any status outside 200–299 yields null and the method returns false.
     * Only success matters; the body is not examined.
     */
    public Boolean resetPin() {
        Token token = getToken();
        if (token == null)
        {
            return false;
        }
        String result = executeRequest(SERVER_ADDRESS+AUTH_SERVICE+"/Account/ResetPin",token.getTokenString(),null,true);
        return result!=null;
    }
    public Boolean validatePin(String pin) {
        Token token = getToken();
        if (token == null)
        {
            return false;
        }
        // The PIN is placed in the query string as given, without encoding.
        String result = executeRequest(SERVER_ADDRESS+AUTH_SERVICE+"/Account/ValidatePin?Pin="+pin,token.getTokenString(),null,true);
        return result!=null;
    }
    public Boolean changePin(String oldPin, String newPin) {
        Token token = getToken();
        if (token == null)
        {
            return false;
        }
        // ContractNumber is sent empty, and newPin is sent twice, as NewPin and as ConfirmPin.
        String result = executeRequest(SERVER_ADDRESS+AUTH_SERVICE+"/Account/ChangePin?ContractNumber=&OldPin="+oldPin+
                "&NewPin="+newPin+"&ConfirmPin="+newPin,token.getTokenString(),null,true);
        return result!=null;
    }

    /**
     * Needs no token. It sends the current device key and the device model, plus the key being
     * replaced. A null targetId appears in the URL as the text null.
     */
    public Boolean registerNewDevice(int customerId,Integer targetId,String oldDeviceKey)
    {
        Gson gson = new GsonBuilder().create();
        String json = executeGet(SERVER_ADDRESS+AUTH_SERVICE+"/Account/RegisterDevice?customerId="+customerId+"&targetId="+targetId+
                "&deviceKey="+getMacAddr()+"&model="+Build.MODEL+"&oldDeviceKey="+oldDeviceKey,null,null);
        if (json == null)
        {
            return false;
        }
        return gson.fromJson(json,Boolean.class);
    }

    /**
     * Needs no token. A failed request is reported as false.
     */
    public Boolean isProviderNetwork()
    {
        Gson gson = new GsonBuilder().create();
        String json = executeGet(SERVER_ADDRESS+DATA_SERVICE+"/configuration/ismynetwork",null,null);
        if (json == null)
        {
            return false;
        }
        return gson.fromJson(json,Boolean.class);
    }

    /**
     * Returns null both when no token is available and when the request fails.
     */
    public DeviceInfo getDeviceInfo()
    {
        Token token = getToken();
        if (token == null) {
            return null;
        }

        Gson gson = new GsonBuilder().create();
        String json = executeGet(SERVER_ADDRESS+AUTH_SERVICE+"/Account/Deviceinfo",token.getTokenString(),null);
        if (json == null)
        {
            return null;
        }
        return gson.fromJson(json,DeviceInfo.class);
    }

    /**
     * Unlike most list getters here, this returns null rather than an empty array when there is no
     * token or the request fails.
     */
    public Theme[] getThemes()
    {

        Token token = getToken();
        if (token == null) {
            return null;
        }

        Gson gson = new GsonBuilder().create();
        String json = executeGet(SERVER_ADDRESS+DATA_SERVICE+"/Themes", token.getTokenString(),null);
        if (json == null)
        {
            return null;
        }
        return gson.fromJson(json,Theme[].class);
    }


    /**
     * Builds the device key used for login and logging. Up to API level 29 it reads the eth0
     * hardware address, or wlan0 if eth0 gives none, and saves the result in preferences under
     * DeviceKey. On newer levels it uses the first 12 characters of ANDROID_ID instead. Any
     * exception, including a missing interface that leaves macBytes null, returns the empty
     * string.
     */
    public String  getMacAddr() {
        try {

            SharedPreferences sharedPref = context.getSharedPreferences(
                    context.getString(R.string.settings_file_key), Context.MODE_PRIVATE);

            byte[] macBytes = null;

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                // older Android
                List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface nif : all) {
                    if (nif.getName().equalsIgnoreCase("eth0")) {
                        macBytes = nif.getHardwareAddress();
                        break;
                    }
                }
                if(macBytes==null)
                for (NetworkInterface nif : all) {
                    if (nif.getName().equalsIgnoreCase("wlan0")) {
                        macBytes = nif.getHardwareAddress();
                        if (macBytes == null)
                            return "";
                        break;
                    }
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // A negative byte is formatted as unsigned: bytes 0, 26 and -1 give 00:1A:FF:,
                    // then the trailing colon is dropped and the result lowercased to 00:1a:ff.
                    res1.append(String.format("%02X:", b));
                }
                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                String deviceKeyStr= res1.toString().toLowerCase();

                // commit writes synchronously. Only this branch stores the key; the ANDROID_ID
                // branch does not.
                sharedPref.edit().putString("DeviceKey",deviceKeyStr).commit();

                return deviceKeyStr;

            } else {
                // Groups the 12 characters in pairs, so a1b2c3d4e5f6 becomes a1:b2:c3:d4:e5:f6. An
                // id shorter than 12 characters makes substring throw, and the method returns the
                // empty string.
                return insertPeriodically(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).substring(0,12),":",2);
            }
        } catch (Exception ex) {
        }
        return "";
    }

    /**
     * Splits text into chunks of period characters and joins them with insert. The empty first
     * prefix avoids a leading separator. For example abcde with ":" and 2 gives ab:cd:e, and empty
     * text gives an empty string.
     */
    private String insertPeriodically(
            String text, String insert, int period)
    {
        StringBuilder builder = new StringBuilder(
                text.length() + insert.length() * (text.length()/period)+1);

        int index = 0;
        String prefix = "";
        while (index < text.length())
        {
            builder.append(prefix);
            prefix = insert;
            builder.append(text.substring(index,
                    Math.min(index + period, text.length())));
            index += period;
        }
        return builder.toString();
    }

    /**
     * Same as executeRequest without nullOnFailure. A null method means GET, and the method string
     * is passed on to setRequestMethod.
     */
    public String executeGet(String address,String authToken,String method) {
        return executeRequest(address, authToken, method, false);
    }

    /**
     * Returns the body text, or null. Null is returned for status 400 or 403, for any status
     * outside 200–299 when nullOnFailure is set, and for any exception. For other error codes,
     * getInputStream throws and the catch turns that into null.
     */
    private String executeRequest(String address,String authToken,String method,boolean nullOnFailure) {
        HttpsURLConnection urlConnection = null;
        if(method==null)
            method = "GET";

        // Logs the device key, so every request also runs getMacAddr.
        Log.d(TAG,getMacAddr());

        // Allows network access on the calling thread, including the main thread. The policy stays
        // on that thread after this call returns.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        try {

            String lang = Locale.getDefault().toLanguageTag();

            // Only en-US is rewritten, to en-GB. Every other locale tag is sent unchanged.
            if(lang.equals("en-US"))
                lang="en-GB";

            URL url = new URL(address);
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod(method);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept-Language", lang);
            // With a token the request uses Bearer auth. Without one it sends the device key as
            // both user name and password, plus the model and app version. SDKVersion is left
            // empty.
            if(authToken!=null) {
                urlConnection.setRequestProperty("Authorization", "Bearer "+authToken );
            }
            else
            {
                String version="";
                PackageInfo pInfo = null;
                try {
                    pInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
                    version = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                String macAddr = getMacAddr();
                urlConnection.setRequestProperty("OAuthParams","grant_type=password&userName="+macAddr+"&password="+macAddr);
                urlConnection.setRequestProperty("EnvironmentInfo","Model="+Build.MODEL+"&PortalVersion="+version+"&SDKVersion=");
            }

            // This call sends the request and waits for the status, so any connection failure
            // surfaces here as an IOException.
            int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpsURLConnection.HTTP_BAD_REQUEST
                        || responseCode == HttpsURLConnection.HTTP_FORBIDDEN) {
                    return null;
                }
                if (nullOnFailure && (responseCode < 200 || responseCode >= 300)) {
                    return null;
                }
                // readLine strips line endings, so lines are rejoined with the platform separator
                // and no trailing one. The stream is decoded with the default charset.
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(
                                urlConnection.getInputStream()))) {
                    StringBuilder response = new StringBuilder();
                    String responseLine = null;
                    while ((responseLine = br.readLine()) != null) {
                        if (response.length() > 0) {
                            response.append(System.lineSeparator());
                        }
                        response.append(responseLine);
                    }
                    return response.toString();
                }
        } catch (IOException e) {
            return null;
        } catch (Exception e) {
            return null;
        }
        finally {

            // Runs on every path, including the early null returns above.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

    }

    /**
     * Writes postData as UTF-8 and returns true only for status 200 exactly, so 201 or 204 give
     * false. Any exception also gives false. Unlike executeRequest it does not relax StrictMode,
     * and only the connect timeout is set, at 5 seconds.
     */
    private Boolean executePost(String address, String postData, String authToken) {
        HttpsURLConnection urlConnection = null;
        try {
           URL url = new URL(address);
           urlConnection = (HttpsURLConnection) url.openConnection();
           urlConnection.setDoInput(true);
           urlConnection.setDoOutput(true);
           urlConnection.setRequestMethod("POST");
           urlConnection.setRequestProperty("Content-Type", "application/json");
           urlConnection.setConnectTimeout(5000);

           if(authToken!=null) {
               urlConnection.setRequestProperty("Authorization", "Bearer "+authToken );
           }
           BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
           writer.write(postData);
           writer.flush();
           writer.close();

           if(urlConnection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
               return false;
           }

            return true;

       } catch(Exception e) {

        }
        finally {

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return false;
    }

    /**
     * Counts as a favorite only when a record comes back with a non-zero Id. A failed request
     * parses to null and gives false.
     */
    public Boolean isEpgFavorite(String tvShowId) {
        Token token = getToken();
        if (token == null) {
            return false;
        }

        Gson gson = new GsonBuilder().create();
        String json = executeGet(SERVER_ADDRESS+DATA_SERVICE+"/Favorites?tvShowId="+tvShowId, token.getTokenString(),null);
        EpgFavorite epgFavorite= gson.fromJson(json, EpgFavorite.class);

        return epgFavorite!=null && epgFavorite.Id.intValue()!=0;
    }
    public EpgFavorite[] getEpgFavorites() {

        Token token = getToken();
        if (token == null) {
            return new EpgFavorite[0];
        }

        Gson gson = new GsonBuilder().create();
        String json = executeGet(SERVER_ADDRESS+DATA_SERVICE+"/Favorites", token.getTokenString(),null);
        return gson.fromJson(json, EpgFavorite[].class);
    }


    /**
     * Posts the favorite as JSON with the bearer token and returns the outcome of executePost.
     */
    public Boolean addEpgFavorites(EpgFavorite favoriteData) {
        Token token = getToken();
        if (token == null) {
            return false;
        }



        Gson gson = new GsonBuilder().create();
        String data = gson.toJson(favoriteData);

        return executePost(SERVER_ADDRESS+DATA_SERVICE+"/Favorites", data, token.getTokenString());

    }

    public Boolean removeEpgFavorites(String tvShowId) {
        Token token = getToken();
        if (token == null) {
            return false;
        }


        // Sends DELETE through the generic request path. The result is true only when the body is
        // exactly true.
        String json = executeGet(SERVER_ADDRESS+DATA_SERVICE+"/Favorites?tvShowId="+tvShowId, token.getTokenString(),"DELETE");

        return "true".equals(json); //| returns true or false string.

    }

    public Boolean addChannelToFavorites(int channelId) {
        Token token = getToken();
        if (token == null) {
            return false;
        }


        // The method is given as GET explicitly, which behaves the same as passing null.
        String json = executeGet(SERVER_ADDRESS+DATA_SERVICE+"/Channels/AddChannelToFavorites?channelId="+channelId, token.getTokenString(),"GET");

        return "true".equals(json); //| returns true or false string.

    }

    public Boolean removeChannelFromFavorites(int channelId) {
        Token token = getToken();
        if (token == null) {
            return false;
        }


        String json = executeGet(SERVER_ADDRESS+DATA_SERVICE+"/Channels/RemoveChannelFromFavorites?channelId="+channelId, token.getTokenString(),"GET");

        return "true".equals(json); //| returns true or false string.

    }


    /**
     * The parameter is sent as seriesId, and recordStatus is left empty. The request needs no
     * token.
     */
    public TvShow[] getTvShowSeries(int tvShowId) {
        Gson gson = new GsonBuilder().create();
        String json = executeGet(SERVER_ADDRESS+"/epg/TvShows?seriesId="+tvShowId+"&recordStatus=",null,null);
        Log.d(TAG,"Get series id:"+tvShowId+" : "+json);
        return gson.fromJson(json, TvShow[].class);
    }


    /**
     * Null arguments return false before any network call. Success means any non-null body, so
     * even a body of false counts as true. Exceptions give false.
     */
    public boolean setChannelNumber(Integer channelId, Integer channelNumber) {
        if (channelId==null||channelNumber==null)
            return false;
        try {
            Token token = getToken();
            if (token == null)
            {
                return false;
            }

            return executeGet(SERVER_ADDRESS+DATA_SERVICE+"/Channels/SetChannelNumber?channelId="+channelId+
                    "&number="+channelNumber,token.getTokenString(),"GET") != null;
        }  catch (Exception e){
            return false;
        }
    }
}

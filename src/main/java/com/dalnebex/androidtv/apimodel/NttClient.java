package com.dalnebex.androidtv.apimodel;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Client of the nDVR (timeshift) service: which channels it records and their live, timeshift
 * and past-show streams. Uses TvDataClient's back end, token and requests.
 */
public class NttClient {

    private static NttClient _instance;

    private Context context;

    private static String SERVER_ADDRESS = System.getProperty("penki.server", "https://iptv.example");
    private static String NTT_SERVICE = "/Ntt";

    private NttClient(Context context) {
        this.context = context;
    }

    public static NttClient getInstance(Context context) {
        if(_instance == null) {
            _instance = new NttClient(context);
        }
        return _instance;
    }

    public NttChannelsMap[] getChannelsMaps() {
        try {
            TvDataClient client = TvDataClient.getInstance(context);
            Gson gson = new GsonBuilder().create();
            String json = client.executeGet(SERVER_ADDRESS+NTT_SERVICE+"/ChannelsMaps", client.getToken().getTokenString(), null);
            return gson.fromJson(json, NttChannelsMap[].class);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Timeshift stream of a channel from the given moment on.
     */
    public Stream getStream(Integer channelId, long startUnixSec) {
        return getStream(NTT_SERVICE+"/Stream?channelId="+channelId+"&start="+startUnixSec);
    }

    /**
     * Stream of a past show: from its start for its length.
     */
    public Stream getStream(Integer channelId, long startUnixSec, long durationSec) {
        return getStream(NTT_SERVICE+"/Stream?channelId="+channelId+"&start="+startUnixSec+"&duration="+durationSec);
    }

    public Stream getLiveStream(Integer channelId) {
        return getStream(NTT_SERVICE+"/LiveStream?channelId="+channelId);
    }

    private Stream getStream(String path) {
        try {
            TvDataClient client = TvDataClient.getInstance(context);
            Gson gson = new GsonBuilder().create();
            String json = client.executeGet(SERVER_ADDRESS+path, client.getToken().getTokenString(), null);
            return gson.fromJson(json, Stream.class);
        } catch (Exception ex) {
            return null;
        }
    }
}

/* Stand-in for the TV companion library's InternalProviderData (the app's modified copy), used by the app and its tests. */
package com.google.android.media.tv.companionlibrary.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The input's own data on a channel or program, kept as JSON bytes in the TV provider's
 * internal_provider_data column.
 */
public class InternalProviderData {
    private final JSONObject mJson;

    public InternalProviderData() {
        mJson = new JSONObject();
    }

    /** Reads the bytes of the provider's column; {@code null} gives empty data. */
    InternalProviderData(byte[] bytes) {
        // Malformed JSON raises an unchecked IllegalArgumentException in this stub, while the
        // library's constructor declares and throws the checked ParseException instead.
        try {
            mJson = bytes == null ? new JSONObject() : new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    byte[] toBytes() {
        return mJson.toString().getBytes(StandardCharsets.UTF_8);
    }

    private void put(String key, Object value) {
        try {
            mJson.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private String getString(String key) {
        return mJson.isNull(key) ? null : mJson.optString(key);
    }

    public void setId(String id) {
        put("id", id);
    }

    public String getId() {
        return getString("id");
    }

    public void setEpgId(String epgId) {
        put("epgId", epgId);
    }

    public String getEpgId() {
        return getString("epgId");
    }

    public void setChannelLogo(String logoUri) {
        put("channelLogo", logoUri);
    }

    public String getChannelLogo() {
        return getString("channelLogo");
    }

    public void setAvailable(boolean available) {
        put("available", available);
    }

    public void setHasNdvr(boolean hasNdvr) {
        put("hasNdvr", hasNdvr);
    }

    public boolean hasNdvr() {
        return mJson.optBoolean("hasNdvr");
    }

    public void setChannelGroups(List<String> groups) {
        put("groups", new JSONArray(groups));
    }

    public List<String> getGroups() {
        List<String> groups = new ArrayList<>();
        JSONArray array = mJson.optJSONArray("groups");
        for (int i = 0; array != null && i < array.length(); i++) {
            groups.add(array.optString(i));
        }
        return groups;
    }

    /** The moment the recording started; {@link #getRecordedProgramStartTime()} gives it back. */
    public void setRecordingStartTime(long startTimeMs) {
        put("recordingStartTime", startTimeMs);
    }

    public long getRecordedProgramStartTime() {
        return mJson.optLong("recordingStartTime");
    }

    public void setVideoUrl(String videoUrl) {
        put("videoUrl", videoUrl);
    }

    public String getVideoUrl() {
        return getString("videoUrl");
    }

    public void setVideoType(int videoType) {
        put("videoType", videoType);
    }

    public int getVideoType() {
        return mJson.optInt("videoType");
    }

    public void setRepeatable(boolean repeatable) {
        put("repeatable", repeatable);
    }
}

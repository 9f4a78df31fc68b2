/*
 * Feeds the system TV guide through the companion library's EPG sync job. getChannels turns each
 * channel from TvDataClient into a library Channel whose InternalProviderData carries stream URL,
 * EPG id, logo, availability, nDVR flag and group names. The library then calls
 * getOriginalProgramsForChannel per channel and time window. That method reads the stored EPG id
 * back, fetches shows for it from TvDataClient and maps them to Programs. Both methods use the
 * shared TvDataClient instance for the application context.
 */
package com.dalnebex.androidtv.penkitvinput;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import com.google.android.media.tv.companionlibrary.ads.EpgSyncWithAdsJobService;
import com.google.android.media.tv.companionlibrary.model.Channel;
import com.google.android.media.tv.companionlibrary.model.InternalProviderData;
import com.google.android.media.tv.companionlibrary.model.Program;
import com.google.android.media.tv.companionlibrary.sync.EpgSyncJobService;
import com.dalnebex.androidtv.apimodel.Group;
import com.dalnebex.androidtv.apimodel.TvDataClient;
import com.dalnebex.androidtv.apimodel.TvShow;
import com.dalnebex.androidtv.penkitvinput.rich.MainMenuActivity;

import java.util.ArrayList;
import java.util.List;

public class UpdateChannelsJobService extends EpgSyncWithAdsJobService {

    @Override
    public List<Program> getOriginalProgramsForChannel(Uri channelUri, Channel channel, long startMs, long endMs) {
        long start, end;
        // The window arrives in milliseconds but the API takes Unix seconds, so integer division
        // truncates: startMs 1500 becomes 1 and maps back to 1000, so a placeholder can start up
        // to 999 ms before the requested window.
        start = startMs / 1000;
        end = endMs / 1000;

        TvDataClient tvClient = TvDataClient.getInstance(getApplicationContext());

        String epgId = channel.getInternalProviderData().getEpgId();
        TvShow[] tvShows = tvClient.getTvShows(epgId, start, end);

        List<Program> programs = new ArrayList<>();
        for(TvShow tvShow : tvShows) {

            InternalProviderData internalProviderData = new InternalProviderData();
            internalProviderData.setId(tvShow.ID);

            // Show times come from the API in seconds and are scaled to milliseconds; the
            // thumbnail is the channel logo rather than a per-show image, and recording is
            // prohibited whenever the channel lacks nDVR.
            Program program = new Program.Builder()
                    .setTitle(tvShow.Name)
                    .setStartTimeUtcMillis(tvShow.UnixStartDate * 1000)
                    .setEndTimeUtcMillis(tvShow.UnixEndDate * 1000)
                    .setDescription(tvShow.Description)
                    .setCanonicalGenres(tvShow.AndroidTvGenres)
                    .setPosterArtUri(tvShow.PosterUri)
                    .setThumbnailUri(channel.getInternalProviderData().getChannelLogo())
                    .setSearchable(true)
                    .setRecordingProhibited(!channel.getInternalProviderData().hasNdvr())
                    .setInternalProviderData(internalProviderData)
                    .build();

            programs.add(program);

        }

        // Placeholder program covering the whole range when no guide data is available
        if(tvShows.length == 0) {
            // One program spanning the whole requested window fills the guide so the channel shows
            // no gap; it is tagged with video type 3 and carries no show ID.
            InternalProviderData internalProviderData = new InternalProviderData();
            internalProviderData.setVideoType(3);
            Program program = new Program.Builder()
                    .setTitle("Nera programos")
                    .setStartTimeUtcMillis(start * 1000)
                    .setEndTimeUtcMillis(end * 1000)
                    .setInternalProviderData(internalProviderData)
                    .build();

            programs.add(program);
        }

        return programs;
    }

    @Override
    public List<Channel> getChannels() throws EpgSyncJobService.EpgSyncException {
        List<Channel> channels = new ArrayList<Channel>();
        TvDataClient tvClient = TvDataClient.getInstance(getApplicationContext());
        // When TvDataClient reports the device is not on the provider network, an empty list is
        // returned and no channels are built.
        if(!tvClient.isProviderNetwork()) {
            return channels;
        }

        for(com.dalnebex.androidtv.apimodel.Channel apiChannel : TvDataClient.getInstance(getApplicationContext()).getChannels()) {

            InternalProviderData internalProviderData = new InternalProviderData();
            internalProviderData.setRepeatable(false);
            // Only the first stream is used, here and as the channel's stream URI, so each API
            // channel needs at least one stream.
            internalProviderData.setVideoUrl(apiChannel.Streams[0].getUri());
            internalProviderData.setVideoType(4);
            internalProviderData.setId(apiChannel.ID.toString());
            // Stored so getOriginalProgramsForChannel can read it back; a missing EpgChannelID is
            // stored as null.
            internalProviderData.setEpgId(apiChannel.EpgChannelID != null ? apiChannel.EpgChannelID.toString() : null);
            internalProviderData.setChannelLogo(apiChannel.LogoUri);
            // Free channels count as available regardless of IsAvailable.
            internalProviderData.setAvailable(apiChannel.IsFree ? true : apiChannel.IsAvailable);
            internalProviderData.setHasNdvr(apiChannel.HasNdvr);

            ArrayList<String> channelGroups = new ArrayList<String>();
            // A null Groups array yields an empty group list, which is still set on the provider
            // data.
            if(apiChannel.Groups != null) {
                for (Group gr : apiChannel.Groups) {
                    channelGroups.add(gr.Name);
                }
            }

            internalProviderData.setChannelGroups(channelGroups);

            if(apiChannel.LogoUri.startsWith("http://")) {
                apiChannel.LogoUri = apiChannel.LogoUri.replace("http://", "https://");
            }

            // The original network id is the hash of the ID string, so the same channel gets the
            // same value on every sync; transport stream and service ids are fixed at 0.
            Channel.Builder channelBuilder = new Channel.Builder()
                    .setDisplayName(apiChannel.FullName)
                    .setDisplayNumber(apiChannel.Number)
                    .setStreamUri(apiChannel.Streams[0].getUri()).setOriginalNetworkId(apiChannel.ID.toString().hashCode())

                    .setInternalProviderData(internalProviderData).setTransportStreamId(0).setServiceId(0).setChannelLogo(apiChannel.LogoUri);
            Resources resources = getApplicationContext().getResources();
            // Builds an android.resource URI for the penki drawable, used as the app-link poster
            // art; the package segment is read from R.drawable.flexi.
            Uri resourceUri = Uri.parse(String.format("%s://%s/%s/%s",
                    ContentResolver.SCHEME_ANDROID_RESOURCE,
                    resources.getResourcePackageName(R.drawable.flexi),
                    resources.getResourceTypeName(R.drawable.penki), resources
                            .getResourceEntryName(R.drawable.penki)));

            // The app link opens MainMenuActivity from the channel's entry in the TV app, labelled
            // with the menu string.
            Intent intent = new Intent(getApplicationContext(), MainMenuActivity.class);
            channelBuilder.setAppLinkIntent(intent)
                    .setAppLinkPosterArtUri(resourceUri.toString())
                    .setAppLinkIconUri(apiChannel.LogoUri).setAppLinkText(getString(R.string.menu));

            channels.add(channelBuilder.build());

        }

        return channels;
    }
}

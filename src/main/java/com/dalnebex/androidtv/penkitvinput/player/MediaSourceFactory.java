/*
 * Creates ExoPlayer media sources for stream addresses, choosing HLS, HTTP progressive or UDP
 * reading by a numeric video type. Sources built by getMediaSourceFor always use the single static
 * bandwidth meter, so bitrate estimates are shared across them. The public builders return data
 * source factories for callers that need one directly.
 */
package com.dalnebex.androidtv.penkitvinput.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.UdpDataSource;
import com.google.android.exoplayer2.util.Util;

/**
 * Builds ExoPlayer media sources by numeric type. Type 2 is HLS and type 3 is a raw extractor
 * stream over HTTP or UDP. Other values throw NotMediaException. Without a type, an HLS address
 * is built as type 2 and any other as type 3.
 */
public class MediaSourceFactory {
    /** Thrown when trying to make {@link MediaSource} to something that is not media. */
    public static class NotMediaException extends IllegalArgumentException {
        public NotMediaException(String error) {
            super(error);
        }
    }

    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();

    public static MediaSource getMediaSourceFor(Context context, Uri videoUri) {
        // Util.inferContentType judges the address, for example an .m3u8 extension, to pick HLS;
        // anything else falls to type 3.
        return getMediaSourceFor(context, videoUri, Util.inferContentType(videoUri) == C.TYPE_HLS ? 2 : 3);
    }

    public static MediaSource getMediaSourceFor(Context context, Uri videoUri, Integer videoType) {

        DataSource.Factory mediaDataSourceFactory = buildDataSourceFactory(context, true);
        Handler mainHandler = new Handler();


        switch (videoType) {
            case 2:
                // Chunkless preparation lets HLS prepare from the formats declared in the master
                // playlist without first loading media segments, which shortens startup.
                return new HlsMediaSource.Factory(mediaDataSourceFactory)
                        .setAllowChunklessPreparation(true)
                        .createMediaSource(videoUri);
            case 3:
                // Non-HTTP streams are read as UDP
                if(!videoUri.toString().startsWith("http")) {
                    mediaDataSourceFactory = () -> new UdpDataSource(5000, 100000);
                }

                DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
                // Access unit detection splits H.264 into frames even without delimiter units, and
                // allowing non-IDR keyframes lets playback start on I-frames that are not IDR
                // frames.
                extractorsFactory.setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS | DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES);

                return new ProgressiveMediaSource.Factory(mediaDataSourceFactory, extractorsFactory).createMediaSource(videoUri);
            default:
                throw new NotMediaException("Unsupported type: " + videoType);
        }

    }

    private static DataSource.Factory buildDataSourceFactory(Context context, boolean useBandwidthMeter) {
        // Passing false gives a null meter, so no bandwidth is measured for that factory.
        return buildDataSourceFactory(context, useBandwidthMeter ? BANDWIDTH_METER : null);
    }
    private static HttpDataSource.Factory buildHttpDataSourceFactory(Context context, boolean useBandwidthMeter) {
        return buildHttpDataSourceFactory(context, useBandwidthMeter ? BANDWIDTH_METER : null);
    }
    /**
     * Both arguments are ignored; each call to the returned factory gives a new UDP source with
     * 3000-byte maximum packets, smaller than the 5000 used in getMediaSourceFor.
     */
    public static DataSource.Factory buildUdpDataSourceFactory(Context context, boolean useBandwidthMeter) {
        return new DataSource.Factory() {

            @Override
            public DataSource createDataSource() {
                return new UdpDataSource(3000, 100000);
            }
        };

    }
    /**
     * DefaultDataSourceFactory reads file, asset and content addresses itself and hands http and
     * https to the HTTP factory, both reporting to the same meter.
     */
    public static DataSource.Factory buildDataSourceFactory(Context context, DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultDataSourceFactory(context, bandwidthMeter,
            buildHttpDataSourceFactory(context, bandwidthMeter));
    }

    public static HttpDataSource.Factory buildHttpDataSourceFactory(Context context, DefaultBandwidthMeter bandwidthMeter) {
        // Util.getUserAgent joins the given name with the app's version name and the Android and
        // ExoPlayer versions into the header value.
        String userAgent = Util.getUserAgent(context, "ExoPlayerDemo");
        return new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter);
    }
}

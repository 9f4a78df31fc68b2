/*
 * Builds an audio and captions language menu from the player's current mapped track info and
 * applies the viewer's choice back through the playback fragment. onCreateActions walks every
 * renderer and turns each audio or text track group into a checkable sub-action whose id is the
 * group index j. It stores that group's first format in mAudioFormats or mCaptionFormats, and
 * marks the currently playing track by matching format ids against the player's selections.
 * onSubGuidedActionClicked uses the sub-action id to look up the stored format, passes its
 * language to the playback fragment and refreshes the parent row's description. toLanguageName
 * turns language codes into capitalised display names for titles and descriptions.
 */
package com.dalnebex.androidtv.tv.ui.contextMenu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.dalnebex.androidtv.apimodel.Channel;
import com.dalnebex.androidtv.tv.ui.TvPlaybackFragment;
import com.dalnebex.medialibrary.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LanguageFragment extends GuidedStepSupportFragment {
    private TvPlaybackFragment mPlaybackFragment;
    private Channel mChannel;
    /**
     * Filled in group order by onCreateActions, so an audio sub-action's id is its index here;
     * read on each click.
     */
    private ArrayList<Format> mAudioFormats;
    /**
     * Also receives formats without a language, so that position still equals the group index j
     * used as the caption sub-action id.
     */
    private ArrayList<Format> mCaptionFormats;

    /**
     * Only for the system's recreation of the fragment, which brings no player: onCreateActions
     * then closes the menu.
     */
    public LanguageFragment() {
    }

    public LanguageFragment(TvPlaybackFragment playbackFragment, Channel channel) {
        mPlaybackFragment = playbackFragment;
        mChannel = channel;
    }


    @Override
    public View onCreateBackgroundView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View background = inflater.inflate(R.layout.lb_guidedstep_background, container, false);
        super.collapseSubActions();
        background.setBackground(null);
        return background;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Position 0 is the non-focusable header, so this focuses the audio row first.
        this.setSelectedActionPosition(1);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        if (mPlaybackFragment == null) {
            getFragmentManager().beginTransaction().remove(this).commit();
            return;
        }
        // Header row at position 0. The click handler finds the audio and caption rows by position
        // (1 and 2), so this row must stay first.
        actions.add(new GuidedAction.Builder(getContext())
                .id(1)
                .infoOnly(true)
                .enabled(false)
                .focusable(false)
                .title(getString(com.dalnebex.androidtv.penkitvinput.R.string.language_settings))
                .build());

        mAudioFormats = new ArrayList<Format>();
        mCaptionFormats = new ArrayList<Format>();
        List<GuidedAction> audioActions = new ArrayList<GuidedAction>();
        List<GuidedAction> captionActions = new ArrayList<GuidedAction>();

        // The "Off" entry is always index 0 with id -1; the click handler treats -1 as turning
        // captions off.
        captionActions.add(new GuidedAction.Builder(getContext())
                .id(-1)
                .title(getString(com.dalnebex.androidtv.penkitvinput.R.string.off))
                .checkSetId(3)
                .build());

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = mPlaybackFragment.getTrackSelector().getCurrentMappedTrackInfo();
        // Without track info yet, only the header row is shown and neither language row is added.
        if (mappedTrackInfo == null) {
            return;
        }

        String audLanguage = null;
        String subLanguage = null;
        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {

            if (mappedTrackInfo.getRendererType(i) == C.TRACK_TYPE_AUDIO) {
                TrackGroupArray tga = mappedTrackInfo.getTrackGroups(i);
                for (int j = 0; j < tga.length; j++) {
                    boolean isSelectedAudioTrack = false;
                    TrackSelectionArray selection = mPlaybackFragment.getPlayer().getCurrentTrackSelections();
                    for (TrackSelection trackSelection : selection.getAll()) {
                        // Only selections whose first format has both a language and an id are
                        // compared, so a selected track lacking either is never marked as checked.
                        if (trackSelection != null && trackSelection.getFormat(0).language != null && trackSelection.getFormat(0).id != null) {

                            if (trackSelection.getFormat(0).id.equals(tga.get(j).getFormat(0).id)) {
                                isSelectedAudioTrack = true;
                                if (tga.get(j).getFormat(0).language == null) {
                                    audLanguage = getContext().getString(com.dalnebex.androidtv.penkitvinput.R.string.unknown);
                                } else {
                                    audLanguage = tga.get(j).getFormat(0).language;
                                }
                                break;
                            }
                        }
                    }
                    // Recorded before the title is worked out, so every audio group gets a format
                    // slot matching its id j.
                    mAudioFormats.add(tga.get(j).getFormat(0));
                    String lang = tga.get(j).getFormat(0).language;
                    // Undetermined or missing languages get a numbered track name instead
                    if (lang == null || lang.equals("") || lang.equals("qaa") || lang.equals("mis")) {
                        lang = getContext().getString((com.dalnebex.androidtv.penkitvinput.R.string.track)) + " " + j;
                    }
                    audioActions.add(new GuidedAction.Builder(getContext())
                            .id(j)
                            .title(toLanguageName(lang))
                            .checked(isSelectedAudioTrack)
                            .checkSetId(1)
                            .build());
                }
            }
            if (mappedTrackInfo.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                TrackGroupArray tga = mappedTrackInfo.getTrackGroups(i);
                for (int j = 0; j < tga.length; j++) {
                    String language = tga.get(j).getFormat(0).language;
                    mCaptionFormats.add(tga.get(j).getFormat(0));
                    if (language == null || language.equals("")) {
                        // Groups with no language get no row but keep their slot in
                        // mCaptionFormats.
                        continue;
                    }
                    boolean isSelectedSubtitleTrack = false;
                    TrackSelectionArray selection = mPlaybackFragment.getPlayer().getCurrentTrackSelections();
                    if (selection == null) {
                        // Stops scanning the remaining text groups of this renderer when the
                        // player reports no selections.
                        break;
                    }
                    for (TrackSelection trackSelection : selection.getAll()) {
                        if (trackSelection != null) {
                            if (trackSelection.getFormat(0).id != null && trackSelection.getFormat(0).id.equals(tga.get(j).getFormat(0).id)) {
                                isSelectedSubtitleTrack = true;
                                subLanguage = toLanguageName(tga.get(j).getFormat(0).language);
                                break;
                            }
                        }
                    }
                    captionActions.add(new GuidedAction.Builder(getContext())
                            .id(j)
                            .title(toLanguageName(language))
                            .checked(isSelectedSubtitleTrack)
                            .checkSetId(3)
                            .build());
                }
            }
        }
        if (subLanguage == null) {
            // No matching caption selection was found, so the "Off" entry added first is checked.
            captionActions.get(0).setChecked(true);
            subLanguage = getString(com.dalnebex.androidtv.penkitvinput.R.string.off);
        }
        // A single audio track is replaced by the channel's own language, if known
        if (audioActions.size() == 1) {
            audioActions.clear();
            // With no channel languages, the audio list stays empty. Otherwise the replacement
            // keeps id 0, which still maps to the single stored format at mAudioFormats index 0.
            if (mChannel.Languages != null && mChannel.Languages.length > 0) {
                audioActions.add(new GuidedAction.Builder(getContext())
                        .id(0)
                        .title(mChannel.Languages[0])
                        .checked(true)
                        .checkSetId(1)
                        .build());
                // This holds the channel's raw language value, which toLanguageName converts for
                // the row description.
                audLanguage = mChannel.Languages[0];
            }
        }

        // The description can be null when no audio selection matched and the channel gave no
        // language.
        actions.add(new GuidedAction.Builder(getContext())
                .id(1)
                .title(getString(com.dalnebex.androidtv.penkitvinput.R.string.language_audio_track))
                .description(toLanguageName(audLanguage))
                .subActions(audioActions)
                .hasNext(true)
                .build());
        actions.add(new GuidedAction.Builder(getContext())
                .id(2)
                .title(getString(com.dalnebex.androidtv.penkitvinput.R.string.language_captions))
                .description(subLanguage)
                .subActions(captionActions)
                .hasNext(true)
                .build());
    }

    @Override
    public boolean onSubGuidedActionClicked(GuidedAction action) {
        if (action.getCheckSetId() == 1) {
            // The id is the group index j, for example 2 for the third audio group; only that
            // format's language code is passed on, not the index.
            String selectedAudioLanguage = mAudioFormats.get((int) action.getId()).language;
            mPlaybackFragment.setAudioTrack(selectedAudioLanguage);

            // Position 1 is the audio row because the header occupies position 0.
            GuidedAction audAction = super.getActions().get(1);
            audAction.setDescription(toLanguageName(selectedAudioLanguage));
            notifyActionChanged(1);
            return true;
        } else if (action.getCheckSetId() == 3) {
            GuidedAction subAction = super.getActions().get(2);
            // -1 is the "Off" entry; any other id indexes mCaptionFormats.
            if (action.getId() == -1) {
                mPlaybackFragment.setCaptionTrack(null);
                subAction.setDescription(getString(com.dalnebex.androidtv.penkitvinput.R.string.off));
            } else {
                String subLanguage = mCaptionFormats.get((int) action.getId()).language;
                mPlaybackFragment.setCaptionTrack(subLanguage);
                subAction.setDescription(toLanguageName(subLanguage));
            }
            notifyActionChanged(2);

            return true;
        }

        // Clicks from any other check set are left to the default handling.
        return false;

    }

    /**
     * Maps "org" to English, builds a Locale from the code and looks for an available locale with
     * the same language. On a match it returns the language named in itself with the first letter
     * upper-cased, e.g. "fr" gives "Français" and "de" gives "Deutsch". Otherwise the input is
     * returned unchanged, and null returns null.
     */
    public String toLanguageName(String iso) {
        if (iso == null) {
            return null;
        }
        if (iso.equals("org")) {
            iso = "en";
        }

        Locale[] listLocale = Locale.getAvailableLocales();
        // Locale lower-cases the language, so "EN" compares equal to an available "en" locale.
        Locale targetLocale = new Locale(iso);
        for (Locale locale : listLocale) {
            if (locale.getLanguage().equals(targetLocale.getLanguage())) {
                String language = locale.getDisplayLanguage(new Locale(iso));
                return language.substring(0, 1).toUpperCase() + language.substring(1);
            }
        }
        return iso;

    }


}

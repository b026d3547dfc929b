/*
 * Immutable holder of four language codes for one play, built from explicit values or from the
 * default Locale's language. MetaPlayer.play builds a default instance when it is given null.
 */
package com.lanvetix.cw.players.meta;

import java.util.Locale;

/**
 * The viewer's language preferences for one play, as ISO 639-1 codes ("" for none). By default
 * audio and captions follow the device's language, with no alternative.
 */
public class PlayContentMetaDataContext {
    private final String mAudioLanguage;
    private final String mAudioAltLanguage;
    private final String mCaptionLanguage;
    private final String mCaptionAltLanguage;

    public PlayContentMetaDataContext() {
        // Reads Locale.getDefault() at construction, so a later locale change affects only
        // contexts built afterwards; on an English device this gives ("en", "", "en", "").
        this(Locale.getDefault().getLanguage(), "", Locale.getDefault().getLanguage(), "");
    }

    /**
     * No argument is checked, so a null passes through and prints as "null" in toString.
     */
    public PlayContentMetaDataContext(String audioLanguage, String audioAltLanguage, String captionLanguage, String captionAltLanguage) {
        mAudioLanguage = audioLanguage;
        mAudioAltLanguage = audioAltLanguage;
        mCaptionLanguage = captionLanguage;
        mCaptionAltLanguage = captionAltLanguage;
    }

    public String getAudioLanguage() {
        return mAudioLanguage;
    }

    public String getAudioAltLanguage() {
        return mAudioAltLanguage;
    }

    public String getCaptionLanguage() {
        return mCaptionLanguage;
    }

    public String getCaptionAltLanguage() {
        return mCaptionAltLanguage;
    }

    @Override
    public String toString() {
        // For the default context on an English device this gives "audio=en/ captions=en/".
        return "audio=" + mAudioLanguage + "/" + mAudioAltLanguage + " captions=" + mCaptionLanguage + "/" + mCaptionAltLanguage;
    }
}

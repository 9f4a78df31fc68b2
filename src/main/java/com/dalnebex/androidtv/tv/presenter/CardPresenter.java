/*
 * Creates card views for the favourites row and fills them from Channel items, loading logos
 * through Glide and clearing them when a view is recycled.
 */
package com.dalnebex.androidtv.tv.presenter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.dalnebex.androidtv.tv.model.Channel;

/**
 * Presents the favourites row's channels as image cards with the channel logo and name.
 */
public class CardPresenter extends Presenter {
    /**
     * Main image size passed to setMainImageDimensions, in pixels; the card's progress bar also
     * takes this width.
     */
    private static final int CARD_WIDTH = 313;
    private static final int CARD_HEIGHT = 176;
    private final Context mContext;

    public CardPresenter(Context context) {
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        ExtendedImageCardView cardView = new ExtendedImageCardView(mContext);
        // Focusable so the row can move the focus onto the card and select it.
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        cardView.setMainImageDimensions(CARD_WIDTH, CARD_HEIGHT);
        return new ViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        Channel channel = (Channel) item;
        ExtendedImageCardView cardView = (ExtendedImageCardView) viewHolder.view;
        cardView.setTitleText(channel.title);
        Glide.with(mContext).load(channel.cardImageUrl).into(cardView.getMainImageView());
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        // Cancels any pending load and drops the logo, so a recycled card never shows the previous
        // channel's image.
        Glide.with(mContext).clear(((ExtendedImageCardView) viewHolder.view).getMainImageView());
    }
}

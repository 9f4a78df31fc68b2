/*
 * Lists the themes held by ChannelsDialog as rows showing each theme's name. The focused row is
 * highlighted and fully opaque, and the other rows are dimmed to half alpha. Focusing a row tells
 * the dialog that the themes view now holds focus.
 */
package com.dalnebex.androidtv.tv.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnebex.androidtv.apimodel.Theme;
import com.dalnebex.androidtv.apimodel.TvDataClient;
import com.dalnebex.androidtv.penkitvinput.R;
import com.dalnebex.androidtv.tv.ui.dialogs.ChannelsDialog;

public class ThemesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ChannelsDialog mChannelsDialog;
    private PopupWindow mPopupWindow;
    private int selectedPosition = -1;
    private TvDataClient mTvDataClient;

    public ThemesAdapter(ChannelsDialog channelsDialog, PopupWindow popupWindow) {
        this.mChannelsDialog = channelsDialog;
        this.mPopupWindow = popupWindow;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.theme_item_view, parent, false);
        return new ThemeViewHolder(mChannelsDialog.getContext(), itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ThemeViewHolder themeViewHolder = (ThemeViewHolder) holder;
        // The row at selectedPosition is highlighted when it is bound.
        if (selectedPosition == position)
            holder.itemView.setBackgroundColor(ContextCompat.getColor(mChannelsDialog.getContext(), R.color.overlay_background));
        else
            holder.itemView.setBackground(null);

        holder.itemView.setOnClickListener(view -> {
        });

        // A view keeps one OnFocusChangeListener, so this listener replaces the one set in the
        // holder constructor. It adds the alpha change and the report to the dialog.
        holder.itemView.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                view.setBackgroundColor(ContextCompat.getColor(mChannelsDialog.getContext(), R.color.overlay_background));
                view.setAlpha(1.0f);
                // Lets the dialog know that focus is in the themes list and not the channels list.
                mChannelsDialog.setTvChannelsWithThemesFocusedView(ChannelsDialog.TvChannelsWithThemesViews.THEMES_VIEW);
            } else {
                view.setBackground(null);
                view.setAlpha(0.5f);
            }
        });

        themeViewHolder.theme = mChannelsDialog.getThemes().get(position);
        themeViewHolder.themeNameTextView.setText(mChannelsDialog.getThemes().get(position).Name);
    }

    @Override
    public int getItemCount() {
        // Read from the dialog on each call, so the count follows its current theme list.
        return mChannelsDialog.getThemes().size();
    }

    public class ThemeViewHolder extends RecyclerView.ViewHolder {
        private final TextView themeNameTextView;
        public Theme theme;

        public ThemeViewHolder(Context context, View itemView) {
            super(itemView);

            itemView.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus)
                    view.setBackgroundColor(ContextCompat.getColor(mChannelsDialog.getContext(), R.color.overlay_background));
                else
                    view.setBackground(null);
            });

            themeNameTextView = itemView.findViewById(R.id.themeTextView);
            // Rows start dimmed until they gain focus.
            itemView.setAlpha(0.5f);
        }
    }
}

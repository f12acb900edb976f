/*
 * Binds an item cursor to a RecyclerView: onCreate installs a linear layout and the inner adapter,
 * swapCursor replaces the adapter's cursor and redraws every row, and each bind moves the cursor
 * to its row before reading the columns. The adapter keeps each row's Glide image request in the
 * holder's payload and clears it on rebind and on recycle, so an image still loading never lands
 * in a reused row. Clicks are resolved to the row's current adapter position and reported with the
 * cursor moved there.
 */
package com.mivorio.dev137436.app312526;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.Request;
import com.mivorio.dev137436.app312526.databinding.ContentBinding;

import java.util.Date;

/**
 * Base class of the activities that list the rows of an RSS item cursor (layout rss_list_main).
 * Each row shows the item's title, its summary, its date and its thumbnail, with a Share action.
 * A tap on a row calls onItemOpen, its Share action onItemShare, each with the cursor moved to
 * the row.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity
        implements RssItemListeners.ItemOpenListener, RssItemListeners.ItemShareListener {
    private ItemAdapter adapter;

    /**
     * One ItemViewHolder over a ContentBinding per cursor row.
     */
    private final class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> implements OnItemClickListener {
        private final ViewProvider viewProvider = new BindingViewProvider();
        private Cursor cursor;

        @Override
        public int getItemCount() {
            // A null cursor lists no rows.
            return cursor == null ? 0 : cursor.getCount();
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final ItemViewHolder holder = new ItemViewHolder(ContentBinding.inflate(getLayoutInflater(), parent, false));
            // One listener serves both the row and its Share view; onItemClick tells them apart by
            // which view was tapped.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(v, holder);
                }
            };
            holder.itemView.setOnClickListener(clickListener);
            viewProvider.getActionView(holder.binding).setOnClickListener(clickListener);
            return holder;
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            // getColumn reads the cursor's current row, so this move must come first.
            cursor.moveToPosition(position);

            ((TextView) viewProvider.getTitleView(holder.binding)).setText(getColumn("title"));
            setTextOrHide((TextView) viewProvider.getSubtitleView(holder.binding), getColumn("summary"));

            String date = getColumn("pubdate");
            // A readable pubdate is shown as a localized date with an abbreviated month and no
            // time of day.
            Date pubDate = DateParser.parse(date);
            if (pubDate != null) {
                date = DateUtils.formatDateTime(MivorioRecyclerActivity.this, pubDate.getTime(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
            }
            // A date that cannot be read is shown as it came
            setTextOrHide((TextView) viewProvider.getBadgeView(holder.binding), date);

            ImageView iconView = (ImageView) viewProvider.getIconView(holder.binding);
            String thumb = getColumn("thumb");
            // The old request is cleared first, so a row that now has no thumbnail does not keep a
            // previous row's image loading into it.
            clearImage(holder);
            if ((thumb == null) || thumb.equals("")) {
                iconView.setVisibility(View.GONE);
            } else {
                iconView.setVisibility(View.VISIBLE);
                // The request is kept so it can be cleared when the row is recycled
                holder.setPayload(Glide.with(MivorioRecyclerActivity.this).load(thumb).into(iconView).getRequest());
            }
        }

        @Override
        public void onViewRecycled(ItemViewHolder holder) {
            clearImage(holder);
        }

        /**
         * Opens the row, or shares it when its Share action was tapped.
         */
        @Override
        public void onItemClick(View v, ItemViewHolder vh) {
            int position = vh.getAdapterPosition();
            // NO_POSITION means the row is no longer in the adapter's data, as during a pending
            // update; a missing cursor or a failed move also drops the click.
            if ((position == RecyclerView.NO_POSITION) || (cursor == null) || !cursor.moveToPosition(position)) {
                return;
            }
            if (v == viewProvider.getActionView(vh.binding)) {
                onItemShare(cursor, position);
            } else {
                onItemOpen(cursor, position);
            }
        }

        private String getColumn(String name) {
            // getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks the
            // column, so the cursor must carry title, summary, pubdate and thumb.
            return cursor.getString(cursor.getColumnIndexOrThrow(name));
        }

        private void setTextOrHide(TextView view, String text) {
            view.setText(text);
            // Null and empty text both hide the view, so it takes no room in the row.
            view.setVisibility(((text == null) || text.equals("")) ? View.GONE : View.VISIBLE);
        }

        private void clearImage(ItemViewHolder holder) {
            Request request = holder.getPayload();
            if (request != null) {
                // Clearing stops a load in flight and frees its target; the payload is then reset
                // so that the same request is not cleared twice.
                request.clear();
                holder.setPayload(null);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_list_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast throws ClassCastException if the layout's recycler is not a
        // DetachingRecyclerView.
        RecyclerView recyclerView = (DetachingRecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ItemAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Lists the rows of another cursor. The old cursor is not closed (its loader owns it).
     *
     * @param cursor the new cursor, or null for an empty list
     */
    public void swapCursor(Cursor cursor) {
        adapter.cursor = cursor;
        // notifyDataSetChanged rebinds every visible row, because the two cursors are not
        // compared.
        adapter.notifyDataSetChanged();
    }
}

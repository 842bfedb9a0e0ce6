/*
 * Binds a Playlist to a RecyclerView: each row shows the track at the same index, a marker on the
 * current track and the track's audio-cache state. While attached to a RecyclerView it listens for
 * the cache's local STATUS_CHANGE broadcast and redraws every row. A tap goes to ItemClickListener
 * with the row's adapter position. The context menu is filled first by ContextMenuListener and
 * then with cache entries for cacheable tracks. setPlaylist swaps the data and redraws.
 */
package com.EvleVex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's track list: one per track of the playlist, with its title, its
 * description, a mark on the current track and the track's state in the shared audio cache
 * (redrawn on each STATUS_CHANGE of AudioCacheService). A tap and a long press (context menu) on a row
 * go to the screen with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	/** Fills the context menu of the row at position. */
	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;
		final View current;
		final TextView cacheState;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.audio_row_title);
			description = (TextView) row.findViewById(R.id.audio_row_description);
			current = row.findViewById(R.id.audio_row_current);
			cacheState = (TextView) row.findViewById(R.id.audio_row_cache_state);
		}
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayoutRes;
	/**
	 * May be null, and the adapter then shows no rows.
	 */
	private Playlist playlist;
	/**
	 * Redraws every row on any cache status change, since the broadcast is not matched to a row
	 * here.
	 */
	private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			notifyDataSetChanged();
		}
	};

	/** rowLayoutRes: the screen's R.layout.audio_list_row_* layout. */
	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The track at position, or null when there is none. */
	public AudioItem getItem(int position) {
		return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		IntentFilter filter = new IntentFilter("com.EvleVex.AudioCache.broadcast.STATUS_CHANGE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered on attach and removed on detach, so LocalBroadcastManager does not keep this
		// adapter after the list goes away.
		LocalBroadcastManager.getInstance(recyclerView.getContext()).registerReceiver(cacheReceiver, filter);
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		LocalBroadcastManager.getInstance(recyclerView.getContext()).unregisterReceiver(cacheReceiver);
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The position is read when the tap happens, because holders are reused for other
				// rows; it is RecyclerView.NO_POSITION (-1) while the row is being laid out.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				int position = holder.getAdapterPosition();
				menuListener.onCreateItemContextMenu(menu, position);
				// The screen's entries come first; a position of -1 adds no cache entries, because
				// getItem returns null for it.
				addCacheEntries(menu, position);
			}
		});
		return holder;
	}

	/**
	 * The audio-cache entries of a cacheable track's context menu, in the screens' menu groups (the
	 * item id is the position, as in the screens' own entries): 12 download and 11 download and
	 * play, 13 cancel while the download is queued or running, 19 delete once downloaded.
	 */
	private void addCacheEntries(ContextMenu menu, int position) {
		AudioItem item = getItem(position);
		if (item == null || !item.isCacheable()) {
			return;
		}
		CacheItem cached = cacheItem(item);
		// downloaded is checked before state, so a finished download offers only deletion.
		if (cached.downloaded) {
			menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
		} else if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
		} else {
			menu.add(12, position, 0, R.string.audio_context_menu_download);
			menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
		}
	}

	/** The track's record in the shared audio cache. */
	private static CacheItem cacheItem(AudioItem item) {
		AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
		// With no cache loaded, the track counts as having an empty record.
		return cache != null ? cache.getCacheItem(item.uri) : CacheItem.empty();
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// INVISIBLE keeps the marker's space, so rows line up whether or not they are current.
		holder.current.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
		CacheItem cached = cacheItem(item);
		// a record still DOWNLOADED whose file was found gone (downloaded false) shows no state
		CacheItem.CacheState state = cached.state == CacheItem.CacheState.DOWNLOADED && !cached.downloaded ? CacheItem.CacheState.NONE : cached.state;
		// The cache_states array is indexed by enum ordinal, so its entries must follow the order
		// of the CacheState constants.
		holder.cacheState.setText(holder.itemView.getResources().getStringArray(R.array.cache_states)[state.ordinal()]);
	}
}

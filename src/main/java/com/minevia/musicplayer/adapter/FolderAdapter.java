/*
 * Lists folders with name, path and song count, reading each Folder from the base adapter's list
 * and reusing row views through a FolderViewHolder kept in the view's tag.
 */
package com.minevia.musicplayer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;

import com.minevia.musicplayer.R;
import com.minevia.musicplayer.model.Folder;
import com.minevia.musicplayer.ui.FolderViewHolder;

import java.util.ArrayList;

public class FolderAdapter extends ArrayAdapter implements Filterable {

	private ArrayList<Folder> folders = new ArrayList<Folder>();
	private Folder current;
	private static Context context;



	@Override
	public Object getItem(int position) {
		return getFolder(position);
	}

	public FolderAdapter(Context context, int resource, ArrayList<Folder> objects) {
		super(context, resource, objects);
		this.folders = (ArrayList<Folder>) objects.clone();
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		current = getFolder(position);
		FolderViewHolder holder = null;

		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.folder_list_item, parent, false);
			holder = new FolderViewHolder(convertView);
		} else {
			holder = (FolderViewHolder) convertView.getTag();
		}
		// Set on both new and recycled holders, so the holder always points at the row it now
		// shows.
		holder.position = position;

		holder.folderTitle.setText(current.getName());
		holder.folderPath.setText(current.getPath());
		// The count goes through String.valueOf because setText with an int would look it up as a
		// string resource id.
		holder.numOfSongs.setText(String.valueOf(current.getNumOfSongs()));

		return convertView;
	}

	@Override
	public long getItemId(int position) {
		// The base adapter returns the position itself as the id.
		return super.getItemId(position);
	}

	public Folder getFolder(int position) {
		return (Folder) super.getItem(position);
	}
}

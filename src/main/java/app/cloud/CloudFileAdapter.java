/*
 * Adapts a list of XwCloudFile items for a RecyclerView by mapping each item's main type to one of
 * four view types (header, section, folder, file). That view type picks the row layout and the
 * stable id. View holders are inflated in list or grid form according to DisplayOptions, and they
 * report clicks back through CloudFileListener, which this adapter forwards to a
 * SelectionListener. Long clicks turn on selection mode and toggle file rows, while
 * toggleSelectAll selects or clears a whole view type at once. DisplayOptions carries sort, detail
 * and layout settings read from the user's preferences.
 */
package app.cloud;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.recycler.SelectableListAdapter;
import app.recycler.StatefulViewHolder;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.authentication.cache.XwUser;
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile;

import app.core.FileIconHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CloudFileAdapter extends SelectableListAdapter implements CloudFileViewHolder.CloudFileListener
{
	/**
	 * The FileIconHelper is created once here and shared by every view holder this adapter
	 * creates.
	 */
	public CloudFileAdapter( Context context, SelectionListener listener, DisplayOptions options )
	{
		super( context );
		this.listener = listener;
		this.options = options;
		this.selection = new FileIconHelper();
	}


	/**
	 * Gathers every item whose isFileItem() is true, in adapter order; an adapter with no such
	 * items yields an empty list.
	 */
	public List getSelectedFiles()
	{
		List files = new ArrayList();
		List items = this.getItems();
		XwCloudFile item;
		for( Iterator iterator = items.iterator(); iterator.hasNext(); )
		{
			item = (XwCloudFile) iterator.next();
			if( item.isFileItem() ) files.add( item );
		}

		return files;
	}


	/**
	 * Returns the first item in adapter order for which isFileItem() holds, or null when there is
	 * none.
	 */
	public XwCloudFile getFirstSelectedFile()
	{
		List items = this.getItems();
		XwCloudFile item;
		for( Iterator iterator = items.iterator(); iterator.hasNext(); )
		{
			item = (XwCloudFile) iterator.next();
			if( item.isFileItem() ) return item;
		}

		return null;
	}


	/**
	 * Relies on the item list's indexOf, so matching follows XwCloudFile's equals and -1 means the
	 * file is not present.
	 */
	public int indexOfFile( XwCloudFile file )
	{
		return this.getItems().indexOf( file );
	}


	/**
	 * Builds an array of the UUIDs of the items from getSelectedFiles, keeping their order; for
	 * example, three file items give a three-element array.
	 */
	public String[] getSelectedNames()
	{
		List files = this.getSelectedFiles();
		String[] names = new String[files.size()];

		for( int i = 0; i < names.length; ++i ) names[i] = ( (XwCloudFile) files.get( i ) ).getUuid();

		return names;
	}


	@Override
	public void onBindItem( StatefulViewHolder holder, int resource )
	{
		// The holder receives selectedPosition, resources and the current sort and layout flags,
		// so a rebind reflects the options in force at that moment.
		XwCloudFile file = (XwCloudFile) this.getItem( resource );
		( (CloudFileViewHolder) holder ).bindFile( file, resource, this.selectedPosition, this.context.getResources(), this.options.isDefaultSort(), this.options.isListLayout() );
	}


	@Override
	public void onItemClick( View view, XwCloudFile item, int index )
	{
		if( this.listener != null )
		{
			// Only view type 0 is a header; sections, folders and files all go to onFileClick.
			if( this.getItemViewType( index ) == 0 )
			{
				this.listener.onHeaderClick( view, item, index );
			}
			else
			{
				this.listener.onFileClick( view, item, index );
			}
		}

	}


	@Override
	public void onItemLongClick( View view, XwCloudFile item, int index )
	{
		// A long click on a selectable list switches selection mode on, after which only rows of
		// view type 3 toggle, and the new state is reported through onItemSelectionChanged.
		if( this.listener.isSelectable() )
		{
			if( !this.selectionMode ) this.selectionMode = true;

			// only file rows can be selected
			if( this.listener != null && this.selectionMode && this.isFileType( index ) )
			{
				boolean selected = this.toggleSelection( index );
				this.listener.onItemSelectionChanged( view, item, index, selected );
			}

		}
	}


	@Override
	public boolean isSelectionMode()
	{
		return false;
	}


	@Override
	public void resetSelection()
	{
		super.resetSelection();
		// Clearing the flag means the next long click has to enter selection mode again.
		this.selectionMode = false;
	}


	/**
	 * Flips the selected state at index and returns the new state; for example, a selected row
	 * becomes unselected and false is returned.
	 */
	private boolean toggleSelection( int index )
	{
		boolean selected = this.isSelected( index );
		this.setSelected( index, !selected );
		return !selected;
	}


	/**
	 * Selects every item of the same view type as the first selected one (files if none),
	 * or clears the selection when all of them are already selected.
	 */
	@Override
	public int toggleSelectAll()
	{
		// Files (type 3) are the default; when positionsById holds entries, the view type at the
		// position of the first entry it yields is used instead.
		int viewType = 3;
		if( positionsById != null && !positionsById.isEmpty() )
		{
			Map.Entry firstEntry = (Map.Entry) positionsById.entrySet().iterator().next();
			int firstIndex = ( (Integer) firstEntry.getValue() ).intValue();
			viewType = this.getItemViewType( firstIndex );
		}

		// Example: with four file rows and all four selected, the selection is cleared and 0
		// returned; with two selected, all four are selected and 4 returned. The comparison uses
		// the total selected count, not just the rows of this type.
		if( this.getSelectedCount() == this.countItemsOfType( viewType ) )
		{
			this.resetSelection();
			return 0;
		}
		else
		{
			this.selectItemsOfType( viewType );
			return this.countItemsOfType( viewType );
		}
	}


	/**
	 * Scans every position, so the cost grows with the item count.
	 */
	public int countItemsOfType( int iViewType )
	{
		int iCounter = 0;

		for( int i = 0; i < this.getItemCount(); ++i )
		{
			if( this.getItemViewType( i ) == iViewType ) ++iCounter;
		}

		return iCounter;
	}


	/**
	 * Adds to the existing selection without clearing rows of other types.
	 */
	public void selectItemsOfType( int iViewType )
	{
		for( int i = 0; i < this.getItemCount(); ++i )
		{
			if( this.getItemViewType( i ) == iViewType ) this.setSelected( i, true );
		}

	}


	public DisplayOptions getOptions()
	{
		return this.options;
	}


	/**
	 * Holders that already exist keep the layout inflated from the previous options; only later
	 * onCreateViewHolder and bind calls read the new ones.
	 */
	public void setOptions( DisplayOptions options )
	{
		this.options = options;
	}


	// 0 = header, 1 = section, 2 = folder, 3 = file
	@Override
	public int getItemViewType( int position )
	{
		XwCloudFile item = (XwCloudFile) this.getItem( position );
		// Items the adapter cannot supply fall back to the superclass view type. Any other main
		// type, null included, that is not directory, header or section maps to 3.
		if( item == null ) return super.getItemViewType( position );
		else if( "directory".equals( item.getMainType() ) ) return 2;
		else if( "header".equals( item.getMainType() ) ) return 0;
		else
			return "section".equals( item.getMainType() ) ? 1 : 3;
	}


	public boolean isFileType( int pos )
	{
		return this.getItemViewType( pos ) == 3;
	}


	/**
	 * Calls the holder's onRecycle before handing it to the superclass detach handling.
	 */
	public void detachHolder( StatefulViewHolder holder )
	{
		( (CloudFileViewHolder) holder ).onRecycle();
		super.onViewDetachedFromWindow( holder );
	}


	@Override
	public long getItemId( int position )
	{
		XwCloudFile item = (XwCloudFile) this.getItem( position );
		// Folders are keyed by path hash and everything else by UUID hash; a missing item gets a
		// fresh id from newStableId.
		return item == null ? this.newStableId() : ( "directory".equals( item.getMainType() ) ? item.getPathHash() : item.getUuidHash() );
	}


	@Override
	public StatefulViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
	{
		View itemView;
		// List layout uses the list folder and file rows, and grid layout uses their grid
		// variants. Header and section rows share one layout in both, and any unknown view type
		// gets the file row.
		if( this.options.isListLayout() )
		{
			switch( viewType )
			{
				case 0:
					itemView = this.inflater.inflate( R.layout.list_item_cloud_header, parent, false );
					break;
				case 1:
					itemView = this.inflater.inflate( R.layout.list_item_cloud_section, parent, false );
					break;
				case 2:
					itemView = this.inflater.inflate( R.layout.list_item_cloud_folder, parent, false );
					break;
				case 3:
				default:
					itemView = this.inflater.inflate( R.layout.list_item_cloud_file, parent, false );
			}
		}
		else
		{
			switch( viewType )
			{
				case 0:
					itemView = this.inflater.inflate( R.layout.list_item_cloud_header, parent, false );
					break;
				case 1:
					itemView = this.inflater.inflate( R.layout.list_item_cloud_section, parent, false );
					break;
				case 2:
					itemView = this.inflater.inflate( R.layout.list_item_cloud_folder_grid, parent, false );
					break;
				case 3:
				default:
					itemView = this.inflater.inflate( R.layout.list_item_cloud_file_grid, parent, false );
			}
		}

		// The holder gets its view type, the shared icon helper and this adapter as its click
		// listener.
		return new CloudFileViewHolder( this.context, this.selection, viewType, itemView, this );
	}


	@Override
	public void onBindViewHolder( RecyclerView.ViewHolder holder, int position )
	{
		this.onBindItem( (StatefulViewHolder) holder, position );
	}


	/**
	 * Routed through detachHolder so that onRecycle runs on every detach.
	 */
	@Override
	public void onViewDetachedFromWindow( RecyclerView.ViewHolder holder )
	{
		this.detachHolder( (StatefulViewHolder) holder );
	}


	private final SelectionListener listener;
	private DisplayOptions options;
	private final FileIconHelper selection;

	/**
	 * Sort mode and the details flag come from user preference keys 515 (default 1) and 514
	 * (default 0, shown when above 0). With a null user or preferences, every field stays 0 or
	 * false, which means default sort, no details and list layout.
	 */
	public static class DisplayOptions
	{
		public DisplayOptions( XwUser user )
		{
			if( user != null && user.getPreferences() != null )
			{
				this.sortMode = user.getPreferences().getOrDefault( 515, 1 ).intValue();
				this.showDetails = user.getPreferences().getOrDefault( 514, 0 ).intValue() > 0;
			}

		}


		public static DisplayOptions create( XwUser user )
		{
			// Layout mode 1 makes isListLayout return false, so holders use the grid rows.
			return createWithMode( user, 1 );
		}


		public static DisplayOptions createWithMode( XwUser user, int defaultMode )
		{
			DisplayOptions options = new DisplayOptions( user );
			options.setLayoutMode( defaultMode );
			return options;
		}


		public int getSortMode()
		{
			return this.sortMode;
		}


		public boolean isDefaultSort()
		{
			return this.sortMode == 0;
		}


		public boolean isDetailsShown()
		{
			return this.showDetails;
		}


		public boolean isListLayout()
		{
			return this.layoutMode == 0;
		}


		public void setLayoutMode( int mode )
		{
			this.layoutMode = mode;
		}


		/**
		 * Repeats the constructor's reading so existing options can follow changed preferences;
		 * layoutMode is left as it was.
		 */
		public void updateFrom( XwUser user )
		{
			if( user != null && user.getPreferences() != null )
			{
				this.sortMode = user.getPreferences().getOrDefault( 515, 1 ).intValue();
				this.showDetails = user.getPreferences().getOrDefault( 514, 0 ).intValue() > 0;
			}

		}


		public int sortMode;
		public boolean showDetails;
		public int layoutMode;
	}

	/**
	 * Each callback receives the clicked view, the item and the adapter position; isSelectable
	 * gates long-click selection.
	 */
	public interface SelectionListener
	{
		void onHeaderClick( View view, Object item, int position );

		void onFileClick( View view, XwCloudFile file, int position );

		void onItemSelectionChanged( View view, XwCloudFile file, int position, boolean selected );

		boolean isSelectable();
	}
}

/*
 * Mutable folder record implementing IXwFolder, with public fields for tree placement (parent,
 * depth, position, expanded), counters and flags. Identity for equals and hashCode is the id
 * alone, while isContentChanged compares name and counts, so a diff can recognize the same folder
 * carrying new content. It round-trips through a Parcel in a fixed field order shared by the
 * Parcel constructor and writeToParcel.
 */
package de.almelor.project.android.xworks.components.folder.cache;

import android.os.Parcel;
import android.os.Parcelable;

import de.almelor.project.android.xworks.components.folder.IXwFolder;
import de.almelor.project.android.xworks.recycler.IXwDiffableItem;

import java.util.Objects;

public class XwFolder implements IXwDiffableItem, IXwFolder {
	public long id;
	public long sourceId;
	public long parentId;
	public String name;
	public int type;
	public boolean expanded;
	public int position;
	public long timestamp;
	public int unreadCount;
	public int itemCount;
	public int flags;
	public boolean pinned;
	public int depth;
	
	public XwFolder() {}
	
	public void setId(long id) {
		this.id = id;
	}

	public void setPosition(int position) {
		this.position = position;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setParentId(long parentId) {
		this.parentId = parentId;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
	
	@Override
	public long getId() {
		return id;
	}
	
	@Override
	public String getIdString() {
		return String.valueOf(id);
	}
	
	@Override
	public String getParentIdString() {
		return String.valueOf(parentId);
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public int getType() {
		return type;
	}
	
	@Override
	public boolean isExpanded() {
		return expanded;
	}
	
	@Override
	public int getPosition() {
		return position;
	}
	
	/**
	 * This class always reports itself as not special and as having zero children, regardless of
	 * its fields.
	 */
	@Override
	public boolean isSpecial() {
		return false;
	}
	
	@Override
	public int getChildCount() {
		return 0;
	}
	
	@Override
	public boolean equals(Object obj){
		if(this == obj) {
			return true;
		}
		
		if(obj == null || getClass() != obj.getClass()){
			return false;
		}
		
		XwFolder oFolder = (XwFolder) obj;
		
		if(id != oFolder.id){
			return false;
		}
		
		return true;
	}
	
	@Override
	public int hashCode(){
		return Objects.hash(this.id);
	}

	/**
	 * sourceId and timestamp are not set here and stay 0.
	 */
	public XwFolder(long id, int type, long parentId, String name, boolean expanded, boolean pinned, int position, int unreadCount, int itemCount, int flags, int depth) {
		super();
		
		this.id = id;
		this.type = type;
		this.parentId = parentId;
		this.name = name;
		this.expanded = expanded;
		this.pinned = pinned;
		this.position = position;
		this.unreadCount = unreadCount;
		this.itemCount = itemCount;
		this.flags = flags;
		this.depth = depth;
	}
	
	/**
	 * Reads fields in writeToParcel's order, which differs from the parameter order of the other
	 * constructor; both must change together.
	 */
	public XwFolder(Parcel in) {
		super();
		
		id = in.readLong();
		sourceId = in.readLong();
		type = in.readInt();
		timestamp = in.readLong();
		parentId = in.readLong();
		name = in.readString();
		expanded = in.readInt() > 0;
		pinned = in.readInt() > 0;
		position = in.readInt();
		unreadCount = in.readInt();
		itemCount = in.readInt();
		flags = in.readInt();
		depth = in.readInt();
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(sourceId);
		dest.writeInt(type);
		dest.writeLong(timestamp);
		dest.writeLong(parentId);
		dest.writeString(name);
		dest.writeInt(expanded ? 1 : 0);
		dest.writeInt(pinned ? 1 : 0);
		dest.writeInt(position);
		dest.writeInt(unreadCount);
		dest.writeInt(itemCount);
		// this.flags is needed because the parameter named flags shadows the field.
		dest.writeInt(this.flags);
		dest.writeInt(depth);
	}
	
	@Override
	public String toString() {
		return getName();
	}

	@Override
	public boolean isContentChanged(IXwDiffableItem newItem) {
		XwFolder newFolder = (XwFolder) newItem;
		
		if((name != null && !name.equals(newFolder.name)) ||
				unreadCount != newFolder.unreadCount ||
				itemCount != newFolder.itemCount) {
			return true;
		}
		
		return false;
	}

	/**
	 * Parcelable factory that rebuilds folders and sized arrays from a Parcel.
	 */
	public static final Parcelable.Creator<XwFolder> CREATOR = new Parcelable.Creator<XwFolder>() {
	    public XwFolder createFromParcel(Parcel in) {
	        return new XwFolder(in);
	    }

	    public XwFolder[] newArray(int size) {
	        return new XwFolder[size];
	    }
	};
}

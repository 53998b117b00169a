/*
 * Holds one dashboard tile: a module, its display arguments and mode, a rank, and the ids a
 * diffing list uses to tell tiles apart. equals and hashCode rest on itemId, userId and uid, while
 * isContentChanged compares checksum and rank, so a tile can keep its identity and still be
 * redrawn. bindModule builds uid from the current userId, so setUserId must run before it. The
 * tile can be rebuilt from a Parcel through CREATOR.
 */
package de.almelor.project.android.xworks.components.modules.dashboard;

import android.os.Parcel;
import android.os.Parcelable;

import de.almelor.project.android.xworks.components.modules.cache.XwModule;
import de.almelor.project.android.xworks.components.modules.cache.XwModuleArgs;
import de.almelor.project.android.xworks.recycler.IXwDiffableItem;

import java.util.Objects;
import java.util.UUID;

public class XwModuleDashboardItem
        implements IXwDiffableItem
{

    public static final Parcelable.Creator<XwModuleDashboardItem> CREATOR = new Parcelable.Creator<XwModuleDashboardItem>()
    {
        @Override
        public XwModuleDashboardItem createFromParcel(
                Parcel _parcel
        )
        {
            return new XwModuleDashboardItem(_parcel);
        }

        @Override
        public XwModuleDashboardItem[] newArray(
                int size
        )
        {
            return new XwModuleDashboardItem[size];
        }
    };

    public long
            itemId;
    public int
            rank;
    // Modul
    //
    public XwModule
            module;
    // Parameter, die für die Anzeige benötigt werden
    //
    public XwModuleArgs
            args;
    // Art der Anzeige
    //
    public int
            displayMode;
    // Eindeutige Kennung der darzustellenden Daten
    //
    public String
            uid;
    // Checksumme - bei Änderung wird eine Neuzeichnung erzwungen
    //
    public String
            checksum = "";
    // Benutzerkennung
    //
    public long
            userId;

    public XwModuleDashboardItem()
    {
    }

    public long getId()
    {
        return itemId;
    }

    public int getRank()
    {
        return rank;
    }

    public String getUid()
    {
        return uid;
    }

    public XwModule getModule()
    {
        return module;
    }

    public XwModuleArgs getArgs()
    {
        return args;
    }

    public int getDisplayMode()
    {
        return displayMode;
    }

    @Override
    public boolean equals(
            Object _obj
    )
    {
        if (_obj==this) return true;
        else if ((_obj==null)||(getClass()!=_obj.getClass())) return false;

        XwModuleDashboardItem that = (XwModuleDashboardItem)_obj;
        // A null uid on this side skips the uid comparison, so the two items then match on itemId
        // and userId alone.
        return
                (
                        (!(this.uid!=null) || this.uid.equals(that.uid)) &&
                                this.itemId==that.itemId &&
                                this.userId==that.userId
                );
    }

    @Override
    public int hashCode()
    {
        // Hashing itemId alone stays consistent with equals, which requires equal itemIds.
        return Objects.hash(this.itemId);
    }

    public void setItemId(
            long _itemId
    )
    {
        this.itemId = _itemId;
    }

    public void setRank(
            int _rank
    )
    {
        this.rank = _rank;
    }

    public void bindModule(
            XwModule _module
    )
    {
        this.module = _module;
        // checksum falls back to "" when the module has no value, so isContentChanged always has a
        // non-null string here.
        this.checksum = this.module.getCategory() != null ? this.module.getCategory() : "";
        // With key "abc" and userId 7 the uid becomes "abc-user7". Without a key, each bind gives
        // a fresh random UUID, so the tile never equals an earlier copy.
        this.uid = (_module.getKey()!=null) ? _module.getKey() + "-user" + userId : UUID.randomUUID().toString();
    }

    public void setArgs(
            XwModuleArgs _args
    )
    {
        this.args = _args;
    }

    public void setDisplayMode(
            int _displayMode
    )
    {
        this.displayMode = _displayMode;
    }

    public void setUserId(
            long _userId
    )
    {
        this.userId = _userId;
    }

    public void resetChecksum()
    {
        // A fresh random UUID makes isContentChanged report a change against any earlier copy,
        // which forces a redraw.
        this.checksum = UUID.randomUUID().toString();
    }

    @Override
    public boolean isContentChanged(
            IXwDiffableItem o
    )
    {
        // o is cast without a check, so it must be an XwModuleDashboardItem. A null checksum on
        // this side leaves only the rank comparison.
        return
                (this.checksum!=null && !this.checksum.equals(((XwModuleDashboardItem)o).checksum)) ||
                (this.rank!=((XwModuleDashboardItem)o).rank);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(
            Parcel parcel,
            int i
    )
    {
        // The read order below must mirror this write order exactly.
        parcel.writeLong(this.itemId);
        parcel.writeInt(this.rank);
        // module and args are written as nested Parcelables and are restored with their own class
        // loaders in the constructor below.
        parcel.writeParcelable(this.module,i);
        parcel.writeInt(this.displayMode);
        parcel.writeString(this.uid);
        parcel.writeString(this.checksum);
        parcel.writeParcelable(this.args,i);
        parcel.writeLong(this.userId);
    }

    public XwModuleDashboardItem(
            Parcel _parcel
    )
    {
        this.itemId = _parcel.readLong();
        this.rank = _parcel.readInt();
        this.module = (XwModule) _parcel.readParcelable(XwModule.class.getClassLoader());
        this.displayMode = _parcel.readInt();
        this.uid = _parcel.readString();
        this.checksum = _parcel.readString();
        this.args = (XwModuleArgs) _parcel.readParcelable(XwModuleArgs.class.getClassLoader());
        this.userId = _parcel.readLong();
    }

}

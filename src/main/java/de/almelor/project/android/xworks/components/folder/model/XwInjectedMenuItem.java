/*
 * Builds a tree of menu entries from nested JSON objects, with each node linked to its parent and
 * holding its children from a "childs" array. The JSON constructor calls loadChildren, which runs
 * the same constructor on each child, so one call on the root builds the whole tree. Depth counts
 * up from 0 at a node without a parent, and the id is the title's hash plus that depth. flatten
 * turns the tree into a list, parents before their children, and loadIcon looks up a drawable by a
 * name taken from the icon string or, failing that, from the title.
 */
package de.almelor.project.android.xworks.components.folder.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;

import de.almelor.project.android.xworks.components.folder.IXwFolder;
import de.almelor.project.android.xworks.recycler.IXwDiffableItem;

import app.core.AppLog;
import app.core.FileIconHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ParcelCreator")
public class XwInjectedMenuItem implements IXwFolder
{
	public long id;
	public XwInjectedMenuItem parent;
	public String title;
	public String icon;
	public String action;
	public boolean active;
	public boolean collapsible;
	public List children;
	public int depth;

	public XwInjectedMenuItem(long id, String title, String action)
	{
		this.id = id;
		this.title = title;
		this.action = action;
	}

	public XwInjectedMenuItem(JSONObject rootObject, XwInjectedMenuItem parent) throws JSONException
	{
		// The id starts at 0 and is replaced below once depth is known; a missing title or action
		// falls back to an empty string.
		this(0, rootObject.optString("title", ""), rootObject.optString("action", ""));

		this.parent = parent;
		this.icon = rootObject.optString("icon", null);
		// Only the value 1 counts as true. collapsible defaults to 1, so an entry without that key
		// is collapsible.
		this.active = rootObject.optInt("active", 0) == 1;
		this.collapsible = rootObject.optInt("collapsible", 1) == 1;
		// A root gets depth 0, a child of the root 1, and so on; getPosition reports this value.
		this.depth = ((this.parent == null ? -1 : this.parent.depth) + 1);

		// The int hash plus depth is widened to long, e.g. "Inbox" at depth 1 gives
		// "Inbox".hashCode() + 1. Entries with the same title at the same depth end up with the
		// same id, and equals treats them as equal.
		this.id = (this.title == null ? this.id : this.title.hashCode() + this.depth);

		if(rootObject.has("childs"))
		{
			JSONArray jsonChilds = rootObject.getJSONArray("childs");
			if(jsonChilds != null && jsonChilds.length() > 0)
			{
				this.loadChildren(jsonChilds);
			}
		}
	}

	/**
	 * Any existing children are replaced, not merged. Each child is built with this node as
	 * parent, so its depth is one higher and its own "childs" array recurses the same way.
	 */
	public final void loadChildren(JSONArray childs) throws JSONException
	{
		if(this.children == null)
		{
			this.children = new ArrayList();
		}
		else
		{
			this.children.clear();
		}

		for(int a = 0; a < childs.length(); a++)
		{
			JSONObject object = childs.getJSONObject(a);
			XwInjectedMenuItem child = new XwInjectedMenuItem(object, this);

			this.children.add(child);
		}
	}

	public String getAction()
	{
		return this.action;
	}

	public List getChildren()
	{
		// When no children were loaded, a new empty list is returned each time, so anything added
		// to it is not kept on the node.
		return this.children == null ? new ArrayList() : children;
	}

	@Override
	public int getType()
	{
		return 0;
	}

	/**
	 * An icon string such as "fa fa-folder-open" keeps only its last space-separated token with
	 * hyphens turned to underscores, giving "fa_folder_open". The result overwrites the icon
	 * field, so later calls start from the converted name. Without an icon, the title "Inbox"
	 * gives "icon_inbox". A MissingResourceException from the lookup is logged, and null is
	 * returned.
	 */
	public Drawable loadIcon(Context context)
	{
		if(this.icon != null)
		{
			String[] chunks = this.icon.split(" ");
			this.icon = chunks[chunks.length - 1].replace("-", "_");
		}
		else
		{
			if(this.title != null) this.icon = String.format("icon_%s", this.title.toLowerCase());
		}

		FileIconHelper iconHelper = new FileIconHelper();
		Drawable drawable = null;

		try
		{
			drawable = iconHelper.getDrawableByName(context, this.icon);
		}
		catch(MissingResourceException e)
		{
			AppLog.logDebugSimple(this.getClass(), e.getMessage());
			drawable = null;
		}

		return drawable;
	}

	@Override
	public int getPosition()
	{
		return this.depth;
	}

	@Override
	public boolean equals(Object obj)
	{
		if(!(obj instanceof XwInjectedMenuItem)) return false;

		XwInjectedMenuItem inv = (XwInjectedMenuItem)obj;
		// Only the id is compared; title, action and children play no part.
		return (inv.id == this.id);
	}

	@Override
	public int hashCode()
	{
		return this.action.hashCode();
	}

	public boolean hasChildren()
	{
		return this.children != null && !this.children.isEmpty();
	}

	public boolean isCollapsible()
	{
		return this.collapsible;
	}

	public int describeContents()
	{
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags)
	{}

	/**
	 * Pre-order walk: each node is added before its children, and children keep their list order.
	 * The caller's list is filled and returned, so one list can collect several trees.
	 */
	public List flatten(List into)
	{
		into.add(this);

		if(this.children != null && !this.children.isEmpty())
		{
			for(Object e : this.children)
			{
				XwInjectedMenuItem child = (XwInjectedMenuItem)e;
				child.flatten(into);
			}
		}

		return into;
	}

	@Override
	public long getId()
	{
		// An id of 0, which the three-argument constructor can leave, falls back to the action's
		// hash.
		return this.id == 0 ? this.hashCode() : this.id;
	}

	@Override
	public String getParentIdString()
	{
		// Root entries report no parent id.
		return this.parent == null ? null : this.parent.getIdString();
	}

	@Override
	public String getIdString()
	{
		return String.valueOf(this.id);
	}

	@Override
	public String getName()
	{
		return this.title;
	}

	@Override
	public boolean isContentChanged(IXwDiffableItem to)
	{
		return true;
	}

	@Override
	public int getChildCount()
	{
		return 0;
	}

	@Override
	public boolean isSpecial()
	{
		return false;
	}

	@Override
	public boolean isExpanded()
	{
		return false;
	}
}

/*
 * An item decoration that stores a context and the AgendaAdapter callback; the callback interface
 * declares no methods.
 */
package de.almelor.project.android.xworks.components.calendar.master.agenda;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

public class AgendaItemDecoration extends RecyclerView.ItemDecoration {
	
	public final Context context;
	public final AgendaDecorationCallback callback;
	
	
	public AgendaItemDecoration(Context context, AgendaDecorationCallback callback) {
		this.context = context;
		this.callback = callback;
	}
	
	
	public interface AgendaDecorationCallback {
	}
	
	
}

/*
 * Shows one search result row with a name and a subtitle. Each whitespace-separated query token is
 * set in bold wherever it occurs in either text, ignoring case. Clicks and long clicks are
 * reported to a ResultListener with the item held in savedState and the holder's current adapter
 * position.
 */
package search;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.ParcelableSpan;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.core.DateFormatter;
import app.core.FileIconHelper;
import app.recycler.StatefulViewHolder;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.components.xmodular.search.IXwSearchable;

public class SearchResultHolder extends StatefulViewHolder implements View.OnClickListener, View.OnLongClickListener
{
	public final DateFormatter selectionState;
	public final ResultListener listener;
	public final FileIconHelper itemState;
	public final Context context;

	public ProgressBar progressBar;

	public TextView titleView;
	public TextView subtitleView;

	/**
	 * A loader holder finds only its progress bar and a result holder only its two text views, so
	 * bind needs a result holder.
	 */
	public SearchResultHolder(Context context, int type, View view, ResultListener listener, FileIconHelper itemState, DateFormatter selectionState)
	{
		super(view);

		this.itemState = itemState;
		this.selectionState = selectionState;

		this.context = context;
		this.listener = listener;

		if (type == SearchResultAdapter.TYPE_LOADER)
			progressBar = ((ProgressBar) view.findViewById(R.id.progress_indicator));
		else
		{
			this.titleView = (TextView) view.findViewById(R.id.lbl_title);
			this.subtitleView = (TextView) view.findViewById(R.id.lbl_subtitle);
		}
	}

	/**
	 * With a null item it returns after the base state, leaving the previous text and listeners in
	 * place.
	 */
	public void bind(IXwSearchable item, int position, int type, String query, Resources resources)
	{
		super.bindState(item, position, type, resources);

		if (item == null)
			return;

		itemView.setOnClickListener(this);
		itemView.setOnLongClickListener(this);

		this.titleView.setText(item.getName());
		this.subtitleView.setText(item.getSubtitle());

		// Reads the plain text back from the views, so the highlighting works on exactly what is
		// shown.
		highlightMatches(query, this.titleView.getText().toString(), this.subtitleView.getText().toString());
	}

	/**
	 * Example: the query "ab c" gives the tokens "ab" and "c"; the title "Abcab" gets bold at 0–2
	 * and 3–5 for "ab", then at 2–3 for "c". A query that starts with whitespace yields an empty
	 * first token, which the loops skip.
	 */
	public void highlightMatches(String query, String title, String subtitle)
	{
		if (query == null || query.isEmpty())
		{
			return;
		}

		String[] tokens = query.split("\\s+");

		SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(title);

		int start = 0;
		int end = 0;

		for (String token : tokens)
		{
			// An empty token would match at every index and never end the search loop
			if (token.isEmpty())
				continue;

			start = title.toLowerCase().indexOf(token.toLowerCase());
			end = start + token.length();

			if (start >= 0)
			{
				ParcelableSpan[] spans = createHighlightSpans();

				for (ParcelableSpan span : spans)
				{
					spannableBuilder.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}

			// Each search starts one past the last match, so overlapping matches count: "aa" in
			// "aaa" is bolded at 0–2 and 1–3. The loop ends when indexOf returns -1.
			while (start >= 0)
			{
				start = title.toLowerCase().indexOf(token.toLowerCase(), start + 1);
				end = start + token.length();

				if (start >= 0)
				{
					ParcelableSpan[] spans = createHighlightSpans();

					for (ParcelableSpan span : spans)
					{
						spannableBuilder.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
		}

		titleView.setText(spannableBuilder);

		spannableBuilder = new SpannableStringBuilder(subtitle);

		for (String token : tokens)
		{
			if (token.isEmpty())
				continue;

			start = subtitle.toLowerCase().indexOf(token.toLowerCase());
			end = start + token.length();

			if (start >= 0)
			{
				ParcelableSpan[] spans = createHighlightSpans();

				for (ParcelableSpan span : spans)
				{
					spannableBuilder.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}

			while (start >= 0)
			{
				start = subtitle.toLowerCase().indexOf(token.toLowerCase(), start + 1);
				end = start + token.length();

				if (start >= 0)
				{
					ParcelableSpan[] spans = createHighlightSpans();

					for (ParcelableSpan span : spans)
					{
						spannableBuilder.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
		}

		subtitleView.setText(spannableBuilder);
		// An empty subtitle is removed from the layout.
		subtitleView.setVisibility(subtitleView.getText().length() == 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * Builds new spans for every match because one span object can mark only one range in a
	 * Spannable; override it to change the style.
	 */
	public ParcelableSpan[] createHighlightSpans()
	{
		return new ParcelableSpan[]{
			new StyleSpan(Typeface.BOLD)
		};
	}

	@Override public void onClick(View v)
	{
		if (listener == null)
			return;

		// Reads the position when the click happens, so it stays correct after rows shift.
		int position = getAbsoluteAdapterPosition();
		IXwSearchable selectable = (IXwSearchable) savedState;

		listener.onItemClick(itemView, selectable, position);
	}

	/**
	 * Returns true to consume the long press so that no click fires after it.
	 */
	@Override public boolean onLongClick(View v)
	{
		if (listener == null)
			return false;

		int position = getAbsoluteAdapterPosition();
		IXwSearchable selectable = (IXwSearchable) savedState;

		listener.onItemLongClick(itemView, selectable, position);

		return true;
	}

	public interface ResultListener
	{
		boolean isSelected(int position);
		void onItemClick(View view, Object item, int position);
		void onItemLongClick(View view, Object item, int position);
		void onItemAction(View view, Object item, int position, int action);
	}
}

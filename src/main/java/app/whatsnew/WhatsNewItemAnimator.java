package app.whatsnew;

import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Lets each revealed change entry rise into its place while it fades in.
 */
public class WhatsNewItemAnimator extends DefaultItemAnimator {

    public WhatsNewItemAnimator () {
        setAddDuration (300);
    }

    @Override
    public boolean animateAdd (RecyclerView.ViewHolder holder) {
        // The base class queues the fade-in; the rise runs alongside it on the same view.
        boolean pending = super.animateAdd (holder);
        View view = holder.itemView;
        // Starts half its own height below its place. A view not laid out yet has height 0, so it
        // only fades in.
        view.setTranslationY (view.getHeight () / 2f);
        view.animate ().translationY (0f).setDuration (getAddDuration ()).start ();
        return pending;
    }

    @Override
    public void endAnimation (RecyclerView.ViewHolder item) {
        super.endAnimation (item);
        // The base class stops the view's animations, which can leave it partway up; the offset is
        // cleared so a reused holder does not keep it.
        item.itemView.setTranslationY (0f);
    }
}

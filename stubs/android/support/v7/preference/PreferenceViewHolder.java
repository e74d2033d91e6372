// Stand-in for the support library's preference-v7 PreferenceViewHolder, which no registry
// serves: a RecyclerView.ViewHolder for a preference's view.
package android.support.v7.preference;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class PreferenceViewHolder extends RecyclerView.ViewHolder {

	public PreferenceViewHolder(View itemView) {
		super(itemView);
	}

	/**
	 * Looks up every time, while the library's holder caches views.
	 */
	public View findViewById(int id) {
		return itemView.findViewById(id);
	}
}

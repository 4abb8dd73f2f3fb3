/*
 * Offers "user@host" completions built from a fixed copy of known host names. The filter builds
 * candidates from the typed text, and publishResults then replaces the adapter's contents with
 * them.
 */
package eu.pelnemex.conversations.ui.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class KnownHostsAdapter extends ArrayAdapter<String> {

	private ArrayList<String> knownHosts;

	private Filter hostFilter = new Filter() {

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			@SuppressWarnings("unchecked")
			ArrayList<String> filteredList = (ArrayList<String>) results.values;
			// When there are no results, the previous suggestions stay shown unchanged.
			if (results != null && results.count > 0) {
				clear();
				for (String h : filteredList) {
					KnownHostsAdapter.this.add(h);
				}
				notifyDataSetChanged();
			}
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults filterResults;
			if (constraint != null) {
				ArrayList<String> filteredList = new ArrayList<>();
				// Splitting "bob@" gives ["bob"], since Java drops trailing empty strings, so it
				// is handled like "bob". In both cases the user part is lowercased with the
				// default locale.
				String[] parts = constraint.toString().split("@");
				switch (parts.length) {
				// Without a host part, every known host is offered, e.g. "Bob" becomes "bob@" plus
				// each host.
				case 1:
					for (String host : KnownHostsAdapter.this.knownHosts) {
						filteredList.add(parts[0].toLowerCase(Locale
								.getDefault()) + "@" + host);
					}
					break;
				case 2:
					for (String host : KnownHostsAdapter.this.knownHosts) {
						// An exact host match empties the list and stops the loop, so nothing is
						// offered. Otherwise every host containing the typed fragment is kept,
						// e.g. "bob@ex" matches any host containing "ex".
						if (host.contentEquals(parts[1])) {
							filteredList.clear();
							break;
						} else if (host.contains(parts[1])) {
							filteredList.add(parts[0].toLowerCase(Locale
									.getDefault()) + "@" + host);
						}
					}
					break;
				// Input with more than one '@' returns results with count 0.
				default:
					return new FilterResults();
				}
				filterResults = new FilterResults();
				filterResults.values = filteredList;
				filterResults.count = filteredList.size();

			} else {
				filterResults = new FilterResults();
			}
			return filterResults;
		}

	};

	public KnownHostsAdapter(Context context, int userRowLayoutId,
			List<String> hosts) {
		// The adapter's displayed list starts empty and is filled only by filtering. knownHosts is
		// a separate copy of the given hosts.
		super(context, userRowLayoutId, new ArrayList<String>());
		this.knownHosts = new ArrayList<String>(hosts);
	}

	@Override
	public Filter getFilter() {
		return hostFilter;
	}
}

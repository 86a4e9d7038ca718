/*
 * Keeps each note layer's host and bookmark flag by layer number. The flag is kept even while no
 * host is attached, so attach applies any mark set earlier.
 */
package com.bravano.vvportal.epubx.notes;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

/** The reader's note layers: each shows its bookmark mark on its host while attached. */
public class NoteCache {
	private final SparseArray<NoteHost> hosts = new SparseArray<>();
	private final SparseBooleanArray marked = new SparseBooleanArray();

	public void attach(int layer, NoteHost host) {
		hosts.put(layer, host);
		// A layer that was never marked reads false, so its bookmark starts hidden.
		host.setLeftBookmarkVisible(marked.get(layer));
	}

	public void setMarked(int layer, boolean mark) {
		marked.put(layer, mark);
		NoteHost host = hosts.get(layer);
		if (host != null) host.setLeftBookmarkVisible(mark);
	}

	public void remove(int layer) {
		hosts.remove(layer);
		marked.delete(layer);
	}

	public void clear() {
		hosts.clear();
		marked.clear();
	}
}

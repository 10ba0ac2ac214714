/*
 * Collects fragments in order and keeps a running byte total in size. Every add, remove and clear
 * updates that total while holding the fragments list's monitor. toByteArray joins the fragments
 * into one array in list order. startTime and duration are plain fields stored alongside, read and
 * written without that lock.
 */
package com.lanteza.gocoder.sdk.support.wmstransport.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents an input packet fragment list
 *
 */
public class PacketFragmentList {
	
	public List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
	/**
	 * Sum of getLen() over the fragments; it stays right only while the list is changed through
	 * this class's methods.
	 */
	public int size = 0;
	public long startTime = 0;
	public long duration = 0;

	public void addPacketFragment(IPacketFragment fragment) {
		synchronized (fragments) {
			fragments.add(fragment);
			size += fragment.getLen();
		}
	}

	public void addPacketFragment(int unmarkedIndex, IPacketFragment fragment) {
		synchronized (fragments) {
			// Inserts before the fragment at that index; an index above the current count throws
			// IndexOutOfBoundsException.
			fragments.add(unmarkedIndex, fragment);
			size += fragment.getLen();
		}
	}
	
	public void addPacketFragments(PacketFragmentList packetFragmentList) {
		// a copy taken under the other list's lock, and the size counted from that copy
		List<IPacketFragment> added = packetFragmentList.getFragments();
		synchronized (fragments) {
			fragments.addAll(added);
			for (IPacketFragment f : added)
				size += f.getLen();
		}
	}
	
	
	public void clearFragment() {
		synchronized (fragments) {
			fragments.clear();
			size = 0;
		}
	}
	
	public long getDuration() {
		return duration;
	}
	
	public List<IPacketFragment> getFragments() {
		List<IPacketFragment> fc = new ArrayList<IPacketFragment>();
		synchronized (fragments) {
			fc.addAll(fragments);
		}
		return fc;
	}

	public List<IPacketFragment> getFragmentsInternal() {
		// Returns the live list, not a copy; callers changing it should hold its monitor, and
		// their changes leave size untouched.
		return fragments;
	}

	public long getStartTime() {
		return startTime;
	}
	
	public IPacketFragment removeFragment(int unmarkedIndex) {
		IPacketFragment f = null;
		synchronized (fragments) {
			// An index at or past the end returns null and changes nothing; a negative index
			// throws.
			if (unmarkedIndex < fragments.size()) {
				f = fragments.remove(unmarkedIndex);
				size -= f.getLen();
			}
		}
		return f;
	}
	
	public void setDuration(long duration) {
		this.duration = duration;
	}
	
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
	public int size() {
		synchronized (fragments) {
			return size;
		}
	}

	public byte[] toByteArray() {
		return toByteArray(false);			
	}
	
	public byte[] toByteArray(boolean forceCreate) {
		synchronized (fragments) {
			int totalTsFragments = fragments.size();
			// An empty list, or fragments totalling zero bytes, gives a new zero-length array.
			if (size <= 0 || totalTsFragments <= 0)
				return new byte[0];

			// a single fragment spanning its whole buffer can be returned as is
			if (!forceCreate && totalTsFragments == 1) {
				IPacketFragment f = fragments.get(0);
				// The fragment's own array is returned, so later writes to it show up in the
				// result and the other way round.
				if (f.getOffset() == 0 && f.getBuffer().length == f.getLen())
					return f.getBuffer();
			}

			// Fragments of length 3 and 5 fill bytes 0 to 2 and 3 to 7 of an 8-byte array.
			byte[] buffer = new byte[size];
			int offset = 0;
			for (IPacketFragment f : fragments) {
				System.arraycopy(f.getBuffer(), f.getOffset(), buffer, offset, f.getLen());
				offset += f.getLen();
			}
			return buffer;
		}
	}

	
}

package com.galratix.MemoPlayer;

/**
 * Orders entries by name, then by the priority passed in, then by the random value.
 */
public class SortableEntry implements Comparable{
	private String name;
	private int first;
	private int second;

	@Override
	public int compareTo(Object arg) {
		return compareEntries((SortableEntry) arg);
	}

	public SortableEntry(String name, int priority, int random) {
		this.name = name;
		this.first = priority;
		this.second = random;
	}

	/**
	 * Returns the value stored from the third constructor argument, not the second.
	 */
	public int getPriority() {
		return second;
	}

	/**
	 * Example: ("a",2,5) sorts before ("a",2,7), and both before ("b",0,0).
	 */
	public int compareEntries(SortableEntry entryToCompare) {
		if (!this.name.equals(entryToCompare.name)) {
			return this.name.compareTo(entryToCompare.name);
		} else {
			if (this.first > entryToCompare.first) {
				return 1;
			} else if (this.first < entryToCompare.first) {
				return -1;
			} else {
				if (this.second > entryToCompare.second) {
					return 1;
				} else if (this.second < entryToCompare.second) {
					return -1;
				} else {
					return 0;
				}
			}
		}
	}
}
